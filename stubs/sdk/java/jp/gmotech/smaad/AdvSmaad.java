package jp.gmotech.smaad;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Smaad conversion SDK (the ad service is not rebuilt): logs the conversion it is given.
 */
public class AdvSmaad {
    private boolean mCheck;
    private String mRedirect = "";

    public AdvSmaad(Context context) {
    }

    public void setCheck(boolean check) {
        mCheck = check;
    }

    public void setRedirectScheme(String appId, String packageName, String scheme, String host) {
        mRedirect = appId + " " + packageName + " " + scheme + "://" + host;
    }

    public void doConv() {
        Log.i("Smaad", "doConv check=" + mCheck + " redirect=" + mRedirect);
    }
}

package jp.co.gree.adtracking.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the GREE ad tracking SDK (the ad service is not rebuilt): logs each tracking call.
 */
public class AdTrackingConnector {
    public static void track(Context context) {
        Log.i("AdTracking", "track " + context.getPackageName());
    }
}

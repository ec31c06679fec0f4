package net.talveren.asdk.api.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Stand-in for the GREE SDK's social dialogs (the GREE service is not rebuilt). show() sends message 1 (opened)
 * to the handler and the dialog stays open, waiting for the player; close() is the player's answer.
 */
public class SocialDialog {
    private static SocialDialog sShown;

    private TreeMap<String, Object> mParams;
    private Handler mHandler;

    public SocialDialog(Context context) {
    }

    public void setParams(TreeMap<String, Object> params) {
        mParams = params;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void show() {
        sShown = this;
        mHandler.sendMessage(Message.obtain(mHandler, 1));
    }

    public TreeMap<String, Object> getParams() {
        return mParams;
    }

    /** The dialog that is open now, or null. */
    public static SocialDialog getShown() {
        return sShown;
    }

    /** For tests: closes the open dialog with message 2 and the response (null when nobody was chosen). */
    public static void close(JSONObject response) {
        SocialDialog dialog = sShown;
        sShown = null;
        dialog.mHandler.sendMessage(Message.obtain(dialog.mHandler, 2, response));
    }
}

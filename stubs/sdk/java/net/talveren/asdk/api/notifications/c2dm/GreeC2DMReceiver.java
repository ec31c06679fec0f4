package net.talveren.asdk.api.notifications.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the GREE SDK's push notification receiver (the push service is not rebuilt): logs what it gets.
 */
public class GreeC2DMReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("GreeC2DM", "onReceive " + intent);
    }
}

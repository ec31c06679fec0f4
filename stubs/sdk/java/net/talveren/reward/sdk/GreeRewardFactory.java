package net.talveren.reward.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the GREE reward ad SDK (the ad service is not rebuilt): logs the actions it is given.
 */
public class GreeRewardFactory {
    public static GreeRewardFactory getActionInstance(Context context) {
        return new GreeRewardFactory();
    }

    public void sendAction(int campaignId, String advertisement, int point, String scheme) {
        Log.i("GreeReward", "sendAction " + campaignId + " " + advertisement + " " + point + " " + scheme);
    }
}

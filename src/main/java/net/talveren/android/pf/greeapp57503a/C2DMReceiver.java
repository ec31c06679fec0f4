package net.talveren.android.pf.greeapp57503a;

import net.talveren.asdk.api.notifications.c2dm.GreeC2DMReceiver;

/**
 * GREE Push Notification receiver
 */
public class C2DMReceiver extends GreeC2DMReceiver {
}

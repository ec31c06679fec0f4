package net.talveren.asdk.api.ui;

import android.content.Context;

/**
 * Stand-in for the GREE SDK's request dialog; see SocialDialog.
 */
public class RequestDialog extends SocialDialog {
    public RequestDialog(Context context) {
        super(context);
    }
}

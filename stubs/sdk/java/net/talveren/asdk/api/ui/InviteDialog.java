package net.talveren.asdk.api.ui;

import android.content.Context;

/**
 * Stand-in for the GREE SDK's invite dialog; see SocialDialog.
 */
public class InviteDialog extends SocialDialog {
    public InviteDialog(Context context) {
        super(context);
    }
}

package net.talveren.asdk.api.ui;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the GREE SDK's status bar: a plain, empty view.
 */
public class StatusBar extends View {
    public StatusBar(Context context, int type, boolean expandable) {
        super(context);
    }
}

package net.talveren.android.pf.greeapp57503a;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the game client with Robolectric as its Android host: launches MusouSPSActivity from the launcher intent,
 * does what the engine does after its title screen (callbackGoHome), and prints what the screen holds.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.talveren.android.pf.greeapp57503a");
        MusouSPSActivity activity = Robolectric.buildActivity(MusouSPSActivity.class, launcher).setup().get();

        activity.getJni().callbackGoHome();
        shadowOf(Looper.getMainLooper()).idle();

        CustomFrameLayout layout = activity.m_customLayout;
        ShadowWebView web = shadowOf(layout.m_webview);
        System.out.println("title bar : " + layout.m_titleText.getText());
        System.out.println("buttons   : " + button(activity, layout.m_topButton) + ", " + button(activity, layout.m_reloadButton));
        System.out.println("web view  : " + web.getLastLoadedUrl());
        System.out.println("headers   : " + web.getLastAdditionalHttpHeaders());
    }

    private static String button(MusouSPSActivity activity, ImageButton button) {
        int id = shadowOf(button.getDrawable()).getCreatedFromResId();
        return activity.getResources().getResourceEntryName(id);
    }
}

package net.talveren.android.pf.greeapp57503a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ScreenTest extends GameTestBase {

    @Test
    public void launcherIntentBuildsTheScreen() {
        assertEquals("MusouSPS", layout.m_titleText.getText().toString());
        assertEquals(R.drawable.ic_menu_refresh, shadowOf(layout.m_reloadButton.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.title_button, shadowOf(layout.m_topButton.getDrawable()).getCreatedFromResId());
        assertSame(layout, shadowOf(activity).getContentView());
        // The GL view is the first child, so it is drawn below the rest; the web view and the
        // status bar share one relative layout.
        assertSame(layout.mView, layout.getChildAt(0));
        assertSame(layout.m_relWebViewLayout, webview.getParent());
        assertSame(layout.m_relWebViewLayout, layout.m_greeStatusBar.getParent());
    }

    @Test
    public void greeLinkOpensTheActivityInBattleStartMode() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("greeapp57503://start"));
        // Resolving the link shows that the manifest routes this scheme to MusouSPSActivity.
        ResolveInfo info = activity.getPackageManager().resolveActivity(link, 0);
        assertEquals(MusouSPSActivity.class.getName(), info.activityInfo.name);

        MusouSPSActivity opened = Robolectric.buildActivity(MusouSPSActivity.class, link).setup().get();
        // Only the activity opened by the link gets the extra; the one started from the launcher
        // does not.
        assertTrue(opened.getIntent().getBooleanExtra("OnBattleStart", false));
        assertFalse(activity.getIntent().getBooleanExtra("OnBattleStart", false));
    }

    private AlertDialog pressBack(MusouSPSActivity target) {
        // Both down and up are dispatched; pressing back alone must not finish the activity, only
        // raise the dialog returned here.
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(target.isFinishing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void backKeyAsksBeforeFinishing() {
        AlertDialog dialog = pressBack(activity);
        assertEquals(activity.getString(R.string.finish_dialog_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.finish_dialog_msg), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.finish_dialog_button_yes), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.finish_dialog_button_no), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // No keeps the game running; Yes then finishes it, with no toast outside battle.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        pressBack(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void leavingInBattleShowsTheToast() {
        // The static flag is set directly, so leaving counts as leaving a battle.
        MusouSPSActivity.m_isBattleMode = true;
        pressBack(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.finish_dialog_leave_battle_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startCallsTheAdSdks() {
        assertEquals("sendAction 2856 install 0 greeapp57503://start", ShadowLog.getLogsForTag("GreeReward").get(0).msg);
        assertEquals("track " + PKG, ShadowLog.getLogsForTag("AdTracking").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("Smaad").get(0).msg.endsWith(PKG + " greeapp57503://start"));
    }

    @Test
    public void c2dmMessagesReachTheReceiver() throws Exception {
        // A C2DM message addressed to this package must reach C2DMReceiver, which accepts it only
        // from holders of the sender permission.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(PKG).setPackage(PKG);
        List<ResolveInfo> receivers = activity.getPackageManager().queryBroadcastReceivers(message, 0);
        assertEquals(C2DMReceiver.class.getName(), receivers.get(0).activityInfo.name);
        assertEquals("com.google.android.c2dm.permission.SEND", receivers.get(0).activityInfo.permission);
        // getPermissionInfo throws if the package does not define its own C2D_MESSAGE permission.
        assertEquals(Manifest.permission.C2D_MESSAGE, activity.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).name);
    }
}

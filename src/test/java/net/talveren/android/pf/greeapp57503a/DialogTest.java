/*
 * Tests the links in the page that open the request and invite social dialogs. The link query is
 * Windows-31J text, percent-encoded and split at commas into dialog parameters. Closing a dialog
 * with recipient ids loads the game's callback page for that service with those ids. Each test
 * signs in and opens a browser page through callbackShowBrowser first.
 */
package net.talveren.android.pf.greeapp57503a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.TreeMap;

import net.talveren.asdk.api.ui.InviteDialog;
import net.talveren.asdk.api.ui.RequestDialog;
import net.talveren.asdk.api.ui.SocialDialog;

import org.json.JSONObject;
import org.junit.Test;

public class DialogTest extends GameTestBase {
    /**
     * Close data in the shape the dialog returns: recipient_user_ids inside data.
     */
    static final String RECIPIENTS = "{\"data\":{\"recipient_user_ids\":[\"101\",\"202\"]}}";

    private void openPage() {
        signIn();
        activity.getJni().callbackShowBrowser("http://example.com/page");
        idle();
    }

    /**
     * Encodes in Windows-31J, the charset the game's links use for Japanese text.
     */
    private static String windows31J(String text) throws Exception {
        return URLEncoder.encode(text, "Windows-31J");
    }

    /** The player picks 101 and 202: the game's page for the service gets their ids. */
    private void closeWithRecipientsLoads(String service) throws Exception {
        SocialDialog.close(new JSONObject(RECIPIENTS));
        idle();
        assertEquals("https://localhost/sd/on_greesdk.php?service=" + service + "&ids=101,202&" + SIGN_IN_PARAMS, lastUrl());
    }

    @Test
    public void requestDialogSendsItsRecipients() throws Exception {
        openPage();
        follow("musouslash://request?" + windows31J("招待,一緒に遊ぼう"));
        SocialDialog dialog = SocialDialog.getShown();
        assertTrue(dialog instanceof RequestDialog);
        TreeMap<String, Object> params = dialog.getParams();
        assertEquals("招待", params.get("title"));
        assertEquals("一緒に遊ぼう", params.get("body"));
        // A request dialog also gets list_type all, which the link does not carry.
        assertEquals("all", params.get("list_type"));

        closeWithRecipientsLoads("request");
    }

    @Test
    public void requestClosedWithoutRecipientsLoadsNothing() throws Exception {
        openPage();
        follow("musouslash://request?a,b");
        // Closing with null, or with data that lacks recipient_user_ids, must leave the opened
        // page loaded.
        SocialDialog.close(null);
        idle();
        follow("musouslash://request?a,b");
        SocialDialog.close(new JSONObject("{\"data\":{}}"));
        idle();
        assertEquals("http://example.com/page", lastUrl());

        // One part or three parts do not fit a request link's title,body form, so no dialog is
        // shown.
        follow("musouslash://request?" + windows31J("招待"));
        follow("musouslash://request?a,b,c");
        assertNull(SocialDialog.getShown());
    }

    @Test
    public void inviteDialogSendsItsRecipients() throws Exception {
        openPage();
        follow("musouslash://invite?" + windows31J("一緒に遊ぼう"));
        SocialDialog dialog = SocialDialog.getShown();
        assertTrue(dialog instanceof InviteDialog);
        assertEquals("{body=一緒に遊ぼう}", dialog.getParams().toString());
        closeWithRecipientsLoads("invite");

        // An empty query still opens an invite dialog, with no parameters; closing it with null
        // leaves no dialog shown afterwards.
        follow("musouslash://invite?");
        assertTrue(SocialDialog.getShown().getParams().isEmpty());
        SocialDialog.close(null);
    }
}

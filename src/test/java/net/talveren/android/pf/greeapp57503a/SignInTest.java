/*
 * Tests the game's sign-in and web view flow using the stubbed GREE SDK and engine, mostly through
 * helpers and fields inherited from GameTestBase (signIn, follow, lastUrl, client, idle, webview,
 * layout). Each test drives the app through engine callbacks, WebViewClient events or button
 * clicks. It then checks the loaded URL, the OAuth header, the views' visibility and the static
 * state held by the Authorizer stub and ShadowMusouSPSJni.
 */
package net.talveren.android.pf.greeapp57503a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.talveren.asdk.api.auth.Authorizer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.engine.ShadowMusouSPSJni;

public class SignInTest extends GameTestBase {
    static final String TOP = "https://localhost/sd/top.php";

    @Test
    public void goHomeSignsInAndLoadsTheTopPageWithASignedHeader() throws Exception {
        // The Authorizer stub keeps its sign-in flag in a static field, so this check relies on
        // each test starting signed out.
        assertFalse(Authorizer.isAuthorized());
        signIn();
        assertTrue(Authorizer.isAuthorized());
        // ShadowMusouSPSJni records every call, and index 1 selects "sd" in its target table,
        // which matches the /sd/ path of TOP.
        assertTrue(ShadowMusouSPSJni.received.contains("SetGreeTarget(1)"));
        assertEquals(TOP + "?" + SIGN_IN_PARAMS, lastUrl());

        String header = shadowOf(webview).getLastAdditionalHttpHeaders().get("Authorization");
        assertTrue(header.startsWith("OAuth "));
        Map<String, String> oauth = new HashMap<>();
        // Captures each key="value" pair of the header and percent-decodes the value, so it can be
        // compared directly and reused in the base string below.
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (m.find()) {
            oauth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        assertEquals("local-consumer-key", oauth.get("oauth_consumer_key"));
        assertEquals("HMAC-SHA1", oauth.get("oauth_signature_method"));
        // RFC 5849: the query's parameters and the protocol's, both oauth_token among them
        String params = "greeid=1000001&oauth_consumer_key=local-consumer-key&oauth_nonce=" + oauth.get("oauth_nonce")
                + "&oauth_signature_method=HMAC-SHA1&oauth_timestamp=" + oauth.get("oauth_timestamp")
                + "&oauth_token=local-access-token&oauth_token=local-access-token&oauth_token_secret=local-access-secret&oauth_version=1.0&version=1";
        // The nonce and timestamp come from the header itself, so this checks that the signature
        // matches its own parameters, not their values. The base string is the method, the encoded
        // URL and the encoded parameter string with its pairs sorted by name.
        String base = "GET&" + URLEncoder.encode(TOP, "UTF-8") + "&" + URLEncoder.encode(params, "UTF-8");
        Mac mac = Mac.getInstance("HmacSHA1");
        // The HMAC-SHA1 key is the consumer secret and the token secret joined by '&', both the
        // stubs' defaults.
        mac.init(new SecretKeySpec("local-consumer-secret&local-access-secret".getBytes("UTF-8"), "HmacSHA1"));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8"))), oauth.get("oauth_signature"));
    }

    @Test
    public void showBrowserAddsSignInParamsOnlyOnTheGameHost() {
        signIn();
        // An http URL on the game host is loaded as https, with greeid, oauth_token and
        // oauth_token_secret appended after its own query.
        activity.getJni().callbackShowBrowser("http://localhost/sd/mypage.php?version=9");
        idle();
        assertEquals("https://localhost/sd/mypage.php?version=9&greeid=1000001&oauth_token=local-access-token&oauth_token_secret=local-access-secret", lastUrl());

        // A URL on another host is loaded unchanged, and the web view layout is expected to be
        // invisible afterwards.
        activity.getJni().callbackShowBrowser("http://example.com/page");
        idle();
        assertEquals("http://example.com/page", lastUrl());
        assertEquals(View.INVISIBLE, layout.m_relWebViewLayout.getVisibility());
    }

    @Test
    public void pageIsShownOverTheGameWhenLoaded() {
        signIn();
        // While the page loads, the progress bar shows and the web view layout is not yet attached
        // to the game layout.
        client().onPageStarted(webview, lastUrl(), null);
        assertEquals(View.VISIBLE, layout.m_progressBar.getVisibility());
        assertTrue(layout.isWebViewParentNull());

        client().onPageFinished(webview, lastUrl());
        assertEquals(View.INVISIBLE, layout.m_progressBar.getVisibility());
        assertEquals(layout, layout.m_relWebViewLayout.getParent());
        // Being the last child puts the web view layout on top of the game view.
        assertEquals(layout.m_relWebViewLayout, layout.getChildAt(layout.getChildCount() - 1));
        assertEquals(View.VISIBLE, layout.m_relWebViewLayout.getVisibility());
    }

    @Test
    public void titleBarButtonsWorkOnlyInWebViewMode() {
        signIn();
        activity.getJni().callbackShowBrowser("http://localhost/sd/mypage.php");
        idle();
        layout.m_reloadButton.performClick();
        // Reload and Top act here because the game-host page put the app in web view mode.
        assertEquals(1, shadowOf(webview).getReloadInvocations());
        layout.m_topButton.performClick();
        idle();
        assertEquals(TOP + "?" + SIGN_IN_PARAMS, lastUrl());

        activity.getJni().callbackShowBrowser("http://example.com/page");
        idle();
        // After this link the test expects both buttons to be ignored: the reload count stays 1
        // and the URL stays the external page.
        follow("musouslash://battle?x=1");
        layout.m_reloadButton.performClick();
        layout.m_topButton.performClick();
        idle();
        assertEquals(1, shadowOf(webview).getReloadInvocations());
        assertEquals("http://example.com/page", lastUrl());
    }

    @Test
    public void logoutSignsOutThenTheTopPageLoadsAgain() {
        signIn();
        client().onPageFinished(webview, lastUrl());
        activity.getJni().callbackShowBrowser("http://example.com/page");
        idle();

        // The logout link is consumed and signs out at once. The Authorizer stub then posts a new
        // sign-in to the main looper, which runs only at idle() below, so the state is checked in
        // between.
        assertTrue(client().shouldOverrideUrlLoading(webview, "musouslash://logout"));
        assertFalse(Authorizer.isAuthorized());
        assertEquals("none", activity.getJni().GetGreeTarget());
        assertTrue(layout.isWebViewParentNull());
        assertFalse(MusouSPSActivity.m_isWebViewMode);

        idle();
        assertTrue(Authorizer.isAuthorized());
        // Signing in again sets the target back to "sd" and reloads the top page.
        assertEquals("sd", activity.getJni().GetGreeTarget());
        assertEquals(TOP + "?" + SIGN_IN_PARAMS, lastUrl());
    }

    @Test
    public void errorPageSignsInAgain() {
        signIn();
        activity.getJni().callbackShowBrowser("http://example.com/page");
        idle();
        // An error path on the game host is intercepted: a re-login toast appears and signing in
        // loads the top page again, while an ordinary game page is not intercepted.
        assertTrue(follow("http://localhost/sd/error?code=1"));
        assertEquals(activity.getString(R.string.re_login_message), ShadowToast.getTextOfLatestToast());
        assertEquals(TOP + "?" + SIGN_IN_PARAMS, lastUrl());
        assertFalse(follow("http://localhost/sd/mypage.php"));
    }

    @Test
    public void linkWhileSignedOutStartsSignIn() {
        // A musouslash link while signed out is consumed without entering battle mode. Instead it
        // starts sign-in, which the asserts expect to be complete when follow returns.
        assertTrue(follow("musouslash://battle?x=1"));
        assertFalse(MusouSPSActivity.m_isBattleMode);
        assertTrue(Authorizer.isAuthorized());
        assertEquals(TOP + "?" + SIGN_IN_PARAMS, lastUrl());
    }
}

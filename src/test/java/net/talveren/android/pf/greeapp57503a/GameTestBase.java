/*
 * Shared Robolectric setup for the game tests. Before each test the engine call records are reset,
 * Authorizer is logged out, Payment is set unpaid with its last request taken away, and
 * MusouSPSActivity is built and set up from the package's launcher intent. Helpers sign in through
 * callbackGoHome, drive the web view's client with links, serve paths from a local HttpServer, and
 * wait for or locate engine calls. After each test the server is stopped and every system property
 * starting with engine. is removed.
 */
package net.talveren.android.pf.greeapp57503a;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.api.wallet.Payment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.engine.ShadowMusouSPSJni;

/** Launches the activity from the launcher intent, signed out, as the program starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    static final String PKG = "net.talveren.android.pf.greeapp57503a";
    /**
     * The query the game pages carry once sign-in has happened; the tests expect it at the end of
     * every loaded game page.
     */
    static final String SIGN_IN_PARAMS = "greeid=1000001&oauth_token=local-access-token&oauth_token_secret=local-access-secret&version=1";

    ActivityController<MusouSPSActivity> controller;
    MusouSPSActivity activity;
    CustomFrameLayout layout;
    WebView webview;
    HttpServer server;

    @Before
    public void launch() {
        ShadowMusouSPSJni.reset();
        Authorizer.logout(null, null, null, null);
        Payment.setPaid(false);
        // Discards any payment request left over from an earlier test.
        Payment.takeLastRequest();
        controller = Robolectric.buildActivity(MusouSPSActivity.class, launcherIntent()).setup();
        activity = controller.get();
        layout = activity.m_customLayout;
        webview = layout.m_webview;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
        // Removing keys from the keySet removes those properties themselves.
        System.getProperties().keySet().removeIf(k -> k.toString().startsWith("engine."));
    }

    static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PKG);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void signIn() {
        // Going home is what signs in; idle runs the work the callback posts to the main looper.
        activity.getJni().callbackGoHome();
        idle();
    }

    WebViewClient client() {
        return shadowOf(webview).getWebViewClient();
    }

    boolean follow(String url) {
        // Calls the client the way the WebView would for a followed link; true means the app took
        // over the link.
        boolean overridden = client().shouldOverrideUrlLoading(webview, url);
        idle();
        return overridden;
    }

    String lastUrl() {
        return shadowOf(webview).getLastLoadedUrl();
    }

    /** Serves path on this machine; returns the port. */
    int serve(String path, HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, returned so the test can build its URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext(path, handler);
        server.start();
        return server.getAddress().getPort();
    }

    /** Waits for the engine stand-in to receive call, which may come from another thread. */
    static void awaitEngine(String call) throws InterruptedException {
        // Polls up to 500 times every 10 ms, about five seconds, before failing with everything
        // received so far.
        for (int i = 0; i < 500 && !ShadowMusouSPSJni.received.contains(call); i++) {
            Thread.sleep(10);
        }
        if (!ShadowMusouSPSJni.received.contains(call)) {
            fail("the engine never received " + call + ": " + ShadowMusouSPSJni.received);
        }
    }

    static String threadOf(String call) {
        // threads holds one entry per recorded call in the same order, so the index of the first
        // matching call picks its thread.
        return ShadowMusouSPSJni.threads.get(ShadowMusouSPSJni.received.indexOf(call));
    }
}

/*
 * Checks how the activity, the view and the ktgl Http class hand work to the native engine, using
 * the calls ShadowMusouSPSJni records and the thread each came from. It covers the battle link and
 * Http GET and multipart POST replies, which arrive as respondHttp calls on the GL thread. It also
 * covers POST size checks, keeping the screen on, display density and SoundBank keeping its byte
 * array. The last test covers the view's lifecycle, input and renderer calls, in order.
 */
package net.talveren.android.pf.greeapp57503a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.obnonix.ktgl.Http;
import jp.co.obnonix.ktgl.SoundBank;

import org.junit.Test;
import org.robolectric.annotation.Config;

import stubs.engine.ShadowMusouSPSJni;

public class EngineTest extends GameTestBase {

    @Test
    public void battleLinkHandsTheBattleToTheEngine() throws Exception {
        signIn();
        // Once the signed-in page has finished loading, the web view sits in the layout; the
        // battle link must then remove it.
        client().onPageFinished(webview, lastUrl());
        assertFalse(layout.isWebViewParentNull());

        // The link's query x=1&y=2 reaches onBattleStart unchanged, battle mode turns on and web
        // view mode off, and the call runs on GLSurfaceView's thread, whose name starts with
        // GLThread.
        assertTrue(follow("musouslash://battle?x=1&y=2"));
        assertTrue(layout.isWebViewParentNull());
        assertTrue(MusouSPSActivity.m_isBattleMode);
        assertFalse(MusouSPSActivity.m_isWebViewMode);
        awaitEngine("onBattleStart(x=1&y=2)");
        assertTrue(threadOf("onBattleStart(x=1&y=2)").startsWith("GLThread"));
    }

    @Test
    public void httpGetAnswersOnTheGlThread() throws Exception {
        int port = serve("/hello", exchange -> {
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        Http http = new Http(layout.mView);
        // true means the request was accepted; the reply reaches the engine as respondHttp with
        // id, status, body and an error flag.
        assertTrue(http.queryHttpGet(7, "http://localhost:" + port + "/hello", 5000, 5000));
        awaitEngine("respondHttp(7, 200, hello, false)");
        assertTrue(threadOf("respondHttp(7, 200, hello, false)").startsWith("GLThread"));

        // Opening and closing a ServerSocket on port 0 yields a free port, so the connection is
        // refused and the reply is status 0, an empty body and error true.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertTrue(http.queryHttpGet(8, "http://localhost:" + closed + "/", 5000, 5000));
        awaitEngine("respondHttp(8, 0, , true)");
    }

    @Test
    public void httpPostSendsEachPairAsAPart() throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        int port = serve("/post", exchange -> {
            received.set(exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        // The sizes 1, 1, 4 and 3 cut the 9 bytes into a, 1, name and xyz, which gives the parts
        // a=1 and name=xyz.
        byte[] pairs = "a1namexyz".getBytes(StandardCharsets.UTF_8);
        assertTrue(new Http(layout.mView).queryHttpPost(9, "http://localhost:" + port + "/post", 5000, 5000,
                pairs, new int[] { 1, 1, 4, 3 }, (char) 2));
        awaitEngine("respondHttp(9, 201, , false)");
        // Each part opens with --KTGLHttp and a CRLF, and the body ends with --KTGLHttp--; the 201
        // reply without a body shows as an empty body string.
        assertEquals("multipart/form-data; boundary=KTGLHttp\n"
                + "--KTGLHttp\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n"
                + "--KTGLHttp\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nxyz\r\n"
                + "--KTGLHttp--\r\n", received.get());
    }

    @Test
    public void httpPostRefusesSizesThatDoNotMatchTheBytes() {
        Http http = new Http(layout.mView);
        byte[] pairs = "a1namexyz".getBytes(StandardCharsets.UTF_8);
        // too few sizes, sizes past the end, bytes left over
        assertFalse(http.queryHttpPost(1, "http://localhost/", 5000, 5000, pairs, new int[] { 1, 1 }, (char) 2));
        // 1+1+4+9 is 15, past the 9 bytes; the next call's 1+1+4+1 is 7, which leaves 2 bytes
        // unused.
        assertFalse(http.queryHttpPost(2, "http://localhost/", 5000, 5000, pairs, new int[] { 1, 1, 4, 9 }, (char) 2));
        assertFalse(http.queryHttpPost(3, "http://localhost/", 5000, 5000, pairs, new int[] { 1, 1, 4, 1 }, (char) 2));
        // Each refused call has already recorded a failed respondHttp by the time it returns, so
        // the last three entries are read without waiting.
        assertEquals("respondHttp(1, 0, , true)", ShadowMusouSPSJni.received.get(ShadowMusouSPSJni.received.size() - 3));
        assertEquals("respondHttp(2, 0, , true)", ShadowMusouSPSJni.received.get(ShadowMusouSPSJni.received.size() - 2));
        assertEquals("respondHttp(3, 0, , true)", ShadowMusouSPSJni.received.get(ShadowMusouSPSJni.received.size() - 1));
    }

    @Test
    public void enableSleepTogglesKeepScreenOn() {
        // false sets FLAG_KEEP_SCREEN_ON and true clears it; idle runs the change the callback
        // posts to the main looper.
        activity.getJni().callbackEnableSleep(false);
        idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.getJni().callbackEnableSleep(true);
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void densityCallbacksGiveTheDisplaysValues() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        assertEquals(320, activity.getJni().callbackGetDisplayDensityDpi());
        assertEquals(metrics.scaledDensity, activity.getJni().callbackGetDisplayScaledDensity(), 0f);
        assertEquals(2f, metrics.scaledDensity, 0f);
    }

    @Test
    public void soundBankKeepsTheEnginesBytes() {
        byte[] data = { 1, 2, 3 };
        // assertSame requires the very array passed in, not a copy.
        assertSame(data, SoundBank.createInstance(data).getData());
    }

    @Test
    public void viewPassesLifecycleAndInputToTheEngine() throws Exception {
        // The first resume at launch reports false because no pause has happened yet; after pause
        // and resume it reports true.
        awaitEngine("resume(false)");
        controller.pause();
        controller.resume();
        awaitEngine("pause()");
        awaitEngine("resume(true)");

        // ACTION_DOWN is 0, so the engine sees touchEvent(10, 20, 0).
        layout.mView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 20, 0));
        layout.mView.dispatchWindowFocusChanged(true);
        awaitEngine("touchEvent(10, 20, 0)");
        awaitEngine("windowFocusChanged(true)");
        assertTrue(threadOf("touchEvent(10, 20, 0)").startsWith("GLThread"));

        // The renderer is driven directly on the test thread with null GL arguments, and each of
        // its calls must follow the previous one directly in the record.
        MusouSPSView.Renderer renderer = layout.mView.new Renderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 480);
        renderer.onDrawFrame(null);
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + MusouSPSActivity.DL_FILE_DIR;
        int at = ShadowMusouSPSJni.received.indexOf("initSystem(" + dir + ")");
        assertEquals("initGraphics()", ShadowMusouSPSJni.received.get(at + 1));
        assertEquals("changeSurface(640, 480)", ShadowMusouSPSJni.received.get(at + 2));
        assertEquals("update()", ShadowMusouSPSJni.received.get(at + 3));
        assertEquals("render()", ShadowMusouSPSJni.received.get(at + 4));

        // Taking the activity through pause, stop and destroy must end with finish() reaching the
        // engine.
        controller.pause().stop().destroy();
        assertTrue(ShadowMusouSPSJni.received.contains("finish()"));
    }
}

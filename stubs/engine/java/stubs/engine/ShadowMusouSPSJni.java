package stubs.engine;

import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.talveren.android.pf.greeapp57503a.MusouSPSJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game engine (its native library is not rebuilt): Robolectric shadows of the native
 * methods of MusouSPSJni. The getters answer from settings (system properties engine.*, see the README) that point
 * at this machine; every other call is kept, in order, in received, with the thread it ran on in threads.
 */
@Implements(MusouSPSJni.class)
public class ShadowMusouSPSJni {
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> threads = Collections.synchronizedList(new ArrayList<String>());

    private static final String[] TARGETS = { "none", "sd", "pd" };
    private static volatile int target = 0;

    static void record(String call) {
        synchronized (received) {
            received.add(call);
            threads.add(Thread.currentThread().getName());
        }
    }

    private static String setting(String name, String def) {
        return System.getProperty("engine." + name, def);
    }

    /** Forgets what was received and the GREE target, as a newly loaded engine. */
    public static void reset() {
        synchronized (received) {
            received.clear();
            threads.clear();
        }
        target = 0;
    }

    @Implementation protected boolean initSystem(AssetManager am, String path) { record("initSystem(" + path + ")"); return true; }
    @Implementation protected boolean initGraphics() { record("initGraphics()"); return true; }
    @Implementation protected void update() { record("update()"); }
    @Implementation protected void render() { record("render()"); }
    @Implementation protected void changeSurface(int width, int height) { record("changeSurface(" + width + ", " + height + ")"); }
    @Implementation protected void finish() { record("finish()"); }
    @Implementation protected void pause() { record("pause()"); }
    @Implementation protected void resume(boolean is_recreation) { record("resume(" + is_recreation + ")"); }
    @Implementation protected void touchEvent(int x, int y, int msg) { record("touchEvent(" + x + ", " + y + ", " + msg + ")"); }
    @Implementation protected void windowFocusChanged(boolean focus) { record("windowFocusChanged(" + focus + ")"); }

    @Implementation protected String GetGreeKey() { return setting("consumer_key", "local-consumer-key"); }
    @Implementation protected String GetGreeSecret() { return setting("consumer_secret", "local-consumer-secret"); }
    @Implementation protected void SetGreeTarget(int greeTargetIndex) { target = greeTargetIndex; record("SetGreeTarget(" + greeTargetIndex + ")"); }
    @Implementation protected String GetGreeTarget() { return TARGETS[target]; }
    @Implementation protected int GetClientVersion() { return Integer.parseInt(setting("client_version", "1")); }
    @Implementation protected String GetHostName() { return setting("host", "localhost"); }
    @Implementation protected String GetDownLoadHostName() { return setting("download_host", GetHostName()); }
    @Implementation protected boolean IsDownloadMode() { return Boolean.parseBoolean(setting("download_mode", "true")); }
    @Implementation protected void NotifyDownloadResult(int rslt, int totalByte) { record("NotifyDownloadResult(" + rslt + ", " + totalByte + ")"); }
    @Implementation protected void UpdateItemInfo() { record("UpdateItemInfo()"); }
    @Implementation protected int GetRecoverItemPrice() { return Integer.parseInt(setting("recover_item_price", "100")); }
    @Implementation protected void onBattleStart(String str) { record("onBattleStart(" + str + ")"); }
}

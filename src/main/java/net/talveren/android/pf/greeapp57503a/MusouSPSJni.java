/*
 * Bridges the native engine and MusouSPSActivity. The native methods at the end are implemented in
 * native code, and the callback methods forward requests to the activity. The constructor stores
 * the activity, view and context in static fields, so every callback uses whichever instance was
 * constructed last. The sleep, download and in-battle shop callbacks post their work to the
 * activity's m_handler so it runs on the main thread. The display queries read metrics directly
 * and fall back to fixed defaults when none are available.
 */
package net.talveren.android.pf.greeapp57503a;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;

import jp.co.obnonix.ktgl.Jni;

public class MusouSPSJni extends Jni
{
    /**
     * Static, so all instances share them and each constructor call overwrites them; they stay
     * null until the first instance is built.
     */
    protected static Activity      m_activity;
    protected static Context       m_context;
    protected static GLSurfaceView m_view;

    /**
     * The activity is not passed to the superclass; it is stored here for the callbacks.
     */
    public MusouSPSJni( Activity activity, GLSurfaceView view, Context context )
    {
        super( view, context );

        m_activity  = activity;
        m_view      = view;
        m_context   = context;
    }

    /**
     * Returns 0 for any directory name; no asset lookup is done.
     */
    public int getAssetFileSize( String dir )
    {
        return 0;
    }

    /*
     * Jni.java以外のクラスからのcallbackメソッド
     */
    public synchronized void callbackGoHome()
    {
        MLog.d( "Jni", "callbackGoHome called." );

        // Each callback casts m_activity this way; the null check covers callbacks made before any
        // instance was constructed.
        MusouSPSActivity musouActivity = ((MusouSPSActivity)m_activity);

        if ( musouActivity != null )
        {
            musouActivity.callLoginToGree();
        }
        else
        {
            MLog.e( "Jni", "callbackGoHome MusouSPSActivity is NULL!!" );
        }
    }

    /**
     * showBrowser is called on the caller's thread and posts the WebView load to the main thread
     * itself. bShow is always true here, so the WebView stays hidden until the page finishes
     * loading.
     */
    public synchronized void callbackShowBrowser( String url )
    {
        MLog.d( "Jni", "callbackShowBrowser called." );

        MusouSPSActivity musouActivity = ((MusouSPSActivity)m_activity);

        if ( musouActivity != null )
        {
            musouActivity.showBrowser( url, true );
        }
        else
        {
            MLog.e( "Jni", "callbackShowBrowser MusouSPSActivity is NULL!!" );
        }
    }

    /**
     * setEnableSleep changes window flags, so it is posted to the main thread; the Runnable
     * captures enableSleep as an effectively final parameter.
     */
    public synchronized void callbackEnableSleep( boolean enableSleep ) {
        MLog.d( "Jni", "callbackEnableSleep called." );

        final MusouSPSActivity musouActivity = ((MusouSPSActivity)m_activity);

        if ( musouActivity != null )
        {
            musouActivity.m_handler.post( new Runnable() {

                public void run() {

                    musouActivity.setEnableSleep( enableSleep );
                }
            });
        }
        else
        {
            MLog.e( "Jni", "callbackEnableSleep MusouSPSActivity is NULL!!" );
        }
    }

    public synchronized void callbackDoDownloadFile( String filename ) {
        MLog.d( "Jni", "callbackDoDownloadFile called." );

        final MusouSPSActivity musouActivity = ((MusouSPSActivity)m_activity);
        if ( musouActivity != null )
        {
            // When IsDownloadMode() is false the request is dropped and NotifyDownloadResult is
            // never called for it.
            if ( IsDownloadMode() ) {
                musouActivity.m_handler.post(
                    new Runnable() {
                        public void run(){
                            musouActivity.doDownloadFile( filename );
                        }
                    }
                );
            }
        }
        else
        {
            MLog.e( "Jni", "callbackDoDownloadFile MusouSPSActivity is NULL!!" );
        }
    }

    public synchronized void callbackCallShop()
    {
        MLog.d( "Jni", "callbackCallShop called." );

        final MusouSPSActivity musouActivity = ((MusouSPSActivity)m_activity);
        if ( musouActivity != null )
        {
            // Opens the in-battle payment screen on the main thread; unlike the WebView shop
            // links, it passes no parameters.
            musouActivity.m_handler.post(
                new Runnable() {
                    public void run() {
                        GreeCustomPayment.callPayment_inBattle();
                    }
                }
            );
        }
        else
        {
            MLog.e( "Jni", "callbackCallShop MusouSPSActivity is NULL!!" );
        }
    }

    public synchronized void callbackCtoJTest(int num)
    {
        // Logs only the number and the calling thread's name, which shows which thread the
        // callback arrives on.
        MLog.d( "Thread", "callbackCtoJTest(" + num + ") called. thread name:" + Thread.currentThread().getName() );
    }

    /**
     * Not synchronized; returns null when there is no activity, window manager or default display,
     * and a fresh DisplayMetrics otherwise.
     */
    public DisplayMetrics _GetDisplayMetrics()
    {
        MusouSPSActivity musouActivity = ((MusouSPSActivity)m_activity);
        if (musouActivity != null)
        {
            // TODO: マルチスレッドでこのメソッドが呼ばれた場合の排他
            WindowManager wm = musouActivity.getWindowManager();
            if (wm != null)
            {
                Display disp = wm.getDefaultDisplay();
                if (disp != null )
                {
                    DisplayMetrics metrics = new DisplayMetrics();
                    disp.getMetrics(metrics);
                    return metrics;
                }
            }
        }

        return null;
    }

    /**
     * Falls back to DisplayMetrics.DENSITY_DEFAULT (160 dpi) when metrics are unavailable.
     */
    public synchronized int callbackGetDisplayDensityDpi()
    {
        MLog.d( "Jni", "callbackGetDisplayDensityDpi called." );
        DisplayMetrics metrics = _GetDisplayMetrics();

        if ( metrics != null )
        {
            return metrics.densityDpi;
        }
        else
        {
            // 仮
            return DisplayMetrics.DENSITY_DEFAULT;
        }
    }

    /**
     * Falls back to a scale of 1.0 when metrics are unavailable; scaledDensity includes the user's
     * font size setting.
     */
    public synchronized float callbackGetDisplayScaledDensity()
    {
        MLog.d( "Jni", "callbackGetDisplayScaledDensity called." );
        DisplayMetrics metrics = _GetDisplayMetrics();
        if ( metrics != null )
        {
            return metrics.scaledDensity;
        }
        else
        {
            // 仮
            return 1.0f;
        }
    }

    // ＪＮＩで定義
    public native boolean        initSystem( AssetManager am, String path );
    public native boolean        initGraphics();
    public native boolean        isGraphicsValid();
    public native void           update() throws IOException;
    public native void           render();
    public native void           changeSurface( int width, int height );
    /**
     * The activity calls finish() from onDestroy to shut the engine down.
     */
    public native void           finish();

    public native void           pause();
    public native void           resume( boolean is_recreation );

    public native void           touchEvent( int x, int y, int msg );

    public native void           windowFocusChanged( boolean focus );

    //--------------------------------------//
    //--- Gree API                       ---//
    //--------------------------------------//
    public native String           GetGreeAppID();
    /**
     * The activity uses this key and secret as the consumer credentials when it signs the
     * Authorization header in showBrowser.
     */
    public native String           GetGreeKey();
    public native String           GetGreeSecret();
    public native void             SetGreeTarget( int greeTargetIndex );
    public native String           GetGreeTarget();
    public native int              GetClientVersion();

    /**
     * GetHostName decides which URLs get credentials and forms the top page URL;
     * GetDownLoadHostName is used for file download URLs.
     */
    public native String           GetHostName();
    public native String           GetDownLoadHostName();


    // ダウンロードモードの取得
    public native boolean IsDownloadMode();

    // ダウンロードの結果通知
    public native void NotifyDownloadResult( int rslt, int totalByte );

    // アイテム情報の更新を通知
    public native void UpdateItemInfo();

    // ビルドのタイプ取得
    public native String           GetBuildConfig();

    // ショップ通知用
    public native boolean           IsEmptySendQ();
    /**
     * IsEmptySendQ, PopFromSendQ and PushToRecvQ form a pair of queues: outgoing strings popped
     * one at a time and incoming byte arrays pushed in.
     */
    public native String            PopFromSendQ();
    public native void              PushToRecvQ( byte[] data );

    // コールバックメソッドのテスト用
    public native boolean TestCallBack(int num);

    // アイテム回復アイテムの価格を取得
    public native int GetRecoverItemPrice();

    // バトルスタート通知
    public native void onBattleStart( String str );

}

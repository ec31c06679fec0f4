/*
 * A GLSurfaceView that owns the engine's JNI wrapper and passes pause, resume, touch and focus
 * changes to it through queueEvent, so those engine calls run on the GL thread like the Renderer's
 * callbacks. The Renderer starts the engine when a surface is created, passes on each size change,
 * and for every frame runs update and then render. m_isPaused records whether any pause has
 * happened, and resume passes that on so the engine knows the surface was rebuilt.
 */
package net.talveren.android.pf.greeapp57503a;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.MotionEvent;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * ゲームエンジンを描画するGLビュー。エンジンへの呼び出しはすべてGLスレッドで行う。
 */
public class MusouSPSView extends GLSurfaceView
{
    public MusouSPSJni jni_;

    // 一度でも停止したか（再開時にサーフェスが作り直される）
    private boolean m_isPaused = false;

    /**
     * translucent selects an 8-bit RGBA config with a translucent holder format, and otherwise
     * 16-bit RGB565 without alpha; depth and stencil are the requested bit sizes in both cases.
     */
    public MusouSPSView( Activity activity, Context context, boolean translucent, int depth, int stencil )
    {
        super( context );

        jni_ = new MusouSPSJni( activity, this, context );
        // The native library is loaded before setRenderer starts the GL thread, so it is present
        // when the renderer's first native call runs.
        System.loadLibrary( "MusouSPS" );

        // EGLコンフィグの選択
        if ( translucent )
        {
            getHolder().setFormat( PixelFormat.TRANSLUCENT );
            setEGLConfigChooser( 8, 8, 8, 8, depth, stencil );
        }
        else
        {
            setEGLConfigChooser( 5, 6, 5, 0, depth, stencil );
        }

        setRenderer( new Renderer() );
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Never set back to false, so every resume after the first pause reports a recreation.
        m_isPaused = true;

        queueEvent( new Runnable()
        {
            public void run()
            {
                jni_.pause();
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Copied into a final local so the queued task uses the value at the time of this call,
        // not at the time the GL thread runs it.
        final boolean is_recreation = m_isPaused;

        queueEvent( new Runnable()
        {
            public void run()
            {
                jni_.resume( is_recreation );
            }
        });
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // Read on the UI thread before queuing, because the task runs later on the GL thread;
        // positions are truncated to whole pixels.
        final int x = (int)event.getX();
        final int y = (int)event.getY();
        final int action = event.getAction();

        queueEvent( new Runnable()
        {
            public void run()
            {
                jni_.touchEvent( x, y, action );
            }
        });
        // Every touch is consumed, moves and ups included, whatever the engine does with it.
        return true;
    }

    @Override
    public void onWindowFocusChanged( boolean hasWindowFocus )
    {
        super.onWindowFocusChanged( hasWindowFocus );

        queueEvent( new Runnable()
        {
            public void run()
            {
                jni_.windowFocusChanged( hasWindowFocus );
            }
        });
    }

    class Renderer implements GLSurfaceView.Renderer
    {
        public void onSurfaceCreated( GL10 gl, EGLConfig config )
        {
            // ダウンロードしたデータの置き場所をエンジンに渡す
            final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + MusouSPSActivity.DL_FILE_DIR;
            jni_.initSystem( getContext().getAssets(), path );
            jni_.initGraphics();
        }

        public void onSurfaceChanged( GL10 gl, int width, int height )
        {
            jni_.changeSurface( width, height );
        }

        public void onDrawFrame( GL10 gl )
        {
            // An IOException from update is only printed, and render still runs for this frame.
            try
            {
                jni_.update();
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
            jni_.render();
        }
    }
}

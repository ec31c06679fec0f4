/*
 * Keeps the GL view and context handed to its constructor and builds an Io helper from that same
 * pair. dummy refers to static methods of three sound classes.
 */
package jp.co.obnonix.ktgl;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;

public class Jni {
    public Jni(GLSurfaceView view, Context context) {
        view_ = view;
        context_ = context;
        io_ = new Io(view, context);
    }
    public void initSocial(Activity activity) {
    }
    private void dummy() {
        SoundBank.dummy();
        SoundEffectManager.dummy();
        SoundStreamPlayer.dummy();
    }

    private GLSurfaceView view_;
    private Context context_;
    private Io io_;
}

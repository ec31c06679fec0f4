/*
 * Keeps the GL surface view and Android context passed to its constructor in private fields.
 */
package jp.co.obnonix.ktgl;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Io {
    public Io(GLSurfaceView view, Context context) {
        view_ = view;
        context_ = context;
    }

    private GLSurfaceView view_;
    private Context context_;
}

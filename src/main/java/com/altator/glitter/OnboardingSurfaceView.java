package com.altator.glitter;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * An onboarding page's animation: a GL view rendering a preview {@link Scene} fixed to one
 * built-in style. The three onboarding pages differ only in the style.
 */
abstract class OnboardingSurfaceView extends GLSurfaceView {
    private final Scene scene;

    OnboardingSurfaceView(Context context, AttributeSet attrs, ThemeStyle style) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        scene = new Scene(getContext(), true, style);
        setRenderer(scene);
    }

    public void pause() {
        onPause();
        scene.pause();
    }

    public void resume() {
        onResume();
        scene.resume();
    }

    public void destroy() {
        scene.release();
    }
}

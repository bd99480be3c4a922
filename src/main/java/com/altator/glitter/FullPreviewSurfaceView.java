package com.altator.glitter;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The theme preview of the preview screen: a GL view that renders a preview {@link Scene}, which
 * follows the key_style_p_enum preference. The setters forward to the scene directly: they only
 * set fields and flags that the scene's next frame picks up, and do their heavy work on threads
 * of their own, so none of them needs the GL thread.
 */
public class FullPreviewSurfaceView extends GLSurfaceView {
    private final Scene scene;

    public FullPreviewSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        // The context is the activity: the scene reports progress and saved images back to it.
        scene = new Scene(getContext(), true, null);
        setRenderer(scene);
    }

    public void setInitials(boolean enabled, String bigInitials, String firstName, int smallColorIndex, int bigColorIndex) {
        scene.setInitials(enabled, bigInitials, firstName, smallColorIndex, bigColorIndex);
    }

    /** A density of 0 or less turns autodetect off. */
    public void setAutodetectDensity(int density, int opacity) {
        scene.setGlitterDensity(density, opacity);
    }

    public void setInvert(boolean enabled) {
        scene.setAutoDetectInvert(enabled);
    }

    public void setTexture(boolean enabled) {
        scene.setTextureAutoDetect(enabled);
    }

    /** Saves the next frame; the activity gets it through onImageSaved with these flags. */
    public void captureImage(boolean share, boolean wallpaper) {
        scene.requestScreenshot(share, wallpaper);
    }

    public void setThemeLoadedListener(OnThemeLoadedListener listener) {
        scene.setThemeLoadedListener(listener);
    }

    public void release() {
        scene.release();
    }

    public void pausePreview() {
        onPause();
        scene.pause();
    }

    public void resumePreview() {
        onResume();
        scene.resume();
    }
}

package com.altator.glitter;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The live wallpaper. Each engine renders a {@link Scene} (not a preview: it follows
 * key_style_enum and the live settings keys through the scene's own preference listener) on a
 * GLSurfaceView that draws into the engine's surface.
 */
public class GlitterWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new GlitterEngine();
    }

    private class GlitterEngine extends Engine {
        private WallpaperGLSurfaceView glSurfaceView;
        private Scene scene;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
            glSurfaceView = new WallpaperGLSurfaceView(GlitterWallpaperService.this);
            glSurfaceView.setEGLContextClientVersion(2);
            glSurfaceView.setPreserveEGLContextOnPause(true);
            scene = new Scene(GlitterWallpaperService.this, false, null);
            glSurfaceView.setRenderer(scene);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                glSurfaceView.onResume();
                scene.resume();
            } else {
                scene.pause();
                glSurfaceView.onPause();
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            scene.updateOffsets(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            scene.onTouch(event);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            scene.release();
            glSurfaceView.onDestroy();
        }

        /**
         * Draws into the engine's surface instead of a window's: GLSurfaceView registers its
         * surface callbacks on whatever getHolder returns.
         */
        private class WallpaperGLSurfaceView extends GLSurfaceView {
            WallpaperGLSurfaceView(Context context) {
                super(context);
            }

            @Override
            public SurfaceHolder getHolder() {
                return getSurfaceHolder();
            }

            /** Ends the GL thread; this view is never attached to a window. */
            void onDestroy() {
                super.onDetachedFromWindow();
            }
        }
    }
}

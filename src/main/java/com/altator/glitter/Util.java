package com.altator.glitter;

import android.graphics.Bitmap;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class Util {
    /**
     * Scales the bitmap, up or down, to the largest size that fits maxWidth x maxHeight with its
     * aspect ratio kept: a portrait image comes out maxHeight tall.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
    }

    /** Does nothing when the view is gone, as after onDestroyView. */
    public static void showSnackbar(View view, String message) {
        if (view != null) {
            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
        }
    }
}

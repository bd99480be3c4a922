package android.app.wallpaper;

import android.util.SparseArray;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this API 36 class, which SDK 35's android-all
 * lacks; without it WallpaperManager can't load in tests. Only what the shadow calls.
 */
public class WallpaperDescription {
    public SparseArray<?> getCropHints() {
        return new SparseArray<>();
    }
}

// Stand-in for Google Mobile Ads' banner size: a height in dp.
package com.google.android.gms.ads;

public final class AdSize {
    private final int height;

    public AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}

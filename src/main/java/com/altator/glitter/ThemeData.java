package com.altator.glitter;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * One tile of the home grid. For built-in styles resId is the thumbnail drawable; for DOWNLOADED
 * themes it is the theme id on the content server.
 */
public class ThemeData {
    public int resId;
    public String title;
    public ThemeStyle style;
    /** Built-in animated style, stored by its enum name when chosen. */
    public boolean animated;
    public boolean premium;
    /** Part of the luxury (gold) pack. */
    public boolean unlocked;
    /** Part of the rewarded (silver) pack. */
    public boolean selected;
    public NativeAd nativeAd;
    /** 1 while the tile is busy (download or ad pending), 0 otherwise. */
    private int busy;
    /** 5 marks a native ad row. */
    private int rowKind;

    public ThemeData(int resId, String title, ThemeStyle style) {
        this.resId = resId;
        this.title = title;
        this.style = style;
    }

    public ThemeData(int resId, String title, ThemeStyle style, boolean animated) {
        this(resId, title, style);
        this.animated = animated;
    }

    public ThemeData(int resId, String title, ThemeStyle style, boolean premium, boolean unlocked) {
        this(resId, title, style);
        this.premium = premium;
        this.unlocked = unlocked;
    }

    /** An ad row. */
    public ThemeData(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public int getBusy() {
        return busy;
    }

    public void setBusy(int busy) {
        this.busy = busy;
    }

    public int getRowKind() {
        return rowKind;
    }

    public void setRowKind(int rowKind) {
        this.rowKind = rowKind;
    }
}

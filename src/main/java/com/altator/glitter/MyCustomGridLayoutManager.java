/*
 * A grid layout manager whose measured height can be capped, while width and child layout stay
 * untouched.
 */
package com.altator.glitter;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * A grid that never measures taller than maxHeight pixels (0 means no cap).
 */
public class MyCustomGridLayoutManager extends GridLayoutManager {
    /**
     * Height cap in pixels; zero, the default, or a negative value leaves the height uncapped.
     */
    private int maxHeight;

    public MyCustomGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    public void setMeasuredDimension(int widthSize, int heightSize) {
        // For example, a measured 900 with a cap of 600 reports 600, while 400 stays 400.
        super.setMeasuredDimension(widthSize, maxHeight > 0 ? Math.min(heightSize, maxHeight) : heightSize);
    }
}

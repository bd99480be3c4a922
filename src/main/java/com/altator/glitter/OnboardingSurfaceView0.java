package com.altator.glitter;

import android.content.Context;
import android.util.AttributeSet;

/**
 * First onboarding page ("Live glitter wallpapers"): the big diamond (onb1).
 */
public class OnboardingSurfaceView0 extends OnboardingSurfaceView {
    public OnboardingSurfaceView0(Context context, AttributeSet attrs) {
        super(context, attrs, ThemeStyle.BIG_DIAMOND);
    }
}

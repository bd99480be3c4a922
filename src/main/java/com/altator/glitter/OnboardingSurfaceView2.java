package com.altator.glitter;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Third onboarding page ("Make any photo glitter"): the glitter cat photo.
 */
public class OnboardingSurfaceView2 extends OnboardingSurfaceView {
    public OnboardingSurfaceView2(Context context, AttributeSet attrs) {
        super(context, attrs, ThemeStyle.GLITTER_CAT);
    }
}

package com.altator.glitter;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Second onboarding page ("Add your initials"): the initials demo.
 */
public class OnboardingSurfaceView1 extends OnboardingSurfaceView {
    public OnboardingSurfaceView1(Context context, AttributeSet attrs) {
        super(context, attrs, ThemeStyle.KING_DIAMONDS);
    }
}

package com.altator.glitter;

import android.content.Context;

import com.altator.glitter.model.ParticlePoint;

import java.util.ArrayList;

/**
 * Horizontal lens streaks tinted with random hues. See {@link PointSpriteRenderer} for the
 * arguments.
 */
public class PointSpriteCinematicColorFlare extends PointSpriteRenderer {
    /** Random streaks per unit of density. */
    private static final int RANDOM_PER_UNIT = 2;

    /**
     * @param points   image-space points, or null to spread the streaks at random
     * @param animated twinkle over time even while the phone is still (the onboarding styles)
     * @param scatter  move each point by a little; Scene passes its autodetect flag, whose points
     *                 lie on a sampling grid
     */
    public PointSpriteCinematicColorFlare(Context context, ArrayList<ParticlePoint> points, float density, float alpha, float size,
                                          boolean animated, boolean scatter) {
        super(points, density, alpha, size, Shape.STREAK, RANDOM_PER_UNIT, true, animated, scatter);
    }
}

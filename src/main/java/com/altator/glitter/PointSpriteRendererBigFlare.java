package com.altator.glitter;

import android.content.Context;

import com.altator.glitter.model.ParticlePoint;

import java.util.ArrayList;

/**
 * Big, rare flares: a star with a halo ring, white or tinted with random hues. Without points the
 * density is the number of flares. See {@link PointSpriteRenderer} for the arguments.
 */
public class PointSpriteRendererBigFlare extends PointSpriteRenderer {
    /** Random flares per unit of density. */
    private static final int RANDOM_PER_UNIT = 1;

    public PointSpriteRendererBigFlare(Context context, ArrayList<ParticlePoint> points, float density, float alpha, float size, boolean colored) {
        super(points, density, alpha, size, Shape.FLARE, RANDOM_PER_UNIT, colored, false, false);
    }

    public PointSpriteRendererBigFlare(Context context, float density, float alpha, float size, boolean colored) {
        this(context, null, density, alpha, size, colored);
    }

    /** White flares. */
    public PointSpriteRendererBigFlare(Context context, float density, float alpha, float size) {
        this(context, null, density, alpha, size, false);
    }
}

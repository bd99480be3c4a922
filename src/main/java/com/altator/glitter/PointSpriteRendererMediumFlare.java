package com.altator.glitter;

import android.content.Context;

import com.altator.glitter.model.ParticlePoint;

import java.util.ArrayList;

/**
 * Medium four-ray stars, white or tinted with random hues. See {@link PointSpriteRenderer} for the
 * arguments.
 */
public class PointSpriteRendererMediumFlare extends PointSpriteRenderer {
    /** Random stars per unit of density. */
    private static final int RANDOM_PER_UNIT = 40;

    public PointSpriteRendererMediumFlare(Context context, ArrayList<ParticlePoint> points, float density, float alpha, float size, boolean colored) {
        super(points, density, alpha, size, Shape.STAR, RANDOM_PER_UNIT, colored, false, false);
    }

    public PointSpriteRendererMediumFlare(Context context, float density, float alpha, float size, boolean colored) {
        this(context, null, density, alpha, size, colored);
    }

    /** White stars. */
    public PointSpriteRendererMediumFlare(Context context, float density, float alpha, float size) {
        this(context, null, density, alpha, size, false);
    }
}

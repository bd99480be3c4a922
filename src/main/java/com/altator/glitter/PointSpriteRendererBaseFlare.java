package com.altator.glitter;

import android.content.Context;

import com.altator.glitter.model.ParticlePoint;

import java.util.ArrayList;

/**
 * The base glitter layer: many small soft dots. See {@link PointSpriteRenderer} for the
 * arguments.
 */
public class PointSpriteRendererBaseFlare extends PointSpriteRenderer {
    /** Random dots per unit of density. */
    private static final int RANDOM_PER_UNIT = 100;

    public PointSpriteRendererBaseFlare(Context context, ArrayList<ParticlePoint> points, float density, float alpha, float size) {
        super(points, density, alpha, size, Shape.DOT, RANDOM_PER_UNIT, false, false, false);
    }

    public PointSpriteRendererBaseFlare(Context context, float density, float alpha, float size) {
        this(context, null, density, alpha, size);
    }
}

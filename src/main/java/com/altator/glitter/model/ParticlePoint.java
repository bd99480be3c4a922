package com.altator.glitter.model;

/**
 * A glitter point in the normalised coordinates the flare renderers draw in.
 */
public class ParticlePoint {
    public float x;
    public float y;

    public ParticlePoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}

package com.altator.glitter;

import android.opengl.GLES20;
import android.os.SystemClock;

import com.altator.glitter.model.ParticlePoint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * Glitter drawn as GL_POINTS point sprites whose shape is computed in the fragment shader, added
 * onto what is already drawn. Each point glints when the phone's tilt and rotation (and slowly
 * time) bring its own random phase round: brightness is max(sin(phase), 0) raised to the shape's
 * sharpness, so a few points flash while most are dim.
 * <p>
 * The common arguments of the flare classes:
 * <ul>
 * <li>density: with points, the percentage of them used (at most {@link #MAX_POINTS}); without
 * points, how many are spread at random, in units of the class's own point count.</li>
 * <li>alpha: the brightness of a full glint, 0 to 1.</li>
 * <li>size: the point size in pixels on a 1920 pixel tall surface, scaled to the real one.</li>
 * </ul>
 * Points are in image coordinates (0..1, y down), as Scene gathers them from masks; they are
 * placed over Scene's background quad, which is drawn 1.08 times enlarged and mirrored in x.
 * Must be created on the GL thread.
 */
abstract class PointSpriteRenderer {
    /** How a point looks; the sharpness is the exponent of its glint. */
    enum Shape {
        /** A soft round dot. */
        DOT(0f, 4f),
        /** A four-ray star that turns with the phone's rotation. */
        STAR(1f, 8f),
        /** A star with a halo ring. */
        FLARE(2f, 16f),
        /** A horizontal streak, as from an anamorphic lens. */
        STREAK(3f, 12f);

        final float code;
        final float sharpness;

        Shape(float code, float sharpness) {
            this.code = code;
            this.sharpness = sharpness;
        }
    }

    static final int MAX_POINTS = 5000;
    /** Scene's background sprites are drawn at this scale; the points follow the image. */
    private static final float IMAGE_SCALE = 1.08f;
    /** How far (image units) a scattered point may be moved from its mask position. */
    private static final float SCATTER = 0.01f;
    private static final float REFERENCE_HEIGHT = 1920f;
    /** Glint cycles per second (times a per-point factor 0.5..1.5) for a still phone. */
    private static final float SHIMMER_SPEED = 0.2f;
    private static final float ANIMATED_SPEED = 1.5f;
    /** x, y, phase, tilt response x, tilt response y, hue. */
    private static final int FLOATS_PER_POINT = 6;
    private static final int STRIDE = FLOATS_PER_POINT * 4;

    private static final String VERTEX_SHADER =
            "uniform mat4 u_mvpMatrix;\n"
                    // tiltX, tiltY, rotation (degrees), time (seconds)
                    + "uniform vec4 u_motion;\n"
                    // point size (pixels), alpha, sharpness, twinkle speed
                    + "uniform vec4 u_look;\n"
                    + "attribute vec2 a_position;\n"
                    // phase (radians), tilt response x and y (-1..1), hue (0..1)
                    + "attribute vec4 a_seed;\n"
                    + "varying float v_brightness;\n"
                    + "varying float v_hue;\n"
                    + "varying float v_angle;\n"
                    + "void main() {\n"
                    + "  gl_Position = u_mvpMatrix * vec4(a_position, 0.0, 1.0);\n"
                    + "  float phase = a_seed.x\n"
                    + "      + (a_seed.y * u_motion.x + a_seed.z * u_motion.y) * 0.3\n"
                    + "      + a_seed.z * u_motion.z * 0.05\n"
                    + "      + u_motion.w * u_look.w * 6.2832 * (0.5 + a_seed.w);\n"
                    + "  float glint = pow(max(sin(phase), 0.0), u_look.z);\n"
                    + "  v_brightness = u_look.y * glint;\n"
                    + "  v_hue = a_seed.w;\n"
                    + "  v_angle = radians(u_motion.z) + a_seed.x;\n"
                    + "  gl_PointSize = u_look.x * (0.4 + 0.6 * glint) * (0.6 + 0.4 * fract(a_seed.x * 3.7));\n"
                    + "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "uniform float u_shape;\n"
                    + "uniform float u_colored;\n"
                    + "varying float v_brightness;\n"
                    + "varying float v_hue;\n"
                    + "varying float v_angle;\n"
                    + "vec3 hueColor(float h) {\n"
                    + "  return clamp(abs(mod(h * 6.0 + vec3(0.0, 4.0, 2.0), 6.0) - 3.0) - 1.0, 0.0, 1.0);\n"
                    + "}\n"
                    + "void main() {\n"
                    + "  vec2 p = gl_PointCoord - vec2(0.5);\n"
                    + "  float r = length(p);\n"
                    + "  float core = exp(-r * r * 60.0);\n"
                    + "  float shape;\n"
                    + "  if (u_shape < 0.5) {\n"
                    + "    shape = 1.0 - smoothstep(0.0, 0.5, r);\n"
                    + "  } else if (u_shape < 2.5) {\n"
                    + "    float c = cos(v_angle);\n"
                    + "    float s = sin(v_angle);\n"
                    + "    vec2 q = vec2(c * p.x - s * p.y, s * p.x + c * p.y);\n"
                    + "    float rayX = exp(-abs(q.y) * 50.0) * max(0.0, 1.0 - 2.0 * abs(q.x));\n"
                    + "    float rayY = exp(-abs(q.x) * 50.0) * max(0.0, 1.0 - 2.0 * abs(q.y));\n"
                    + "    shape = max(core, max(rayX, rayY));\n"
                    + "    if (u_shape > 1.5) shape += 0.35 * exp(-abs(r - 0.3) * 40.0);\n"
                    + "  } else {\n"
                    + "    float streak = exp(-abs(p.y) * 70.0) * max(0.0, 1.0 - 2.0 * abs(p.x));\n"
                    + "    shape = max(core, streak);\n"
                    + "  }\n"
                    + "  vec3 color = mix(vec3(1.0), hueColor(v_hue), u_colored * (1.0 - core));\n"
                    + "  gl_FragColor = vec4(color, clamp(shape, 0.0, 1.0) * v_brightness);\n"
                    + "}\n";

    /** This GL thread's flare program, reused while it is still one. */
    private static final ThreadLocal<int[]> PROGRAM = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    private final float alpha;
    private final float size;
    private final Shape shape;
    private final boolean colored;
    private final float twinkleSpeed;
    private final FloatBuffer vertexBuffer;
    private final int pointCount;
    private final long startTime = SystemClock.uptimeMillis();
    private final int program;
    private final int positionHandle;
    private final int seedHandle;
    private final int mvpMatrixHandle;
    private final int motionHandle;
    private final int lookHandle;
    private final int shapeHandle;
    private final int coloredHandle;
    private int surfaceHeight;

    /**
     * @param points         image-space points, or null to spread points at random
     * @param randomPerUnit  points spread at random per unit of density
     * @param colored        tint each point with a random hue around a white core
     * @param animated       twinkle over time at full speed, not just shimmer, for a still phone
     * @param scatter        move each given point by a little, so a sampling grid does not show
     */
    PointSpriteRenderer(ArrayList<ParticlePoint> points, float density, float alpha, float size,
                        Shape shape, int randomPerUnit, boolean colored, boolean animated, boolean scatter) {
        this.alpha = alpha;
        this.size = size;
        this.shape = shape;
        this.colored = colored;
        this.twinkleSpeed = animated ? ANIMATED_SPEED : SHIMMER_SPEED;

        Random random = new Random();
        // Scene reuses its point lists on other threads; toArray takes one consistent copy.
        Object[] given = points != null ? points.toArray() : null;
        int count;
        if (given != null) {
            count = given.length == 0 ? 0 : Math.max(1, Math.round(given.length * Math.min(density, 100f) / 100f));
        } else {
            count = Math.round(density * randomPerUnit);
        }
        count = Math.max(0, Math.min(count, MAX_POINTS));

        float[] data = new float[count * FLOATS_PER_POINT];
        int filled = 0;
        for (int i = 0; i < count; i++) {
            float x;
            float y;
            if (given != null) {
                // All points when every one is wanted, otherwise a random pick.
                Object picked = given[count == given.length ? i : random.nextInt(given.length)];
                if (!(picked instanceof ParticlePoint)) continue;
                x = ((ParticlePoint) picked).x;
                y = ((ParticlePoint) picked).y;
                if (scatter) {
                    x += (random.nextFloat() * 2f - 1f) * SCATTER;
                    y += (random.nextFloat() * 2f - 1f) * SCATTER;
                }
            } else {
                x = random.nextFloat();
                y = random.nextFloat();
            }
            int base = filled * FLOATS_PER_POINT;
            data[base] = (1f - 2f * x) * IMAGE_SCALE;
            data[base + 1] = (1f - 2f * y) * IMAGE_SCALE;
            data[base + 2] = random.nextFloat() * 6.2832f;
            data[base + 3] = random.nextFloat() * 2f - 1f;
            data[base + 4] = random.nextFloat() * 2f - 1f;
            data[base + 5] = random.nextFloat();
            filled++;
        }
        pointCount = filled;
        vertexBuffer = ByteBuffer.allocateDirect(Math.max(1, filled * STRIDE)).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(data, 0, filled * FLOATS_PER_POINT).position(0);

        program = prepareProgram();
        positionHandle = GLES20.glGetAttribLocation(program, "a_position");
        seedHandle = GLES20.glGetAttribLocation(program, "a_seed");
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "u_mvpMatrix");
        motionHandle = GLES20.glGetUniformLocation(program, "u_motion");
        lookHandle = GLES20.glGetUniformLocation(program, "u_look");
        shapeHandle = GLES20.glGetUniformLocation(program, "u_shape");
        coloredHandle = GLES20.glGetUniformLocation(program, "u_colored");
    }

    private static int prepareProgram() {
        int[] cached = PROGRAM.get();
        if (cached[0] != 0 && GLES20.glIsProgram(cached[0])
                && GLES20.glGetAttribLocation(cached[0], "a_seed") >= 0) {
            return cached[0];
        }
        cached[0] = Sprite.buildProgram("PointSpriteRenderer", VERTEX_SHADER, FRAGMENT_SHADER);
        return cached[0];
    }

    /** Scene does not set the viewport itself, so this does. */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        surfaceHeight = height;
    }

    /**
     * @param tiltX    pitch in degrees
     * @param tiltY    roll in degrees
     * @param tiltZ    Scene passes the pitch again; not used
     * @param rotation yaw-like angle in degrees (roll plus auto drift); turns the stars too
     * @param unused   always 0 in Scene
     */
    public void draw(float[] mvpMatrix, float tiltX, float tiltY, float tiltZ, float rotation, float unused) {
        if (pointCount == 0) return;
        if (surfaceHeight == 0) {
            // Renderers rebuilt after the surface was sized never see onSurfaceChanged.
            int[] viewport = new int[4];
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
            surfaceHeight = viewport[3];
        }
        float scale = surfaceHeight > 0 ? surfaceHeight / REFERENCE_HEIGHT : 1f;
        float seconds = ((SystemClock.uptimeMillis() - startTime) % 1_000_000L) / 1000f;

        GLES20.glUseProgram(program);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);

        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, STRIDE, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        vertexBuffer.position(2);
        GLES20.glVertexAttribPointer(seedHandle, 4, GLES20.GL_FLOAT, false, STRIDE, vertexBuffer);
        GLES20.glEnableVertexAttribArray(seedHandle);
        vertexBuffer.position(0);

        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniform4f(motionHandle, tiltX, tiltY, rotation, seconds);
        GLES20.glUniform4f(lookHandle, size * scale, alpha, shape.sharpness, twinkleSpeed);
        GLES20.glUniform1f(shapeHandle, shape.code);
        GLES20.glUniform1f(coloredHandle, colored ? 1f : 0f);

        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, pointCount);

        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(seedHandle);
    }
}

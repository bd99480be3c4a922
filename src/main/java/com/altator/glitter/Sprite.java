package com.altator.glitter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * A textured quad from -1 to 1 on both axes at z = 0, drawn with the matrix Scene builds (its
 * projection shows about that square, and posX, posY, scaleX and scaleY go into Scene's model
 * matrix). Scene's camera looks from z = -3 toward the origin, so world +x is on the left of the
 * screen; the texture coordinates are mirrored to keep the image the right way round.
 * <p>
 * Must be created and drawn on the GL thread. A new sprite with the same id on the same GL
 * thread frees the texture of the sprite it replaces.
 */
public class Sprite {
    private static final String TAG = "Sprite";

    private static final String VERTEX_SHADER =
            "uniform mat4 u_mvpMatrix;\n"
                    + "attribute vec4 a_position;\n"
                    + "attribute vec2 a_texCoord;\n"
                    + "varying vec2 v_texCoord;\n"
                    + "void main() {\n"
                    + "  v_texCoord = a_texCoord;\n"
                    + "  gl_Position = u_mvpMatrix * a_position;\n"
                    + "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "uniform sampler2D u_texture;\n"
                    + "varying vec2 v_texCoord;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(u_texture, v_texCoord);\n"
                    + "}\n";

    /** Triangle strip (x, y, z). */
    private static final float[] VERTICES = {
            1f, 1f, 0f,
            -1f, 1f, 0f,
            1f, -1f, 0f,
            -1f, -1f, 0f};
    /** u = (1 - x) / 2 and v = (1 - y) / 2: bitmap row 0 at the top, column 0 on screen left. */
    private static final float[] TEX_COORDS = {
            0f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f};

    /** The shader program and the texture of each sprite id, for one GL thread. */
    private static final class GlState {
        int program;
        final Map<Integer, Integer> textures = new HashMap<>();
    }

    private static final ThreadLocal<GlState> GL_STATE = new ThreadLocal<GlState>() {
        @Override
        protected GlState initialValue() {
            return new GlState();
        }
    };

    public float posX;
    public float posY;
    public float scaleX;
    public float scaleY;

    private final FloatBuffer vertexBuffer;
    private final FloatBuffer texCoordBuffer;
    private final int program;
    private final int positionHandle;
    private final int texCoordHandle;
    private final int mvpMatrixHandle;
    private final int textureHandle;
    private int textureId;
    private int textureWidth;
    private int textureHeight;

    /**
     * Shows the given bitmap. The bitmap stays the caller's: it is neither kept nor recycled.
     */
    public Sprite(Context context, int id, float posX, float posY, float scaleX, float scaleY, Bitmap bitmap) {
        this.posX = posX;
        this.posY = posY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        vertexBuffer = toBuffer(VERTICES);
        texCoordBuffer = toBuffer(TEX_COORDS);
        GlState state = GL_STATE.get();
        program = prepareProgram(state);
        positionHandle = GLES20.glGetAttribLocation(program, "a_position");
        texCoordHandle = GLES20.glGetAttribLocation(program, "a_texCoord");
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "u_mvpMatrix");
        textureHandle = GLES20.glGetUniformLocation(program, "u_texture");
        loadTexture(state, id, bitmap);
    }

    /**
     * Shows a drawable resource, decoded at its own pixel size (inScaled=false).
     */
    public Sprite(Context context, int id, float posX, float posY, float scaleX, float scaleY, int drawableRes) {
        this(context, id, posX, posY, scaleX, scaleY, decode(context, drawableRes), true);
    }

    private Sprite(Context context, int id, float posX, float posY, float scaleX, float scaleY, Bitmap decoded, boolean owned) {
        this(context, id, posX, posY, scaleX, scaleY, decoded);
        if (owned && decoded != null) decoded.recycle();
    }

    /** Width over height of the image, or 0 when no image could be loaded. */
    public float getAspectRatio() {
        if (textureWidth <= 0 || textureHeight <= 0) return 0f;
        return (float) textureWidth / (float) textureHeight;
    }

    public void draw(float[] mvpMatrix) {
        GLES20.glUseProgram(program);
        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureHandle, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTICES.length / 3);

        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }

    private static Bitmap decode(Context context, int drawableRes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        return BitmapFactory.decodeResource(context.getResources(), drawableRes, options);
    }

    /**
     * Reuses this thread's program while it is still a sprite program. If it is not (first use, or
     * the GL context was lost and made anew), a new one is built, and the texture table is
     * dropped: its names belonged to the old context.
     */
    private static int prepareProgram(GlState state) {
        if (state.program != 0 && GLES20.glIsProgram(state.program)
                && GLES20.glGetAttribLocation(state.program, "a_texCoord") >= 0) {
            return state.program;
        }
        state.textures.clear();
        state.program = buildProgram(TAG, VERTEX_SHADER, FRAGMENT_SHADER);
        return state.program;
    }

    private void loadTexture(GlState state, int id, Bitmap bitmap) {
        Integer previous = state.textures.remove(id);
        if (previous != null && GLES20.glIsTexture(previous)) {
            GLES20.glDeleteTextures(1, new int[]{previous}, 0);
        }
        if (bitmap == null || bitmap.isRecycled()) {
            Log.w(TAG, "no image for sprite " + id);
            return;
        }
        textureWidth = bitmap.getWidth();
        textureHeight = bitmap.getHeight();

        // A photo can be larger than the GPU accepts; such an upload would leave the texture black.
        Bitmap upload = bitmap;
        int[] maxSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        if (maxSize[0] > 0 && (textureWidth > maxSize[0] || textureHeight > maxSize[0])) {
            upload = Util.resizeBitmap(bitmap, maxSize[0], maxSize[0]);
        }

        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        textureId = names[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, upload, 0);
        if (upload != bitmap) upload.recycle();
        state.textures.put(id, textureId);
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Compiles and links a program. Failures are logged, not thrown: the result is then a program
     * that draws nothing.
     */
    static int buildProgram(String tag, String vertexSource, String fragmentSource) {
        int vertexShader = compileShader(tag, GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compileShader(tag, GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[]{GLES20.GL_TRUE};
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(tag, "program link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        // The linked program keeps what it needs; the shaders are freed with it.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int compileShader(String tag, int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[]{GLES20.GL_TRUE};
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(tag, "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}

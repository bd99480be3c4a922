/*
 * Renders an animated glitter wallpaper with OpenGL ES 2.0: a full-screen background sprite with
 * five layers of point-sprite flares on top, placed at normalised particle positions taken from
 * mask images. Built-in styles read their masks from drawable resources. Custom images go through
 * loadAndScaleMask, Picasso, bitmapTarget and a worker thread in processBitmap, which turns the
 * image into a grey or edge mask, fills the shared point lists and may write a textured copy of
 * the wallpaper. Setters and preference changes only set fields and the themeDirty, bitmapDirty
 * and needsRebuild flags, which onDrawFrame reads to call applyStyle and rebuildFlares on the GL
 * thread. Tilt from a gyroscope orientation provider or a low-pass-filtered accelerometer shifts
 * the sprite and flares for parallax, and a requested screenshot is read back at the end of a
 * frame.
 */
package com.altator.glitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.altator.glitter.model.ParticlePoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import provider.CalibratedGyroscopeProvider;
import provider.OrientationProvider;
import provider.Quaternion;

/**
 * The GLSurfaceView callbacks run on the renderer thread, while preference callbacks, public
 * setters, Picasso callbacks and sensor events come from other threads. They share plain fields,
 * so state changes reach drawing on a later frame rather than at the moment they are made.
 */
public class Scene implements GLSurfaceView.Renderer, SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {


    /**
     * Static, so every Scene in the process shares it: applyStyle, the preference listener and the
     * worker in processBitmap all read or write the same value, and a preview scene and a live one
     * change each other's choice of file paths.
     */
    public static ThemeStyle currentStyle = ThemeStyle.RAINBOW;
    /**
     * Sobel kernels for gradient calculations on grey mask bitmap.
     */
    static int[] sobelX = new int[]{1, 0, -1,
            2, 0, -2,
            1, 0, -1};
    /**
     * Responds to a brightness change between the row above and the row below a pixel, while
     * sobelX responds to a change between the left and right columns; computeEdges applies each
     * one separately and combineGradients adds the results.
     */
    static int[] sobelY = new int[]{1, 2, 1,
            0, 0, 0,
            -1, -2, -1};
    /**
     * Rebuilt on every frame as projection times view, and then for gyroscope devices times a
     * parallax model matrix, before the sprite and each flare renderer draw with it.
     */
    private final float[] mvpMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final Context context;
    private final SharedPreferences preferences;
    private final boolean isPreview;
    private final boolean hasGyroscope;
    private final Typeface bigTypeface;
    private final Typeface smallTypeface;
    private Sensor accelerometer = null;
    private float[] spareMatrix = new float[16];
    private float[] modelMatrix = new float[16];
    /**
     * Holds a copy of mvpMatrix for the multiply that follows, because Matrix.multiplyMM gives
     * undefined results when the output array is also one of its inputs.
     */
    private float[] previousMatrix = new float[16];
    /**
     * Only slot 0 is read or written, and it holds the background sprite; once applyStyle sets it,
     * it is replaced but never set back to null.
     */
    private Sprite[] sprites = new Sprite[10];
    private OrientationProvider orientationProvider = null;
    private Quaternion orientation = new Quaternion();
    /**
     * Filled by getEulerAngles each frame; indices 1 and 2, in radians, become tiltX and tiltY in
     * degrees.
     */
    float[] orientationAngles = new float[4];
    private PointSpriteRendererBigFlare bigFlare;
    private PointSpriteRendererMediumFlare mediumFlare;
    private PointSpriteRendererBaseFlare baseFlare;
    private PointSpriteCinematicColorFlare cinematicColorFlare;
    private PointSpriteCinematicFlare cinematicFlare;
    private float offsetX;
    private float tiltX, tiltY, mixedYaw;
    /**
     * Degrees per radian, 180 divided by pi.
     */
    final float radToDeg = 57.29578f;
    private float density;
    private float textureOpacity;
    /**
     * Vertical margin for the large-screen projection of portrait images, recomputed in
     * updateProjection from the screen and image aspect ratios.
     */
    private float orthoOffset;
    private boolean paused;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Set from any thread by requestScreenshot and cleared by onDrawFrame after captureScreenshot
     * has read the frame back.
     */
    private boolean screenshotPending;
    private boolean shareOnSave;
    private SensorManager sensorManager;
    /**
     * Makes the next frame call applyStyle again with currentStyle; set by preference changes and
     * by a non-positive density.
     */
    private boolean themeDirty = false;
    /**
     * Causes a restyle only in a preview scene, where onDrawFrame calls applyStyle to pick up a
     * freshly written texture file; a live scene sets it too, but its frames never read it.
     */
    private boolean bitmapDirty = false;
    private ThemeStyle savedStyle;
    private ArrayList<ParticlePoint> largePoints = new ArrayList<>();
    /**
     * Makes the next frame call rebuildFlares with whatever the point lists hold at that moment;
     * set after a mask pass and after loadPointsFromBitmap.
     */
    private boolean needsRebuild;
    /**
     * Running offset added to tiltY as the flares' rotation argument while
     * MainActivity.autoDriftEnabled is set; driftTimestamp marks the last change of direction.
     */
    private float drift;
    private long driftTimestamp;
    private boolean isLargeScreen;
    private float orthoPadding;
    /**
     * When true, rebuildFlares feeds the point lists to the renderers even with autoDetect off;
     * set only through buildPointsFromPixels.
     */
    private boolean fromBitmap;
    private Bitmap customBitmap;
    private boolean wallpaperOnSave;
    private float bitmapWidth;
    private float bitmapHeight;
    private boolean autoDetect;
    private String initialsBig;
    private String initialsName;
    /**
     * Colour indices for the small and big initials; 1 is the default in both lookups, and any
     * index the lookups do not list falls back to black.
     */
    private int initialsSmallColor = 1;
    private int initialsBigColor = 1;
    /**
     * Row stride of the grey mask made last by createGreyMask; blendTextureAndSave needs it to
     * index a mask that is a third the size of the wallpaper.
     */
    private int greyMaskWidth;
    /**
     * True while a textured or initials image is being made; rebuildFlares leaves the progress
     * indicator up while it is set, and the code that writes the file clears it and hides the
     * indicator.
     */
    private boolean processing;
    private ArrayList<ParticlePoint> accentPoints = new ArrayList<>();
    private ArrayList<ParticlePoint> smallPoints = new ArrayList<>();
    private ArrayList<ParticlePoint> mediumPoints = new ArrayList<>();
    private float scaleOffset;
    private boolean invertAutoDetect;
    private boolean textureAutoDetect;
    private Bitmap textureBitmap;
    private String textureFilePath;
    private boolean initialsEnabled;
    private OnThemeLoadedListener themeLoadedListener;
    private boolean sensorDisabled = false;
    /**
     * Width divided by height of the background image, or 0 when not yet known; applyStyle then
     * asks the sprite for its aspect, and updateProjection picks its bounds from this value.
     */
    private float imageAspect = 0f;
    private float screenAspect = 0f;
    private boolean parallaxEnabled;
    /**
     * The sign of driftDirection flips every 10 seconds and driftSpeed is added per frame, so at
     * the 25 ms frame pacing about 400 frames pass per flip and drift moves roughly 160 units one
     * way before turning back.
     */
    private double driftDirection = 1;
    private double driftSpeed = 0.4;
    private ThemeStyle initialStyle = null;
    /**
     * Kept in a field because Picasso holds targets only weakly, so a target referenced by nothing
     * else could be collected before the load finishes.
     */
    private Target bitmapTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            try {
                // processBitmap only starts a worker thread, so this catch sees failures in
                // starting it, not errors raised later while the mask is processed.
                processBitmap(bitmap);
            } catch (Exception ex) {
                Log.d("XXX", "XXX re ex:" + ex.getLocalizedMessage());
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // A failed load builds no points; clearing processing and hiding the progress
            // indicator leaves the current glitter as it was.
            processing = false;
            notifyUi();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };
    /** Runs until release(); its listener holds this scene, and with it the context. */
    private ANRWatchDog anr;
    private Handler sensorHandler;
    private HandlerThread sensorThread;
    private boolean sensorThreadRunning = false;

    /**
     * A non-null chosenTheme fixes the style for this scene's whole life, and onSurfaceCreated
     * then applies it instead of reading the stored style.
     */
    public Scene(Context context, boolean isPreview, ThemeStyle chosenTheme) {
        this.context = context;
        this.isPreview = isPreview;
        initialStyle = chosenTheme;
        // Static on MainActivity, so creating a second scene overwrites the flag set by the first.
        MainActivity.previewMode = isPreview;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Decided once here: devices with a gyroscope are driven by an orientation provider polled
        // each frame, the rest by accelerometer events through onSensorChanged.
        hasGyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
        bigTypeface = ResourcesCompat.getFont(context, R.font.big1);
        smallTypeface = ResourcesCompat.getFont(context, R.font.small1);
        if (!hasGyroscope) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(this);



        // The watchdog reports when the main thread has been blocked for 4000 ms; the listener
        // then ends this app's own process in most cases.
        anr = new ANRWatchDog(4000).setANRListener(new ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(ANRError error) {
                // The left draw is 0 to 99 and the right one 1 to 5, so the process survives only
                // when the left draw falls below the right; with a right draw of 3 that leaves 3
                // survivors in 100 draws, so the kill runs 97 times in 100.
                if (new Random().nextInt(100) >= new Random().nextInt(5) + 1) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });
        anr.start();

        // A scene made with a fixed theme never moves with tilt; otherwise the stored parallax
        // setting applies, and onSharedPreferenceChanged keeps it current.
        if (chosenTheme != null) {
            parallaxEnabled = false;
        } else {
            parallaxEnabled = preferences.getBoolean("key_parallax_enabled", true);
        }

        // On SDK 33 devices whose manufacturer string matches this check, a provider is made here,
        // but resume makes and starts a new one on a dedicated handler thread; sensorThreadRunning
        // false lets the first resume start that thread.
        if (Build.VERSION.SDK_INT == 33 && Build.MANUFACTURER.toLowerCase().contains("samsung")) {
            orientationProvider = new CalibratedGyroscopeProvider(sensorManager);
            sensorThreadRunning = false;

        }

    }

    /**
     * Converts the surface size in pixels to inches with the display's x and y dpi and takes the
     * diagonal; for example 1080 by 2400 pixels at 400 dpi gives 2.7 by 6 inches, a diagonal of
     * about 6.6, so the result is false, and any exception also yields false.
     */
    private boolean isLargeScreen(int width, int height) {
        boolean isLargeScreen = false;
        try {
            float widthInches = width / context.getResources().getDisplayMetrics().xdpi;
            float heightInches = height / context.getResources().getDisplayMetrics().ydpi;
            double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
            isLargeScreen = (diagonalInches >= 7);
        } catch (Exception e) {
            isLargeScreen = false;
        }
        return isLargeScreen;
    }

    /**
     * Clears each list in place and makes a new one only where the field is null, so the same list
     * objects are kept and refilled across rebuilds.
     */
    private void clearPoints() {
        if (largePoints != null) {
            largePoints.clear();
        } else {
            largePoints = new ArrayList<>();
        }
        if (accentPoints != null) {
            accentPoints.clear();
        } else {
            accentPoints = new ArrayList<>();
        }
        if (mediumPoints != null) {
            mediumPoints.clear();
        } else {
            mediumPoints = new ArrayList<>();
        }
        if (smallPoints != null) {
            smallPoints.clear();
        } else {
            smallPoints = new ArrayList<>();
        }
        // Every clear leaves one point at the origin in smallPoints, so the small layer is never
        // empty after a clear.
        smallPoints.add(new ParticlePoint(0f, 0f));
    }

    /**
     * Multiplies the nine grey samples by the matching kernel weights and sums them; the divisor
     * shrinks as density grows, so denser settings let weaker edges reach the cap.
     */
    private int convolveSum(int[] kernel, int[] pixels) {
        int sum = 0;
        for (int i = 0; i < pixels.length; i++) {
            sum += pixels[i] * kernel[i];
        }
        // With density 50 the divisor is 10 minus 5, which is 5, so a raw sum of 400 becomes 80;
        // with density 90 the divisor is 1 and the same sum reaches the 255 cap.
        float div = 10f - (density / 10f);
        // Only the size of the sum is kept, so light-to-dark and dark-to-light edges score the
        // same. It is capped at 255, the brightest grey.
        return Math.min(255, (int) (Math.abs(sum) / div));
    }

    /**
     * Bitmap work runs on a fresh thread so the main thread is not blocked. Results reach the
     * renderer only through the needsRebuild and bitmapDirty flags read in onDrawFrame. The point
     * lists are filled and read under the scene's lock, so two passes, or a pass and the GL
     * thread's applyStyle, never mix them.
     */
    private void processBitmap(Bitmap bitmap) {
        // The worker writes the point lists, the bitmap fields and the flags; the GL thread sees
        // the results only when it next checks needsRebuild and bitmapDirty.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The bitmap is Picasso's: it must not be recycled here, as Picasso checks it after
                // onBitmapLoaded returns.
                int[] greyArray = createGreyMask(bitmap);
                int width = bitmap.getWidth(), height = bitmap.getHeight();
                // Initials, texture and invert modes make createGreyMask return a pure
                // black-and-white threshold mask, which buildPointsFromGrey reads by exact white;
                // otherwise the mask is an edge map, and buildPointsFromPixels reads it by
                // brightness.
                if (initialsEnabled || textureAutoDetect || invertAutoDetect) {
                    buildPointsFromGrey(context, greyArray, bitmap.getWidth(), bitmap.getHeight());
                } else {
                    buildPointsFromPixels(context, greyArray, bitmap.getWidth(), bitmap.getHeight(), false);
                }
                // In texture and initials modes the full-size custom image is read again and a
                // textured copy is written to custom_tx.jpg, which applyStyle loads as the
                // background while either mode is on.
                if (textureAutoDetect || initialsEnabled) {
                    processing = true;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    customBitmap = null;
                    textureBitmap = null;
                    // The sample size follows the heap limit in megabytes: at 128 or more the
                    // image is decoded at full size, from 96 to 127 at half width and height, a
                    // quarter of the pixels, and below 96 at a quarter of each side.
                    long maxMemory = Runtime.getRuntime().maxMemory() / (1024 * 1024);
                    if (maxMemory >= 128) {
                        options.inSampleSize = 1;
                    } else if (maxMemory < 128 && maxMemory >= 96) {
                        options.inSampleSize = 2;
                    } else {
                        options.inSampleSize = 4;
                    }
                    String filePath = "";

                    textureFilePath = "";
                    // A downloaded theme keeps its files in a folder named by its stored id;
                    // without a valid id the paths stay unset, the open below fails, customBitmap
                    // stays null and processing is cleared.
                    if (currentStyle == ThemeStyle.DOWNLOADED) {
                        int id = preferences.getInt("downloadedId", -1);
                        if (id >= 0) {
                            filePath = context.getExternalFilesDir(null) + "/" + id + "/custom.jpg";
                            textureFilePath = context.getExternalFilesDir(null) + "/" + id + "/custom_tx.jpg";
                        }
                    } else {
                        filePath = context.getExternalFilesDir(null) + "/custom.jpg";
                        textureFilePath = context.getExternalFilesDir(null) + "/custom_tx.jpg";
                    }


                    try {
                        FileInputStream inputStream = new FileInputStream(filePath);
                        customBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                        inputStream.close();
                        // The mask came from a copy of this image sized to 500 pixels on its long
                        // side, and blendTextureAndSave maps each wallpaper pixel to the mask at a
                        // third of its coordinates, so the wallpaper is brought to a height of
                        // 1500, three times 500.
                        if (customBitmap.getHeight() != 1500) {
                            customBitmap = Util.resizeBitmap(customBitmap, 1500, 1500);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // renderInitialsToFile and blendTextureAndSave each write the texture file,
                    // set bitmapDirty, clear processing and hide the progress indicator.
                    if (customBitmap != null) {
                        if (initialsEnabled) {
                            renderInitialsToFile(customBitmap, textureFilePath);
                        } else {
                            blendTextureAndSave(customBitmap, greyArray, width, height, textureFilePath);
                        }
                    } else {
                        processing = false;
                    }


                }


                // Set after the point lists and any texture file are done, so the next frame's
                // rebuildFlares uses the new points; in initials mode bitmapDirty was already set
                // by renderInitialsToFile.
                needsRebuild = true;
                if (!initialsEnabled) bitmapDirty = true;

            }
        }).start();
    }

    /**
     * Draws the big initials centred on a blank canvas the size of the wallpaper, filled with a
     * texture image or a solid colour, adds the first name below them at an angle, then puts the
     * wallpaper behind both and saves the result as a JPEG at textureFilePath.
     */
    private void renderInitialsToFile(Bitmap customBitmap, String textureFilePath) {
        int height = customBitmap.getHeight();
        int width = customBitmap.getWidth();
        // Only the fields are cleared here; the parameter still refers to the wallpaper that is
        // drawn at the end.
        this.customBitmap = null;
        textureBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        long maxMemory = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        if (maxMemory >= 128) {
            options.inSampleSize = 1;
        } else if (maxMemory < 128 && maxMemory >= 96) {
            options.inSampleSize = 2;
        } else {
            options.inSampleSize = 4;
        }
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint();
        int integerX = width / 2;
        int integerY;
        if (initialsBig != null) {
            // 600 for two or more letters and 900 for one; createGreyMask draws the same text at
            // 200 and 300 on the 500-pixel mask, a third of these sizes, matching the 1500-pixel
            // wallpaper so the glitter lands on the letters.
            paint.setTextSize(initialsBig.length() > 1 ? 600 : 900);
            integerY = height / 2;
            // Ascent is negative, so subtracting half of descent plus ascent centres the glyphs
            // vertically; with an ascent of -700 and a descent of 200 on a 1500-pixel canvas, the
            // baseline moves from 750 to 1000.
            float y = integerY - ((paint.descent() + paint.ascent()) / 2);
            integerY = (int) y;
            paint.setAntiAlias(true);
            paint.setTypeface(bigTypeface);
            paint.setTextScaleX(1.5f);
            paint.setTextAlign(Paint.Align.CENTER);
            // Indices 1 to 5 resolve to drawable resource ids for a fill image, and higher ones
            // resolve to colour values that are drawn directly.
            if (initialsBigColor <= 5) {
                int initBack = resolveBigInitialsFill(initialsBigColor);
                Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), initBack, options);
                // The text is first drawn opaque, then SRC_IN keeps the fill image only where the
                // text has alpha, with the image centred on the canvas, so the letters show the
                // image's pattern.
                paint.setARGB(255, 0, 0, 0);
                canvas.drawText(initialsBig, integerX, integerY, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bmp, integerX - (bmp.getWidth() / 2), (height / 2) - (bmp.getHeight() / 2), paint);
                paint.setXfermode(null);
            } else {
                // Indices 6 and up resolve to a plain colour, so the text is drawn in that colour
                // with no fill image.
                paint.setColor(resolveBigInitialsFill(initialsBigColor));
                canvas.drawText(initialsBig, integerX, integerY, paint);
            }
        }
        if (initialsName != null) {
            Paint paintInit = new Paint();
            paintInit.setTextSize(60);
            paintInit.setAntiAlias(true);
            paintInit.setFakeBoldText(true);
            paintInit.setTextScaleX(1.5f);
            paintInit.setTypeface(smallTypeface);
            paintInit.setTextAlign(Paint.Align.CENTER);
            paintInit.setColor(getSmallInitialsColor(initialsSmallColor));
            integerX = width / 2;
            // The name sits a tenth of the height below the centre, 900 on a 1500-pixel canvas,
            // and is turned 15 degrees anticlockwise about its own anchor.
            integerY = (height / 2) + (height / 10);
            canvas.save();
            // save and restore keep the rotation from reaching the drawBitmap call below.
            canvas.rotate(-15f, integerX, integerY);
            canvas.drawText(initialsName, integerX, integerY, paintInit);
            canvas.restore();
        }

        paint.setARGB(255, 0, 0, 0);
        // DST_ATOP with an opaque wallpaper as source gives full alpha everywhere, keeps the drawn
        // text where the canvas already had alpha, and shows the wallpaper through everywhere
        // else, so the text ends up on top of the wallpaper.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        canvas.drawBitmap(customBitmap, 0, 0, paint);
        paint.setXfermode(null);

        final File customFile = new File(textureFilePath);
        try {
            OutputStream outputStream = new FileOutputStream(customFile);
            // The mask is recycled only after a successful write; on a write error it is left for
            // the garbage collector.
            mask.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            outputStream.flush();
            outputStream.close();
            mask.recycle();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // In a preview scene this makes the next frame run applyStyle, which loads the new
        // custom_tx.jpg as the background.
        bitmapDirty = true;
        processing = false;
        notifyUi();
    }

    /**
     * Darkens every wallpaper pixel toward black, then where the grey mask is white at the
     * matching third-scale position lays a repeating texture tile over the pixel, and writes the
     * result as a JPEG at textureFilePath.
     */
    private void blendTextureAndSave(Bitmap customBitmap, int[] greyArray, int width, int height, String textureFilePath) {

        Log.d("TextureDebug", "Wallpaper (large): " + customBitmap.getWidth() + "x" + customBitmap.getHeight());
        Log.d("TextureDebug", "Grey mask (small): " + width + "x" + height);
        Log.d("TextureDebug", "Grey array length: " + greyArray.length);
        Log.d("TextureDebug", "Expected: " + (width * height));

        // Invert mode uses a dark tile and a weaker blend of 0.75 instead of 0.90, because its
        // glitter areas are the dark parts of the image.
        Bitmap textureBmp = BitmapFactory.decodeResource(context.getResources(), invertAutoDetect ? R.drawable.tile_black_final : R.drawable.tile8x);
        textureBmp.setHasAlpha(true);
        int length = textureBmp.getWidth() * textureBmp.getHeight();
        int[] textureArray = new int[length];
        textureBmp.getPixels(textureArray, 0, textureBmp.getWidth(), 0, 0, textureBmp.getWidth(), textureBmp.getHeight());
        int[] customBitmapArray = new int[customBitmap.getWidth() * customBitmap.getHeight()];
        customBitmap.getPixels(customBitmapArray, 0, customBitmap.getWidth(), 0, 0, customBitmap.getWidth(), customBitmap.getHeight());

        for (int x = 0; x < customBitmap.getWidth(); x++) {
            for (int y = 0; y < customBitmap.getHeight(); y++) {
                int index = y * customBitmap.getWidth() + x;
                // the grey mask is sampled at a third of the wallpaper resolution
                int greyX = x / 3;
                int greyY = y / 3;
                // With the mask stride of greyMaskWidth, wallpaper pixel 300,600 maps to mask
                // pixel 100,200, that is index 200 times the mask width plus 100.
                int greyIndex = greyY * greyMaskWidth + greyX;

                // A position past the end of the mask counts as white, so the bottom edge left
                // over by the scale change is still textured.
                int greyValue = greyIndex < greyArray.length ? greyArray[greyIndex] : 0xFFFFFFFF;
                // ~0xFFFFFF is opaque black, so every pixel keeps 72 percent of each channel; a
                // red of 200 becomes 144 before any texture is added.
                customBitmapArray[y * customBitmap.getWidth() + x] = ColorUtils.blendARGB(customBitmapArray[x + y * customBitmap.getWidth()], ~0xFFFFFF, 0.28f);
                if (greyValue == 0xFFFFFFFF) {
                    int tX = x % textureBmp.getWidth();
                    int tY = y % textureBmp.getHeight();
                    int texelIndex = tY * textureBmp.getWidth() + tX;
                    if (texelIndex < length) {
                        int texelColor = textureArray[texelIndex];
                        // blendColor scales the blend by the texel's own alpha, so transparent
                        // parts of the tile leave the darkened pixel unchanged.
                        customBitmapArray[y * customBitmap.getWidth() + x] = blendColor(customBitmapArray[index], texelColor, invertAutoDetect ? 0.75f : 0.90f);
                    }
                }
            }
        }
        textureBmp.recycle();
        // The parameter is reassigned to a new bitmap holding the blended pixels, so the recycle
        // in the finally block frees this copy, not the wallpaper that was passed in.
        customBitmap = Bitmap.createBitmap(customBitmap.getWidth(), customBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        customBitmap.setPixels(customBitmapArray, 0, customBitmap.getWidth(), 0, 0, customBitmap.getWidth(), customBitmap.getHeight());
        final File customFile = new File(textureFilePath);

        try {
            OutputStream outputStream = new FileOutputStream(customFile);
            customBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs after a failed write as well, so the copy is freed in either case.
            customBitmap.recycle();


        }
        bitmapDirty = true;
        processing = false;
        notifyUi();
    }

    /**
     * Draws the five flare layers in a fixed order with mvpMatrix; on gyroscope devices it first
     * rebuilds the matrix with a parallax shift of its own, and otherwise uses the matrix
     * onDrawFrame left, which has no model transform.
     */
    private void drawFlares(float tiltAX, float tiltAY, float tiltAZ, float phoneRotation, int renderpass) {
        if (hasGyroscope) {
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
            Matrix.setIdentityM(modelMatrix, 0);
            // The shift divides tilt by 850, more than the 750 used for the background, so at 45
            // degrees the flares move about 0.053 and the background about 0.06 and the layers
            // slide slightly against each other.
            if (parallaxEnabled)
                Matrix.translateM(modelMatrix, 0, (tiltY / 850f), (-tiltAX / 850f), 0f);
            // Copied because multiplyMM must not write into an array it also reads from.
            previousMatrix = mvpMatrix.clone();
            Matrix.multiplyMM(mvpMatrix, 0, previousMatrix, 0, modelMatrix, 0);
        }
        // Each layer is skipped while null; applyStyle sets all five for every style, so all five
        // are present after the first styled frame.
        if (cinematicColorFlare != null)
            cinematicColorFlare.draw(mvpMatrix, tiltAX, tiltY, tiltAZ, phoneRotation, 0f);
        if (mediumFlare != null)
            mediumFlare.draw(mvpMatrix, tiltAX, tiltY, tiltAZ, phoneRotation, 0f);
        if (baseFlare != null)
            baseFlare.draw(mvpMatrix, tiltAX, tiltY, tiltAZ, phoneRotation, 0f);
        if (bigFlare != null)
            bigFlare.draw(mvpMatrix, tiltAX, tiltY, tiltAZ, phoneRotation, 0f);
        if (cinematicFlare != null)
            cinematicFlare.draw(mvpMatrix, tiltAX, tiltY, tiltAZ, phoneRotation, 0f);
    }

    /**
     * Applies a 3x3 kernel to the low byte of each pixel and stores the result as an opaque grey
     * pixel; the one-pixel border is skipped and stays 0, so it counts as no edge.
     */
    private int[] computeEdges(int[] pixels, int[] convoMatrix, int width, int height) {
        int[] newGrads = new int[pixels.length];
        for (int x = 1; x < width - 1; x++) {
            for (int y = 1; y < height - 1; y++) {
                int[] samples = new int[9];
                // get a 3x3 array of grey (low byte) values for
                // the pixel at (x, y) and neighboring cells
                samples[0] = (pixels[((y - 1) * width) + (x - 1)] & 0xFF);
                samples[1] = (pixels[((y - 1) * width) + x] & 0xFF);
                samples[2] = (pixels[((y - 1) * width) + (x + 1)] & 0xFF);

                samples[3] = (pixels[(y * width) + (x - 1)] & 0xFF);
                samples[4] = (pixels[(y * width) + x] & 0xFF);
                samples[5] = (pixels[(y * width) + (x + 1)] & 0xFF);

                samples[6] = (pixels[((y + 1) * width) + (x - 1)] & 0xFF);
                samples[7] = (pixels[((y + 1) * width) + x] & 0xFF);
                samples[8] = (pixels[((y + 1) * width) + (x + 1)] & 0xFF);
                int c = convolveSum(convoMatrix, samples);
                // Packs the same value into red, green and blue with full alpha, so the low byte
                // read later by combineGradients is the edge strength.
                int newPixel = 0xFF000000 | c << 16 | c << 8 | c;       // set new pixel to shade of grey
                newGrads[y * width + x] = newPixel;                  // set new pixel to new array
            }
        }
        return newGrads;
    }

    /**
     * Returns a drawable id for indices 1 to 5 and a colour value for 6 to 8, and
     * renderInitialsToFile tells the two kinds apart by the index alone; any other index returns
     * black.
     */
    private int resolveBigInitialsFill(int initialsBigColorIndex) {
        if (initialsBigColorIndex == 1) {
            return R.drawable.i_copper;
        } else if (initialsBigColorIndex == 2) {
            return R.drawable.i_gold;
        } else if (initialsBigColorIndex == 3) {
            return R.drawable.i_crystals;
        } else if (initialsBigColorIndex == 4) {
            return R.drawable.i_diamond;
        } else if (initialsBigColorIndex == 5) {
            return R.drawable.i_black;
        } else if (initialsBigColorIndex == 6) {
            return Color.BLACK;
        } else if (initialsBigColorIndex == 7) {
            return ResourcesCompat.getColor(context.getResources(), R.color.initials_big_color3, null);
        } else if (initialsBigColorIndex == 8) {
            return Color.WHITE;
        }
        return Color.BLACK;
    }

    /**
     * Index 1 and any unlisted index give black, 2 and 3 come from colour resources, and 4 is
     * white.
     */
    private int getSmallInitialsColor(int index) {
        if (index == 1) {
            return Color.BLACK;
        } else if (index == 2) {
            return ResourcesCompat.getColor(context.getResources(), R.color.initials_big_color2, null);
        } else if (index == 3) {
            return ResourcesCompat.getColor(context.getResources(), R.color.initials_big_color3, null);
        } else if (index == 4) {
            return Color.WHITE;
        }
        return Color.BLACK;
    }

    /**
     * Hides the progress indicator only when the scene was built with a MainActivity context,
     * posting to its UI thread because callers run on worker or GL threads; other contexts get no
     * callback.
     */
    private void notifyUi() {
        if (context != null && context instanceof MainActivity) {
            ((MainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) context).setProgressVisible(false);
                }
            });

        }
    }

    private void stopOrientationProvider() {
        if (orientationProvider != null) orientationProvider.stop();
    }

    /**
     * Finds the custom image for the current style, reads only its size, and on the main thread
     * asks Picasso to decode a copy 500 pixels on its long side into bitmapTarget, which starts
     * processBitmap.
     */
    private void loadAndScaleMask() {
       String mPath = "";
        Log.d("XXX", "loadAndScaleMaskBitmap");

            if (currentStyle == ThemeStyle.DOWNLOADED) {
                int id = preferences.getInt("downloadedId", -1);
                if (id >= 0) {
                    mPath = context.getExternalFilesDir(null) + "/" + id + "/custom.jpg";
                }
            } else {
                mPath = context.getExternalFilesDir(null) + "/custom.jpg";
            }



        FileInputStream fileInputStream = null;
        int bitmapHeight = 0, bitmapWidth = 0;
        try {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // inJustDecodeBounds fills only outWidth and outHeight and decodes no pixels, so the
            // size check costs almost no memory.
            bmOptions.inJustDecodeBounds = true;
            fileInputStream = new FileInputStream(mPath);
            BitmapFactory.decodeStream(fileInputStream, null, bmOptions);
            bitmapHeight = bmOptions.outHeight;
            bitmapWidth = bmOptions.outWidth;
        } catch (Exception ex) {

        }
        // A separate try because the stream is null when the open failed, and that failure must
        // not stop the request below.
        try {
            fileInputStream.close();
        } catch (Exception ex) {

        }
        String finalMPath = mPath;
        int finalBitmapWidth = bitmapWidth;
        int finalBitmapHeight = bitmapHeight;
        // Picasso's into must be called on the main thread, so the request is posted there
        // whatever thread called this method.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                File mFile = new File(finalMPath);
                RequestCreator request;
                // A height of 0 means the bounds read failed, so the height is set to 500;
                // otherwise the longer side becomes 500, so 2000 by 1000 loads as 500 by 250 and
                // 1000 by 2000 as 250 by 500.
                if(finalBitmapHeight != 0) {
                    if (finalBitmapWidth > finalBitmapHeight) {
                        // NO_CACHE and NO_STORE make each request read the file again, since a new
                        // image is saved under the same path.
                        request = Picasso.get().load(mFile).resize(500, 0).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
                    } else {
                        request = Picasso.get().load(mFile).resize(0, 500).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
                    }
                } else {
                    request = Picasso.get().load(mFile).resize(0, 500).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
                }
                request.into(bitmapTarget);
            }
        });
    }

    /**
     * Reads a black-and-white mask in which white is -1, 0xFFFFFFFF, and turns chosen pixels into
     * points as fractions of the mask size, for example pixel 250,100 in a 500 by 400 mask becomes
     * 0.5,0.25; it refills the shared lists and returns largePoints itself.
     */
    private synchronized ArrayList<ParticlePoint> buildPointsFromGrey(Context context, int[] pixels, int width, int height) {
        Random random = new Random();
        clearPoints();
        // Adds an origin point to accentPoints and a second one to smallPoints, after the one
        // clearPoints added, so neither list is empty even for an all-black mask.
        accentPoints.add(new ParticlePoint(0f, 0f));
        smallPoints.add(new ParticlePoint(0f, 0f));
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            int x = i % width;
            int y = i / width;
            if (autoDetect) {
                // A new spacing is drawn for each pixel: 5 to 10 in texture mode, 5 to 20
                // otherwise, and 4 to 15 for initials, so white pixels pass at scattered spots
                // rather than on a regular grid.
                int max = textureAutoDetect ? 5 + random.nextInt(6) : 5 + random.nextInt(16);
                if (initialsEnabled) max = 4 + random.nextInt(12);
                // A white pixel whose coordinates are both multiples of the spacing becomes a
                // point, a large one when both are also multiples of 14; for example pixel 70,140
                // with spacing 7 is large, and 35,140 is medium.
                if (color == -1 && x % max == 0 && y % max == 0) {
                    if (x % 14 == 0 && y % 14 == 0) {
                        largePoints.add(new ParticlePoint((float) x / (float) width, (float) y / (float) height));
                    } else {
                        mediumPoints.add(new ParticlePoint((float) x / (float) width, (float) y / (float) height));
                    }
                }
                // The accent test uses three times the spacing, and only spacings that are
                // multiples of 10 go to accentPoints; with spacing 10, pixel 60,90 becomes an
                // accent point.
                if (color == -1 && x % (3 * max) == 0 && y % (3 * max) == 0) {
                    if (max % 10 == 0) {
                        accentPoints.add(new ParticlePoint((float) x / (float) width, (float) y / (float) height));
                    } else {
                        smallPoints.add(new ParticlePoint((float) x / (float) width, (float) y / (float) height));
                    }
                }
            } else {
                // Without autodetect every white pixel becomes a point, medium at even x and y and
                // large otherwise, so a mask prepared by hand controls placement pixel by pixel.
                if (color == -1) {
                    if (x % 2 == 0 && y % 2 == 0) {
                        mediumPoints.add(new ParticlePoint((float) x / (float) width, (float) y / (float) height));
                    } else {
                        largePoints.add(new ParticlePoint((float) x / (float) width, (float) y / (float) height));
                    }
                }
                // -0x10000 is opaque pure red, 0xFFFF0000, which hand-made masks use to mark
                // accent points.
                if (color == -0x10000) {
                    accentPoints.add(new ParticlePoint((float) x / (float) width, (float) y / (float) height));
                }
            }
        }
        return largePoints;
    }

    /**
     * Like buildPointsFromGrey, but the input is greyscale or colour, so a pixel counts when its
     * Rec. 709 luminance is above 0.25. The fromBitmap argument is kept in the field, which rebuildFlares
     * later reads.
     */
    private synchronized ArrayList<ParticlePoint> buildPointsFromPixels(Context context, int[] pixels, int width, int height, boolean fromBitmap) {
        // Stored here so rebuildFlares later knows whether to give the lists to the renderers.
        this.fromBitmap = fromBitmap;
        Random random = new Random();
        clearPoints();
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            int r = (color >>> 16) & 0xFF;
            int g = (color >>> 8) & 0xFF;
            int b = (color >>> 0) & 0xFF;
            float lum = (0.2126f * r + 0.7152f * g + 0.0722f * b) / 255f;
            // The weights add up to 1, so a grey g has luminance g/255: grey 64 gives about 0.251
            // and counts, grey 63 gives about 0.247 and does not.
            int isNotText = lum > 0.25f ? 1 : 0;
            int x = i % width;
            int y = i / width;

            if (autoDetect || fromBitmap) {
                // The spacing is drawn again for each pixel, from 1 to 10, or from 4 to 15 for
                // initials, so with spacing 1 every bright pixel passes this test.
                int max = 1 + random.nextInt(10);
                if (initialsEnabled) max = 4 + random.nextInt(12);
                // A bright pixel on the spacing grid becomes large when x and y are both multiples
                // of 9, medium when both are even, and small otherwise; for example 18,9 is large,
                // 4,2 is medium and 3,5 is small.
                if (isNotText == 1 && x % max == 0 && y % max == 0) {
                    if (x % 9 == 0 && y % 9 == 0) {
                        largePoints.add(new ParticlePoint((float) x / (float) width, (float) y / (float) height));
                    } else if (x % 2 == 0 && y % 2 == 0) {
                        mediumPoints.add(new ParticlePoint((float) x / (float) width, (float) y / (float) height));
                    } else {
                        smallPoints.add(new ParticlePoint((float) x / (float) width, (float) y / (float) height));
                    }
                }
                // The second test uses twice the spacing; spacings divisible by 4 send the point
                // to accentPoints and the rest add another small point.
                if (isNotText == 1 && x % (2 * max) == 0 && y % (2 * max) == 0) {
                    if (max % 4 == 0) {
                        accentPoints.add(new ParticlePoint((float) x / (float) width, (float) y / (float) height));
                    } else {
                        smallPoints.add(new ParticlePoint((float) x / (float) width, (float) y / (float) height));
                    }
                }
            } else {
                // Without autodetect or fromBitmap every bright pixel becomes a point, medium when
                // x and y are multiples of 4, and large otherwise.
                if (isNotText == 1) {
                    if (x % 4 == 0 && y % 4 == 0) {
                        mediumPoints.add(new ParticlePoint((float) x / (float) width, (float) y / (float) height));
                    } else {
                        largePoints.add(new ParticlePoint((float) x / (float) width, (float) y / (float) height));
                    }
                }
                if (color == -0x10000) {
                    accentPoints.add(new ParticlePoint((float) x / (float) width, (float) y / (float) height));
                }
            }
        }
        return largePoints;
    }

    /**
     * Decodes a drawable mask and sorts its exact white and pure red pixels into the shared lists
     * as fractions of the mask size, returning largePoints.
     */
    private ArrayList<ParticlePoint> loadPointsFromResource(Context context, int resource) {
        clearPoints();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps Android from resizing the drawable for screen density, which would
        // blend pixels and break the exact colour matches below.
        options.inScaled = false;

        long maxMemory = Runtime.getRuntime().maxMemory() / (1024 * 1024);

        // Any heap under 128 MB decodes at half width and height, and 128 MB or more at full size.
        if (maxMemory >= 128) {
            options.inSampleSize = 1;
        } else if (maxMemory < 128 && maxMemory >= 96) {
            options.inSampleSize = 2;
        } else {
            options.inSampleSize = 2;
        }

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resource, options);
        largePoints.clear();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        smallPoints.add(new ParticlePoint(0f, 0f));
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            int x = i % bitmap.getWidth();
            int y = i / bitmap.getWidth();
            // White pixels all become large points; medium points get none here, so a renderer
            // given mediumPoints after this call has none to draw.
            if (color == -1) {
                largePoints.add(new ParticlePoint((float) x / (float) bitmap.getWidth(), (float) y / (float) bitmap.getHeight()));
            }
            // Red pixels split by row: even rows go to smallPoints and odd rows to accentPoints.
            if (color == -0x10000) {
                if (y % 2 == 0) {
                    smallPoints.add(new ParticlePoint((float) x / (float) bitmap.getWidth(), (float) y / (float) bitmap.getHeight()));
                } else {
                    accentPoints.add(new ParticlePoint((float) x / (float) bitmap.getWidth(), (float) y / (float) bitmap.getHeight()));
                }
            }
        }
        return largePoints;

    }

    /**
     * Builds points from a full-colour mask image with fromBitmap true, so the random spacing
     * rules of buildPointsFromPixels apply and rebuildFlares will hand the lists to the renderers.
     */
    private ArrayList<ParticlePoint> loadPointsFromBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return new ArrayList<>();
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The method's context argument is not used; the scene's own context goes to the builder.
        buildPointsFromPixels(this.context, pixels, bitmap.getWidth(), bitmap.getHeight(), true);

        // The bitmap is recycled here, so the textureBitmap field that applyStyle passed in still
        // refers to a recycled bitmap; release checks isRecycled before recycling it.
        bitmap.recycle();
        // Makes the next frame replace the renderers just built by applyStyle with those chosen by
        // rebuildFlares.
        needsRebuild = true;

        return largePoints;
    }

    /**
     * Synchronized with the point builders and applyStyle, so the renderers are never built from
     * lists that a mask pass is refilling at the same time.
     */
    private synchronized void rebuildFlares() {
        // With points from a mask, large points feed the base layer, accent points the medium and
        // big layers, medium points the cinematic colour layer and small points the cinematic
        // layer.
        if (autoDetect || fromBitmap) {
            baseFlare = new PointSpriteRendererBaseFlare(context, largePoints, 4.0f, 0.89f, 8.0f);
            mediumFlare = new PointSpriteRendererMediumFlare(context, accentPoints, 2.0f, 0.8f, 6.0f, true);
            bigFlare = new PointSpriteRendererBigFlare(context, accentPoints, 2f, 0.1f, 55f, true);
            cinematicColorFlare = new PointSpriteCinematicColorFlare(context, mediumPoints, textureAutoDetect ? 64f : 75f, 0.99f, 20f, false, autoDetect);
            cinematicFlare = new PointSpriteCinematicFlare(context, smallPoints, 2.0f, 0.99f, 50f, false, autoDetect);
        } else {
            // Otherwise the renderers are built without point lists, or with null lists for the
            // two cinematic layers.
            baseFlare = new PointSpriteRendererBaseFlare(context, 4.0f, 0.89f, 8.0f);
            mediumFlare = new PointSpriteRendererMediumFlare(context, 2.0f, 0.8f, 6.0f, true);
            bigFlare = new PointSpriteRendererBigFlare(context, 2f, 0.2f, 55f, true);
            cinematicColorFlare = new PointSpriteCinematicColorFlare(context, null, 60f, 0.99f, 50f, false, autoDetect);
            cinematicFlare = new PointSpriteCinematicFlare(context, null, 2.0f, 0.99f, 50f, false, autoDetect);
        }

        // While a texture file is still being made, the indicator stays up; the method that writes
        // the file hides it.
        if (!processing) {
            notifyUi();
        }
    }

    /**
     * Sets currentStyle and replaces the background sprite and all five flare renderers for that
     * style, on the GL thread; synchronized so it never runs while a mask pass fills the lists.
     */
    private synchronized void applyStyle(ThemeStyle style) {
        currentStyle = style;
        // Custom and downloaded styles load their own image and their glitter comes from an
        // autodetect pass, a saved mask file, or default renderers without points, in that order
        // of preference.
        if (style == ThemeStyle.CUSTOM || style == ThemeStyle.DOWNLOADED) {
            String mPath = "";
            String mPathTexture = "";
            BitmapFactory.Options options = new BitmapFactory.Options();
            customBitmap = null;
            textureBitmap = null;
            long maxMemory = Runtime.getRuntime().maxMemory() / (1024 * 1024);
            if (maxMemory >= 128) {
                options.inSampleSize = 1;
            } else if (maxMemory < 128 && maxMemory >= 96) {
                options.inSampleSize = 2;
            } else {
                options.inSampleSize = 4;
            }
            // When texture or initials mode is on the background is the textured copy
            // custom_tx.jpg; otherwise it is the plain custom.jpg, and the mask file name comes
            // from MainActivity.
            if (style == ThemeStyle.DOWNLOADED) {
                int id = preferences.getInt("downloadedId", -1);
                if (id >= 0) {
                    if (textureAutoDetect || initialsEnabled) {
                        mPath = context.getExternalFilesDir(null) + "/" + id + "/custom_tx.jpg";
                    } else {
                        mPath = context.getExternalFilesDir(null) + "/" + id + "/custom.jpg";
                    }
                    mPathTexture = context.getExternalFilesDir(null) + "/" + id + "/" + MainActivity.maskFileName;
                }
            } else {
                if (textureAutoDetect || initialsEnabled) {
                    mPath = context.getExternalFilesDir(null) + "/custom_tx.jpg";
                } else {
                    mPath = context.getExternalFilesDir(null) + "/custom.jpg";
                }
                mPathTexture = context.getExternalFilesDir(null) + "/" + MainActivity.maskFileName;
            }

            // A missing or unreadable file is caught, leaves customBitmap null and falls back to
            // the rainbow drawable below.
            try {
                FileInputStream inputStream = new FileInputStream(mPath);
                customBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (customBitmap != null) {
                sprites[0] = new Sprite(context, 0, 0f, 0f, 1.08f, 1.08f, customBitmap);
            } else {
                sprites[0] = new Sprite(context, 0, 0f, 0f, 1.08f, 1.08f, R.drawable.rainbow);
            }
            // With autodetect the glitter comes later from the Picasso pass started by
            // loadAndScaleMask; a preview scene starts no pass, so it keeps the renderers it had.
            if (autoDetect) {
               if (!isPreview)
                   loadAndScaleMask();
            } else {
                // Without autodetect a saved mask image, if present, supplies the points; its
                // absence is the normal case and leads to the default renderers below.
                File maskFile = new File(mPathTexture);
                if (maskFile.exists()) {
                    try {
                        FileInputStream inputStream = new FileInputStream(mPathTexture);
                        textureBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                        inputStream.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (textureBitmap != null) {
                    ArrayList<ParticlePoint> particlePointList = loadPointsFromBitmap(context, textureBitmap);
                    baseFlare = new PointSpriteRendererBaseFlare(context, particlePointList, 4.0f, 0.89f, 8.0f);
                    mediumFlare = new PointSpriteRendererMediumFlare(context, accentPoints, 2.0f, 0.8f, 6.0f, true);
                    bigFlare = new PointSpriteRendererBigFlare(context, accentPoints, 3f, 0.5f, 55f, true);
                    cinematicColorFlare = new PointSpriteCinematicColorFlare(context, particlePointList, 64f, 0.99f, 30f, false, autoDetect);
                    cinematicFlare = new PointSpriteCinematicFlare(context, smallPoints, 2.0f, 0.99f, 50f, false, autoDetect);
                } else {
                    // With no mask the lists are emptied to the origin point, and the renderers
                    // are made with their no-list constructors or null lists.
                    clearPoints();
                    baseFlare = new PointSpriteRendererBaseFlare(context, 4.0f, 0.89f, 8.0f);
                    mediumFlare = new PointSpriteRendererMediumFlare(context, 2.0f, 0.8f, 6.0f, true);
                    bigFlare = new PointSpriteRendererBigFlare(context, 2f, 0.2f, 55f, true);
                    cinematicColorFlare = new PointSpriteCinematicColorFlare(context, null, 65f, 0.99f, 60f, false, autoDetect);
                    cinematicFlare = new PointSpriteCinematicFlare(context, null, 2.0f, 0.99f, 50f, false, autoDetect);
                }
            }
            // Records the custom image size; for a 1080 by 1920 image imageAspect is 0.5625, which
            // selects the plus or minus 0.95 projection on a phone.
            if (customBitmap != null) {
                bitmapWidth = customBitmap.getWidth();
                bitmapHeight = customBitmap.getHeight();
                imageAspect = bitmapWidth / bitmapHeight;
            }
        } else {
            // Built-in styles reset the aspect to 0 so that it is taken from the new sprite below.
            imageAspect = 0f;
        }
        // Exactly one of the style checks that follow can match, since style is a single value;
        // styles without a mask get renderers without point lists.
        if (style == ThemeStyle.RAINBOW) {
            sprites[0] = new Sprite(context, 0, 0f, 0f, 1.08f, 1.08f, R.drawable.rainbow);
            baseFlare = new PointSpriteRendererBaseFlare(context, 4.0f, 0.99f, 8.0f);
            mediumFlare = new PointSpriteRendererMediumFlare(context, 4.0f, 1.0f, 8.0f);
            bigFlare = new PointSpriteRendererBigFlare(context, 120f, 1.0f, 70f, true);
            cinematicColorFlare = new PointSpriteCinematicColorFlare(context, null, 69f, 0.99f, 50f, false, autoDetect);
            cinematicFlare = new PointSpriteCinematicFlare(context, null, 2.0f, 0.99f, 50f, false, autoDetect);
        }
        if (style == ThemeStyle.STARRY_NIGHT) {
            sprites[0] = new Sprite(context, 0, 0f, 0f, 1.08f, 1.08f, R.drawable.nightsky);
            ArrayList<ParticlePoint> particlePointList = loadPointsFromResource(context, R.drawable.nightsky_mask);
            baseFlare = new PointSpriteRendererBaseFlare(context, particlePointList, 2.0f, 0.99f, 5.0f);
            mediumFlare = new PointSpriteRendererMediumFlare(context, accentPoints, 3.0f, 0.99f, 7.0f, true);
            bigFlare = new PointSpriteRendererBigFlare(context, accentPoints, 10f, 0.5f, 25f, false);
            cinematicColorFlare = new PointSpriteCinematicColorFlare(context, particlePointList, 33f, 0.99f, 50f, false, autoDetect);
            cinematicFlare = new PointSpriteCinematicFlare(context, smallPoints, 2.0f, 0.99f, 50f, false, autoDetect);
        }
        if (style == ThemeStyle.BEACH) {
            sprites[0] = new Sprite(context, 0, 0f, 0f, 1.08f, 1.08f, R.drawable.beach);
            ArrayList<ParticlePoint> particlePointList = loadPointsFromResource(context, R.drawable.beach_mask);
            baseFlare = new PointSpriteRendererBaseFlare(context, particlePointList, 1.0f, 0.75f, 3f);
            mediumFlare = new PointSpriteRendererMediumFlare(context, accentPoints, 8.0f, 0.8f, 3f, true);
            bigFlare = new PointSpriteRendererBigFlare(context, accentPoints, 1f, 0.5f, 5f, false);
            cinematicColorFlare = new PointSpriteCinematicColorFlare(context, particlePointList, 12f, 0.99f, 55f, false, autoDetect);
            cinematicFlare = new PointSpriteCinematicFlare(context, smallPoints, 2.0f, 0.99f, 50f, false, autoDetect);
        }
        if (style == ThemeStyle.SWEET_BUTTERFLIES) {
            sprites[0] = new Sprite(context, 0, 0f, 0f, 1.08f, 1.08f, R.drawable.back106);
            baseFlare = new PointSpriteRendererBaseFlare(context, 4.0f, 0.99f, 8.0f);
            mediumFlare = new PointSpriteRendererMediumFlare(context, 4.0f, 1.0f, 8.0f, true);
            bigFlare = new PointSpriteRendererBigFlare(context, 80f, 1.0f, 60f, true);
            cinematicColorFlare = new PointSpriteCinematicColorFlare(context, null, 68f, 0.99f, 70f, false, autoDetect);
            cinematicFlare = new PointSpriteCinematicFlare(context, null, 2.0f, 0.99f, 50f, false, autoDetect);
        }
        if (style == ThemeStyle.KING_DIAMONDS) {
            sprites[0] = new Sprite(context, 0, 0f, 0f, 1.08f, 1.08f, R.drawable.initials_demo);
            ArrayList<ParticlePoint> particlePointList = loadPointsFromResource(context, R.drawable.initials_demo_mask);
            baseFlare = new PointSpriteRendererBaseFlare(context, particlePointList, 4.0f, 0.59f, 8.0f);
            mediumFlare = new PointSpriteRendererMediumFlare(context, accentPoints, 2.0f, 0.8f, 6.0f, true);
            bigFlare = new PointSpriteRendererBigFlare(context, accentPoints, 3f, 0.3f, 55f, true);
            cinematicColorFlare = new PointSpriteCinematicColorFlare(context, particlePointList, 64f, 0.79f, 70f, false, true);
            cinematicFlare = new PointSpriteCinematicFlare(context, smallPoints, 2.0f, 0.99f, 70f, false, true);
        }

        if (style == ThemeStyle.BIG_DIAMOND) {
            // These built-in themes turn autoDetect on; a change of key_style_enum reads the stored
            // setting again.
            autoDetect = true;
            sprites[0] = new Sprite(context, 0, 0f, 0f, 1.08f, 1.08f, R.drawable.onb1);
            // The mask decoded here gives large points that feed both the base and cinematic
            // colour layers, and the red pixels give the accent and small points for the others.
            ArrayList<ParticlePoint> particlePointList = loadPointsFromResource(context, R.drawable.onb1_mask);
            baseFlare = new PointSpriteRendererBaseFlare(context, particlePointList, 1.0f, 0.59f, 6.0f);
            mediumFlare = new PointSpriteRendererMediumFlare(context, accentPoints, 2.0f, 0.8f, 6.0f, true);
            bigFlare = new PointSpriteRendererBigFlare(context, accentPoints, 3f, 0.3f, 35f, true);
            cinematicColorFlare = new PointSpriteCinematicColorFlare(context, particlePointList, 64f, 0.99f, 40f, true, true);
            cinematicFlare = new PointSpriteCinematicFlare(context, smallPoints, 2.0f, 0.59f, 70f, false, true);
        }

        if (style == ThemeStyle.BALLOON_GIRL) {
            autoDetect = true;
            sprites[0] = new Sprite(context, 0, 0f, 0f, 1.08f, 1.08f, R.drawable.girl_baloon);
            ArrayList<ParticlePoint> particlePointList = loadPointsFromResource(context, R.drawable.balloon_girl_mask);
            baseFlare = new PointSpriteRendererBaseFlare(context, particlePointList, 1.0f, 0.59f, 6.0f);
            mediumFlare = new PointSpriteRendererMediumFlare(context, accentPoints, 2.0f, 0.8f, 6.0f, true);
            bigFlare = new PointSpriteRendererBigFlare(context, accentPoints, 3f, 0.3f, 35f, true);
            cinematicColorFlare = new PointSpriteCinematicColorFlare(context, particlePointList, 64f, 0.99f, 40f, true, true);
            cinematicFlare = new PointSpriteCinematicFlare(context, smallPoints, 2.0f, 0.59f, 70f, false, true);
        }

        if (style == ThemeStyle.GLITTER_CAT) {
            autoDetect = true;
            sprites[0] = new Sprite(context, 0, 0f, 0f, 1.08f, 1.08f, R.drawable.glitter_cat);
            ArrayList<ParticlePoint> particlePointList =  loadPointsFromResource(context, R.drawable.glitter_cat_mask);
            baseFlare = new PointSpriteRendererBaseFlare(context, particlePointList, 1.0f, 0.59f, 6.0f);
            mediumFlare = new PointSpriteRendererMediumFlare(context, accentPoints, 2.0f, 0.8f, 6.0f, true);
            bigFlare = new PointSpriteRendererBigFlare(context, accentPoints, 3f, 0.3f, 45f, true);
            cinematicColorFlare = new PointSpriteCinematicColorFlare(context, particlePointList, 64f, 0.99f, 40f, true, true);
            cinematicFlare = new PointSpriteCinematicFlare(context, smallPoints, 2.0f, 0.59f, 70f, false, true);
        }

        if (style == ThemeStyle.LOVE_HEARTS) {
            sprites[0] = new Sprite(context, 0, 0f, 0f, 1.08f, 1.08f, R.drawable.back105);
            baseFlare = new PointSpriteRendererBaseFlare(context, 4.0f, 0.99f, 8.0f);
            mediumFlare = new PointSpriteRendererMediumFlare(context, 4.0f, 1.0f, 8.0f);
            bigFlare = new PointSpriteRendererBigFlare(context, 120f, 1.0f, 70f, true);
            cinematicColorFlare = new PointSpriteCinematicColorFlare(context, null, 62f, 0.99f, 50f, false, autoDetect);
            cinematicFlare = new PointSpriteCinematicFlare(context, null, 2.0f, 0.99f, 50f, false, autoDetect);
        }
        if (style == ThemeStyle.HOLOGRAM) {
            sprites[0] = new Sprite(context, 0, 0f, 0f, 1.08f, 1.08f, R.drawable.back107);
            ArrayList<ParticlePoint> particlePointList = loadPointsFromResource(context, R.drawable.black_magic_mask);
            baseFlare = new PointSpriteRendererBaseFlare(context, particlePointList, 2.0f, 0.99f, 5.0f);
            mediumFlare = new PointSpriteRendererMediumFlare(context, accentPoints, 4.0f, 0.6f, 3.0f, true);
            bigFlare = new PointSpriteRendererBigFlare(context, accentPoints, 10f, 0.5f, 50f, false);
            cinematicColorFlare = new PointSpriteCinematicColorFlare(context, particlePointList, 62f, 0.99f, 50f, false, autoDetect);
            cinematicFlare = new PointSpriteCinematicFlare(context, smallPoints, 2.0f, 0.99f, 50f, false, autoDetect);
        }
        if (style == ThemeStyle.APPLE_FREE) {
            sprites[0] = new Sprite(context, 0, 0f, 0f, 1.08f, 1.08f, R.drawable.apple);
            ArrayList<ParticlePoint> particlePointList = loadPointsFromResource(context, R.drawable.apple_mask);
            baseFlare = new PointSpriteRendererBaseFlare(context, particlePointList, 2.0f, 0.99f, 3.0f);
            mediumFlare = new PointSpriteRendererMediumFlare(context, 1.0f, 0.6f, 2.5f, true);
            bigFlare = new PointSpriteRendererBigFlare(context, accentPoints, 10f, 0.5f, 40f, false);
            cinematicColorFlare = new PointSpriteCinematicColorFlare(context, particlePointList, 1f, 0.99f, 40f, false, autoDetect);
            cinematicFlare = new PointSpriteCinematicFlare(context, smallPoints, 2.0f, 0.99f, 50f, false, autoDetect);
        }
        if (style == ThemeStyle.LIQUID_GOLD) {
            sprites[0] = new Sprite(context, 0, 0f, 0f, 1.08f, 1.08f, R.drawable.liquid);
            ArrayList<ParticlePoint> particlePointList = loadPointsFromResource(context, R.drawable.liquid_mask);
            baseFlare = new PointSpriteRendererBaseFlare(context, particlePointList, 2.0f, 0.99f, 6.0f);
            mediumFlare = new PointSpriteRendererMediumFlare(context, particlePointList, 1.0f, 0.6f, 4.0f, true);
            bigFlare = new PointSpriteRendererBigFlare(context, accentPoints, 5f, 0.5f, 30f, false);
            cinematicColorFlare = new PointSpriteCinematicColorFlare(context, particlePointList, 32f, 0.99f, 50f, false, autoDetect);
            cinematicFlare = new PointSpriteCinematicFlare(context, smallPoints, 2.0f, 0.99f, 50f, false, autoDetect);
        }
        if (style == ThemeStyle.UNICORN) {
            sprites[0] = new Sprite(context, 0, 0f, 0f, 1.08f, 1.08f, R.drawable.back119);
            baseFlare = new PointSpriteRendererBaseFlare(context, 5.0f, 0.99f, 6.0f);
            mediumFlare = new PointSpriteRendererMediumFlare(context, 3.0f, 1.0f, 4.0f);
            bigFlare = new PointSpriteRendererBigFlare(context, 100f, 1.0f, 50f, false);
            cinematicColorFlare = new PointSpriteCinematicColorFlare(context, null, 62f, 0.99f, 50f, false, autoDetect);
            cinematicFlare = new PointSpriteCinematicFlare(context, null, 2.0f, 0.99f, 50f, false, autoDetect);
        }
        // A custom style whose image failed to load keeps the previous aspect, and only a zero
        // value is replaced from the sprite.
        if (imageAspect == 0) {
            if (sprites[0] != null) {
                imageAspect = sprites[0].getAspectRatio();
            }
        }
        // Reached with a null sprite only when no earlier call set slot 0 and the style matched
        // none of the branches above.
        if (sprites[0] == null) {
            sprites[0] = new Sprite(context, 0, 0f, 0f, 1.08f, 1.08f, R.drawable.rainbow);
            baseFlare = new PointSpriteRendererBaseFlare(context, 18.0f, 1.0f, 14.0f);
            mediumFlare = new PointSpriteRendererMediumFlare(context, 18.0f, 1.0f, 10.0f, true);
            bigFlare = new PointSpriteRendererBigFlare(context, 80f, 0.8f, 80f);
            cinematicColorFlare = new PointSpriteCinematicColorFlare(context, null, 62f, 0.99f, 50f, false, autoDetect);
            cinematicFlare = new PointSpriteCinematicFlare(context, null, 2.0f, 0.99f, 50f, false, autoDetect);
        }
        // Called on the GL thread, so a listener that touches views must move to the UI thread
        // itself.
        if (themeLoadedListener != null) {
            themeLoadedListener.onThemeLoaded();
        }
    }

    /**
     * Saves to .p/saved.jpg under external app files, then hands it to the activity on the UI
     * thread; a failed save hands nothing. The share and wallpaper flags are reset only after use.
     */
    private void captureScreenshot(int width, int height) {
        // Must run on the GL thread while the frame just drawn is still in the buffer, which is
        // why onDrawFrame calls it at the end of a frame.
        int[] pixelData = new int[width * height];
        int[] pixels = new int[width * height];
        IntBuffer intBuffer = IntBuffer.wrap(pixelData);
        ((Buffer) intBuffer).position(0);
        // Each pixel arrives as four bytes R, G, B, A, which an int read in little-endian order
        // sees as 0xAABBGGRR, and OpenGL's first row is the bottom of the screen.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer);
        // swap red and blue and flip the image vertically
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int pix = pixelData[i * width + j];
                // Green and alpha stay in place while red and blue trade bytes; opaque red stored
                // in memory as 0xFF0000FF becomes 0xFFFF0000, and row i is written to row height
                // minus i minus 1.
                pixels[(height - i - 1) * width + j] = (pix & 0xFF00FF00) | ((pix << 16) & 0x00FF0000) | ((pix >> 16) & 0x000000FF);
            }
        }
        final Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);

        // The file name is fixed, so each capture overwrites the previous one.
        File file = context.getExternalFilesDir(null);
        File nomedia = new File(file, ".p");
        File saved;
        nomedia.mkdirs();
        saved = new File(nomedia, "saved.jpg");
        try {
            OutputStream outputStream = new FileOutputStream(saved);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
            outputStream.close();
            bitmap.recycle();
        } catch (Exception ex) {
            Log.d("XXX", "Error saving file to Pictures: " + ex.getLocalizedMessage());
            return;
        }

        // shareOnSave and wallpaperOnSave are read and reset on the UI thread, after the GL thread
        // has finished the capture.
        if (context != null && context instanceof MainActivity) {
            ((MainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) context).onImageSaved(saved, shareOnSave, wallpaperOnSave);
                    shareOnSave = false;
                    wallpaperOnSave = false;
                }
            });
        }
    }

    /**
     * Sets an orthographic projection whose bounds depend on the image aspect and the screen size,
     * so the background fills the screen, then a fixed view matrix; the two parameters do not
     * change the result.
     */
    private void updateProjection(boolean isLandscape, float zoomMultiplier) {
        // On a large screen a portrait image shrinks the vertical bounds: a screen aspect of 0.625
        // and an image aspect of 0.5625 give an offset of about 0.094, so bottom and top become
        // about -0.906 and 0.906.
        if (isLargeScreen) {
            if (imageAspect <= 1) {
                orthoOffset = (screenAspect - imageAspect) * 1.5f;
                Matrix.orthoM(this.projectionMatrix, 0, -1f, 1f, -1f + orthoOffset, 1f - orthoOffset, 0.01f, 10000f);
            } else {
                if (imageAspect >= 1.3) {
                    Matrix.orthoM(this.projectionMatrix, 0, -0.15f, 0.15f, -1f, 1f, 0.01f, 10000f);
                } else {
                    Matrix.orthoM(this.projectionMatrix, 0, -0.5f, 0.5f, -1f, 1f, 0.01f, 10000f);
                }
            }
        } else {
            // On a phone the horizontal half-width steps up as the image gets narrower, so narrow
            // images are not stretched; a preview adds 0.075, on the left only for wide images and
            // on both sides for narrower ones.
            orthoPadding = isPreview ? 0.075f : 0f;
            // For example an imageAspect of 0.5625 fails every test down to 0.55 and gets plus or
            // minus 0.95, or plus or minus 1.025 in a preview.
            if (imageAspect >= 1.3) {
                Matrix.orthoM(this.projectionMatrix, 0, -0.35f - orthoPadding, 0.35f, -1f, 1f, 0.01f, 10000f);
            } else {
                if (imageAspect >= 1f) {
                    Matrix.orthoM(this.projectionMatrix, 0, -0.5f - orthoPadding, 0.5f, -1f, 1f, 0.01f, 10000f);
                } else {
                    if (imageAspect >= 0.9) {
                        Matrix.orthoM(this.projectionMatrix, 0, -0.575f - orthoPadding, 0.575f + orthoPadding, -1f, 1f, 0.01f, 10000f);
                    } else {
                        if (imageAspect >= 0.71) {
                            Matrix.orthoM(this.projectionMatrix, 0, -0.65f - orthoPadding, 0.65f + orthoPadding, -1f, 1f, 0.01f, 10000f);
                        } else {
                            if (imageAspect >= 0.65) {
                                Matrix.orthoM(this.projectionMatrix, 0, -0.75f - orthoPadding, 0.75f + orthoPadding, -1f, 1f, 0.01f, 10000f);
                            } else {
                                if (imageAspect >= 0.6) {
                                    Matrix.orthoM(this.projectionMatrix, 0, -0.85f - orthoPadding, 0.85f + orthoPadding, -1f, 1f, 0.01f, 10000f);
                                } else {
                                    if (imageAspect >= 0.55) {
                                        Matrix.orthoM(this.projectionMatrix, 0, -0.95f - orthoPadding, 0.95f + orthoPadding, -1f, 1f, 0.01f, 10000f);
                                    } else {
                                        if (imageAspect >= 0.45) {
                                            Matrix.orthoM(this.projectionMatrix, 0, -1.0f - orthoPadding, 1.0f + orthoPadding, -1f, 1f, 0.01f, 10000f);
                                        } else {
                                            Matrix.orthoM(this.projectionMatrix, 0, -1f, 1f, -1f, 1f, 0.01f, 10000f);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The camera sits at z -3 looking at the origin with y up, so the x axis points the other
        // way on screen.
        Matrix.setLookAtM(this.viewMatrix, 0, 0f, 0f, -3f, 0f, 0f, 0f, 0f, 1f, 0f);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
    }

    /**
     * Adds the low bytes of the two gradients and writes the total, capped at 255, as opaque grey;
     * for example gradients of 100 and 180 give 255.
     */
    private static int[] combineGradients(int[] gradX, int[] gradY, int width, int height) {
        int[] combined = new int[width * height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int index = y * width + x;
                // Each gradient's low byte is summed, capped at 255 like each gradient.
                int gray = Math.min(255, Math.abs(gradX[index] & 0xFF) + Math.abs(gradY[index] & 0xFF));
                int newPixel = 0xFF000000 | gray << 16 | gray << 8 | gray;
                combined[index] = newPixel;
            }
        }
        return combined;
    }

    /**
     * Makes a grey copy of the image, or white initials on black in initials mode, then returns
     * either a black-and-white threshold mask or a Sobel edge map, and records its width in
     * greyMaskWidth.
     */
    public int[] createGreyMask(Bitmap bitmap) {
        Log.d("XXX", "GENERATE MR GREY ARRAY! w:");
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        // The copy is drawn with saturation 0, so each pixel has red, green and blue nearly equal
        // and its HSV value stands for its brightness.
        Bitmap blackAndWhiteBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(blackAndWhiteBitmap);
        Paint paintBW = new Paint();
        ColorMatrix greyscale = new ColorMatrix();
        greyscale.setSaturation(0f);
        paintBW.setColorFilter(new ColorMatrixColorFilter(greyscale));

        // Always the live keys, not the preview ones, whichever kind of scene is running.
        initialsBig = preferences.getString("key_initials_big", "A");
        initialsName = preferences.getString("key_initials_firstname", "Anna");
        initialsSmallColor = preferences.getInt("key_initials_small_color_index", 1);
        initialsBigColor = preferences.getInt("key_initials_big_color_index", 1);

        if (initialsBig != null && initialsEnabled) {
            paintBW.setColor(Color.BLACK);
            c.drawRect(0, 0, width, height, paintBW);
            // 200 for two or more letters and 300 for one, a third of the sizes
            // renderInitialsToFile uses on the 1500-pixel wallpaper, so the mask lines up with the
            // drawn letters.
            paintBW.setTextSize(initialsBig.length() > 1 ? 200f : 300f);
            paintBW.setColor(Color.WHITE);
            paintBW.setTextAlign(Paint.Align.CENTER);
            int x = width / 2;
            float y = (height / 2) - ((paintBW.descent() + paintBW.ascent()) / 2);
            int yInt = (int) y;
            paintBW.setAntiAlias(true);
            paintBW.setTypeface(bigTypeface);
            paintBW.setTextScaleX(1.5f);
            c.drawText(initialsBig, x, yInt, paintBW);
        } else {
            c.drawBitmap(bitmap, 0f, 0f, paintBW);
        }
        greyMaskWidth = width;
        int[] pixels = new int[width * height];
        blackAndWhiteBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Threshold mode: density sets the cut, so with density 50 the normal cut is 1 minus
        // 50/130, about 0.615, and pixels brighter than that turn white.
        if (initialsEnabled || textureAutoDetect || invertAutoDetect) {
            float thres;
            // Invert mode uses a cut of density/130, about 0.385 at 50, and turns darker pixels
            // white, so the dark parts of the image get the glitter; in both modes a higher
            // density whitens more pixels.
            if (invertAutoDetect) {
                thres = density / 130f;
            } else {
                thres = 1f - (density / 130f);
            }

            float[] hsv = new float[3];
            int[] array = new int[width * height];
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    int index = y * width + x;
                    int pixel = pixels[index];
                    Color.colorToHSV(pixel, hsv);
                    if (invertAutoDetect) {
                        if (hsv[2] < thres) {
                            array[index] = Color.WHITE;
                        } else {
                            array[index] = Color.BLACK;
                        }
                    } else {
                        if (hsv[2] > thres) {
                            array[index] = Color.WHITE;
                        } else {
                            array[index] = Color.BLACK;
                        }
                    }
                }
            }
            return array;
        } else {
            // Edge mode: each Sobel pass is computed separately and their strengths added, so
            // outlines in any direction become bright and flat areas stay dark.
            int[] gradsY = computeEdges(pixels, sobelY, width, height);
            int[] gradsX = computeEdges(pixels, sobelX, width, height);
            Bitmap grad1 = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            grad1.setPixels(gradsY, 0, width, 0, 0, width, height);
            int[] grads = combineGradients(gradsY, gradsX, width, height);
            Bitmap grad2 = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            grad2.setPixels(grads, 0, width, 0, 0, width, height);
            return grads;
        }
    }

    /**
     * Moves each output value 5 percent of the way toward the new input, an exponential smoothing:
     * from 0 toward a steady 10 it goes 0.5, then 0.975, and so on.
     */
    protected float[] lowPassFilter(float[] in, float[] out) {
        // A null output array returns the input itself, so a caller that keeps the result then
        // holds the event's own array.
        if (out == null) return in;
        for (int i = 0; i < in.length; i++) {
            if (i < in.length && i < out.length) {
                float alpha = 0.05f;
                out[i] = out[i] + alpha * (in[i] - out[i]);
            }
        }
        return out;
    }

    /**
     * The first event after a surface change becomes the zero point, and the smoothed change from
     * it, scaled by 13, becomes tilt; onDrawFrame clamps the result to plus or minus 45.
     */
    public void handleSensorEvent(SensorEvent event) {
        if (!sensorInitialized) {
            initialSensorX = event.values[0];
            initialSensorY = event.values[1];
            initialSensorZ = event.values[2];
            sensorInitialized = true;
        }
        smoothedSensor = lowPassFilter(event.values, smoothedSensor);
        // The axes cross over: sensor x drives tiltY and sensor y drives tiltX, so a smoothed y of
        // 2 above its starting value gives a tiltX of -26.
        tiltY = (initialSensorX - smoothedSensor[0]) * 13f;
        tiltX = (initialSensorY - smoothedSensor[1]) * 13f;
    }


    /**
     * Mixes color2 over color1 with a weight of color2's alpha fraction times alpha, channel by
     * channel.
     */
    public int blendColor(int color1, int color2, float alpha) {
        int colorARGB1_a = Color.alpha(color1);
        int colorARGB1_r = Color.red(color1);
        int colorARGB1_g = Color.green(color1);
        int colorARGB1_b = Color.blue(color1);

        int colorARGB2_a = Color.alpha(color2);
        int colorARGB2_r = Color.red(color2);
        int colorARGB2_g = Color.green(color2);
        int colorARGB2_b = Color.blue(color2);

        // An opaque texel at alpha 0.9 gives a weight of 0.9, so a channel of 100 under a texel of
        // 200 becomes 10 plus 180, 190.
        float opacity2 = colorARGB2_a / 255f;
        float weight = opacity2 * alpha;

        // Alpha adds up instead of mixing, so any opaque base stays at 255.
        int resultA = Math.min(255, (int) (colorARGB1_a + colorARGB2_a * alpha));
        int resultR = (int) ((colorARGB1_r * (1 - weight)) + (colorARGB2_r * weight));
        int resultG = (int) ((colorARGB1_g * (1 - weight)) + (colorARGB2_g * weight));
        int resultB = (int) ((colorARGB1_b * (1 - weight)) + (colorARGB2_b * weight));

        resultR = Math.max(0, Math.min(255, resultR));
        resultG = Math.max(0, Math.min(255, resultG));
        resultB = Math.max(0, Math.min(255, resultB));
        resultA = Math.max(0, Math.min(255, resultA));

        return Color.argb(resultA, resultR, resultG, resultB);
    }

    /**
     * Stops drawing and the watchdog, ends the sensor thread and drops the preference listener;
     * the bitmaps are recycled on a separate thread, skipping any already recycled.
     */
    public void release() {
        paused = true;
        anr.interrupt();
        if (sensorThread != null) sensorThread.quitSafely();
        // With sensorManager null, later calls to pause and resume on the accelerometer path skip
        // registering and unregistering.
        sensorManager = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (customBitmap != null && !customBitmap.isRecycled()) {
                    customBitmap.recycle();
                    customBitmap = null;
                }
                if(textureBitmap != null && !textureBitmap.isRecycled()) {
                    textureBitmap.recycle();
                    textureBitmap = null;
                }
            }
        }).start();
        if (themeLoadedListener != null) themeLoadedListener = null;

        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    public void updateOffsets(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {

    }

    public void pause() {
        paused = true;
        // On API 33 Samsung devices the gyroscope provider lives on its own handler thread, so it
        // must be stopped on that thread, which then ends.
        if (Build.VERSION.SDK_INT == 33 && Build.MANUFACTURER.toLowerCase().contains("samsung")) {
            if (!sensorDisabled) {
                if (sensorThreadRunning) {
                    // quitSafely still runs messages already queued, so the posted stop executes
                    // before the sensor thread's looper ends.
                    sensorHandler.post(()-> {
                        stopOrientationProvider();
                    });
                    sensorThread.quitSafely();
                    sensorThreadRunning = false;
                }
            }
        } else {
            if(hasGyroscope) {
                if(orientationProvider != null) orientationProvider.stop();
            } else {
                if(sensorManager != null) sensorManager.unregisterListener(this);
            }
        }
    }

    /**
     * Makes a new orientation provider and starts it each time on gyroscope devices, and registers
     * the accelerometer at game rate otherwise.
     */
    public void resume() {
        paused = false;
        // The sensor thread is started once per resume, and the provider is made on it only when
        // the isSdk13SensorDisabled setting is off; pause reads sensorDisabled to decide whether
        // to stop it.
        if (Build.VERSION.SDK_INT == 33 && Build.MANUFACTURER.toLowerCase().contains("samsung")) {
            if (!sensorThreadRunning) {
                sensorThread = new HandlerThread("SensorThread");
                sensorThread.start();
                sensorHandler = new Handler(sensorThread.getLooper());
                sensorHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sensorDisabled = preferences.getBoolean("isSdk13SensorDisabled", false);
                        if (!sensorDisabled) {
                            orientationProvider = new CalibratedGyroscopeProvider(sensorManager);
                            orientationProvider.start();
                        }
                    }
                });
                sensorThreadRunning = true;
            }
        } else {
            if(hasGyroscope) {
               orientationProvider = new CalibratedGyroscopeProvider(sensorManager);
                orientationProvider.start();
            } else {
                if(sensorManager != null) sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            }
        }

    }

    public void onTouch(MotionEvent event) {
    }

    /**
     * A density of 0 or less turns autodetect off and reloads the theme, so the glitter comes from
     * its mask again. A positive density restarts mask processing.
     */
    public void setGlitterDensity(int density, int textureOpacity) {
        if (density > 0) {
            this.density = density;
            this.textureOpacity = textureOpacity;
            initialsBig = preferences.getString("key_initials_big", "A");
            initialsName = preferences.getString("key_initials_firstname", "Anna");
            initialsSmallColor = preferences.getInt("key_initials_small_color_index", 1);
            initialsBigColor = preferences.getInt("key_initials_big_color_index", 1);
            loadAndScaleMask();
            autoDetect = true;
        } else {
            autoDetect = false;
            themeDirty = true;
            needsRebuild = true;
        }
    }

    /**
     * Stores the initials settings and starts a new mask pass; turning initials on also turns
     * texture and invert modes off.
     */
    public void setInitials(boolean initialsEnabled, String bigInitials, String firstName, int initialsSmallColor, int initialsBigColor) {
        this.initialsEnabled = initialsEnabled;
        this.initialsBig = bigInitials;
        this.initialsName = firstName;
        this.initialsSmallColor = initialsSmallColor;
        this.initialsBigColor = initialsBigColor;
        loadAndScaleMask();
        if (initialsEnabled) {
            this.textureAutoDetect = false;
            this.invertAutoDetect = false;
        }
    }

    /**
     * The new setting takes effect through the mask pass started here, whose threshold direction
     * depends on it.
     */
    public void setAutoDetectInvert(boolean enabled) {
        invertAutoDetect = enabled;
        loadAndScaleMask();
    }

    /**
     * Turning texture mode on decodes the full custom image on the calling thread and starts a
     * mask pass, and processBitmap later writes the textured copy.
     */
    public void setTextureAutoDetect(boolean enabled) {
        this.textureAutoDetect = enabled;
        if (textureAutoDetect) {
            // Keeps the progress indicator up until blendTextureAndSave or renderInitialsToFile
            // clears the flag.
            processing = true;
            BitmapFactory.Options options = new BitmapFactory.Options();
            customBitmap = null;
            textureBitmap = null;
            long maxMemory = Runtime.getRuntime().maxMemory() / (1024 * 1024);
            if (maxMemory >= 128) {
                options.inSampleSize = 1;
            } else if (maxMemory < 128 && maxMemory >= 96) {
                options.inSampleSize = 2;
            } else {
                options.inSampleSize = 4;
            }
            String filePath = "";
            textureFilePath = "";

            if (currentStyle == ThemeStyle.DOWNLOADED) {
                int id = preferences.getInt("downloadedId", -1);
                if (id >= 0) {
                    filePath = context.getExternalFilesDir(null) + "/" + id + "/custom.jpg";
                    textureFilePath = context.getExternalFilesDir(null) + "/" + id + "/custom_tx.jpg";
                }
            } else {
                filePath = context.getExternalFilesDir(null) + "/custom.jpg";
                textureFilePath = context.getExternalFilesDir(null) + "/custom_tx.jpg";
            }

            try {
                FileInputStream inputStream = new FileInputStream(filePath);
                customBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            loadAndScaleMask();

        } else {
            this.textureAutoDetect = false;
            // Turning it off needs no new pass; in a preview the next frame's applyStyle loads
            // plain custom.jpg again.
            bitmapDirty = true;
        }
    }

    /**
     * Only records the request; the capture happens at the end of the next frame drawn.
     */
    public void requestScreenshot(boolean shareOnSave, boolean wallpaperOnSave) {
        screenshotPending = true;
        this.shareOnSave = shareOnSave;
        this.wallpaperOnSave = wallpaperOnSave;
    }

    public void setThemeLoadedListener(OnThemeLoadedListener themeLoadedListener) {
        this.themeLoadedListener = themeLoadedListener;
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Each frame applies pending style and flare changes, paces itself to at most one frame per 25
     * ms, reads and clamps tilt, draws the background and flares, and finally captures a
     * screenshot if one is pending.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // A paused live scene only clears the screen, while a preview keeps drawing even when
        // paused.
        if (!paused || isPreview) {

            // Style changes are applied before the rebuild check, so a rebuild flagged by the same
            // pass replaces the renderers applyStyle made.
            if (themeDirty) {
                applyStyle(currentStyle);
                themeDirty = false;
            }
            if (isPreview && bitmapDirty) {
                applyStyle(currentStyle);
                bitmapDirty = false;
            }
            if (needsRebuild) {
                rebuildFlares();
                needsRebuild = false;
            }
            frameTime = System.currentTimeMillis();
            frameDelta = frameTime - lastFrameTime;
            frameIntervalMs = 25;
            // If the last frame ended 10 ms ago the thread sleeps 15 ms, capping the rate near 40
            // frames a second.
            if (frameDelta < frameIntervalMs) {
                try {
                    Thread.sleep(frameIntervalMs - frameDelta);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            lastFrameTime = System.currentTimeMillis();
            updateProjection(true, 1.0f);


            // The provider's angles replace any accelerometer tilt; on devices without a gyroscope
            // tilt comes from handleSensorEvent instead.
            if (hasGyroscope && orientationProvider != null) {
                orientationProvider.getQuaternion(orientation);
                orientationProvider.getEulerAngles(orientationAngles);
                tiltX = orientationAngles[1] * radToDeg;
                tiltY = orientationAngles[2] * radToDeg;
            }

            // Clamping to plus or minus 45 degrees limits the parallax shift to about 0.06 for the
            // background and 0.053 for the flares.
            if (tiltX < -45) {
                tiltX = -45;
            }
            if (tiltX > 45) {
                tiltX = 45;
            }
            if (tiltY < -45) {
                tiltY = -45;
            }
            if (tiltY > 45) {
                tiltY = 45;
            }
            // A pending screenshot zeroes tilt so the captured image is centred.
            if (screenshotPending) {
                tiltX = 0;
                tiltY = 0;
            }
            // Without a gyroscope no model transform is applied afterwards, so the background and
            // flares draw with projection times view only.
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
            Matrix.setIdentityM(modelMatrix, 0);
            if (sprites == null || sprites[0] == null) {

            } else {
                if (hasGyroscope) {
                    if (parallaxEnabled) {
                        // Tilt divided by 750 shifts the background; the sprite's own position and
                        // the offset are added to it.
                        Matrix.translateM(modelMatrix, 0, sprites[0].posX - offsetX + (tiltY / 750f), sprites[0].posY - (tiltX / 750f), 0f);
                    }
                    Matrix.scaleM(modelMatrix, 0, sprites[0].scaleX - scaleOffset, sprites[0].scaleY, 0f);
                    previousMatrix = mvpMatrix.clone();
                    Matrix.multiplyMM(mvpMatrix, 0, previousMatrix, 0, modelMatrix, 0);
                }
                sprites[0].draw(mvpMatrix);
            }

            // The drift reverses every 10 seconds and changes by driftSpeed per frame, and the
            // result feeds the flares' rotation argument through mixedYaw.
            if (MainActivity.autoDriftEnabled) {
                if (System.currentTimeMillis() - driftTimestamp > 10000) {
                    driftDirection = -driftDirection;
                    driftTimestamp = System.currentTimeMillis();
                }
                drift += (driftDirection * driftSpeed);
            }
            mixedYaw = tiltY + drift;
            lastPitch = tiltX;
            drawFlares(lastPitch, lastPitch, lastPitch, mixedYaw, 0);
        }
        // Checked outside the paused test, so a paused live scene captures its cleared, empty
        // frame.
        if (screenshotPending) {
            captureScreenshot(surfaceWidth, surfaceHeight);
            screenshotPending = false;
        }
    }

    private long frameTime;
    private long lastFrameTime;
    private int frameIntervalMs;
    private long frameDelta;

    /**
     * Only accelerometer events are used; other sensor types are ignored.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            handleSensorEvent(event);
    }

    private float lastPitch;

    /**
     * Maps each changed key to state changes and dirty flags; the GL thread applies them on its
     * next frame, and a stored style name that matches no ThemeStyle constant makes valueOf throw.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Live and preview scenes follow separate style keys, so a change made for one does not
        // restyle the other.
        if (key.equals("key_style_enum") && !isPreview) {
            currentStyle = ThemeStyle.valueOf(preferences.getString("key_style_enum", ThemeStyle.LIQUID_GOLD.name()));
            autoDetect = preferences.getBoolean("key_autodetec_enabled", true);
            themeDirty = true;
        }
        if (key.equals("key_style_p_enum") && isPreview) {
            currentStyle = ThemeStyle.valueOf(preferences.getString("key_style_p_enum", ThemeStyle.RAINBOW.name()));
            bitmapDirty = true;
        }
        // Density, size and speed changes reload the live style; both density checks in this
        // method set the same state, so handling the key twice changes nothing more.
        if (key.equals("key_glitter_density")) {
            currentStyle = ThemeStyle.valueOf(preferences.getString("key_style_enum", ThemeStyle.RAINBOW.name()));
            themeDirty = true;
        }
        // Any live glitter setting re-reads the whole group, so the fields stay consistent
        // whichever key changed.
        if (key.equals("key_glitter_auto_density") || key.equals("key_autodetec_enabled") || key.equals("key_autodetect_invert_enabled") || key.equals("key_autodetect_texture_enabled")
                || key.equals("key_initials_enabled") || key.equals("key_glitter_texture_opacity")) {
            density = preferences.getInt("key_glitter_auto_density", 50);
            textureOpacity = preferences.getInt("key_glitter_texture_opacity", 50);
            autoDetect = preferences.getBoolean("key_autodetec_enabled", true);
            invertAutoDetect = preferences.getBoolean("key_autodetect_invert_enabled", false);
            textureAutoDetect = preferences.getBoolean("key_autodetect_texture_enabled", false);
            initialsEnabled = preferences.getBoolean("key_initials_enabled", false);
            initialsBig = preferences.getString("key_initials_big", "A");
            initialsName = preferences.getString("key_initials_firstname", "Anna");
            initialsSmallColor = preferences.getInt("key_initials_small_color_index", 1);
            initialsBigColor = preferences.getInt("key_initials_big_color_index", 1);
            themeDirty = true;
        }
        // Preview settings set bitmapDirty, which only a preview scene acts on; the colour indices
        // still come from the shared live keys.
        if (key.equals("key_glitter_auto_density_preview") || key.equals("key_autodetec_enabled_preview") || key.equals("key_autodetect_invert_enabled_preview") || key.equals("key_autodetect_texture_enabled_preview")
                || key.equals("key_initials_enabled_preview") || key.equals("key_glitter_texture_opacity_preview")) {
            density = preferences.getInt("key_glitter_auto_density_preview", 50);
            textureOpacity = preferences.getInt("key_glitter_texture_opacity_preview", 50);
            autoDetect = preferences.getBoolean("key_autodetec_enabled_preview", true);
            invertAutoDetect = preferences.getBoolean("key_autodetect_invert_enabled_preview", false);
            textureAutoDetect = preferences.getBoolean("key_autodetect_texture_enabled_preview", false);
            initialsEnabled = preferences.getBoolean("key_initials_enabled_preview", false);
            initialsBig = preferences.getString("key_initials_big_preview", "A");
            initialsName = preferences.getString("key_initials_firstname_preview", "Anna");
            initialsSmallColor = preferences.getInt("key_initials_small_color_index", 1);
            initialsBigColor = preferences.getInt("key_initials_big_color_index", 1);
            bitmapDirty = true;
        }
        if (key.equals("key_glitter_density")) {
            currentStyle = ThemeStyle.valueOf(preferences.getString("key_style_enum", ThemeStyle.RAINBOW.name()));
            themeDirty = true;
        }
        if (key.equals("key_glitter_size")) {
            currentStyle = ThemeStyle.valueOf(preferences.getString("key_style_enum", ThemeStyle.RAINBOW.name()));
            themeDirty = true;
        }
        if (key.equals("key_glitter_speed")) {
            currentStyle = ThemeStyle.valueOf(preferences.getString("key_style_enum", ThemeStyle.RAINBOW.name()));
            themeDirty = true;
        }
        if (key.equals("key_parallax_enabled")) {
            parallaxEnabled = preferences.getBoolean("key_parallax_enabled", true);
        }
    }

    /**
     * Passes the new size to every flare renderer present, then records values used by
     * captureScreenshot and updateProjection.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (baseFlare != null) baseFlare.onSurfaceChanged(gl, width, height);
        if (mediumFlare != null) mediumFlare.onSurfaceChanged(gl, width, height);
        if (bigFlare != null) bigFlare.onSurfaceChanged(gl, width, height);
        if (cinematicColorFlare != null) cinematicColorFlare.onSurfaceChanged(gl, width, height);
        if (cinematicFlare != null) cinematicFlare.onSurfaceChanged(gl, width, height);
        surfaceWidth = width;
        surfaceHeight = height;
        screenAspect = (float) width / (float) height;
        isLargeScreen = isLargeScreen(width, height);
        // Makes the next accelerometer event the new zero point, so the position held when the
        // surface changes counts as level.
        sensorInitialized = false;
    }

    /**
     * The accelerometer reading taken as zero tilt; z is stored but not used for tilt.
     */
    private float initialSensorX, initialSensorY, initialSensorZ;

    private float[] smoothedSensor = new float[3];


    /**
     * Package-private, so other classes in the package can reset the zero point.
     */
    boolean sensorInitialized = false;

    /**
     * Loads the starting style and its settings, then builds the sprite and renderers on the GL
     * thread, where applyStyle's GL objects must be made.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (initialStyle == null) {
            // A preview starts with autodetect and its texture, invert and initials modes off and
            // density 50, whatever the stored settings say.
            if (isPreview) {
                savedStyle = ThemeStyle.valueOf(preferences.getString("key_style_p_enum", ThemeStyle.RAINBOW.name()));
                density = 50;
                textureOpacity = 50;
                autoDetect = false;
                invertAutoDetect = false;
                textureAutoDetect = false;
                initialsEnabled = false;
            } else {
                savedStyle = ThemeStyle.valueOf(preferences.getString("key_style_enum", ThemeStyle.RAINBOW.name()));
                density = preferences.getInt("key_glitter_auto_density", 50);
                textureOpacity = preferences.getInt("key_glitter_auto_density", 50);
                autoDetect = preferences.getBoolean("key_autodetec_enabled", true);
                invertAutoDetect = preferences.getBoolean("key_autodetect_invert_enabled", false);
                textureAutoDetect = preferences.getBoolean("key_autodetect_texture_enabled", false);
                initialsEnabled = preferences.getBoolean("key_initials_enabled", false);
            }
            initialsBig = preferences.getString("key_initials_big", "A");
            initialsName = preferences.getString("key_initials_firstname", "Anna");
            initialsSmallColor = preferences.getInt("key_initials_small_color_index", 1);
            initialsBigColor = preferences.getInt("key_initials_big_color_index", 1);
            // Runs only when no theme was given to the constructor; a given theme skips all stored
            // settings.
            applyStyle(savedStyle);
        } else {
            applyStyle(initialStyle);
        }
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }
}

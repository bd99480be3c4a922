/*
 * Runs the live wallpaper the way the system would. startWallpaper creates the service and its
 * engine, takes the engine's private scene by reflection, and calls the GL callbacks with null GL
 * objects; it then makes the engine visible and draws a first frame. Tests change shared
 * preferences and call onDrawFrame so the scene picks up the change. They read private scene state
 * (point lists, needsRebuild, sensorThread) through field(). Images go in and out of the app's
 * external files directory through ImageIO. tearDown hides and destroys the engine and restores
 * the static style and preview flag.
 */
package com.altator.glitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import com.altator.glitter.model.ParticlePoint;
import com.squareup.picasso.PicassoProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The live wallpaper as the system runs it: GlitterWallpaperService makes an engine, and the
 * engine's GL thread calls its Scene (played here: Robolectric has no GL, its calls do nothing).
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /**
     * The default preferences are where the scene reads its style, mask and texture settings.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Used to add a gyroscope and to count the listeners the engine registers.
     */
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Stays null when a test fails before startWallpaper, which is why tearDown checks it.
     */
    private WallpaperService.Engine engine;
    private Scene scene;

    @After
    public void tearDown() {
        if (engine != null) {
            engine.onVisibilityChanged(false);
            engine.onDestroy();
        }
        // These statics are changed by the wallpaper code and would otherwise carry over into
        // later tests.
        Scene.currentStyle = ThemeStyle.RAINBOW;
        MainActivity.previewMode = false;
    }

    @Test
    public void showsTheStoredStyleSwitchesOnChangeAndRestsWhileHidden() throws Exception {
        // Robolectric's sensor manager has no gyroscope until one is added; with it, the visible
        // engine registers one listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        // Stored before the start, so the first frame already loads BEACH.
        prefs.edit().putString("key_style_enum", "BEACH").commit();
        startWallpaper();
        assertEquals(ThemeStyle.BEACH, Scene.currentStyle);
        assertEquals("tilt followed while visible", 1, shadowOf(sensors).getListeners().size());

        // A one-element array, so the lambda can count the theme builds.
        int[] built = {0};
        scene.setThemeLoadedListener(() -> built[0]++);
        prefs.edit().putString("key_style_enum", "STARRY_NIGHT").commit();
        // The style change takes effect on the next frame, giving one build.
        scene.onDrawFrame(null);
        assertEquals(ThemeStyle.STARRY_NIGHT, Scene.currentStyle);
        assertEquals(1, built[0]);

        // Hiding the engine unregisters the sensor. A frame while hidden builds nothing, so the
        // count stays 1; after showing, the next frame builds UNICORN and the count becomes 2.
        engine.onVisibilityChanged(false);
        assertTrue("no sensor while hidden", shadowOf(sensors).getListeners().isEmpty());
        prefs.edit().putString("key_style_enum", "UNICORN").commit();
        scene.onDrawFrame(null);
        assertEquals("nothing built while hidden", 1, built[0]);
        engine.onVisibilityChanged(true);
        scene.onDrawFrame(null);
        assertEquals(2, built[0]);
        assertEquals(ThemeStyle.UNICORN, Scene.currentStyle);

        // A style picked in the preview is not the wallpaper's, at its next reload either.
        prefs.edit().putString("key_style_p_enum", "RAINBOW").commit();
        // A change to another setting forces a reload, and the reloaded style is still UNICORN.
        prefs.edit().putInt("key_glitter_texture_opacity", 40).commit();
        scene.onDrawFrame(null);
        assertEquals(ThemeStyle.UNICORN, Scene.currentStyle);
    }

    /** Samsung's API 33 tilt runs on a thread of its own, which must end with each pause. */
    @Test
    public void samsungApi33SensorThreadEndsWhenHidden() throws Exception {
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        // Imitates a Samsung device on API 33 by setting the manufacturer and SDK_INT.
        ShadowBuild.setManufacturer("samsung");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        try {
            startWallpaper();
            for (int i = 0; i < 2; i++) {
                // Read at the start of each round, so each pause is checked against the thread
                // current at that moment.
                HandlerThread thread = field(scene, "sensorThread");
                engine.onVisibilityChanged(false);
                // Waits at most five seconds for the thread to end.
                thread.join(5000);
                assertFalse("pause " + i, thread.isAlive());
                engine.onVisibilityChanged(true);
            }
        } finally {
            // Put back in finally, so a failed assertion does not leave SDK_INT at 33.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void everyMaskStyleTakesItsGlitterPointsFromItsMask() throws Exception {
        // Autodetect is off, so each style takes its points from its own mask.
        prefs.edit().putBoolean("key_autodetec_enabled", false).commit();
        startWallpaper();
        for (ThemeStyle style : EnumSet.of(ThemeStyle.STARRY_NIGHT, ThemeStyle.BEACH, ThemeStyle.KING_DIAMONDS,
                ThemeStyle.BIG_DIAMOND, ThemeStyle.BALLOON_GIRL, ThemeStyle.GLITTER_CAT, ThemeStyle.HOLOGRAM,
                ThemeStyle.APPLE_FREE, ThemeStyle.LIQUID_GOLD)) {
            prefs.edit().putString("key_style_enum", style.name()).commit();
            scene.onDrawFrame(null);
            // Per the messages, white mask pixels give the large points and red ones give the
            // accents.
            assertFalse(style + ": points from white", points("largePoints").isEmpty());
            assertFalse(style + ": accents from red", points("accentPoints").isEmpty());
        }

        // With autodetect off, a custom image after those styles takes its points from its own
        // mask too: white in the top left quarter only.
        writeCustomImage();
        // With i below 2500, i % 50 and i / 50 both run from 0 to 49. That whitens the top-left
        // 50x50 of the 100x100 mask, so every normalized point has x and y below 0.5.
        BufferedImage mask = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 2500; i++) {
            mask.setRGB(i % 50, i / 50, 0xFFFFFF);
        }
        assertTrue(ImageIO.write(mask, "png", new File(app.getExternalFilesDir(null), MainActivity.maskFileName)));
        prefs.edit().putString("key_style_enum", "CUSTOM").commit();
        scene.onDrawFrame(null);
        assertFalse(points("largePoints").isEmpty());
        for (ParticlePoint p : points("largePoints")) {
            assertTrue(p.x + "," + p.y, p.x < 0.5f && p.y < 0.5f);
        }
    }

    @Test
    public void customImageWithAutodetectGetsPointsOnItsEdges() throws Exception {
        writeCustomImage();
        // Autodetect finds the points itself, at density 50.
        prefs.edit().putString("key_style_enum", "CUSTOM").putBoolean("key_autodetec_enabled", true)
                .putInt("key_glitter_auto_density", 50).commit();
        startWallpaper();
        // The mask pass runs off the main thread. needsRebuild turning true marks it finished, and
        // waitUntil keeps the looper running until then.
        TestSupport.waitUntil("the mask pass", () -> this.<Boolean>field(scene, "needsRebuild"));

        List<ParticlePoint> found = new ArrayList<>(points("largePoints"));
        found.addAll(points("mediumPoints"));
        // The white square covers x 62..187 of 250 and y 125..374 of 500. That is roughly 0.25 to
        // 0.75 on both axes, the bounds the edge check uses.
        assertTrue(found.size() > 20);
        for (ParticlePoint p : found) {
            // the white square spans 0.25..0.75 of the image: only its outline counts
            float toEdge = Math.min(Math.min(Math.abs(p.x - 0.25f), Math.abs(p.x - 0.75f)),
                    Math.min(Math.abs(p.y - 0.25f), Math.abs(p.y - 0.75f)));
            assertTrue(p.x + "," + p.y, toEdge < 0.03f);
        }
        scene.onDrawFrame(null);
        // The next frame rebuilds from the found points and clears the flag.
        assertFalse("flares rebuilt from them", field(scene, "needsRebuild"));
    }

    @Test
    public void textureAndInitialsModesWriteTheTexturedImage() throws Exception {
        writeCustomImage();
        // The file the texture and initials passes write.
        File textured = new File(app.getExternalFilesDir(null), "custom_tx.jpg");
        prefs.edit().putString("key_style_enum", "CUSTOM").putBoolean("key_autodetec_enabled", true)
                .putBoolean("key_autodetect_texture_enabled", true).commit();
        startWallpaper();
        TestSupport.waitUntil("the texture pass", () -> this.<Boolean>field(scene, "needsRebuild"));
        BufferedImage image = ImageIO.read(textured);
        // the 250x500 photo at the 1500 px height the texture pass works at
        assertEquals(750, image.getWidth());
        assertEquals(1500, image.getHeight());

        scene.onDrawFrame(null);
        // Deleted so that the file read below has to come from the initials pass.
        assertTrue(textured.delete());
        prefs.edit().putBoolean("key_autodetect_texture_enabled", false).putBoolean("key_initials_enabled", true).commit();
        scene.onDrawFrame(null);
        TestSupport.waitUntil("the initials pass", () -> this.<Boolean>field(scene, "needsRebuild"));
        assertEquals(1500, ImageIO.read(textured).getHeight());
    }

    @Test
    public void requestedScreenshotIsSavedFromTheNextFrame() throws Exception {
        startWallpaper();
        File saved = new File(app.getExternalFilesDir(null), ".p/saved.jpg");
        assertFalse(saved.exists());
        // The next frame saves the picture at the surface size startWallpaper set, 72x128.
        scene.requestScreenshot(false, false);
        scene.onDrawFrame(null);
        BufferedImage image = ImageIO.read(saved);
        assertEquals(72, image.getWidth());
        assertEquals(128, image.getHeight());
    }

    /** The rules the mask and texture passes rest on. */
    @Test
    public void greyMaskThresholdsBlendingAndResizing() throws Exception {
        prefs.edit().putBoolean("key_autodetect_texture_enabled", true).commit();
        startWallpaper();
        // A 3x1 bitmap: white, mid grey, black.
        Bitmap whiteGreyBlack = Bitmap.createBitmap(new int[]{Color.WHITE, 0xFF808080, Color.BLACK}, 3, 1, Bitmap.Config.ARGB_8888);
        int w = Color.WHITE;
        int b = Color.BLACK;
        // a higher density lets more bright pixels through...
        assertMask(whiteGreyBlack, 26, false, w, b, b);
        assertMask(whiteGreyBlack, 104, false, w, w, b);
        // ...and, inverted, more dark ones
        assertMask(whiteGreyBlack, 26, true, b, b, w);
        assertMask(whiteGreyBlack, 104, true, b, w, w);

        // Edge mode: a strong edge stays at full strength when a high density brightens it.
        prefs.edit().putBoolean("key_autodetect_texture_enabled", false).putBoolean("key_autodetect_invert_enabled", false)
                .putInt("key_glitter_auto_density", 90).commit();
        int g = 0xFFC8C8C8;
        // Each row of the 4x3 bitmap is black, black, grey, grey. Index 5 is row 1, column 1, the
        // pixel beside the black-to-grey edge.
        Bitmap edge = Bitmap.createBitmap(new int[]{b, b, g, g, b, b, g, g, b, b, g, g}, 4, 3, Bitmap.Config.ARGB_8888);
        assertEquals(w, scene.createGreyMask(edge)[5]);

        // 0.9 of the way from black to white: 0.9 × 255 = 229.5, which gives 229, or 0xE5, per
        // channel.
        assertEquals(0xFFE5E5E5, scene.blendColor(Color.BLACK, Color.WHITE, 0.9f));
        assertEquals("a clear texel leaves the photo", 0xFF102030, scene.blendColor(0xFF102030, 0x00FFFFFF, 0.9f));

        // A 600x300 image fitted into 1500x1500 keeps its 2:1 ratio, giving 1500x750.
        Bitmap landscape = Util.resizeBitmap(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888), 1500, 1500);
        assertEquals(1500, landscape.getWidth());
        assertEquals(750, landscape.getHeight());
    }

    private void assertMask(Bitmap image, int density, boolean inverted, int... expected) {
        // Stored before each createGreyMask call, which reads these settings.
        prefs.edit().putInt("key_glitter_auto_density", density).putBoolean("key_autodetect_invert_enabled", inverted).commit();
        int[] mask = scene.createGreyMask(image);
        for (int i = 0; i < expected.length; i++) {
            assertEquals("density " + density + (inverted ? " inverted" : "") + ", pixel " + i, expected[i], mask[i]);
        }
    }

    /** The system's part: the service, an engine, and the GL thread's first calls. */
    private void startWallpaper() throws Exception {
        // Robolectric creates no content providers on its own, so Picasso's provider is set up
        // here.
        Robolectric.setupContentProvider(PicassoProvider.class);
        GlitterWallpaperService service = Robolectric.buildService(GlitterWallpaperService.class).create().get();
        engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        scene = field(engine, "scene");
        // Null GL objects work because Robolectric's GL calls do nothing. 72x128 becomes the
        // surface size.
        scene.onSurfaceCreated(null, null);
        scene.onSurfaceChanged(null, 72, 128);
        // Visibility starts the sensor and drawing; the first frame then loads the stored style.
        engine.onVisibilityChanged(true);
        scene.onDrawFrame(null);
    }

    /**
     * A 250x500 photo, black with a white square over its middle half. Robolectric's bitmaps lose
     * their pixels when scaled through a Matrix, so it has the mask pass's size already.
     */
    private void writeCustomImage() throws Exception {
        // White spans x 62..187 and y 125..374, the middle half of each side.
        BufferedImage image = new BufferedImage(250, 500, BufferedImage.TYPE_INT_RGB);
        for (int y = 125; y < 375; y++) {
            for (int x = 62; x < 188; x++) {
                image.setRGB(x, y, 0xFFFFFF);
            }
        }
        assertTrue(ImageIO.write(image, "jpg", new File(app.getExternalFilesDir(null), "custom.jpg")));
    }

    private List<ParticlePoint> points(String list) {
        return field(scene, list);
    }

    @SuppressWarnings("unchecked")
    private <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

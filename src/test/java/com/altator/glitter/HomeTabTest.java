/*
 * Drives the Home page of MainActivity under Robolectric by tapping built-in, downloadable and
 * custom-wallpaper tiles. Each test checks the preview fragment that opens, the style saved in
 * default preferences and the files in the external files directory. tile() scrolls the grid to a
 * position and asserts the title found there, so each position constant also pins the grid's
 * order. Custom wallpapers arrive through the shadow content resolver as JPEGs built by jpeg(),
 * which writes a real EXIF orientation tag. After each test the static flags on MainActivity and
 * Scene are cleared, and the glitter.server property points at the running server again.
 */
package com.altator.glitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altator.glitter.fragment.HomeFragment;
import com.altator.glitter.fragment.PreviewThemeFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The Home tab (page 0): built-in, downloadable and custom themes, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
    /**
     * Grid positions counted with header rows; tile() fails if the title at a position differs.
     */
    private static final int MY_WALLPAPER = 1, UNICORN = 3, MYSTIC_WOLF = 11, NEON_GIRL = 16, VIOLET_BUTTERFLIES = 53;

    private MainActivity activity;

    @After
    public void resetStatics() throws Exception {
        MainActivity.subscriptionType = 0;
        MainActivity.rewardCompletedFlag = false;
        MainActivity.lowResolution = false;
        MainActivity.customThemeCreated = false;
        MainActivity.rateDialogPending = false;
        MainActivity.pendingThemeId = 0;
        Scene.currentStyle = ThemeStyle.RAINBOW;
        // downloadedThemeOpensWithoutTheServer points the property at port 1, so it is set back
        // here before the next test.
        System.setProperty("glitter.server", "http://127.0.0.1:" + TestSupport.server().getPort());
    }

    @Test
    public void builtInThemeOpensItsPreviewAndIgnoresASecondQuickTap() throws Exception {
        activity = TestSupport.startApp(true).get();
        View unicorn = tile(UNICORN, "Unicorn");
        unicorn.performClick();
        unicorn.performClick();
        // Both clicks run before the looper, so the second falls inside the quick-tap window.
        TestSupport.idle();

        assertEquals("the second tap within a second is ignored", 1, previews());
        assertEquals("Unicorn", preview().getArguments().getString("styleName"));
        assertEquals("UNICORN", prefs().getString("key_style_p_enum", null));

        // A second of looper time takes the tile past that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tile(UNICORN, "Unicorn").performClick();
        TestSupport.idle();
        assertEquals("a second later the tile answers again", 2, previews());
    }

    @Test
    public void downloadableThemeIsDownloadedThenPreviewed() throws Exception {
        activity = TestSupport.startApp(true).get();
        // The theme's id names its download folder.
        File folder = new File(activity.getExternalFilesDir(null), "5690");
        tile(MYSTIC_WOLF, "Mystic Wolf").performClick();
        TestSupport.waitUntil("the preview", () -> preview() != null);
        assertImage(new File(folder, "custom.jpg"));
        assertFalse("a free theme needs no mask", new File(folder, MainActivity.maskFileName).exists());
        // A downloaded theme is stored as the DOWNLOADED style together with its id.
        assertEquals("DOWNLOADED", prefs().getString("key_style_p_enum", null));
        assertEquals(5690, prefs().getInt("downloadedId", -1));
        assertEquals("Mystic Wolf", preview().getArguments().getString("styleName"));
    }

    @Test
    public void unlockedThemeAlsoGetsItsMask() throws Exception {
        activity = TestSupport.startApp(true).get();
        tile(VIOLET_BUTTERFLIES, "violet butterflies").performClick();
        TestSupport.waitUntil("the preview", () -> preview() != null);

        // An unlocked theme's folder holds the mask as well as the image.
        File folder = new File(activity.getExternalFilesDir(null), "10860");
        assertImage(new File(folder, "custom.jpg"));
        assertImage(new File(folder, MainActivity.maskFileName));
        assertEquals(10860, prefs().getInt("downloadedId", -1));
    }

    @Test
    public void downloadedThemeOpensWithoutTheServer() throws Exception {
        activity = TestSupport.startApp(true).get();
        File folder = new File(activity.getExternalFilesDir(null), "5690");
        assertTrue(folder.mkdirs());
        // A custom.jpg already in the id folder marks the theme as downloaded.
        Files.copy(jpeg(300, 600, ExifInterface.ORIENTATION_NORMAL).toPath(), new File(folder, "custom.jpg").toPath());
        // Nothing listens on port 1: a request would fail and the preview would never open.
        System.setProperty("glitter.server", "http://127.0.0.1:1");

        tile(MYSTIC_WOLF, "Mystic Wolf").performClick();
        TestSupport.idle();
        // A single idle is enough: no request is made, so the preview opens without waiting.
        assertNotNull("the preview opens at once", preview());
        assertEquals(5690, prefs().getInt("downloadedId", -1));
    }

    @Test
    public void failedDownloadClearsTheBusyMarkAndShowsTheNetworkError() throws Exception {
        activity = TestSupport.startApp(true).get();
        tile(NEON_GIRL, "Neon Girl").performClick();   // 10032: not on the server
        TestSupport.waitUntil("the network error", () -> ShadowToast.getTextOfLatestToast() != null);
        // The extra idle lets the tile rebind after the toast before its progress view is read.
        TestSupport.idle();

        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, tile(NEON_GIRL, "Neon Girl").findViewById(R.id.item_progress).getVisibility());
        assertNull(preview());
    }

    @Test
    public void pickedPhotoBecomesTheUprightCustomWallpaper() throws Exception {
        activity = TestSupport.startApp(true).get();
        tile(MY_WALLPAPER, "My Wallpaper").performClick();
        TestSupport.idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The tile starts the system image picker for a result.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());

        // A camera photo stored sideways: 2000x1000 pixels, EXIF "rotate 90".
        File photo = jpeg(2000, 1000, ExifInterface.ORIENTATION_ROTATE_90);
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A1000");
        // The shadow content resolver serves the temp JPEG for the picked URI, and receiveResult
        // delivers the pick as the picker would.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> open(photo));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Picasso hands its result over after a 200 ms batch delay, on the looper's clock.
        TestSupport.waitUntil("the preview", () -> preview() != null);
        // The custom wallpaper is saved at the root of the external files directory, not in an id
        // folder.
        File custom = new File(activity.getExternalFilesDir(null), "custom.jpg");

        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(custom.getPath(), size);
        // Only bounds are decoded. 2000x1000 turned by 90 degrees is 1000x2000, and scaling the
        // long side to 1500 gives 750x1500.
        assertEquals("long side 1500, turned upright", 750 + "x" + 1500, size.outWidth + "x" + size.outHeight);
        assertEquals("CUSTOM", prefs().getString("key_style_p_enum", null));
        assertEquals("My Wallpaper", preview().getArguments().getString("styleName"));
        // Once a custom image exists the tile shows its delete button.
        assertEquals(View.VISIBLE, tile(MY_WALLPAPER, "My Wallpaper").findViewById(R.id.item_delete).getVisibility());
    }

    @Test
    public void cancelledOrFailedPickSavesNoCustomWallpaper() throws Exception {
        activity = TestSupport.startApp(true).get();
        tile(MY_WALLPAPER, "My Wallpaper").performClick();
        TestSupport.idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled pick comes back with no data Intent.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        TestSupport.idle();

        assertEquals("No image selected", ShadowToast.getTextOfLatestToast());
        assertNull(preview());

        // A photo that can be read for its size, its orientation and the load, but no more: the
        // orientation read while saving fails, and no empty custom.jpg is left to pass as saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tile(MY_WALLPAPER, "My Wallpaper").performClick();
        TestSupport.idle();
        picker = shadowOf(activity).getNextStartedActivityForResult();
        File photo = jpeg(600, 1000, ExifInterface.ORIENTATION_NORMAL);
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A1001");
        AtomicInteger reads = new AtomicInteger();
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            // Opens 1 to 3 succeed; the fourth and later throw, which the save's orientation read
            // meets.
            if (reads.incrementAndGet() > 3) throw new SecurityException("permission revoked");
            return open(photo);
        });
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Waits until that fourth open has been tried.
        TestSupport.waitUntil("the save", () -> reads.get() > 3);
        TestSupport.idle();
        assertFalse(new File(activity.getExternalFilesDir(null), "custom.jpg").exists());
        assertNull(preview());
    }

    @Test
    public void savedCustomWallpaperOpensAtOnceAndCanBeDeleted() throws Exception {
        File custom = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "custom.jpg");
        // Written through the application before the activity starts, so the tile finds the image
        // at launch.
        Files.copy(jpeg(300, 600, ExifInterface.ORIENTATION_NORMAL).toPath(), custom.toPath());
        activity = TestSupport.startApp(true).get();
        TestSupport.waitUntil("the saved image on the tile",
                () -> tile(MY_WALLPAPER, "My Wallpaper").findViewById(R.id.item_delete).getVisibility() == View.VISIBLE);

        tile(MY_WALLPAPER, "My Wallpaper").performClick();
        TestSupport.idle();
        // Null means the tile started no picker and used the saved image.
        assertNull("no picker", shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("CUSTOM", prefs().getString("key_style_p_enum", null));
        assertNotNull(preview());

        tile(MY_WALLPAPER, "My Wallpaper").findViewById(R.id.item_delete).performClick();
        TestSupport.idle();
        assertFalse(custom.exists());
        // Deleting sets key_style_enum, not the preview's key_style_p_enum, back to RAINBOW.
        assertEquals("RAINBOW", prefs().getString("key_style_enum", null));
        assertEquals(View.GONE, tile(MY_WALLPAPER, "My Wallpaper").findViewById(R.id.item_delete).getVisibility());
    }

    @Test
    public void headersSpanTheRowAndSubscribersGetTheReducedList() throws Exception {
        activity = TestSupport.startApp(true).get();
        // The header's item view is the TextView itself.
        TextView featured = (TextView) grid().findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Featured", featured.getText().toString());
        TypedValue page = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, page, true);
        assertTrue("the header reads on its page",
                Math.abs(Color.luminance(featured.getCurrentTextColor()) - Color.luminance(page.data)) > 0.5f);
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) grid().getLayoutManager()).getSpanSizeLookup();
        // Header positions take a span of 2, tiles a span of 1.
        for (int header : new int[]{0, 43, 52}) {
            assertEquals("header " + header, 2, spans.getSpanSize(header));
        }
        assertEquals(1, spans.getSpanSize(MY_WALLPAPER));
        assertEquals(1, spans.getSpanSize(VIOLET_BUTTERFLIES));
        // Before subscribing, position 2 holds The Balloon Girl.
        tile(2, "The Balloon Girl");

        // A subscription that starts while the tab is open (what a completed purchase calls).
        MainActivity.subscriptionType = 1;
        activity.onPremiumStateChanged();
        TestSupport.idle();
        // With a subscription the reduced list puts other themes at 2 and 5.
        tile(2, "The Rainbow");
        tile(5, "Marlyn");
    }

    @Test
    public void exifOrientationTurnsEveryPhotoUpright() throws Exception {
        activity = TestSupport.startApp(true).get();
        for (int orientation = 1; orientation <= 8; orientation++) {
            Uri uri = Uri.parse("content://photos/" + orientation);
            // The orientation is written into a small 8x4 JPEG but applied to a separate 40x20
            // bitmap, so only the tag read from the URI decides the result.
            File photo = jpeg(8, 4, orientation);
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> open(photo));
            Bitmap upright = home().applyExifOrientation(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), uri);
            // 5 to 8 are stored turned by a quarter: upright, width and height swap. (Robolectric's
            // legacy graphics move no pixels, so the mirrorings of 2, 4, 5 and 7 are not seen.)
            String expected = orientation >= 5 ? "20x40" : "40x20";
            // Orientations 1 to 4 keep 40x20, 5 to 8 turn it into 20x40.
            assertEquals("orientation " + orientation, expected, upright.getWidth() + "x" + upright.getHeight());
        }
    }

    // --- helpers ---

    private HomeFragment home() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) {
                return (HomeFragment) f;
            }
        }
        // Fails the test outright when no HomeFragment is attached.
        throw new AssertionError("no Home tab");
    }

    private RecyclerView grid() {
        return home().getView().findViewById(R.id.recycler_view);
    }

    /** The tile at position, scrolled into view; its title must be the expected one. */
    private View tile(int position, String title) {
        RecyclerView grid = grid();
        grid.scrollToPosition(position);
        // One 20 ms looper step lays out the scrolled grid; no real time passes, unlike row() in
        // FeedTabsTest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        // A position that is still not laid out fails here with its number, not as a
        // NullPointerException.
        assertNotNull("tile " + position + " is laid out", holder);
        assertEquals(title, ((TextView) holder.itemView.findViewById(R.id.item_title)).getText().toString());
        return holder.itemView;
    }

    private PreviewThemeFragment preview() {
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return top instanceof PreviewThemeFragment ? (PreviewThemeFragment) top : null;
    }

    private int previews() {
        // Counts every attached preview, covered ones included, so a duplicate beneath the top one
        // is still seen.
        return (int) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PreviewThemeFragment).count();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private static void assertImage(File file) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), size);
        // With only bounds decoded, an outWidth above 0 shows the file decodes as an image.
        assertTrue(file + " is an image", size.outWidth > 0);
    }

    /** A real JPEG of width x height carrying the given EXIF orientation. */
    private static File jpeg(int width, int height, int orientation) throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        // ImageIO writes a black RGB JPEG without EXIF; ExifInterface then adds the orientation
        // tag and rewrites the file in place.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    private static java.io.InputStream open(File file) {
        try {
            // Wrapped so the supplier lambdas, which cannot throw checked exceptions, can open the
            // file; a failure becomes an AssertionError.
            return new java.io.FileInputStream(file);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}

/*
 * Robolectric tests that open the preview fragment through MainActivity the way the tabs do, then
 * tap its views and check what it stores, starts and shows. Each test writes a black-and-white
 * test picture and the chosen style into shared preferences, opens the preview, and reads the
 * result back from preferences, files, started intents, toasts and snackbars. The GL thread never
 * runs here, so startScene and waitForScene call the Scene's surface and draw callbacks
 * themselves, and reflection reads Scene's private fields. The helpers share the fields below:
 * open must run before view, tap or startScene, and startScene before points or awaitScene.
 */
package com.altator.glitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;


import com.altator.glitter.fragment.PreviewThemeFragment;
import com.altator.glitter.model.ParticlePoint;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The preview screen, opened over the tabs as the tabs open it. Its GL thread does not render
 * under Robolectric, so the tests play that thread's part on the preview's Scene.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    /** The white block of the test picture; the rest is black. */
    private static final Rect BLOCK = new Rect(80, 150, 200, 350);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SharedPreferences prefs;
    private File files;
    /**
     * Replaced on every open, so view and assertVisible always search the most recently opened
     * preview.
     */
    private PreviewThemeFragment preview;
    /**
     * Set only by startScene; it stays null, or points at an older preview's Scene, until
     * startScene runs for the current preview.
     */
    private Scene scene;

    @Before
    public void start() throws Exception {
        controller = TestSupport.startApp(true);
        activity = controller.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Downloaded themes live here in a folder named by their id, and the custom style's
        // picture sits directly in this directory (see open).
        files = activity.getExternalFilesDir(null);
    }

    @After
    public void resetStatics() {
        // The statics below outlive the activity between tests, so each test's changes to
        // MainActivity and Scene flags are undone here after idling.
        TestSupport.idle();
        MainActivity.backToPreviewAllowed = false;
        MainActivity.luxUnlockWithAdsEnabled = true;
        MainActivity.openAdPending = false;
        MainActivity.pendingAppOpenRefresh = false;
        MainActivity.pendingThemeId = 0;
        MainActivity.previewMode = false;
        MainActivity.resumeAdPending = false;
        MainActivity.rewardCompletedFlag = false;
        MainActivity.downloadsChanged = false;
        MainActivity.reviewUploadAvailable = true;
        MainActivity.simulateUpload = false;
        Scene.currentStyle = ThemeStyle.RAINBOW;
    }

    @Test
    public void showsTheChosenStyleWithItsOptionsAndTheIntroOnce() throws Exception {
        // The first open on a fresh install shows the intro dialog, and dismissing it records
        // key_intro_shown.
        open(ThemeStyle.UNICORN, 0, new Bundle());
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(intro instanceof IntroDialog && intro.isShowing());
        intro.findViewById(R.id.intro_ok).performClick();
        assertFalse(intro.isShowing());
        assertTrue(prefs.getBoolean("key_intro_shown", false));
        startScene();
        assertEquals(ThemeStyle.UNICORN, Scene.currentStyle);
        // A built-in style hides the image options, initials, upload and favourites, but keeps
        // share, report and set-as-wallpaper.
        assertVisible(false, R.id.settings_layout, R.id.button_initials, R.id.button_upload, R.id.button_add_to_favourites);
        assertVisible(true, R.id.share_menu_button, R.id.button_share_image, R.id.button_report, R.id.set_wallpaper_layout);
        assertEquals("SET AS WALLPAPER", this.<TextView>view(R.id.unlock_title).getText().toString());
        back();

        open(ThemeStyle.DOWNLOADED, 4101, new Bundle());
        // The latest dialog is still the intro dismissed above, so its not showing means no new
        // intro was opened.
        assertFalse("the intro shows only once", ShadowDialog.getLatestDialog().isShowing());
        startScene();
        assertEquals(ThemeStyle.DOWNLOADED, Scene.currentStyle);
        Bitmap shown = (Bitmap) field(scene, "customBitmap");
        // 500 is the height written by writeImage, so the bitmap Scene draws is the theme's
        // downloaded picture.
        assertEquals("the downloaded image is drawn", 500, shown.getHeight());
        assertVisible(true, R.id.settings_layout, R.id.button_initials, R.id.button_report, R.id.button_add_to_favourites);
        assertVisible(false, R.id.button_upload);
        back();

        open(ThemeStyle.CUSTOM, 0, new Bundle());
        startScene();
        assertEquals(ThemeStyle.CUSTOM, Scene.currentStyle);
        assertVisible(true, R.id.settings_layout, R.id.button_initials, R.id.button_upload);
        assertVisible(false, R.id.button_report, R.id.button_add_to_favourites);
    }

    @Test
    public void autodetectOptionsRebuildTheGlitterFromTheImage() throws Exception {
        open(ThemeStyle.DOWNLOADED, 4102, new Bundle());
        startScene();
        CheckBox invert = view(R.id.checkbox_invert);
        CheckBox texture = view(R.id.checkbox_texture);
        SeekBar density = view(R.id.seekBarDensity);
        // Before autodetect is switched on, its dependent controls are disabled and Scene has no
        // glitter points for this image.
        assertFalse(invert.isEnabled() || texture.isEnabled() || density.isEnabled());
        assertTrue(points().isEmpty());

        tap(R.id.checkbox_autodetect);
        assertTrue(invert.isEnabled() && texture.isEnabled() && density.isEnabled());
        awaitScene("autodetect");
        assertFalse(points().isEmpty());
        for (ParticlePoint p : points()) {
            // With autodetect, glitter is placed on the white block's border: each point lies
            // within 4 pixels of an edge, inside or outside.
            assertTrue("glitter on the block's edges", nearEdge(p));
        }

        tap(R.id.checkbox_invert);
        awaitScene("invert");
        assertFalse(points().isEmpty());
        for (ParticlePoint p : points()) {
            // Inverting moves the glitter to the black area, so no point falls inside the block
            // shrunk by 2 pixels.
            assertFalse("glitter on the dark part", inBlock(p));
        }

        File textureFile = new File(files, "4102/custom_tx.jpg");
        tap(R.id.checkbox_texture);
        awaitScene("texture");
        // The texture option writes a texture file into the theme's own folder.
        assertTrue(textureFile.length() > 0);

        density.setProgress(100);
        // The seek bar's maximum is 99, so a progress of 100 is clamped.
        assertEquals("density stays below 100", 99, density.getProgress());
        density.setProgress(80);
        // setProgress alone does not end a drag, so the listener's onStopTrackingTouch is called
        // by hand; the density change is awaited only after this call.
        shadowOf(density).getOnSeekBarChangeListener().onStopTrackingTouch(density); // the end of a drag
        awaitScene("density");
        assertEquals(80f, (float) field(scene, "density"), 0f);

        // Without its image, the progress still ends.
        back();
        open(ThemeStyle.DOWNLOADED, 4103, new Bundle());
        startScene();
        // The picture is deleted after the scene has started, and the autodetect progress must
        // still clear instead of hanging.
        assertTrue(new File(files, "4103/custom.jpg").delete());
        tap(R.id.checkbox_autodetect);
        awaitScene("autodetect without the image");
    }

    @Test
    public void initialsSheetRendersTheInitialsAndStoresTheChoices() throws Exception {
        open(ThemeStyle.CUSTOM, 0, new Bundle());
        startScene();
        File textureFile = new File(files, "custom_tx.jpg");
        View sheet = view(R.id.initials_bottom_sheet);
        tap(R.id.button_initials);
        // The initials button expands the bottom sheet with initials already enabled.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState());
        assertTrue(this.<CheckBox>view(R.id.checkbox_enable_initials).isChecked());
        awaitScene("initials");
        // Deleting the texture after each render lets the next step prove a fresh render by the
        // file reappearing.
        assertTrue(textureFile.delete());

        tap(R.id.small_color3);
        tap(R.id.big_color7);
        // Tapping small_color3 and big_color7 stores their index numbers, 3 and 7.
        assertEquals(3, prefs.getInt("key_initials_small_color_index", 0));
        assertEquals(7, prefs.getInt("key_initials_big_color_index", 0));
        awaitScene("colours");
        assertTrue(textureFile.delete());

        this.<EditText>view(R.id.edit_initials).setText("zq");
        this.<EditText>view(R.id.edit_firstname).setText("Mia ");
        // Typed text is applied after a typing pause, so the overlay may not show yet and
        // waitForScene polls instead of awaitScene; "zq" is stored uppercased as "ZQ" and "Mia "
        // trimmed to "Mia".
        waitForScene("typed initials", () -> "ZQ".equals(prefs.getString("key_initials_big", ""))
                && "Mia".equals(prefs.getString("key_initials_firstname", "")) && textureFile.exists()
                && activity.findViewById(R.id.progress_overlay).getVisibility() != View.VISIBLE);
        assertEquals("ZQ", field(scene, "initialsBig"));
        assertEquals("Mia", field(scene, "initialsName"));

        // Back with the sheet open only collapses the sheet; the same preview stays in the
        // container.
        activity.onBackPressed(); // closes the sheet, not the preview
        TestSupport.idle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(sheet).getState());
        assertEquals(preview, currentPreview());
    }

    @Test
    public void setAsWallpaperStoresTheChoicesAndOpensTheLiveWallpaperChooser() throws Exception {
        prefs.edit().putString("key_initials_big", "ZOE").putString("key_initials_firstname", "Zoe").commit();
        // The theme's mask is white in its top left corner only.
        writeImage(new File(files, "4104/" + MainActivity.maskFileName), new Rect(0, 0, 40, 40));
        open(ThemeStyle.DOWNLOADED, 4104, new Bundle());
        startScene();
        tap(R.id.checkbox_autodetect);
        awaitScene("autodetect");
        tap(R.id.checkbox_invert);
        awaitScene("invert");
        // The density dragged to 80; autodetect off brings back the mask's glitter, then on again.
        SeekBar density = view(R.id.seekBarDensity);
        density.setProgress(80);
        shadowOf(density).getOnSeekBarChangeListener().onStopTrackingTouch(density);
        awaitScene("density");
        tap(R.id.checkbox_autodetect);
        awaitScene("autodetect off");
        assertFalse(points().isEmpty());
        for (ParticlePoint p : points()) {
            // Glitter coming from the mask stays near its white corner: 44/280 and 44/500 are the
            // corner's 40 pixels plus a 4-pixel margin, as fractions of the width and height.
            assertTrue("glitter from the mask", p.x < 44 / 280f && p.y < 44 / 500f);
        }
        tap(R.id.checkbox_autodetect);
        awaitScene("autodetect on");
        // Setting the wallpaper writes every current choice into the live wallpaper's keys:
        // autodetect on, invert on, texture and initials off, density 80.
        tap(R.id.set_wallpaper_layout);
        assertEquals("DOWNLOADED", prefs.getString("key_style_enum", null));
        assertTrue(prefs.getBoolean("key_autodetec_enabled", false));
        assertTrue(prefs.getBoolean("key_autodetect_invert_enabled", false));
        assertFalse(prefs.getBoolean("key_autodetect_texture_enabled", true));
        assertFalse(prefs.getBoolean("key_initials_enabled", true));
        assertEquals("the slider's density", 80, prefs.getInt("key_glitter_auto_density", 0));
        // Initials stored before the test are left as they were, since the initials sheet was
        // never used.
        assertEquals("untouched initials are kept", "ZOE", prefs.getString("key_initials_big", null));
        assertEquals("Zoe", prefs.getString("key_initials_firstname", null));
        assertLiveWallpaperChooser();
        back();
        // Setting a downloaded theme keeps its folder after the preview closes, unlike a plain
        // visit.
        assertTrue("a set theme is kept", new File(files, "4104/custom.jpg").exists());

        // "My Wallpaper" for a non-subscriber asks for a rewarded ad; none is available, so the
        // choices go live at once.
        Bundle rewarded = new Bundle();
        rewarded.putBoolean("needsRewardedAd", true);
        // With needsRewardedAd the set button asks for an ad, and since none can load the choices
        // are applied directly.
        open(ThemeStyle.CUSTOM, 0, rewarded);
        assertEquals("WATCH AD TO SET WALLPAPER", this.<TextView>view(R.id.unlock_title).getText().toString());
        tap(R.id.checkbox_autodetect);
        tap(R.id.set_wallpaper_layout);
        assertEquals("CUSTOM", prefs.getString("key_style_enum", null));
        // Only autodetect was switched on this time, so invert is stored as false.
        assertFalse(prefs.getBoolean("key_autodetect_invert_enabled", true));
        assertLiveWallpaperChooser();
    }

    @Test
    public void shareFavouritesAndReportAbuse() throws Exception {
        open(ThemeStyle.DOWNLOADED, 4105, new Bundle());
        startScene();
        tap(R.id.button_share_image);
        // The shared image is captured from a drawn frame, so the test draws one for the share to
        // finish.
        scene.onDrawFrame(null);
        TestSupport.idle();
        assertTrue(new File(files, ".p/saved.jpg").length() > 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // saved.jpg under the .p folder is shared through the file provider's "saved" path, not as
        // a file URI.
        assertEquals(Uri.parse("content://com.altator.glitter.fileprovider/saved/saved.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        tap(R.id.button_report);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The report mail's subject ends with the theme id so the theme can be identified.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("id: 4105"));

        tap(R.id.button_add_to_favourites);
        assertEquals("Wallpaper added to Favourites.", snackbar());
        back();
        // Adding to favourites keeps the download after the preview closes.
        assertTrue("a favourite is kept", new File(files, "4105/custom.jpg").exists());
    }

    @Test
    public void uploadSendsTheCustomImageForReview() throws Exception {
        byte[] image = open(ThemeStyle.CUSTOM, 0, new Bundle());
        tap(R.id.button_upload);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share Wallpaper Terms and Conditions", shadowOf(terms).getTitle().toString());
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("the upload", () -> "Wallpaper submitted for review. Thanks for sharing!".equals(snackbar()));
        // A content folder matches only if its custom.jpg has exactly the bytes open wrote; read
        // gives an empty array for a missing file, so folders without one never match.
        File[] stored = new File(TestSupport.dataDir(), "content").listFiles(dir -> Arrays.equals(image, read(new File(dir, "custom.jpg"))));
        assertEquals(1, stored.length);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> themes = new Gson().fromJson(new String(read(new File(TestSupport.dataDir(), "themes.json"))), List.class);
        assertTrue("stored as a pending theme", themes.stream().anyMatch(theme ->
                stored[0].getName().equals(String.valueOf(((Number) theme.get("id")).intValue())) && Boolean.TRUE.equals(theme.get("pending"))));

        // One upload a session: the second tap only explains that.
        tap(R.id.button_upload);
        // The upload is allowed once a session, so a second tap shows only a notice.
        assertEquals("Review in progress", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void updateThumbnailAndMaskOfATheme() throws Exception {
        // Theme 8059 "Cat" of the server's sample data.
        open(ThemeStyle.DOWNLOADED, 8059, new Bundle());
        // Theme 8059 exists in the server's sample data, so mask and thumbnail uploads have a
        // theme to update.
        startScene();
        tap(R.id.checkbox_autodetect);
        tap(R.id.checkbox_texture);
        awaitScene("texture");

        tap(R.id.button_update_mask);
        TestSupport.waitUntil("the mask upload", () -> "Mask Updated!".equals(snackbar()));
        // The uploaded mask is byte for byte the texture file the texture option rendered.
        assertArrayEquals(Files.readAllBytes(new File(files, "8059/custom_tx.jpg").toPath()),
                Files.readAllBytes(new File(TestSupport.dataDir(), "content/8059/mask.png").toPath()));

        tap(R.id.button_update_thumb);
        // The thumbnail is taken from a drawn frame; the uploaded thumbnail must equal the frame
        // saved locally.
        scene.onDrawFrame(null);
        File thumbnail = new File(TestSupport.dataDir(), "content/8059/custom.jpg");
        File saved = new File(files, ".p/saved.jpg");
        TestSupport.waitUntil("the thumbnail upload", () -> "Thumbnail updated!".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(read(saved), read(thumbnail));
        assertEquals(8059, MainActivity.pendingThemeId);
        // An update thumbnail reuses the frame capture of sharing but must not open a share
        // chooser.
        assertNull("a thumbnail is not shared", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void paidPackStaysLockedWhenThePurchaseFails() throws Exception {
        open(ThemeStyle.DOWNLOADED, 4107, pack());
        // A paid pack shows the unlock offers and the Luxury tag and hides the set button, the
        // options and sharing.
        assertVisible(true, R.id.unlock_with_ads_layout, R.id.or_layout, R.id.pay_button_layout, R.id.lux_tag);
        assertVisible(false, R.id.set_wallpaper_layout, R.id.options_layout, R.id.share_menu_button);
        tap(R.id.pay_button_layout);
        // Billing cannot complete under Robolectric, so the purchase fails, a toast says so and
        // the preview closes without granting premium.
        assertEquals("The purchase could not be made.", ShadowToast.getTextOfLatestToast());
        assertNull("the preview closed", currentPreview());
        assertFalse(MainActivity.isPremium || MainActivity.hasPremiumPurchase);

        // Without the unlock-with-ads offer, the set button is the unlock button.
        MainActivity.luxUnlockWithAdsEnabled = false;
        // Cleared so the next toast check reads a toast from the second attempt, not the first.
        ShadowToast.reset();
        open(ThemeStyle.DOWNLOADED, 4107, pack());
        assertTrue(this.<TextView>view(R.id.unlock_title).getText().toString().startsWith("UNLOCK ALL IN LUXURY PACK"));
        assertVisible(true, R.id.set_wallpaper_layout, R.id.unlock_icon);
        assertVisible(false, R.id.set_icon);
        tap(R.id.set_wallpaper_layout);
        assertEquals("The purchase could not be made.", ShadowToast.getTextOfLatestToast());
        assertNull(currentPreview());
        // A failed unlock stores no wallpaper style and starts no wallpaper chooser.
        assertNull(prefs.getString("key_style_enum", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(MainActivity.isPremium || MainActivity.hasPremiumPurchase);
    }

    @Test
    public void unlockWithAdsWaitsForAnAdThatNeverLoads() throws Exception {
        open(ThemeStyle.DOWNLOADED, 4108, pack());
        tap(R.id.unlock_with_ads_layout);
        // While waiting for an ad, only the loading row shows and the unlock-with-ads button is
        // disabled, so it cannot be tapped twice.
        assertVisible(true, R.id.loading_next_ad_layout);
        assertVisible(false, R.id.watch_next_add_button_layout, R.id.set_wallpaper_layout, R.id.pay_button_layout);
        assertFalse(view(R.id.unlock_with_ads_layout).isEnabled());
        back();
        // Leaving before any unlock deletes the theme's folder.
        assertFalse("nothing unlocked, so nothing is kept", new File(files, "4108").exists());
    }

    @Test
    public void leavingDeletesADownloadUnlessItCameFromMyDownloads() throws Exception {
        open(ThemeStyle.DOWNLOADED, 4109, new Bundle());
        back();
        assertNull(currentPreview());
        // A visited download is deleted when the preview closes.
        assertFalse(new File(files, "4109").exists());

        Bundle mine = new Bundle();
        // A theme opened from My Downloads belongs to the user, so closing the preview keeps it.
        mine.putBoolean("isFromMyDownloads", true);
        open(ThemeStyle.DOWNLOADED, 4109, mine);
        back();
        assertTrue(new File(files, "4109/custom.jpg").exists());
    }

    @Test
    public void rulesTheJobsRestOn() throws Exception {
        // The activity being recreated (rotation, dark mode) is not leaving the preview.
        open(ThemeStyle.DOWNLOADED, 4110, new Bundle());
        controller.recreate();
        // recreate replaces the activity instance, so the field must be refreshed before
        // currentPreview and view are used.
        activity = controller.get();
        TestSupport.idle();
        assertNotNull(currentPreview());
        assertTrue("the previewed download survives", new File(files, "4110/custom.jpg").exists());
        back();

        // Typing the initials and leaving at once must not crash the app when the typing
        // pause ends.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Crashes on any thread are collected instead of killing the test run; the earlier handler
        // is restored in the finally block.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            open(ThemeStyle.CUSTOM, 0, new Bundle());
            tap(R.id.button_initials);
            this.<EditText>view(R.id.edit_initials).setText("K");
            this.<EditText>view(R.id.edit_firstname).setText("Kim");
            back(); // closes the sheet
            back();
            assertNull(currentPreview());
            // Real time passes so any delayed work from the typing comes due after the preview is
            // gone, then idling runs what is queued.
            Thread.sleep(1000);
            TestSupport.idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing with an empty list shows the collected crashes in the failure message.
        assertEquals(new ArrayList<>(), crashes);

        // Nor accepting the upload terms in review-only mode and leaving before the notice.
        MainActivity.simulateUpload = true;
        open(ThemeStyle.CUSTOM, 0, new Bundle());
        tap(R.id.button_upload);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        back();
        // Advances the main looper's clock by 1.5 seconds, so posts delayed up to then run with
        // the preview already closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The session's one upload is still used up even though the preview closed before the
        // notice.
        assertFalse(MainActivity.reviewUploadAvailable);
    }

    // --- helpers ---

    /** Opens the preview as the tabs do: the style (and download id) in prefs, the image on disk. */
    private byte[] open(ThemeStyle style, int id, Bundle bundle) throws IOException {
        // Stays null for built-in styles, which have no picture on disk.
        byte[] bytes = null;
        if (style == ThemeStyle.DOWNLOADED || style == ThemeStyle.CUSTOM) {
            bytes = writeImage(style == ThemeStyle.DOWNLOADED ? new File(files, id + "/custom.jpg") : new File(files, "custom.jpg"));
        }
        // key_style_p_enum is the style the preview reads; key_style_enum is written only when a
        // wallpaper is set.
        SharedPreferences.Editor editor = prefs.edit().putString("key_style_p_enum", style.name());
        if (style == ThemeStyle.DOWNLOADED) {
            editor.putInt("downloadedId", id);
        }
        editor.commit();
        bundle.putString("styleName", style.name());
        activity.showPreviewThemeFragment(bundle);
        TestSupport.idle();
        // Null if showPreviewThemeFragment put no preview into the container.
        preview = currentPreview();
        return bytes;
    }

    private static Bundle pack() {
        Bundle bundle = new Bundle();
        bundle.putString("packName", "LUXURY PACK + NO ADS");
        // The price is MainActivity's gold pack price, so the pack shown matches the app's
        // gold_pack product.
        bundle.putString("packPrice", MainActivity.goldPackPrice);
        bundle.putString("packSku", "gold_pack");
        return bundle;
    }

    /** A 280x500 picture (the size Scene scales to): black with a white block. */
    private static byte[] writeImage(File file) throws IOException {
        return writeImage(file, BLOCK);
    }

    /**
     * Pixel i lies at x = i % 280, y = i / 280; Rect.contains excludes the right and bottom edges,
     * so BLOCK whitens x 80 to 199 and y 150 to 349, e.g. i = 150*280 + 80 = 42080 is white.
     */
    private static byte[] writeImage(File file, Rect block) throws IOException {
        file.getParentFile().mkdirs();
        int[] pixels = new int[280 * 500];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = block.contains(i % 280, i / 280) ? Color.WHITE : Color.BLACK;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95 blurs edges slightly, which the 2- and 4-pixel margins in inBlock
            // and nearEdge allow for.
            Bitmap.createBitmap(pixels, 280, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Returns the bytes as stored on disk, so uploads can be compared byte for byte.
        return Files.readAllBytes(file.toPath());
    }

    private PreviewThemeFragment currentPreview() {
        return (PreviewThemeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void tap(int id) {
        view(id).performClick();
        TestSupport.idle();
    }

    private void back() {
        activity.onBackPressed();
        TestSupport.idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // Searches only the preview's own view tree, not the whole activity.
        return (T) preview.getView().findViewById(id);
    }

    private void assertVisible(boolean visible, int... ids) {
        for (int id : ids) {
            // isShown also needs every ancestor visible, so a hidden parent layout counts as
            // hidden; a failure names the view's resource entry.
            assertEquals(activity.getResources().getResourceEntryName(id), visible, view(id).isShown());
        }
    }

    /** Plays the GL thread: creates the preview's surface and draws a frame. */
    private void startScene() throws ReflectiveOperationException {
        // The preview's surfaceView holds the Scene in a private field named scene.
        scene = (Scene) field(preview.surfaceView, "scene");
        scene.onSurfaceCreated(null, null);
        // A 540x960 surface stands for a phone screen; the frame drawn next uses it.
        scene.onSurfaceChanged(null, 540, 960);
        scene.onDrawFrame(null);
    }

    /** The progress overlay shows while Scene works, until Scene reports it is done. */
    private void awaitScene(String what) {
        // Checked right after the tap's idle: the overlay must already be up, showing the work has
        // started.
        assertTrue(what + " shows progress", activity.findViewById(R.id.progress_overlay).getVisibility() == View.VISIBLE);
        waitForScene(what, () -> activity.findViewById(R.id.progress_overlay).getVisibility() != View.VISIBLE);
    }

    private void waitForScene(String what, BooleanSupplier done) {
        TestSupport.waitUntil(what, () -> {
            // Each poll draws a frame, playing the GL thread, so work Scene carries out while
            // drawing can move forward and finish.
            scene.onDrawFrame(null);
            return done.getAsBoolean();
        });
    }

    /** The glitter points Scene found in the image. */
    @SuppressWarnings("unchecked")
    private List<ParticlePoint> points() throws ReflectiveOperationException {
        // Copied into a new list so adding the medium points does not change Scene's own
        // large-point list.
        List<ParticlePoint> points = new ArrayList<>((List<ParticlePoint>) field(scene, "largePoints"));
        points.addAll((List<ParticlePoint>) field(scene, "mediumPoints"));
        return points;
    }

    private static boolean inBlock(ParticlePoint p) {
        Rect inner = new Rect(BLOCK);
        inner.inset(2, 2);
        // Points are fractions of the 280x500 picture; e.g. (0.5, 0.5) rounds to (140, 250),
        // inside the block shrunk to 82..197 by 152..347.
        return inner.contains(Math.round(p.x * 280), Math.round(p.y * 500));
    }

    private static boolean nearEdge(ParticlePoint p) {
        Rect outer = new Rect(BLOCK);
        // The band runs from the block grown by 4 pixels, (76,146)-(204,354), to it shrunk by 4,
        // (84,154)-(196,346); e.g. x = 80/280 of the width, y = 0.5 lands on the left edge and
        // counts.
        outer.inset(-4, -4);
        Rect inner = new Rect(BLOCK);
        inner.inset(4, 4);
        int x = Math.round(p.x * 280);
        int y = Math.round(p.y * 500);
        return outer.contains(x, y) && !inner.contains(x, y);
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there, not in a superclass.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private void assertLiveWallpaperChooser() {
        // Each call takes the next started activity off the queue, so repeated checks see new
        // intents.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        assertEquals(new ComponentName(activity, GlitterWallpaperService.class),
                intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    private String snackbar() {
        TestSupport.idle();
        // Finds the snackbar's text view in the window; no snackbar gives null.
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The file's bytes, empty when it is missing. */
    private static byte[] read(File file) {
        try {
            return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
        } catch (IOException e) {
            // Wrapped as an AssertionError so read can be called inside lambdas and file filters
            // without a checked exception.
            throw new AssertionError(e);
        }
    }
}

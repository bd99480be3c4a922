/*
 * Drives MainActivity under Robolectric through its tab pages at indices 1 to 4. It checks what
 * each page shows against feeds read straight from the theme server, and against files in the
 * server's data directory and the app's external files directory. Most tests call start(), which
 * empties the shared OkHttp cache and waits for the feed, then select a page with page(), scroll a
 * row into view with row() and click it. Tests that change the server's files or running state put
 * them back in a finally block, because later tests use the same server and data. MainActivity's
 * static flags outlive a test, so resetStatics clears them after each one.
 */
package com.altator.glitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.altator.glitter.fragment.CategoriesFragment;
import com.altator.glitter.fragment.DownloadedFragment;
import com.altator.glitter.fragment.PreviewThemeFragment;
import com.altator.glitter.fragment.RecentsFragment;
import com.altator.glitter.model.FeedQueryJSON;
import com.altator.glitter.network.RetrofitClient;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import themeserver.ThemeServer;

/** The Recents, Categories, Initials and Downloaded tabs against the theme server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedTabsTest {
    /**
     * Tab indices as TabLayout.getTabAt and the pager's fragment tags count them; index 0 is the
     * Home page tested in HomeTabTest.
     */
    private static final int RECENTS = 1, CATEGORIES = 2, INITIALS = 3, DOWNLOADED = 4;
    /**
     * Kept so a test can recreate the activity; activity must be read from it again after a
     * recreate.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * MainActivity holds these as statics, so a purchase, download or debug value set in one test
     * would otherwise still be set in the next test run in the same sandbox.
     */
    @After
    public void resetStatics() {
        MainActivity.hasPremiumPurchase = false;
        MainActivity.downloadsChanged = false;
        MainActivity.rewardCompletedFlag = false;
        MainActivity.debugTag = "";
    }

    @Test
    public void recentsTabShowsTheServerFeed() throws Exception {
        start();
        FeedQueryJSON server = serverFeed("feed.doc");
        List<FeedQueryJSON.Spot> feed = activity.getFeedSpots();
        List<FeedQueryJSON.Spot> initials = activity.getInitialsSpots();
        // Both lists start with a header spot, so the server's items are compared with each list
        // from index 1 on.
        assertTrue(feed.get(0).isHeader() && initials.get(0).isHeader());
        assertEquals(ids(server.getItems()), ids(feed.subList(1, feed.size())));
        assertEquals(ids(server.getItemsInitials()), ids(initials.subList(1, initials.size())));

        Fragment recents = page(RECENTS);
        // The adapter's count includes the header row, so it equals the whole feed list's size.
        assertEquals(feed.size(), list(recents).getAdapter().getItemCount());
        assertNotNull(row(recents, 1).findViewById(R.id.item_image));
        // Row 0, the header position, is bound as the gold pack purchase tile.
        View purchase = row(recents, 0);
        assertEquals(activity.getString(R.string.adapter_gold_pack_title),
                ((TextView) purchase.findViewById(R.id.item_purchase_title)).getText().toString());
        // The click ends in the purchase_failed toast, and neither premium flag may be left set by
        // it.
        purchase.performClick();
        assertEquals(activity.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.isPremium || MainActivity.hasPremiumPurchase);
    }

    @Test
    public void aFailedFeedLoadShowsTheNetworkError() throws Exception {
        ThemeServer server = TestSupport.server();
        int port = server.getPort();
        // The cache is emptied before the server stops, so the app cannot answer the feed from a
        // cached reply and must meet the failure.
        evictCache();
        server.stop();
        try {
            activity = TestSupport.startApp(true).get();
            TestSupport.waitUntil("the error", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
            assertTrue(activity.getFeedSpots().isEmpty());
        } finally {
            // Restarted on its old port so later tests, which reach the server through that
            // address, find it again.
            server.start(port);
        }
    }

    @Test
    public void tappingAPremiumRecentsTileDownloadsItAndOpensThePreview() throws Exception {
        start();
        int id = 12443; // premium, with a mask
        row(page(RECENTS), position(id)).performClick();
        waitForPreview();
        // The download lands in a folder named after the theme id; the image and the mask must
        // match the server's content byte for byte.
        File dir = new File(activity.getExternalFilesDir(null), String.valueOf(id));
        File content = new File(TestSupport.dataDir(), "content/" + id);
        assertArrayEquals(bytes(new File(content, "custom.jpg")), bytes(new File(dir, "custom.jpg")));
        assertArrayEquals(bytes(new File(content, MainActivity.maskFileName)), bytes(new File(dir, MainActivity.maskFileName)));
        // A downloaded theme is recorded as the DOWNLOADED style together with its id.
        assertEquals(ThemeStyle.DOWNLOADED.name(), prefs().getString("key_style_p_enum", null));
        assertEquals(id, prefs().getInt("downloadedId", 0));
    }

    @Test
    public void aFailedDownloadClearsTheBusyTileAndShowsTheNetworkError() throws Exception {
        start();
        int id = 9045;
        File image = new File(TestSupport.dataDir(), "content/" + id + "/custom.jpg");
        File away = new File(image.getParentFile(), "away.jpg");
        // Renaming the server's custom.jpg away makes the download of this one theme fail while
        // the feed itself still loads.
        assertTrue(image.renameTo(away));
        try {
            Fragment recents = page(RECENTS);
            int position = position(id);
            row(recents, position).performClick();
            TestSupport.waitUntil("the error", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
            // The failed download must hide the tile's progress view again and leave no partial
            // image behind.
            assertEquals(View.GONE, row(recents, position).findViewById(R.id.item_progress).getVisibility());
            assertFalse(new File(activity.getExternalFilesDir(null), id + "/custom.jpg").exists());
            assertNull(preview());
        } finally {
            assertTrue(away.renameTo(image));
            evictCache(); // the 404 is cached too
        }
    }

    @Test
    public void aRepeatedTapOnARecentsTileOpensOnePreview() throws Exception {
        start();
        Fragment recents = page(RECENTS);
        View tile = row(recents, position(11871));
        tile.performClick();
        tile.performClick();
        waitForPreview();
        runFor(300); // a second download would have arrived by now
        // Both quick clicks came before the first download finished, yet only one preview fragment
        // may exist.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PreviewThemeFragment).count());
    }

    @Test
    public void aCategoryShowsItsFeedWithLuxAndSeasonThemesAndItsBarGoesBack() throws Exception {
        start();
        controller.recreate(); // a rotation: the tabs' fragments are restored
        activity = controller.get();
        TestSupport.idle();
        Fragment grid = page(CATEGORIES);
        String[] names = activity.getResources().getStringArray(R.array.categories_array);
        // The grid shows every category name but the first, so row 3 carries names[4].
        assertEquals(names.length - 1, list(grid).getAdapter().getItemCount());
        View abstractTile = row(grid, 3);
        assertEquals(names[4], ((TextView) abstractTile.findViewById(R.id.item_category_name)).getText().toString());
        abstractTile.performClick();
        TestSupport.idle();

        // After the click the fragment under the Categories page's tag is a RecentsFragment for
        // category 4.
        Fragment category = page(CATEGORIES);
        assertEquals(4, ((RecentsFragment) category).getCategory());
        assertEquals(names[4], ((TextView) category.getView().findViewById(R.id.category_name)).getText().toString());
        // categories/cat3.doc holds nine themes: a seasonal one goes in at 7, a luxury one at 9
        FeedQueryJSON server = serverFeed("categories/cat3.doc");
        assertEquals(9, server.getItems().size());
        // Nine server items plus the seasonal and the luxury insert give the 11 rows waited for.
        TestSupport.waitUntil("the category feed", () -> list(category).getAdapter().getItemCount() == 11);
        // openedId opens each inserted tile and reads the id it stored, so the inserts are checked
        // against the server's season and lux lists.
        assertTrue(ids(server.getItemsSeason()).contains(openedId(category, 7)));
        assertTrue(ids(server.getItemsLux()).contains(openedId(category, 9)));

        // A click on the category's toolbar puts the category grid back on the page.
        category.getView().findViewById(R.id.toolbar).performClick();
        TestSupport.idle();
        assertTrue(page(CATEGORIES) instanceof CategoriesFragment);
    }

    @Test
    public void initialsTabOpensItsThemesAndSellsTheGoldPack() throws Exception {
        start();
        Fragment initials = page(INITIALS);
        // Row 0 of the Initials list is the gold pack tile.
        row(initials, 0).performClick();
        assertEquals(activity.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.isPremium || MainActivity.hasPremiumPurchase);
        // An owner is not sold the pack again (a second later: a quick repeat tap is ignored).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Set directly so the app treats the pack as owned; notifyItemChanged rebinds row 0 so its
        // title shows the unlocked text.
        MainActivity.hasPremiumPurchase = true;
        ShadowToast.reset();
        list(initials).getAdapter().notifyItemChanged(0);
        View owned = row(initials, 0);
        assertEquals(activity.getString(R.string.adapter_gold_pack_unlocked),
                ((TextView) owned.findViewById(R.id.item_purchase_title)).getText().toString());
        owned.performClick();
        // No toast at all shows the click on an owned pack does nothing.
        assertNull(ShadowToast.getTextOfLatestToast());

        // Index 1 skips the header spot and matches row 1 of the list.
        int id = activity.getInitialsSpots().get(1).getId();
        row(initials, 1).performClick();
        assertTrue(waitForPreview().getArguments().getBoolean("isInitials"));
        assertEquals(id, prefs().getInt("downloadedId", 0));
        assertTrue(new File(activity.getExternalFilesDir(null), id + "/custom.jpg").exists());
    }

    @Test
    public void downloadedTabListsThemeFoldersOpensAndDeletesThem() throws Exception {
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        byte[] jpg = bytes(new File(TestSupport.dataDir(), "content/5690/custom.jpg"));
        // Of these eight paths only 4242 and 4243 are numbered folders holding custom.jpg, and the
        // scan is expected to list just those two.
        for (String path : Arrays.asList("4242/custom.jpg", "4243/custom.jpg", "4244/mask.png", "abc/custom.jpg",
                "mask/custom.jpg", "custom.jpg", "mask.png", ".p/saved.jpg")) {
            new File(files, path).getParentFile().mkdirs();
            Files.write(new File(files, path).toPath(), jpg);
        }
        start();
        Fragment downloaded = page(DOWNLOADED);
        TestSupport.waitUntil("the scan", () -> list(downloaded).getAdapter().getItemCount() == 2);

        // Which of 4242 and 4243 is deleted depends on the scan's order, so the survivor is found
        // afterwards and exactly one may remain.
        row(downloaded, 0).findViewById(R.id.item_delete).performClick();
        TestSupport.waitUntil("the rescan", () -> list(downloaded).getAdapter().getItemCount() == 1);
        File kept = new File(files, "4242").exists() ? new File(files, "4242") : new File(files, "4243");
        assertFalse(new File(files, "4242").exists() && new File(files, "4243").exists());

        row(downloaded, 0).performClick();
        // Opening from this tab marks the preview as coming from the downloads and stores the kept
        // folder's number as downloadedId.
        assertTrue(waitForPreview().getArguments().getBoolean("isFromMyDownloads"));
        assertEquals(Integer.parseInt(kept.getName()), prefs().getInt("downloadedId", 0));

        // A theme saved meanwhile (downloadsChanged set), the tab shown again: the grid's list takes
        // the rescan only on the UI thread, not while the scan runs.
        page(RECENTS);
        // Folder 4245 is written while another tab is shown, and downloadsChanged is set so that
        // showing the tab again rescans.
        Files.write(Files.createDirectories(new File(files, "4245").toPath()).resolve("custom.jpg"), jpg);
        MainActivity.downloadsChanged = true;
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(DOWNLOADED).select();
        // Thread.sleep does not run the paused main looper, so after 300 ms the grid must still
        // show the old single row even if the scan is done.
        Thread.sleep(300);
        assertEquals(1, list(downloaded).getAdapter().getItemCount());
        // waitUntil lets the looper run, and the rescan's two folders reach the grid.
        TestSupport.waitUntil("the rescan", () -> list(downloaded).getAdapter().getItemCount() == 2);
        // A pager may show a page before its view exists.
        MainActivity.downloadsChanged = true;
        // A fragment that was never attached has no view; setting it visible with downloadsChanged
        // set must not throw.
        new DownloadedFragment().setUserVisibleHint(true);
    }

    @Test
    public void deleteOnAFeedTileRemovesTheThemeFromTheServer() throws Exception {
        start();
        int id = 7741; // Neon Cat: no other test uses it
        row(page(RECENTS), position(id)).findViewById(R.id.item_delete).performClick();
        TestSupport.waitUntil("the reply", () -> ShadowToast.getTextOfLatestToast() != null);
        // The server's reply is shown as a toast naming the deleted id.
        assertEquals("Theme deleted " + id, ShadowToast.getTextOfLatestToast());
        // The theme is gone both from the served feed and from the server's content folder.
        assertFalse(ids(serverFeed("feed.doc").getItems()).contains(id));
        assertFalse(new File(TestSupport.dataDir(), "content/" + id).exists());
    }

    @Test
    public void aDeleteTheServerFailsShowsTheNetworkError() throws Exception {
        start();
        // The server cannot write its list, so it answers 500.
        File blocked = new File(TestSupport.dataDir(), "themes.json.tmp");
        // A directory at the path of the server's temporary list makes its write fail.
        assertTrue(blocked.mkdir());
        try {
            row(page(RECENTS), position(7722)).findViewById(R.id.item_delete).performClick();
            TestSupport.waitUntil("the reply", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            // The same failure is checked from the Initials page's delete button.
            row(page(INITIALS), 3).findViewById(R.id.item_delete).performClick(); // theme 9271
            TestSupport.waitUntil("the reply", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        } finally {
            // Back to the unchanged themes.json and the themes' files, for the other tests.
            assertTrue(blocked.delete());
            ThemeServer server = TestSupport.server();
            int port = server.getPort();
            server.stop();
            // The server is stopped and started again on the same port so other tests still reach
            // it at that address.
            server.start(port);
            // Each theme's custom.jpg is copied back from the stubs directory, replacing any copy
            // still there, so both content folders are whole again whatever the failed delete
            // removed.
            for (String id : Arrays.asList("7722", "9271")) {
                File dir = new File(TestSupport.dataDir(), "content/" + id);
                dir.mkdirs();
                Files.copy(new File("stubs/themeserver/data/content/" + id + "/custom.jpg").toPath(), new File(dir, "custom.jpg").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // ---- helpers ----

    /** Starts the app with an empty HTTP cache, so the feed it shows is the server's now. */
    private void start() throws Exception {
        TestSupport.server();
        // Without this a feed or a 404 cached by an earlier test could be shown instead of the
        // server's current reply.
        evictCache();
        controller = TestSupport.startApp(true);
        activity = controller.get();
        // Tests may only start once the Recents feed has arrived.
        TestSupport.waitUntil("the feed", () -> !activity.getFeedSpots().isEmpty());
    }

    private static void evictCache() throws Exception {
        ((OkHttpClient) RetrofitClient.getRetrofit().callFactory()).cache().evictAll();
    }

    /** Selects a tab and returns the fragment on its page. */
    private Fragment page(int tab) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(tab).select();
        TestSupport.idle();
        // Pager fragments are found by the FragmentPagerAdapter tag form "android:switcher:<pager
        // id>:<position>"; the idle first lets the selection create or show the page.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + tab);
    }

    private static RecyclerView list(Fragment page) {
        return page.getView().findViewById(R.id.recycler_view);
    }

    /** The item view at position, scrolled into view. */
    private static View row(Fragment page, int position) {
        RecyclerView list = list(page);
        list.scrollToPosition(position);
        // 100 ms of looper and wall time let the scroll lay out the row; a row still not laid out
        // gives a null holder and a NullPointerException.
        runFor(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void runFor(long millis) {
        // Advances the paused main looper's clock and real time together in 20 ms steps, so posted
        // UI work and background threads both move on; 100 ms is five steps.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of cutting the wait short without notice.
                throw new AssertionError(e);
            }
        }
    }

    private int position(int id) {
        // The index in getFeedSpots, header included, is the Recents row position; an id missing
        // from the feed gives -1.
        return ids(activity.getFeedSpots()).indexOf(id);
    }

    /** Taps the tile at position, returns the id the preview opened with, and leaves the preview. */
    private int openedId(Fragment page, int position) {
        row(page, position).performClick();
        waitForPreview();
        activity.onBackPressed();
        TestSupport.idle();
        // Read after leaving the preview; the value was written when the tile opened it.
        return prefs().getInt("downloadedId", 0);
    }

    private PreviewThemeFragment preview() {
        // Only the fragment now in the container counts; a preview covered by another fragment
        // gives null.
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return top instanceof PreviewThemeFragment ? (PreviewThemeFragment) top : null;
    }

    private PreviewThemeFragment waitForPreview() {
        TestSupport.waitUntil("the preview", () -> preview() != null);
        return preview();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private static List<Integer> ids(List<FeedQueryJSON.Spot> spots) {
        return spots.stream().map(FeedQueryJSON.Spot::getId).collect(Collectors.toList());
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /** A feed as the server gives it now, past the app's HTTP cache. */
    private static FeedQueryJSON serverFeed(String path) throws Exception {
        // Fetched straight from the server's URL, outside Retrofit, so the app's cache cannot
        // change what the test compares against.
        URL url = new URL(System.getProperty("glitter.server") + "/glitter/" + path);
        try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, FeedQueryJSON.class);
        }
    }
}

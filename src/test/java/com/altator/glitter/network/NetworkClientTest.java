/*
 * Exercises the Retrofit UploadService against the server set up by TestSupport, checking each
 * call by its JSON reply and by the files kept under the data folder's content directory. Each
 * test that uploads creates its own themes, mostly through uploadFileAdmin, reads the feeds back
 * and deletes those themes as its last steps. The OkHttp client caches feed replies, so a test
 * calls evictCache after a change that a later feed read must see. setUp also clears the cache so
 * no test starts with a reply cached by another.
 */
package com.altator.glitter.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.altator.glitter.TestSupport;
import com.altator.glitter.model.FeedQueryJSON;
import com.altator.glitter.model.GenericResponseJSON;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Response;

/** RetrofitClient and every UploadService call, against the theme server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {
    private UploadService api;
    /**
     * The content folder in TestSupport's data directory: sample files are read from it by theme
     * id, and uploads are checked to land in it under their new id.
     */
    private File data;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        data = new File(TestSupport.dataDir(), "content");
        api = RetrofitClient.getRetrofit().create(UploadService.class);
        // Without this a feed cached by an earlier test could answer the first request here, and
        // the networkResponse check in the caching test would fail.
        evictCache();
    }

    @Test
    public void responsesAreCachedAndOfflineRequestsAcceptStaleOnes() throws Exception {
        // The first read must come from the network; its Cache-Control allows 1800 s (30 minutes)
        // of freshness and 432000 s (5 days, 432000 / 86400) of staleness.
        Response<FeedQueryJSON> first = api.getFeed().execute();
        assertEquals("public, max-age=1800, max-stale=432000", first.headers().get("Cache-Control"));
        assertNotNull(first.raw().networkResponse());
        // getFeedAdmin is expected to be answered from the cache filled by getFeed: no network
        // response, the same ids, and no Cache-Control header on the request while online.
        Response<FeedQueryJSON> again = api.getFeedAdmin().execute();
        assertNull(again.raw().networkResponse());
        assertEquals(ids(first.body().getItems()), ids(again.body().getItems()));
        assertNull(again.raw().request().header("Cache-Control"));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the client must count as offline: the request then carries
        // max-stale=432000 and still gets the first reply's items.
        shadowOf(cm).setActiveNetworkInfo(null);
        Response<FeedQueryJSON> offline = api.getFeed().execute();
        assertEquals("max-stale=432000", offline.raw().request().header("Cache-Control"));
        assertEquals(ids(first.body().getItems()), ids(offline.body().getItems()));
    }

    @Test
    public void uploadsAndAcceptReachTheServer() throws Exception {
        // Sample 5690's image is uploaded twice: uploadFile gives a pending theme, whose file must
        // be stored byte for byte, and uploadFileAdmin one that must show in the feed at once.
        byte[] image = content(5690, "custom.jpg");
        int pending = ok(api.uploadFile("Contract pending", part(image)).execute());
        int live = ok(api.uploadFileAdmin("Contract live", part(image)).execute());
        assertArrayEquals(image, Files.readAllBytes(new File(data, pending + "/custom.jpg").toPath()));
        assertTrue(ids(api.getFeed().execute().body().getItems()).contains(live));

        // The getFeed reply read above is cached and would hide the accepted theme, so the cache
        // is dropped before the admin feed is read.
        assertEquals(pending, ok(api.accept(pending).execute()));
        evictCache();
        assertTrue(ids(api.getFeedAdmin().execute().body().getItems()).contains(pending));
        delete(pending);
        delete(live);
    }

    @Test
    public void thumbnailAndMaskReplaceTheThemesFilesThatDownloadServes() throws Exception {
        int id = ok(api.uploadFileAdmin("Contract files", part(content(5690, "custom.jpg"))).execute());
        byte[] thumb = content(7722, "custom.jpg");
        byte[] mask = content(10860, "mask.png");
        // Both uploads reply with the theme's id; download must then return exactly the new bytes,
        // so the thumbnail replaces custom.jpg and the mask is stored as mask.png.
        assertEquals(id, ok(api.uploadThumbnail(id, part(thumb)).execute()));
        assertEquals(id, ok(api.uploadMask(id, 1, part(mask)).execute()));
        // A themes.example address is passed through RetrofitClient.url, which maps it onto the
        // glitter.server setting, as checked in urlLeadsToTheServerSettingWhenItIsSet.
        String content = "https://themes.example/glitter/content/" + id + "/";
        assertArrayEquals(thumb, api.download(RetrofitClient.url(content + "custom.jpg")).execute().body().bytes());
        assertArrayEquals(mask, api.download(RetrofitClient.url(content + "mask.png")).execute().body().bytes());
        delete(id);
    }

    @Test
    public void categoriesAndDeleteChangeTheFeeds() throws Exception {
        int id = ok(api.uploadFileAdmin("Contract categories", part(content(5690, "custom.jpg"))).execute());
        // Categories 5 and 6 with premium 1: the reply feed must show the theme as premium,
        // category 6's feed must list it and category 4's must not.
        FeedQueryJSON feed = api.setCategoriesForTheme(id, Arrays.asList("5", "6"), 1).execute().body();
        assertEquals(1, spot(feed.getItems(), id).getPremium());
        FeedQueryJSON category = api.getCategoryFeed(6).execute().body();
        assertEquals(1, spot(category.getItems(), id).getPremium());
        assertFalse(ids(api.getCategoryFeed(4).execute().body().getItems()).contains(id));

        // An empty category list with premium 0 clears the theme's categories; the cache is
        // evicted so the category 6 read below comes from the network.
        api.setCategoriesForTheme(id, Collections.emptyList(), 0).execute();
        evictCache();
        assertFalse(ids(api.getCategoryFeed(6).execute().body().getItems()).contains(id));
        delete(id);
        evictCache();
        assertFalse(ids(api.getFeed().execute().body().getItems()).contains(id));
        // Deleting must also remove the theme's folder under data, not only its feed entry.
        assertFalse(new File(data, String.valueOf(id)).exists());
    }

    @Test
    public void urlLeadsToTheServerSettingWhenItIsSet() {
        String server = System.getProperty("glitter.server");
        String address = "https://themes.example/glitter/content/5690/custom.jpg";
        // With the property set to S, url keeps only the path: the address becomes
        // S/glitter/content/5690/custom.jpg.
        assertEquals(server + "/glitter/content/5690/custom.jpg", RetrofitClient.url(address));
        // Without the property url must return its argument unchanged; the finally block puts the
        // property back so later tests still reach the server.
        System.clearProperty("glitter.server");
        try {
            assertEquals(address, RetrofitClient.url(address));
        } finally {
            System.setProperty("glitter.server", server);
        }
    }

    /**
     * Casts callFactory to OkHttpClient, so it relies on RetrofitClient building Retrofit on an
     * OkHttpClient with a cache; evictAll drops every stored reply.
     */
    private static void evictCache() throws Exception {
        ((OkHttpClient) RetrofitClient.getRetrofit().callFactory()).cache().evictAll();
    }

    /** The id a successful reply refers to. */
    private static int ok(Response<GenericResponseJSON> response) {
        // When error is true the assertion fails with the server's errorMsg, so a failing call
        // shows why.
        assertFalse(response.body().getErrorMsg(), response.body().getError());
        return response.body().getReferencingId();
    }

    private void delete(int id) throws Exception {
        // Deletes through the API and checks that the reply names the same id.
        assertEquals(id, ok(api.delete(id).execute()));
    }

    private byte[] content(int id, String name) throws Exception {
        // Reads data/<id>/<name>, e.g. content(5690, "custom.jpg") reads data/5690/custom.jpg.
        return Files.readAllBytes(new File(data, id + "/" + name).toPath());
    }

    private static MultipartBody.Part part(byte[] image) {
        // Every upload is sent as the form field image with file name custom.jpg and type
        // image/jpg, whatever the bytes are, the PNG mask included.
        return MultipartBody.Part.createFormData("image", "custom.jpg", RequestBody.create(MediaType.parse("image/jpg"), image));
    }

    private static FeedQueryJSON.Spot spot(List<FeedQueryJSON.Spot> spots, int id) {
        // Picks the entry with the given id, failing the test with an AssertionError when no entry
        // has it.
        return spots.stream().filter(s -> s.getId() == id).findFirst().orElseThrow(AssertionError::new);
    }

    private static List<Integer> ids(List<FeedQueryJSON.Spot> spots) {
        // Reduces a feed list to its ids in order, for membership checks and for comparing two
        // replies.
        return spots.stream().map(FeedQueryJSON.Spot::getId).collect(Collectors.toList());
    }
}

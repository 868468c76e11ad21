/*
 * Tests how MainActivity takes files shared into it, serves device files to the page and pages the
 * device's media. Each test first registers MediaStoreProvider under the media authority, so the
 * activity's queries and file opens hit its in-memory rows, and store.add returns the Files URI
 * that share intents and __device URLs then refer to. The page's side is played by calling
 * onPageFinished, shouldInterceptRequest and the bridge directly.
 */
package co.raldevio.workspace;

import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
import static co.raldevio.workspace.TestApp.call;
import static co.raldevio.workspace.TestApp.launch;
import static co.raldevio.workspace.TestApp.page;
import static co.raldevio.workspace.TestApp.request;
import static co.raldevio.workspace.TestApp.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** Sharing into the app, the page's gallery, and the device files served to the page. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The event the app fires to tell the page a share is waiting, after which the page reads it
     * through shareInfo.
     */
    private static final String SHARED = "window.dispatchEvent(new Event('raldevio-share'))";
    private MediaStoreProvider store;

    @Before public void mediaStore() {
        store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * Builds a multi-file share whose EXTRA_TEXT is what shareInfo reports as text.
     */
    private static Intent share(Uri... files) {
        return new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_TEXT, "See these")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(files)));
    }

    @Test public void coldShareOpensMessagesAndTellsThePageOnceLoaded() throws Exception {
        Uri pdf = store.add(MEDIA_TYPE_NONE, "application/pdf", "a.pdf", 1, "%PDF".getBytes());
        Uri txt = store.add(MEDIA_TYPE_NONE, "text/plain", "b.txt", 2, "hi".getBytes());
        MainActivity a = launch(share(pdf, txt)).get();
        // A cold share opens the messages page, and the event waits until that page reports
        // finished.
        assertEquals("https://inbox.example/#/messages", page(a).getLastLoadedUrl());
        page(a).getWebViewClient().onPageFinished(web(a), "https://inbox.example/#/messages");
        assertEquals(SHARED, page(a).getLastEvaluatedJavascript());
        // Each file is listed by index with name, mime and size from its store row; org.json
        // escapes the slash in each mime type.
        assertEquals("{\"text\":\"See these\",\"files\":[{\"i\":0,\"name\":\"a.pdf\",\"mime\":\"application\\/pdf\",\"size\":4},"
            + "{\"i\":1,\"name\":\"b.txt\",\"mime\":\"text\\/plain\",\"size\":2}]}", call(a, "shareInfo"));
        // shareTaken clears the share, so shareInfo answers an empty object and a later page load
        // dispatches no event.
        call(a, "shareTaken");
        assertEquals("{}", call(a, "shareInfo"));
        // Seeds a known last script so the assertion shows that onPageFinished evaluated nothing
        // new.
        web(a).evaluateJavascript("next", null);
        page(a).getWebViewClient().onPageFinished(web(a), "https://inbox.example/#/messages/2");
        assertEquals("next", page(a).getLastEvaluatedJavascript());
    }

    @Test public void warmShareTellsThePageAtOnce() throws Exception {
        Uri txt = store.add(MEDIA_TYPE_NONE, "text/plain", "b.txt", 2, "hi".getBytes());
        ActivityController<MainActivity> c = launch(null);
        // A warm share with only EXTRA_STREAM fires the event at once, keeps the current page and
        // reports empty text.
        c.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, txt));
        assertEquals(SHARED, page(c.get()).getLastEvaluatedJavascript());
        assertEquals("https://inbox.example/", page(c.get()).getLastLoadedUrl());
        assertEquals("{\"text\":\"\",\"files\":[{\"i\":0,\"name\":\"b.txt\",\"mime\":\"text\\/plain\",\"size\":2}]}",
            call(c.get(), "shareInfo"));
    }

    /**
     * Only this test runs with ThumbnailDecoder installed as a shadow class.
     */
    @Config(shadows = ThumbnailDecoder.class)
    @Test public void deviceFilesNeedTheTokenAndAKnownFile() throws Exception {
        Bitmap dot = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        dot.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = store.add(MEDIA_TYPE_IMAGE, "image/png", "p.png", 1, png.toByteArray());
        MainActivity a = launch(share(photo)).get();
        // Device URLs carry the deviceToken answer after /__device/; share/n serves the n-th
        // shared file, while media/ and thumb/ serve a store item by id.
        String base = "https://inbox.example/__device/" + call(a, "deviceToken") + "/";
        // Image ids are the store id prefixed with i; the gallery test shows videos take v.
        String id = "i" + photo.getLastPathSegment();

        assertArrayEquals(png.toByteArray(), bytes(serve(a, base + "share/0")));
        WebResourceResponse media = serve(a, base + "media/" + id);
        assertEquals("image/png", media.getMimeType());
        assertArrayEquals(png.toByteArray(), bytes(media));
        WebResourceResponse thumb = serve(a, base + "thumb/" + id);
        assertEquals(200, thumb.getStatusCode());
        assertEquals("image/jpeg", thumb.getMimeType());
        assertEquals((byte) 0xFF, bytes(thumb)[0]);   // a JPEG's first byte

        // 404 for a wrong token, an unknown prefix, an unknown id, and a share index past the one
        // shared file.
        for (String wrong : new String[] { "https://inbox.example/__device/0123/media/" + id,
                base + "media/x1", base + "media/i9", base + "share/1" }) {
            assertEquals(wrong, 404, serve(a, wrong).getStatusCode());
        }
        // A path outside /__device/ gets null, leaving the request to the WebView's normal
        // loading.
        assertNull(serve(a, "https://inbox.example/app.js"));
    }

    private static WebResourceResponse serve(MainActivity a, String url) {
        return page(a).getWebViewClient().shouldInterceptRequest(web(a), request(url, false));
    }

    private static byte[] bytes(WebResourceResponse r) throws Exception {
        try (java.io.InputStream in = r.getData()) { return in.readAllBytes(); }
    }

    @Test public void galleryPagesImagesAndVideosNewestFirst() throws Exception {
        store.add(MEDIA_TYPE_IMAGE, "image/jpeg", "old.jpg", 100, new byte[3]);
        store.add(MEDIA_TYPE_VIDEO, "video/mp4", "clip.mp4", 200, new byte[3]);
        store.add(MEDIA_TYPE_NONE, "application/pdf", "doc.pdf", 300, new byte[3]);
        store.add(MEDIA_TYPE_IMAGE, "image/png", "new.png", 400, new byte[3]);
        MainActivity a = launch(null).get();
        // Newest date_added first with the PDF left out: offset 0 with 2 items gives i4 and v2,
        // offset 2 gives the remaining i1, and offset 3 an empty array.
        assertEquals(List.of("i4", "v2"), ids(call(a, "media", 0, 2)));
        assertEquals(List.of("i1"), ids(call(a, "media", 2, 2)));
        assertEquals("[]", call(a, "media", 3, 2));
    }

    private static List<String> ids(Object json) throws Exception {
        org.json.JSONArray page = new org.json.JSONArray((String) json);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < page.length(); i++) ids.add(page.getJSONObject(i).getString("id"));
        return ids;
    }

    @Test public void mediaPermissionFollowsTheGrantsAndTellsThePage() throws Exception {
        MainActivity a = launch(null).get();
        ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
        android.grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // READ_MEDIA_IMAGES means granted; only READ_MEDIA_VISUAL_USER_SELECTED means partial.
        assertEquals("granted", call(a, "mediaPermission"));
        android.denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        android.grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        assertEquals("partial", call(a, "mediaPermission"));
        android.denyPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        // With neither granted the first call answers ask and requests the permission with
        // Device.MEDIA_PERM; this test pins ask, ask, then denied on the third call.
        assertEquals("ask", call(a, "mediaPermission"));
        assertEquals(Device.MEDIA_PERM, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals("ask", call(a, "mediaPermission"));
        assertEquals("denied", call(a, "mediaPermission"));

        // -1 is PackageManager.PERMISSION_DENIED; even a denial must reach the page through the
        // raldevio-media-perm event.
        a.onRequestPermissionsResult(Device.MEDIA_PERM, new String[] { Manifest.permission.READ_MEDIA_IMAGES }, new int[] { -1 });
        assertEquals("window.dispatchEvent(new Event('raldevio-media-perm'))", page(a).getLastEvaluatedJavascript());
    }
}

/*
 * Exposes the device photo and video library, and files shared into the app, to a web page as JSON
 * strings and WebResourceResponse objects. permission() reports and requests media access, list()
 * pages gallery rows into JSON with ids of the form "i<n>" or "v<n>", and serve() turns those ids
 * back into MediaStore URIs for full files or JPEG thumbnails. shareInfo() describes shared URIs
 * by their list position, and serve("share") reads them by that same index, so both calls need the
 * same list in the same order. In serve, failures and unknown kinds become an empty 404 marked
 * no-store.
 */
package co.raldevio.workspace;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Size;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Media-store queries and permission logic for the page. Every page-supplied
 * id is regex-validated before it is used to build a URI.
 */
final class Device {
    /** Media-permission request code. */
    static final int MEDIA_PERM = 73;

    /**
     * An id is 'i' or 'v' followed by 1 to 18 digits; 18 digits stay below Long.MAX_VALUE, so
     * parseLong in uriOf cannot overflow on a matched id.
     */
    private static final Pattern ID = Pattern.compile("[iv][0-9]{1,18}");
    /** Android 14+ "selected photos" access. */
    private static final String PICKED = "android.permission.READ_MEDIA_VISUAL_USER_SELECTED";
    private static final String IMAGES = "android.permission.READ_MEDIA_IMAGES";
    private static final String VIDEO = "android.permission.READ_MEDIA_VIDEO";
    private static final String STORAGE = "android.permission.READ_EXTERNAL_STORAGE";


    private Device() {
    }

    /**
     * Index 0 is IMAGES on API 33+ and STORAGE below, the same permission permission() treats as
     * the main one and checks for a rationale.
     */
    private static String[] perms() {
        if (Build.VERSION.SDK_INT >= 34) return new String[]{IMAGES, VIDEO, PICKED};
        if (Build.VERSION.SDK_INT >= 33) return new String[]{IMAGES, VIDEO};
        return new String[]{STORAGE};
    }

    private static boolean has(Context c, String p) {
        return c.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    /** "granted" | "partial" | "ask" | "denied". */
    static String permission(Activity a) {
        // On API 33+ only the images grant yields "granted"; a video grant alone does not.
        String main = Build.VERSION.SDK_INT >= 33 ? IMAGES : STORAGE;
        if (has(a, main)) return "granted";
        if (Build.VERSION.SDK_INT >= 34 && has(a, PICKED)) return "partial";
        SharedPreferences p = a.getSharedPreferences("media", Context.MODE_PRIVATE);
        // The "refused" flag turns true only on the second request, so "denied" first appears on
        // the third call: call one stores asked=true, refused=false; call two stores refused=true;
        // call three, with no rationale shown, returns "denied".
        if (p.getBoolean("asked", false)
                && !a.shouldShowRequestPermissionRationale(perms()[0])
                && p.getBoolean("refused", false)) {
            return "denied";
        }
        // "refused" copies the previous "asked" value before "asked" is set, which is what delays
        // it by one request.
        p.edit().putBoolean("refused", p.getBoolean("asked", false))
                .putBoolean("asked", true).apply();
        // The request runs on the UI thread and its result comes back later through the activity's
        // callback with MEDIA_PERM, so "ask" means the answer is still pending.
        a.runOnUiThread(() -> a.requestPermissions(perms(), MEDIA_PERM));
        return "ask";
    }

    /**
     * Page of the gallery, newest first. {@code []} once `offset` runs past
     * the end or the provider refuses the query.
     */
    static String list(Context ctx, int offset, int limit) {
        JSONArray out = new JSONArray();
        List<String> cols = new ArrayList<>();
        cols.add(MediaStore.Files.FileColumns._ID);
        cols.add(MediaStore.Files.FileColumns.MEDIA_TYPE);
        cols.add(MediaStore.Files.FileColumns.MIME_TYPE);
        cols.add(MediaStore.Files.FileColumns.DISPLAY_NAME);
        cols.add(MediaStore.Files.FileColumns.WIDTH);
        cols.add(MediaStore.Files.FileColumns.HEIGHT);
        cols.add(MediaStore.Files.FileColumns.SIZE);
        // DURATION is queried only from API 29, so column 7 exists only then; the cols.size()
        // check below guards the read.
        if (Build.VERSION.SDK_INT >= 29) cols.add(MediaStore.Files.FileColumns.DURATION);
        try (Cursor c = ctx.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                cols.toArray(new String[0]),
                MediaStore.Files.FileColumns.MEDIA_TYPE + " IN ("
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ","
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")",
                null,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC")) {
            // moveToPosition fails when offset is at or past the row count, which yields "[]"; a
            // negative offset is refused the same way.
            if (c == null || offset < 0 || !c.moveToPosition(offset)) return "[]";
            do {
                // Column indexes follow the order of cols: 0 id, 1 media type, 2 MIME, 3 name, 4
                // width, 5 height, 6 size, 7 duration.
                boolean vid = c.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                JSONObject it = new JSONObject()
                        .put("id", (vid ? "v" : "i") + c.getLong(0))
                        .put("kind", vid ? "v" : "i")
                        .put("mime", c.isNull(2) ? (vid ? "video/mp4" : "image/jpeg") : c.getString(2))
                        .put("name", c.isNull(3) ? "" : c.getString(3))
                        .put("w", c.getInt(4)).put("h", c.getInt(5))
                        .put("size", c.getLong(6))
                        .put("dur", cols.size() > 7 && !c.isNull(7) ? c.getLong(7) : 0);
                out.put(it);
                // The cap is checked after adding, so a page holds at most 200 rows and a limit of
                // 0 or less still returns one row.
                if (out.length() >= Math.min(limit, 200)) break;
            } while (c.moveToNext());
        } catch (SecurityException | JSONException | IllegalArgumentException se) {
            // Revoked/limited grant mid-flight: hand back what we have.
        }
        // After a caught exception this holds only the rows added before it.
        return out.toString();
    }

    /** The MediaStore Uri for an already-validated id. */
    private static Uri uriOf(String id) {
        // The id has already matched ID, so the text after the prefix is all digits and fits in a
        // long.
        long n = Long.parseLong(id.substring(1));
        return ContentUris.withAppendedId(id.charAt(0) == 'v'
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, n);
    }

    /**
     * Share payload for the page: the shared text plus index, display name,
     * MIME type and size of each shared file.
     */
    static String shareInfo(Context ctx, List<Uri> uris, String text) {
        JSONObject out = new JSONObject();
        try {
            JSONArray files = new JSONArray();
            // The index written as "i" is the value serve expects as the id for the "share" kind.
            for (int i = 0; i < uris.size(); i++) {
                Uri u = uris.get(i);
                String mime = ctx.getContentResolver().getType(u);
                String name = "";
                long size = 0;
                // A failed or empty query leaves name "" and size 0 instead of dropping the file
                // from the list.
                try (Cursor c = ctx.getContentResolver().query(u,
                        new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                        null, null, null)) {
                    if (c != null && c.moveToFirst()) {
                        name = c.isNull(0) ? "" : c.getString(0);
                        if (!c.isNull(1)) size = c.getLong(1);
                    }
                } catch (RuntimeException ignored) {
                }
                files.put(new JSONObject().put("i", i).put("name", name)
                        .put("mime", mime != null ? mime : "").put("size", size));
            }
            out.put("text", text != null ? text : "").put("files", files);
        } catch (JSONException ignored) {
        }
        return out.toString();
    }

    /**
     * A null stream becomes a 404; only thumbnails are cached, privately for one hour, everything
     * else is no-store.
     */
    private static WebResourceResponse ok(String mime, InputStream body, boolean cache) {
        if (body == null) return missing();
        Map<String, String> h = new HashMap<>();
        h.put("Cache-Control", cache ? "private, max-age=3600" : "no-store");
        return new WebResourceResponse(mime != null ? mime : "application/octet-stream",
                null, 200, "OK", h, body);
    }

    /**
     * The body is an empty stream with status 404.
     */
    private static WebResourceResponse missing() {
        Map<String, String> h = new HashMap<>();
        h.put("Cache-Control", "no-store");
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", h,
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Serves a shared file by index ("share"), or a gallery file ("media")
     * or its JPEG thumbnail ("thumb") by validated id; anything else is a 404.
     */
    static WebResourceResponse serve(Context ctx, String kind, String id, List<Uri> sharedPaths) {
        ContentResolver cr = ctx.getContentResolver();
        try {
            if ("share".equals(kind)) {
                // A non-numeric index throws NumberFormatException, which the outer catch turns
                // into a 404.
                int idx = Integer.parseInt(id);
                if (idx < 0 || idx >= sharedPaths.size()) return missing();
                return ok(cr.getType(sharedPaths.get(idx)),
                        cr.openInputStream(sharedPaths.get(idx)), false);
            }
            // The pattern check runs before uriOf, so ids that do not match never reach parseLong
            // or a URI.
            if (!ID.matcher(id).matches()) return missing();
            Uri uri = uriOf(id);
            if ("media".equals(kind)) {
                return ok(cr.getType(uri), cr.openInputStream(uri), false);
            }
            if ("thumb".equals(kind)) {
                Bitmap b;
                // loadThumbnail exists from API 29; below that use the legacy
                // provider for the type this id was catalogued as.
                if (Build.VERSION.SDK_INT >= 29) {
                    // The provider may scale toward the requested 320x320 size; the result is
                    // re-encoded as JPEG below.
                    b = cr.loadThumbnail(uri, new Size(320, 320), null);
                } else {
                    b = id.charAt(0) == 'v'
                            ? MediaStore.Video.Thumbnails.getThumbnail(cr, Long.parseLong(id.substring(1)),
                            MediaStore.Video.Thumbnails.MINI_KIND, null)
                            : MediaStore.Images.Thumbnails.getThumbnail(cr, Long.parseLong(id.substring(1)),
                            MediaStore.Images.Thumbnails.MINI_KIND, null);
                }
                if (b == null) return missing();
                // The whole thumbnail is compressed into memory at JPEG quality 80 before being
                // served.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                return ok("image/jpeg", new ByteArrayInputStream(bos.toByteArray()), true);
            }
        } catch (Exception e) {
            // Revoked/missing file or malformed path: fail closed.
        }
        // Reached for kinds other than share, media and thumb, and after any caught exception.
        return missing();
    }
}

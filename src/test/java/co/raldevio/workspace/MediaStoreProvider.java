/*
 * Fakes Android's media store: add keeps a row in an in-memory list and the file's bytes in the
 * cache folder, and query, getType and openFile read them back. query starts from every row,
 * narrows to one id, then to an IN list, sorts, and projects the requested columns.
 */
package co.raldevio.workspace;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Android's part: the media store, its rows in memory and each file's bytes in the cache folder. It
 * answers a row by id, or the rows that a "column IN (…)" selection picks, in a "column DESC" order.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * The order matches the Object[] layout built in add; query finds each value through indexOf
     * here, so a column name missing from this list gives index -1 and an
     * ArrayIndexOutOfBoundsException.
     */
    private static final List<String> COLUMNS = List.of("_id", "media_type", "mime_type", "_display_name",
        "width", "height", "_size", "duration", "date_added");
    private final List<Object[]> rows = new ArrayList<>();

    @Override public boolean onCreate() { return true; }

    /** Adds a file; its URI is a row of MediaStore.Files. */
    Uri add(int type, String mime, String name, long added, byte[] data) throws IOException {
        // Ids run 1, 2, 3 in adding order because rows are never removed, so the third add gets id
        // 3 and its bytes go to media-3.
        long id = rows.size() + 1;
        rows.add(new Object[] { id, type, mime, name, 4, 4, data.length, null, added });
        try (FileOutputStream out = new FileOutputStream(file(id))) { out.write(data); }
        return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
    }

    private File file(long id) {
        return new File(getContext().getCacheDir(), "media-" + id);
    }

    @Override public Cursor query(Uri u, String[] cols, String where, String[] args, String order) {
        List<Object[]> picked = new ArrayList<>(rows);
        if (u.getLastPathSegment().matches("\\d+")) {
            picked.removeIf(r -> ContentUris.parseId(u) != (long) r[0]);
        }
        // Only a selection that is wholly one "column IN (a,b)" clause filters; values are split
        // on commas without trimming and compared as strings through String.valueOf, so "1,3"
        // keeps media_type 1 and 3, and any other form is ignored.
        Matcher in = Pattern.compile("(\\w+) IN \\(([^)]*)\\)").matcher(where == null ? "" : where);
        if (in.matches()) {
            List<String> allowed = Arrays.asList(in.group(2).split(","));
            picked.removeIf(r -> !allowed.contains(String.valueOf(r[COLUMNS.indexOf(in.group(1))])));
        }
        if (order != null && order.endsWith(" DESC")) {
            // Cutting the five characters of " DESC" leaves the column name; the comparator casts
            // the value to long, which holds for _id and date_added, stored as long by add.
            int by = COLUMNS.indexOf(order.substring(0, order.length() - 5));
            picked.sort(Comparator.comparingLong((Object[] r) -> (long) r[by]).reversed());
        }
        MatrixCursor c = new MatrixCursor(cols);
        for (Object[] r : picked) {
            Object[] out = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) out[i] = r[COLUMNS.indexOf(cols[i])];
            c.addRow(out);
        }
        return c;
    }

    @Override public String getType(Uri u) {
        try (Cursor c = query(u, new String[] { "mime_type" }, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
        return ParcelFileDescriptor.open(file(ContentUris.parseId(u)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }

    @Override public int delete(Uri u, String where, String[] args) { throw new UnsupportedOperationException(); }

    @Override public int update(Uri u, ContentValues v, String where, String[] args) { throw new UnsupportedOperationException(); }
}

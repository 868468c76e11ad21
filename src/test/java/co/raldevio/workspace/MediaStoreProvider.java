package co.raldevio.workspace;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Android's part: the media store's rows in SQLite, each file's bytes in the cache folder. */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INT, mime_type TEXT, _display_name TEXT,"
            + " width INT, height INT, _size INT, duration INT, date_added INT)");
        return true;
    }

    @Override public void shutdown() {
        db.close();
    }

    /** Adds a file; its URI is a row of MediaStore.Files. */
    Uri add(int type, String mime, String name, long added, byte[] data) throws IOException {
        ContentValues v = new ContentValues();
        v.put("media_type", type);
        v.put("mime_type", mime);
        v.put("_display_name", name);
        v.put("width", 4);
        v.put("height", 4);
        v.put("_size", data.length);
        v.put("date_added", added);
        long id = db.insert("files", null, v);
        try (FileOutputStream out = new FileOutputStream(file(id))) { out.write(data); }
        return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
    }

    private File file(long id) {
        return new File(getContext().getCacheDir(), "media-" + id);
    }

    @Override public Cursor query(Uri u, String[] cols, String where, String[] args, String order) {
        if (u.getLastPathSegment().matches("\\d+")) {
            where = "_id = ?";
            args = new String[] { u.getLastPathSegment() };
        }
        return db.query("files", cols, where, args, null, null, order);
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

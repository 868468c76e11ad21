package co.raldevio.workspace;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The downloaded update APK, and the provider that lets the system installer read it: the one
 * file, read-only, through a content URI granted with FLAG_GRANT_READ_URI_PERMISSION.
 */
public final class UpdateFile extends ContentProvider {
    /** Where Updater writes the APK. */
    static File file(Context c) {
        return new File(c.getCacheDir(), "update.apk");
    }

    /** The URI the installer opens; the authority is the manifest's. */
    static Uri uri(Context c) {
        return Uri.parse("content://" + c.getPackageName() + ".update/update.apk");
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri u) { return "application/vnd.android.package-archive"; }

    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) { return null; }

    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }

    @Override public int delete(Uri u, String sel, String[] args) { throw new UnsupportedOperationException(); }

    @Override public int update(Uri u, ContentValues v, String sel, String[] args) { throw new UnsupportedOperationException(); }
}

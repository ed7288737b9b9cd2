/*
 * Maps content URIs to files in the share cache by file name alone. getUri puts only the name in
 * the path, and openFile, query and getType resolve the last path segment back into that
 * directory. Everything opens read only, and the write methods do nothing.
 */
package co.garlador.garlador;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the files of the share cache (GIFs and fallback images) to the app a share goes to: a
 * file:// URI in an intent fails from API 24 on. Not exported, so other apps read only the URIs
 * granted to them with a share intent. The manifest gives it the authority
 * "${applicationId}.garlador.shares", which the app's build fills in with the app's package, as
 * getUri does from getPackageName().
 */
public class ShareFileProvider extends ContentProvider {

    /**
     * Only the file's name is kept, so the file must sit directly in the share cache directory for
     * getFile to find it again.
     */
    static Uri getUri(Context context, File file) {
        return new Uri.Builder()
                .scheme("content")
                .authority(context.getPackageName() + ".garlador.shares")
                .appendPath(file.getName())
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored: callers always get a read-only descriptor, and a missing
        // file throws FileNotFoundException.
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Name and size: what apps receiving a shared stream ask of it. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = getFile(uri);
        // The projection is ignored: the cursor always has these two columns and one row.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // ShareManager writes GIFs and PNG fallbacks there, so any name not ending in .gif is
        // reported as PNG.
        return uri.getPath().endsWith(".gif") ? "image/gif" : "image/png";
    }

    /** Read only: the SDK writes the files itself. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private File getFile(Uri uri) {
        return new File(Utils.getShareCacheDir(getContext()), uri.getLastPathSegment());
    }
}

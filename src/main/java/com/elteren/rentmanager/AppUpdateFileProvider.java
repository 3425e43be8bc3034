package com.elteren.rentmanager;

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
 * Serves the update APK that AppUpdater saves in the cache subdirectory "updates", read-only,
 * under the authority package name + ".updatefiles".
 */
public final class AppUpdateFileProvider extends ContentProvider {
    /**
     * Only the file name is kept, so resolve finds the file by that name inside "updates" whatever
     * folder it was passed from.
     */
    public static Uri uri(Context context, File file) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".updatefiles")
                .appendPath(file.getName()).build();
    }

    private File resolve(Uri uri) throws FileNotFoundException {
        String name = uri == null ? null : uri.getLastPathSegment();
        // Separators and ".." are refused before the file system is touched, so a name can only
        // name a direct child of the folder.
        if (name == null || name.contains("/") || name.contains("\\") || name.contains("..")) {
            throw new FileNotFoundException();
        }
        try {
            File root = new File(getContext().getCacheDir(), "updates").getCanonicalFile();
            File result = new File(root, name).getCanonicalFile();
            // Both paths are canonical, so links are followed before the prefix test; appending
            // the separator also stops a sibling such as "updates2" from passing.
            if (!result.getPath().startsWith(root.getPath() + File.separator)) throw new FileNotFoundException();
            return result;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            // Other failures, such as an IOException from getCanonicalFile, become
            // FileNotFoundException, the checked exception openFile declares.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // With no projection, the cursor offers the display name and size, the columns an opening
        // app reads for a file.
        String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        try {
            File file = resolve(uri);
            Object[] values = new Object[columns.length];
            // Requested columns other than name and size stay null in the row.
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) values[i] = file.getName();
                else if (OpenableColumns.SIZE.equals(columns[i])) values[i] = file.length();
            }
            cursor.addRow(values);
        } catch (Exception ignored) {
        }
        // If resolve fails, the cursor is returned with its columns but no rows.
        return cursor;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is accepted; "w", "rw" and every other mode get FileNotFoundException.
        if (!"r".equals(mode)) throw new FileNotFoundException("只允许读取");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}

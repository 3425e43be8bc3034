/*
 * Shares generated spreadsheets kept in the excel-share folder of the app cache. uri builds a
 * content URI whose last segment is the file name in unpadded URL-safe Base64, and resolve turns
 * such a URI back into a file that must sit directly inside that folder. getType reports the
 * spreadsheet MIME type for every URI, and query gives name and size. openFile allows reads or
 * truncating writes. Insert is refused, and delete and update change nothing.
 */
package com.elteren.rentmanager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

public final class ExcelShareFileProvider extends ContentProvider {
    /**
     * Only the file name is encoded, not its directory, so resolve will look for it in the
     * excel-share folder. The authority is the package name plus ".excelshare", and the path is
     * "f/" followed by the token.
     */
    public static Uri uri(Context context, File file) {
        String token = Base64.encodeToString(file.getName().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return Uri.parse("content://" + context.getPackageName() + ".excelshare/f/" + token);
    }

    private File root() throws Exception {
        // The folder is made canonical so that its path can be compared with the canonical result
        // in resolve, and it is created on first use.
        File directory = new File(getContext().getCacheDir(), "excel-share").getCanonicalFile();
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    private File resolve(Uri uri) throws Exception {
        // Two segments are required, matching the "f" prefix plus the token built by uri.
        if (uri == null || uri.getPathSegments().size() < 2) {
            throw new FileNotFoundException();
        }
        String name = new String(Base64.decode(uri.getLastPathSegment(),
                Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
        // Names holding a slash, a backslash or ".." are rejected first. The canonical result must
        // then start with the root path plus a separator, so a name that resolves to the root
        // itself fails too.
        if (name.contains("/") || name.contains("\\") || name.contains("..")) {
            throw new FileNotFoundException();
        }
        File root = root();
        File result = new File(root, name).getCanonicalFile();
        if (!result.getPath().startsWith(root.getPath() + File.separator)) {
            throw new FileNotFoundException();
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is returned for every URI, even one that does not resolve.
        return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        try {
            File file = resolve(uri);
            Object[] row = new Object[columns.length];
            for (int index = 0; index < columns.length; index++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) {
                    row[index] = file.getName();
                } else if (OpenableColumns.SIZE.equals(columns[index])) {
                    // A file that has not been written yet reports size 0 instead of failing.
                    row[index] = file.exists() ? file.length() : 0L;
                }
            }
            cursor.addRow(row);
        } catch (Exception ignored) {
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            File file = resolve(uri);
            // Modes "w", "wt" and "rwt" create or truncate the file and open it write-only. Every
            // other mode, including "rw" and "wa", opens it read-only.
            int accessMode = "w".equals(mode) || "wt".equals(mode) || "rwt".equals(mode)
                    ? ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
                    | ParcelFileDescriptor.MODE_WRITE_ONLY
                    : ParcelFileDescriptor.MODE_READ_ONLY;
            return ParcelFileDescriptor.open(file, accessMode);
        } catch (Exception error) {
            throw new FileNotFoundException(error.getMessage());
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

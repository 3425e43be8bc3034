/*
 * Exposes files in the app's temp directory through content URIs whose last path segment is the
 * file name in URL-safe Base64. uri builds such a URI, and resolve reverses it and confines the
 * result to the temp directory. getType, query, openFile and delete all go through resolve, while
 * insert and update are not supported.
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
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

public final class CaptureFileProvider extends ContentProvider {
    /** URI 只包含编码后的文件名，不暴露内部路径。 */
    public static Uri uri(Context context, File file) {
        String encodedName = Base64.encodeToString(file.getName()
                .getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return Uri.parse("content://" + context.getPackageName() + ".capturefiles/f/"
                + encodedName);
    }

    /**
     * Throws FileNotFoundException for a missing URI or an unsafe name, and whatever Base64.decode
     * throws on malformed input.
     */
    private File resolve(Uri uri) throws Exception {
        if (uri == null || uri.getPathSegments().isEmpty()) {
            throw new FileNotFoundException("invalid");
        }
        String encodedName = uri.getLastPathSegment();
        String name = new String(Base64.decode(encodedName,
                Base64.URL_SAFE | Base64.NO_WRAP),
                StandardCharsets.UTF_8);
        // Rejects separators and any "..", so even a name such as "x..y.jpg" is refused.
        if (name.contains("/") || name.contains("\\")
                || name.contains("..")) {
            throw new FileNotFoundException("invalid");
        }
        AppStorage.ensure(getContext());
        // Both paths are canonicalized so symbolic links and relative parts are resolved before
        // the prefix test.
        File base = AppStorage.temp(getContext()).getCanonicalFile();
        File resolved = new File(base, name).getCanonicalFile();
        // The added separator makes a sibling directory whose name merely starts with the temp
        // directory's name fail the test.
        if (!resolved.getPath().startsWith(base.getPath() + File.separator)) {
            throw new FileNotFoundException("invalid");
        }
        return resolved;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        try {
            // Example: "photo.JPG" looks up "jpg"; an unknown extension, no dot or any failure
            // falls through to application/octet-stream.
            String name = resolve(uri).getName();
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                String mime = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(name.substring(dot + 1)
                                .toLowerCase());
                if (mime != null) return mime;
            }
        } catch (Exception ignored) {
        }
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // With no projection, the display name and size columns are returned; requested columns
        // other than these two are left null.
        String[] columns = projection == null ? new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
        } : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        try {
            File file = resolve(uri);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                    row[i] = file.getName();
                } else if (OpenableColumns.SIZE.equals(columns[i])) {
                    row[i] = file.length();
                }
            }
            cursor.addRow(row);
        } catch (Exception ignored) {
            // 解析失败时返回空 Cursor。
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            File file = resolve(uri);
            File parent = file.getParentFile();
            // Parent directories are created so a caller can write a file that does not exist yet.
            if (parent != null) parent.mkdirs();
            // Any mode containing "w", including "rw", opens read-write and truncates existing
            // content; every other mode is read-only.
            int parcelMode = mode != null && mode.contains("w")
                    ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE
                    : ParcelFileDescriptor.MODE_READ_ONLY;
            return ParcelFileDescriptor.open(file, parcelMode);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            // Other failures are rethrown as FileNotFoundException, the only checked exception
            // openFile may declare.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            File file = resolve(uri);
            // Reports 1 when the file is already absent or was deleted, and 0 when deletion fails
            // or the URI does not resolve.
            return !file.exists() || file.delete() ? 1 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
}

/*
 * Exposes evidence images to other apps as read-only content. The last segment of each URI is a
 * URL-safe Base64 encoding of a relative path, which resolve decodes and hands to
 * EvidenceStore.resolve to get the file. getType, query and openFile all go through resolve, so a
 * bad URI fails in each of them. getType and query swallow that failure, while openFile reports
 * it. Insert is refused, and delete and update change nothing.
 */
package com.elteren.rentmanager;

import android.content.ContentProvider;
import android.content.ContentValues;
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

/** Serves evidence images through read-only content URIs. */
public final class EvidenceFileProvider extends ContentProvider {
    /**
     * Needs at least one path segment, and only the last one is decoded, as UTF-8 text. Bad Base64
     * raises an IllegalArgumentException, which the callers catch along with other failures.
     */
    private File resolve(Uri uri) throws Exception {
        if (uri == null || uri.getPathSegments().isEmpty()) {
            throw new FileNotFoundException("影像地址无效");
        }
        String relative = new String(
                Base64.decode(uri.getLastPathSegment(), Base64.URL_SAFE | Base64.NO_WRAP),
                StandardCharsets.UTF_8);
        return EvidenceStore.resolve(getContext(), relative);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        try {
            String name = resolve(uri).getName();
            // The extension is the text after the last dot, lowercased before lookup. A name with
            // no dot, an unknown extension or any failure in resolve all fall back to the generic
            // binary type.
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                String mime = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
                if (mime != null) {
                    return mime;
                }
            }
        } catch (Exception ignored) {
        }
        return "application/octet-stream";
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        // A null projection means name plus size. Other requested columns stay null in the row,
        // and any failure in resolve leaves the cursor with no rows.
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
                    // File.length gives 0 for a missing file, so such a URI still returns a row.
                    row[index] = file.length();
                }
            }
            cursor.addRow(row);
        } catch (Exception ignored) {
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" passes, and every other mode is refused before the URI is
        // decoded.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("只允许读取");
        }
        try {
            File file = resolve(uri);
            if (!file.exists()) {
                throw new FileNotFoundException("影像不存在");
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException error) {
            throw error;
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
    public int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs) {
        return 0;
    }
}

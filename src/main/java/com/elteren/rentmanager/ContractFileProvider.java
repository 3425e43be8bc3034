/*
 * Shares the one contract PDF from ContractPdf with other apps as a read-only content provider,
 * whatever URI is asked for. query reports the display name and size that receiving apps show.
 * openFile makes sure the file exists before opening it read-only, and inserts, deletes and
 * updates change nothing.
 */
package com.elteren.rentmanager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ContractFileProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/pdf"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection gets the two columns that openable-document clients usually read.
        String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] values = new Object[columns.length];
        // File.length returns 0 for a file that does not exist yet, since only openFile calls
        // ensure.
        File file = ContractPdf.file(getContext());
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) values[i] = "房屋租赁合同.pdf";
            else if (OpenableColumns.SIZE.equals(columns[i])) values[i] = file.length();
            else values[i] = null;
        }
        // One row is returned whatever the URI or selection.
        cursor.addRow(values);
        return cursor;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is served; "w", "rw" and "rwt" are refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("只允许读取");
        // Failures are rethrown as FileNotFoundException because that is the only checked
        // exception this override may throw.
        try { return ParcelFileDescriptor.open(ContractPdf.ensure(getContext()), ParcelFileDescriptor.MODE_READ_ONLY); }
        catch (Exception e) { throw new FileNotFoundException(e.getMessage()); }
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    /**
     * Zero rows affected; the file cannot be removed through the provider.
     */
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}

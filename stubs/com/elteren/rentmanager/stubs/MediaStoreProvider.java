// Stand-in for the phone's MediaStore (content://media), which Robolectric lacks. A content
// provider for authority "media" that keeps its rows in an in-memory SQLite table and each file's
// bytes under external storage at <relative_path><display_name>, as MediaStore does. It serves
// insert, query, openFile, update, delete and getType on any collection, e.g.
// content://media/external/audio/media (ReminderSound) and content://media/external/downloads
// (PermanentLedgerStore); an item is the collection URI with its _id appended.
package com.elteren.rentmanager.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT NOT NULL, _data TEXT,"
                + " _display_name TEXT, title TEXT, mime_type TEXT, relative_path TEXT,"
                + " is_ringtone INTEGER, is_alarm INTEGER, is_notification INTEGER, is_pending INTEGER DEFAULT 0,"
                + " date_added INTEGER, date_modified INTEGER)");
        return true;
    }

    /** The collection path of a URI: its path without a trailing numeric id. */
    private static String collection(Uri uri) {
        List<String> segments = new ArrayList<>(uri.getPathSegments());
        if (itemId(uri) != null) segments.remove(segments.size() - 1);
        return String.join("/", segments);
    }

    private static String itemId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? last : null;
    }

    /** Rows of the URI's collection (and item), narrowed by the caller's selection. */
    private static String where(Uri uri, String selection) {
        String where = "collection=?" + (itemId(uri) != null ? " AND _id=?" : "");
        return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        args.add(collection(uri));
        if (itemId(uri) != null) args.add(itemId(uri));
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    private static String defaultFolder(String collection) {
        if (collection.contains("/audio/")) return Environment.DIRECTORY_MUSIC + "/";
        if (collection.contains("/images/")) return Environment.DIRECTORY_PICTURES + "/";
        if (collection.contains("/video/")) return Environment.DIRECTORY_MOVIES + "/";
        return Environment.DIRECTORY_DOWNLOADS + "/";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (itemId(uri) != null) throw new IllegalArgumentException("insert into an item: " + uri);
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        String collection = collection(uri);
        // MediaStore keeps relative paths with a trailing slash.
        String folder = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (folder == null || folder.isEmpty()) folder = defaultFolder(collection);
        if (!folder.endsWith("/")) folder += "/";
        String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (name == null || name.isEmpty()) name = "file";
        File dir = new File(root(), folder);
        File file = new File(dir, name);
        // A taken name gets a " (n)" suffix before its extension, as MediaStore does.
        int dot = name.lastIndexOf('.');
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, dot > 0 ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot) : name + " (" + n + ")");
        }
        try {
            if (!dir.isDirectory() && !dir.mkdirs() || !file.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        long now = System.currentTimeMillis() / 1000L;
        row.put("collection", collection);
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        if (!row.containsKey(MediaStore.MediaColumns.TITLE)) row.put(MediaStore.MediaColumns.TITLE, file.getName());
        row.put(MediaStore.MediaColumns.DATE_ADDED, now);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, now);
        long id = db.insertOrThrow("files", null, row);
        return uri.buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("files", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000L);
        return db.update("files", row, where(uri, selection), args(uri, selectionArgs));
    }

    /** Deletes the matching rows and their files. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        String[] args = args(uri, selectionArgs);
        try (Cursor c = db.query("files", new String[]{MediaStore.MediaColumns.DATA}, where, args, null, null, null)) {
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        return db.delete("files", where, args);
    }

    @Override
    public String getType(Uri uri) {
        if (itemId(uri) == null) return null;
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (itemId(uri) == null) throw new FileNotFoundException("not an item: " + uri);
        String path;
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException("no such item: " + uri);
            path = c.getString(0);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** Shared storage: the external storage folder, which Robolectric gives each test. */
    private File root() {
        File external = Environment.getExternalStorageDirectory();
        return external != null ? external : new File(getContext().getCacheDir(), "external");
    }
}

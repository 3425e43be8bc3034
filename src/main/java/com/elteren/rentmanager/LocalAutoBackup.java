/*
 * Keeps rolling copies of the rent_manager.db database as core_<millis>.db files in the app's
 * auto-backup folder. list scans that folder newest first by modification time, and the other
 * methods all build on it. save copies the database and then prunes, so only the three newest
 * copies remain. The deletes and the whole of save swallow exceptions, so callers see no failures.
 */
package com.elteren.rentmanager;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class LocalAutoBackup {
    /**
     * One backup file. dateAdded is in seconds, divided down from the millisecond modification
     * time.
     */
    public static final class BackupItem {
        public File file;
        public Uri uri;
        public String name;
        public long sizeBytes;
        public long dateAdded;
    }

    private LocalAutoBackup() {
    }

    public static List<BackupItem> list(Context context) {
        AppStorage.ensure(context);
        // Only names starting with core_ and ending with .db count, so every operation here
        // ignores other files in the folder.
        File[] files = AppStorage.autoBackups(context).listFiles((directory, name) ->
                name.startsWith("core_") && name.endsWith(".db"));
        List<BackupItem> items = new ArrayList<>();
        if (files != null) {
            // Newest first, which prune and save rely on, since index 0 is the latest copy.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
            for (File file : files) {
                BackupItem item = new BackupItem();
                item.file = file;
                item.uri = Uri.fromFile(file);
                item.name = file.getName();
                item.sizeBytes = file.length();
                item.dateAdded = file.lastModified() / 1000L;
                items.add(item);
            }
        }
        return items;
    }

    public static long totalBytes(Context context) {
        long total = 0;
        for (BackupItem item : list(context)) {
            total += Math.max(0, item.sizeBytes);
        }
        return total;
    }

    public static void prune(Context context) {
        List<BackupItem> backups = list(context);
        // Indexes 0 to 2 are the three newest copies and are kept. With five backups, indexes 3
        // and 4 are deleted.
        for (int index = 3; index < backups.size(); index++) {
            try {
                backups.get(index).file.delete();
            } catch (Exception ignored) {
            }
        }
    }

    public static void deleteAll(Context context) {
        for (BackupItem item : list(context)) {
            try {
                item.file.delete();
            } catch (Exception ignored) {
            }
        }
    }

    public static void save(Context context) {
        try {
            AppStorage.ensure(context);
            File database = context.getDatabasePath("rent_manager.db");
            if (!database.exists()) {
                return;
            }
            File directory = AppStorage.autoBackups(context);
            directory.mkdirs();
            List<BackupItem> backups = list(context);
            long now = System.currentTimeMillis();
            File target;
            // A backup modified less than 60 seconds ago is overwritten instead of adding a file.
            // Because its timestamp is reset to now, saves 40 seconds apart keep reusing one file,
            // while a save 90 seconds after the last one starts a new file.
            if (!backups.isEmpty() && now - backups.get(0).file.lastModified() < 60_000L) {
                target = backups.get(0).file;
            } else {
                target = new File(directory, "core_" + now + ".db");
            }
            Files.copy(database.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Sets the time that list sorts on and that the next 60-second reuse check measures
            // from.
            target.setLastModified(now);
            prune(context);
        } catch (Exception ignored) {
        }
    }
}

/*
 * Packs the app's SQLite database into a single backup file and restores it later, either from
 * that backup format or from a raw SQLite file. The backup format is the five MAGIC bytes, a
 * length-prefixed SHA-256 digest, then the length-prefixed database bytes. Both restore paths read
 * the whole input into memory and check its header. They then write a temp file, run
 * validateSqlite on it, delete the sidecar files, copy the live database to a rollback file and
 * move the temp file over the live one. Finally they reopen the result through DbHelper and copy
 * the rollback back if any check after the move fails.
 */
package com.elteren.rentmanager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** 房东管家备份格式：魔数 + SHA-256 + SQLite 原文件。 */
public final class BackupCrypto {
    /**
     * Compared byte for byte on restore, so any change to these five bytes makes backups written
     * with the old value unreadable.
     */
    private static final byte[] MAGIC = new byte[]{'R', 'M', 'B', 'K', '2'};
    /**
     * Tables every backup must contain whatever its schema version; validateSqlite copies this set
     * and adds version-dependent tables to the copy.
     */
    private static final Set<String> REQUIRED = new HashSet<>(Arrays.asList(
            "owner_profile", "settings", "rooms", "tenants", "leases", "reminder_rules", "payments"));

    private BackupCrypto() {
    }

    /**
     * Returns 32 bytes, the only digest length restoreBackup accepts.
     */
    private static byte[] sha256(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    /** 导出前先 DbHelper.close()，再读取主 .db 文件写入备份。 */
    public static void exportBackup(Context ctx, DbHelper db, Uri out) throws Exception {
        // Releases the helper's connection before the file is read; only the main .db file is
        // copied, not any -wal or -journal file beside it.
        db.close();
        File dbFile = ctx.getDatabasePath("rent_manager.db");
        if (!dbFile.exists()) throw new IOException("本地数据库不存在");
        byte[] bytes = Files.readAllBytes(dbFile.toPath());
        byte[] sha = sha256(bytes);
        OutputStream raw = ctx.getContentResolver().openOutputStream(out);
        if (raw == null) throw new IOException("无法创建备份文件");
        // Resulting file size is 45 + N bytes (5 magic, 4 + 32 for the digest, 4 for the length),
        // so a 1,000-byte database gives a 1,045-byte backup.
        try (DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(raw))) {
            stream.write(MAGIC);
            stream.writeInt(sha.length);
            stream.write(sha);
            stream.writeInt(bytes.length);
            stream.write(bytes);
        }
    }

    /**
     * Throws IOException on any failed check; runs on the temp copy so the live database is
     * untouched until every check passes.
     */
    private static void validateSqlite(File file) throws Exception {
        SQLiteDatabase temp = null;
        try {
            // Opened read-only so validation never changes the bytes that will be moved into
            // place.
            temp = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            // A user_version above DbHelper.DB_VERSION is rejected as coming from a newer app build. Older versions
            // pass and are checked by their table set.
            if (temp.getVersion() > DbHelper.DB_VERSION) {
                throw new IOException("备份来自更新版本的房东管家，请先升级 APP");
            }
            // quick_check returns a single row reading "ok" when it finds no problems; anything
            // else in the first row rejects the file.
            try (Cursor c = temp.rawQuery("PRAGMA quick_check", null)) {
                if (!c.moveToFirst() || !"ok".equalsIgnoreCase(c.getString(0))) {
                    throw new IOException("备份数据库完整性校验失败");
                }
            }
            Set<String> tables = new HashSet<>();
            int oldVersion = 0;
            try (Cursor c = temp.rawQuery("PRAGMA user_version", null)) {
                if (c.moveToFirst()) oldVersion = c.getInt(0);
            }
            // Only these ten names are collected, so extra tables in the backup neither help nor
            // hurt.
            try (Cursor c = temp.rawQuery("SELECT name FROM sqlite_master WHERE type='table' " +
                    "AND name IN ('owner_profile','settings','rooms','tenants','leases','reminder_rules','payments'," +
                    "'settlement_events','lease_tenants','lease_documents')", null)) {
                while (c.moveToNext()) tables.add(c.getString(0));
            }
            Set<String> required = new HashSet<>(REQUIRED);
            // Some tables are required from a given schema version on. A version-5 backup needs
            // the base seven plus settlement_events, and a version-9 to 14 one needs all ten.
            // From version 15 lease_documents is moved into lease_document_files and dropped.
            if (oldVersion >= 4) required.add("settlement_events");
            if (oldVersion >= 7) required.add("lease_tenants");
            // Example: a version-15 file needs nine tables, the base seven plus settlement_events
            // and lease_tenants.
            if (oldVersion >= 9 && oldVersion < 15) required.add("lease_documents");
            if (!tables.containsAll(required)) throw new IOException("备份缺少必要数据表");
            // Requires exactly one owner_profile row with id 1.
            try (Cursor c = temp.rawQuery("SELECT COUNT(*) FROM owner_profile WHERE id=1", null)) {
                if (!c.moveToFirst() || c.getInt(0) != 1) {
                    throw new IOException("备份缺少本机账户资料");
                }
            }
        } finally {
            // Closed on every path so the temp file is not held open when it is moved or deleted.
            if (temp != null) temp.close();
        }
    }

    public static void restoreBackup(Context ctx, Uri uri) throws Exception {
        byte[] sha;
        byte[] bytes;
        try (InputStream raw = ctx.getContentResolver().openInputStream(uri);
             DataInputStream stream = new DataInputStream(new BufferedInputStream(raw))) {
            if (raw == null) throw new IOException("无法读取备份文件");
            // readFully throws EOFException if the stream ends before the expected bytes, which
            // also covers truncated files at later reads.
            byte[] magic = new byte[5];
            stream.readFully(magic);
            if (!Arrays.equals(magic, MAGIC)) throw new IOException("不是房东管家备份文件");
            int shaLength = stream.readInt();
            if (shaLength != 32) throw new IOException("备份校验信息无效");
            sha = new byte[shaLength];
            stream.readFully(sha);
            int length = stream.readInt();
            // Accepts 1 to 209,715,200 bytes (200 MiB), rejecting a zero, negative or oversized
            // length before the array is allocated.
            if (length <= 0 || length > 200 * 1024 * 1024) throw new IOException("备份文件大小异常");
            bytes = new byte[length];
            stream.readFully(bytes);
            // The payload must end the file exactly; any trailing byte rejects it.
            if (stream.read() != -1) throw new IOException("备份文件尾部存在异常数据");
        }

        if (!Arrays.equals(sha, sha256(bytes))) throw new IOException("备份文件校验失败");
        // Checks the start of the standard 16-byte SQLite header; Math.min keeps the String
        // constructor in bounds for inputs shorter than 16 bytes.
        if (!new String(bytes, 0, Math.min(16, bytes.length), java.nio.charset.StandardCharsets.US_ASCII)
                .startsWith("SQLite format 3")) throw new IOException("备份内容不是有效 SQLite 数据库");
        File dbFile = ctx.getDatabasePath("rent_manager.db");
        File dir = dbFile.getParentFile();
        if (dir == null) throw new IOException("数据库目录不可用");
        // The mkdirs result is not checked; if the directory cannot be created, the write below
        // throws instead.
        dir.mkdirs();
        // Fixed names mean a leftover temp or rollback file from an earlier attempt is overwritten
        // rather than added to.
        File tmp = new File(dir, "rent_manager.db.restore.tmp");
        File rollback = new File(dir, "rent_manager.db.restore.rollback");
        // Written to disk first because SQLiteDatabase.openDatabase needs a file path.
        Files.write(tmp.toPath(), bytes);
        validateSqlite(tmp);
        // Removes the old database's sidecars so SQLite never pairs a stale -wal or -journal with
        // the new main file.
        deleteSidecars(dbFile);
        if (rollback.exists()) rollback.delete();
        // No rollback copy is made when no database exists yet.
        if (dbFile.exists()) {
            Files.copy(dbFile.toPath(), rollback.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        boolean replaced = false;
        try {
            try {
                // An atomic replace is tried first; the plain move below is used only where the
                // file system cannot do it atomically.
                Files.move(tmp.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(tmp.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // From here the live file holds the restored data, which is what lets the catch block
            // copy the rollback back.
            replaced = true;
            // Reopens the restored file through DbHelper and repeats the owner and quick_check
            // tests on that connection.
            DbHelper verifier = new DbHelper(ctx);
            try {
                if (!verifier.hasOwner()) throw new IOException("恢复后的数据库缺少账户资料");
                try (Cursor c = verifier.getReadableDatabase()
                        .rawQuery("PRAGMA quick_check", null)) {
                    if (!c.moveToFirst() || !"ok".equalsIgnoreCase(c.getString(0))) {
                        throw new IOException("恢复后的数据库完整性校验失败");
                    }
                }
            } finally {
                verifier.close();
            }
            tmp.delete();
            rollback.delete();
        } catch (Exception e) {
            // The rollback is copied back only after the move happened; failures before it leave
            // the live file as it was.
            if (replaced && rollback.exists()) {
                deleteSidecars(dbFile);
                Files.copy(rollback.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            throw e;
        } finally {
            // Runs on every path; after a successful move the temp file no longer exists, so this
            // delete does nothing.
            tmp.delete();
        }
    }

    /** 恢复本机自动备份：原始 SQLite 文件，不接受密码，也不走应用层加解密。 */
    public static void restoreRawDatabase(Context ctx, Uri uri) throws Exception {
        byte[] bytes;
        try (InputStream raw = "file".equals(uri.getScheme())
                ? new FileInputStream(new File(uri.getPath()))
                : ctx.getContentResolver().openInputStream(uri)) {
            if (raw == null) throw new IOException("无法读取自动备份");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[32 * 1024];
            long total = 0;
            int length;
            while ((length = raw.read(buffer)) != -1) {
                out.write(buffer, 0, length);
                total += length;
                // Stops as soon as more than 209,715,200 bytes have been read, so memory use stays
                // near that bound even for larger files.
                if (total > 200L * 1024 * 1024) throw new IOException("自动备份文件过大");
            }
            bytes = out.toByteArray();
        }
        // No magic or digest here; an empty input becomes an empty string and fails this header
        // check.
        if (!new String(bytes, 0, Math.min(16, bytes.length),
                java.nio.charset.StandardCharsets.US_ASCII).startsWith("SQLite format 3")) {
            throw new IOException("自动备份不是有效数据库");
        }
        File dbFile = ctx.getDatabasePath("rent_manager.db");
        File dir = dbFile.getParentFile();
        if (dir == null) throw new IOException("数据库目录不可用");
        dir.mkdirs();
        File tmp = new File(dir, "rent_manager.db.restore.tmp");
        File rollback = new File(dir, "rent_manager.db.restore.rollback");
        Files.write(tmp.toPath(), bytes);
        // From here the validate, backup, replace, verify and rollback sequence matches
        // restoreBackup step for step.
        validateSqlite(tmp);
        deleteSidecars(dbFile);
        if (rollback.exists()) rollback.delete();
        if (dbFile.exists()) {
            Files.copy(dbFile.toPath(), rollback.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        boolean replaced = false;
        try {
            try {
                Files.move(tmp.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(tmp.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            replaced = true;
            DbHelper verifier = new DbHelper(ctx);
            try {
                if (!verifier.hasOwner()) throw new IOException("恢复后的数据库缺少账户资料");
                try (Cursor c = verifier.getReadableDatabase().rawQuery("PRAGMA quick_check", null)) {
                    if (!c.moveToFirst() || !"ok".equalsIgnoreCase(c.getString(0))) {
                        throw new IOException("恢复后的数据库完整性校验失败");
                    }
                }
            } finally {
                verifier.close();
            }
            tmp.delete();
            rollback.delete();
        } catch (Exception e) {
            if (replaced && rollback.exists()) {
                deleteSidecars(dbFile);
                Files.copy(rollback.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            throw e;
        } finally {
            tmp.delete();
        }
    }


    /**
     * File.delete returns false for a missing file, so absent sidecars are silently skipped.
     */
    private static void deleteSidecars(File dbFile) {
        new File(dbFile.getPath() + "-wal").delete();
        new File(dbFile.getPath() + "-shm").delete();
        new File(dbFile.getPath() + "-journal").delete();
    }

}

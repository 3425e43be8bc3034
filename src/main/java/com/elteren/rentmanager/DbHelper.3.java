package com.elteren.rentmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * SQLite helper for the rent data: owner profile, settings, rooms and lease records. Methods that
 * change stored data call backupNow() after writing.
 */
public final class DbHelper extends SQLiteOpenHelper {
    private final Context appContext;

    /**
     * String fields start as "" rather than null, and tenantId starts at 0.
     */
    public static final class TenantInput {
        public long tenantId;
        public String name = "";
        public String gender = "";
        public String idNumber = "";
        public String idAddress = "";
        public String wechat = "";
        public String wechatNote = "";
        public String phone = "";
    }

    /**
     * Moves image blobs from the old document tables into files plus rows in the new file tables.
     * The old tables are dropped in the same transaction, so a rollback keeps them and their
     * blobs.
     */
    private void migrateLegacyAttachments(SQLiteDatabase database) {
        boolean oldLeaseDocuments = tableExists(database, "lease_documents");
        boolean oldTenantDocuments = tableExists(database, "tenant_documents");
        if (!oldLeaseDocuments && !oldTenantDocuments) return;
        boolean changed = false;
        // Paths of files written so far. If the transaction does not commit, these files are
        // deleted so that no file is left without a row.
        ArrayList<String> written = new ArrayList<>();
        boolean success = false;
        database.beginTransaction();
        try {
            if (oldLeaseDocuments) {
                try (Cursor cursor = database.rawQuery(
                        "SELECT id,lease_id,sort_order,mime_type,image_blob,created_at FROM lease_documents ORDER BY id", null)) {
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        long leaseId = cursor.getLong(1);
                        int sort = cursor.getInt(2);
                        String storedMime = cursor.getString(3);
                        // A row whose id is already in the new table is skipped. This lets the
                        // migration run again after a partial earlier run without inserting
                        // duplicates.
                        try (Cursor existing = database.rawQuery(
                                "SELECT 1 FROM lease_document_files WHERE id=? LIMIT 1", new String[]{String.valueOf(id)})) {
                            if (existing.moveToFirst()) continue;
                        }
                        AttachmentStore.Stored stored = AttachmentStore.writeLeaseDocument(
                                appContext, leaseId, cursor.getBlob(4), storedMime);
                        written.add(stored.relativePath);
                        ContentValues values = new ContentValues();
                        values.put("id", id);
                        values.put("lease_id", leaseId);
                        values.put("sort_order", sort);
                        values.put("mime_type", storedMime == null ? "image/jpeg" : storedMime);
                        values.put("relative_path", stored.relativePath);
                        values.put("sha256", stored.sha256);
                        values.put("size_bytes", stored.sizeBytes);
                        values.put("created_at", cursor.getString(5));
                        database.insertOrThrow("lease_document_files", null, values);
                        changed = true;
                    }
                }
                database.execSQL("DROP TABLE lease_documents");
            }
            if (oldTenantDocuments) {
                try (Cursor cursor = database.rawQuery(
                        "SELECT id,tenant_id,side,mime_type,image_blob,updated_at FROM tenant_documents ORDER BY id", null)) {
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        long tenantId = cursor.getLong(1);
                        String side = cursor.getString(2);
                        String mime = cursor.getString(3);
                        // Also skipped when this tenant already has a file for the same side, so
                        // each tenant keeps at most one file per side.
                        try (Cursor existing = database.rawQuery(
                                "SELECT 1 FROM tenant_document_files WHERE id=? OR (tenant_id=? AND side=?) LIMIT 1",
                                new String[]{String.valueOf(id), String.valueOf(tenantId), side})) {
                            if (existing.moveToFirst()) continue;
                        }
                        AttachmentStore.Stored stored = AttachmentStore.writeTenantDocument(
                                appContext, tenantId, side, cursor.getBlob(4), mime);
                        written.add(stored.relativePath);
                        ContentValues values = new ContentValues();
                        values.put("id", id);
                        values.put("tenant_id", tenantId);
                        values.put("side", side);
                        values.put("mime_type", mime == null ? "image/jpeg" : mime);
                        values.put("relative_path", stored.relativePath);
                        values.put("sha256", stored.sha256);
                        values.put("size_bytes", stored.sizeBytes);
                        values.put("updated_at", cursor.getString(5));
                        database.insertOrThrow("tenant_document_files", null, values);
                        changed = true;
                    }
                }
                database.execSQL("DROP TABLE tenant_documents");
            }
            database.setTransactionSuccessful();
            success = true;
        } catch (Exception exception) {
            Log.e("RentManagerDb", "legacy attachment migration failed", exception);
        } finally {
            database.endTransaction();
            if (!success) for (String path : written) AttachmentStore.delete(appContext, path);
        }
        // VACUUM runs after endTransaction because SQLite cannot vacuum inside a transaction. It
        // only runs when blobs were actually moved, to give their space back.
        if (success && changed) {
            try {
                database.execSQL("VACUUM");
            } catch (Exception exception) {
                Log.w("RentManagerDb", "vacuum after attachment migration failed", exception);
            }
        }
    }

    private void backupNow() { LocalAutoBackup.save(appContext); }

    public boolean hasOwner() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM owner_profile WHERE id=1", null)) {
            return c.moveToFirst();
        }
    }

    public void createOwner(String name, String phone) {
        if (name == null || name.trim().isEmpty()) throw new IllegalArgumentException("姓名不能为空");
        // Six digits, zero-padded, so 42 becomes "000042". Only its salted hash goes into the row.
        String rawPin = String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1_000_000));
        String salt = SecurityUtil.newSalt();
        ContentValues cv = new ContentValues();
        cv.put("id", 1); cv.put("name", name.trim()); cv.put("phone", phone == null ? "" : phone.trim());
        cv.put("pin_salt", salt); cv.put("pin_hash", SecurityUtil.hashPin(rawPin, salt));
        cv.put("created_at", LocalDateTime.now().toString());
        getWritableDatabase().insertOrThrow("owner_profile", null, cv);
        backupNow();
    }

    public boolean verifyPin(String pin) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT pin_salt,pin_hash FROM owner_profile WHERE id=1", null)) {
            // Returns false when no owner row exists. The hashes are compared with constantEquals.
            return c.moveToFirst() && SecurityUtil.constantEquals(
                    SecurityUtil.hashPin(pin, c.getString(0)), c.getString(1));
        }
    }

    public String ownerName() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT name FROM owner_profile WHERE id=1", null)) {
            // Falls back to "房东" until an owner has been created.
            return c.moveToFirst() ? c.getString(0) : "房东";
        }
    }

    public String getSetting(String key, String def) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT value FROM settings WHERE key=?", new String[]{key})) {
            return c.moveToFirst() ? c.getString(0) : def;
        }
    }
    public void setSetting(String key, String value) {
        ContentValues v = new ContentValues(); v.put("key", key); v.put("value", value);
        // Replaces any existing value with the same key, so each key keeps one value.
        getWritableDatabase().insertWithOnConflict("settings", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        backupNow();
    }

    private String roomCoverKey(long roomId) {
        // One settings entry per room, for example "room_cover_12".
        return "room_cover_" + roomId;
    }

    public String roomCoverPath(long roomId) {
        if (roomId <= 0) return "";
        return getSetting(roomCoverKey(roomId), "");
    }

    public void setRoomCoverPath(long roomId, String relativePath) {
        if (roomId <= 0) return;
        setSetting(roomCoverKey(roomId), relativePath == null ? "" : relativePath.trim());
    }

    /**
     * Clears the cover only when it still points at this path. Removing some other image leaves
     * the cover as it is.
     */
    public void clearRoomCoverIfMatches(long roomId, String relativePath) {
        if (roomId <= 0 || relativePath == null || relativePath.isEmpty()) return;
        if (relativePath.equals(roomCoverPath(roomId))) setRoomCoverPath(roomId, "");
    }

    /**
     * Returns 0 when there is no match. Archived rooms are ignored, and the lowest id wins.
     */
    public long roomIdByRoomNo(String roomNo) {
        if (roomNo == null || roomNo.trim().isEmpty()) return 0;
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id FROM rooms WHERE room_no=? AND status<>'ARCHIVED' ORDER BY id LIMIT 1",
                new String[]{roomNo.trim()})) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    public long saveVacantRoom(long roomId, String roomNo, String address,
                               long marketValueCents, long areaMilliSqm) {
        String normalizedRoomNo = roomNo == null ? "" : roomNo.trim();
        if (normalizedRoomNo.isEmpty()) throw new IllegalArgumentException("房间号必填");
        if (marketValueCents < 0 || areaMilliSqm < 0) throw new IllegalArgumentException("房间资料不能为负数");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // A new room reuses an existing row with the same number. VACANT rows are preferred,
            // then ARCHIVED, then others, with the lowest id first. A RENTED row is only picked
            // when no vacant or archived one exists, and then the save is refused.
            if (roomId <= 0) {
                try (Cursor c = db.rawQuery(
                        "SELECT id,status FROM rooms WHERE room_no=? "
                                + "ORDER BY CASE status WHEN 'VACANT' THEN 0 WHEN 'ARCHIVED' THEN 1 ELSE 2 END,id LIMIT 1",
                        new String[]{normalizedRoomNo})) {
                    if (c.moveToFirst()) {
                        roomId = c.getLong(0);
                        if ("RENTED".equals(c.getString(1)))
                            throw new IllegalArgumentException(
                                    "房间 " + normalizedRoomNo + " 当前已在租，不能重复使用");
                    }
                }
            } else {
                // When editing, any other non-archived room with the same number blocks the save.
                try (Cursor c = db.rawQuery(
                        "SELECT id,status FROM rooms WHERE room_no=? AND id<>? AND status<>'ARCHIVED' ORDER BY id LIMIT 1",
                        new String[]{normalizedRoomNo, String.valueOf(roomId)})) {
                    if (c.moveToFirst()) {
                        boolean rented = "RENTED".equals(c.getString(1));
                        throw new IllegalArgumentException(rented
                                ? "房间 " + normalizedRoomNo + " 当前已在租，不能重复使用"
                                : "房间号 " + normalizedRoomNo + " 已存在");
                    }
                }
            }
            ContentValues values = new ContentValues();
            values.put("room_no", normalizedRoomNo);
            values.put("address", address == null ? "" : address.trim());
            values.put("market_value_cents", marketValueCents);
            values.put("area_milli_sqm", areaMilliSqm);
            // Always saved as VACANT, which also brings an archived row back into use.
            values.put("status", "VACANT");
            if (roomId <= 0) {
                values.put("created_at", LocalDateTime.now().toString());
                roomId = db.insertOrThrow("rooms", null, values);
            } else {
                // The status guard stops a rented room from being overwritten. A missing id also
                // gives 0 rows and is refused.
                int updated = db.update("rooms", values, "id=? AND status<>'RENTED'",
                        new String[]{String.valueOf(roomId)});
                if (updated != 1) throw new IllegalArgumentException("当前房源正在出租，不能保存为空置");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Only reached after a commit, because any exception skips it.
        backupNow();
        return roomId;
    }

    /**
     * Only looks at the lowest-id row with this number. If that row is neither VACANT nor
     * ARCHIVED, it throws, even when a later row would be reusable. Returns 0 when no row exists.
     */
    private long findReusableRoom(SQLiteDatabase db, String roomNo) {
        try (Cursor c = db.rawQuery(
                "SELECT id,status FROM rooms WHERE room_no=? ORDER BY id LIMIT 1",
                new String[]{roomNo.trim()})) {
            if (!c.moveToFirst()) return 0;
            long id = c.getLong(0);
            String status = c.getString(1);
            if ("VACANT".equals(status) || "ARCHIVED".equals(status)) return id;
            throw new IllegalArgumentException("房间 " + roomNo.trim() + " 当前已在租，不能重复新建");
        }
    }

    private void addLeaseCostEvent(SQLiteDatabase db, long leaseId, long roomId, String type,
                                   long amountCents, LocalDate date, String note) {
        // Nothing is recorded for a zero amount or a missing date. Negative amounts are stored as
        // given.
        if (amountCents == 0 || date == null) return;
        ContentValues v = new ContentValues();
        v.put("lease_id", leaseId); v.put("room_id", roomId); v.put("type", type);
        v.put("amount_cents", amountCents); v.put("event_date", date.toString());
        v.put("created_at", LocalDateTime.now().toString()); v.put("note", note == null ? "" : note);
        db.insertOrThrow("lease_cost_events", null, v);
    }

    /** Overload that passes zero for both extra numeric arguments of the full variant. */
    public long addLease(String roomNo, String addr, String tName, String tGender, String tId,
                         String tIdAddress, String tWechat, String tWechatNote, String tPhone,
                         long rentCents, long depositCents, int cycleMonths, long waterCents,
                         boolean withElectric, long electricCents, long gasCents, long serviceCents,
                         long otherFeeCents, String billingNote, int dueDay, LocalDate start, LocalDate end,
                         LocalDate sign, int reminderDays, int overdueDays, int maxTenants,
                         List<TenantInput> tenantInputs) {
        return addLease(roomNo, addr, 0L, tName, tGender, tId, tIdAddress, tWechat, tWechatNote, tPhone,
                rentCents, depositCents, cycleMonths, waterCents, withElectric, 0L, electricCents,
                gasCents, serviceCents, otherFeeCents, billingNote, dueDay, start, end, sign, reminderDays,
                overdueDays, maxTenants, tenantInputs);
    }

}

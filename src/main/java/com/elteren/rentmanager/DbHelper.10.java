package com.elteren.rentmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Attachment rows keep only a relative path, hash and size; the bytes go through AttachmentStore.
 * Each successful change here ends with backupNow().
 */
public final class DbHelper extends SQLiteOpenHelper {
    private final Context appContext;

    public static final class LeaseDocument {
        public long id;
        public long leaseId;
        public int sortOrder;
        public String mimeType;
        public String createdAt;
        public byte[] imageBlob;
    }

    public static final class RoomMedia {
        public long id;
        public long roomId;
        public String mediaType;
        public String mimeType;
        public String relativePath;
        public String sha256;
        public long sizeBytes;
        public String createdAt;
        public String replacesSourcePath;
        public boolean inherited;
    }
    public static final class LeaseMedia {
        public long id;
        public long leaseId;
        public String phase;
        public String mediaType;
        public String mimeType;
        public String relativePath;
        public String sha256;
        public long sizeBytes;
        public String createdAt;
        public boolean locked;
    }

    public static final class TenantDocument {
        public long id;
        public long tenantId;
        public String side;
        public String mimeType;
        public String updatedAt;
        public byte[] imageBlob;
    }

    public long addLeaseDocument(long leaseId, byte[] imageBytes, String mimeType) {
        if (imageBytes == null || imageBytes.length == 0) throw new IllegalArgumentException("empty contract image");
        SQLiteDatabase db = getWritableDatabase();
        int next = 1;
        // The next sort order is the highest existing one plus 1. For orders 1, 2 and 5 the next
        // is 6; with no rows COALESCE gives 0, so the first document gets 1.
        try (Cursor cursor = db.rawQuery("SELECT COALESCE(MAX(sort_order),0)+1 FROM lease_document_files WHERE lease_id=?", new String[]{String.valueOf(leaseId)})) { if (cursor.moveToFirst()) next = cursor.getInt(0); }
        try {
            // The file is written before the row is inserted. Any failure here or in the insert is
            // rethrown as IllegalStateException.
            AttachmentStore.Stored stored = AttachmentStore.writeLeaseDocument(appContext, leaseId, imageBytes, mimeType);
            ContentValues values = new ContentValues();
            values.put("lease_id", leaseId);
            values.put("sort_order", next);
            values.put("mime_type", mimeType == null ? "image/jpeg" : mimeType);
            values.put("relative_path", stored.relativePath);
            values.put("sha256", stored.sha256);
            values.put("size_bytes", stored.sizeBytes);
            values.put("created_at", LocalDateTime.now().toString());
            long id = db.insertOrThrow("lease_document_files", null, values);
            backupNow();
            return id;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public List<LeaseDocument> listLeaseDocuments(long leaseId) {
        List<LeaseDocument> list = new ArrayList<>();
        // Ordering by id after sort_order gives rows with equal sort_order a stable order.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,lease_id,sort_order,mime_type,relative_path,created_at FROM lease_document_files WHERE lease_id=? ORDER BY sort_order,id", new String[]{String.valueOf(leaseId)})) {
            while (cursor.moveToNext()) {
                // A row whose file cannot be read is skipped silently, so this list can be shorter
                // than leaseDocumentCount().
                try {
                    LeaseDocument item = new LeaseDocument();
                    item.id = cursor.getLong(0);
                    item.leaseId = cursor.getLong(1);
                    item.sortOrder = cursor.getInt(2);
                    item.mimeType = cursor.getString(3);
                    item.imageBlob = AttachmentStore.read(appContext, cursor.getString(4));
                    item.createdAt = cursor.getString(5);
                    list.add(item);
                } catch (Exception ignored) {
                }
            }
        }
        return list;
    }

    /**
     * Counts rows only, whether or not their files are still readable.
     */
    public int leaseDocumentCount(long leaseId) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM lease_document_files WHERE lease_id=?", new String[]{String.valueOf(leaseId)})) {
            if (cursor.moveToFirst()) return cursor.getInt(0);
        }
        return 0;
    }

    public boolean deleteLeaseDocument(long documentId) {
        SQLiteDatabase db = getWritableDatabase();
        long leaseId = -1L; String path = null;
        try (Cursor cursor = db.rawQuery("SELECT lease_id,relative_path FROM lease_document_files WHERE id=?", new String[]{String.valueOf(documentId)})) {
            if (cursor.moveToFirst()) { leaseId = cursor.getLong(0); path = cursor.getString(1); }
        }
        // A document id with no row leaves leaseId at -1 and returns false. Documents of a lease
        // whose status is not ACTIVE cannot be deleted either.
        if (leaseId <= 0 || isLeaseArchived(leaseId)) return false;
        boolean ok = db.delete("lease_document_files", "id=?", new String[]{String.valueOf(documentId)}) == 1;
        // The file is removed only after exactly one row was deleted, so a failed delete never
        // orphans a row.
        if (ok) { if (path != null) AttachmentStore.delete(appContext, path); backupNow(); }
        return ok;
    }

    /**
     * Any other value, including null, falls back to MOVE_IN. Writes, lists, counts and locks
     * therefore all agree on the same three phases.
     */
    private String normalizeLeaseMediaPhase(String phase) {
        if ("MOVE_OUT".equals(phase)) return "MOVE_OUT";
        if ("ROOM_SNAPSHOT".equals(phase)) return "ROOM_SNAPSHOT";
        return "MOVE_IN";
    }

    public long addLeaseMedia(long leaseId, String phase, String mediaType, String relativePath, String mimeType, String sha256, long sizeBytes) {
        if (leaseId <= 0) throw new IllegalArgumentException("租约不存在");
        if (isLeaseArchived(leaseId)) throw new IllegalStateException("退租归档已锁定，不能再添加影像");
        String safePhase = normalizeLeaseMediaPhase(phase);
        ContentValues values = new ContentValues();
        values.put("lease_id", leaseId);
        values.put("phase", safePhase);
        // Only the exact string "VIDEO" is stored as VIDEO. Every other value, null included,
        // becomes IMAGE.
        values.put("media_type", "VIDEO".equals(mediaType) ? "VIDEO" : "IMAGE");
        values.put("relative_path", relativePath);
        values.put("mime_type", mimeType == null ? "application/octet-stream" : mimeType);
        values.put("sha256", sha256 == null ? "" : sha256);
        values.put("size_bytes", Math.max(0, sizeBytes));
        values.put("created_at", LocalDateTime.now().toString());
        // New media always start unlocked. lockLeaseMediaPhase() is what sets the flag.
        values.put("locked", 0);
        long id = getWritableDatabase().insertOrThrow("lease_media", null, values);
        backupNow();
        return id;
    }


    public long addRoomListingMedia(long roomId, String mediaType, String relativePath, String mimeType, String sha256, long sizeBytes) {
        return addRoomListingMedia(roomId, mediaType, relativePath, mimeType, sha256, sizeBytes, null);
    }

    public long addRoomListingMedia(long roomId, String mediaType, String relativePath, String mimeType, String sha256, long sizeBytes, String replacesSourcePath) {
        if (roomId <= 0) throw new IllegalArgumentException("room invalid");
        ContentValues values = new ContentValues();
        values.put("room_id", roomId);
        values.put("media_type", "VIDEO".equals(mediaType) ? "VIDEO" : "IMAGE");
        values.put("relative_path", relativePath);
        values.put("mime_type", mimeType == null ? "application/octet-stream" : mimeType);
        values.put("sha256", sha256 == null ? "" : sha256);
        values.put("size_bytes", Math.max(0, sizeBytes));
        values.put("created_at", LocalDateTime.now().toString());
        // A null or blank value is stored as NULL. listRoomListingMedia() reads it back as an
        // empty string.
        if (replacesSourcePath == null || replacesSourcePath.trim().isEmpty()) values.putNull("replaces_source_path"); else values.put("replaces_source_path", replacesSourcePath);
        long id = getWritableDatabase().insertOrThrow("room_listing_media", null, values);
        backupNow();
        return id;
    }

    public List<RoomMedia> listRoomListingMedia(long roomId) {
        List<RoomMedia> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,room_id,media_type,relative_path,mime_type,sha256,size_bytes,created_at,COALESCE(replaces_source_path,'') FROM room_listing_media WHERE room_id=? ORDER BY created_at,id", new String[]{String.valueOf(roomId)})) {
            while (cursor.moveToNext()) {
                RoomMedia item = new RoomMedia();
                // Rows read here are never marked inherited.
                item.id = cursor.getLong(0); item.roomId = cursor.getLong(1); item.mediaType = cursor.getString(2); item.relativePath = cursor.getString(3); item.mimeType = cursor.getString(4); item.sha256 = cursor.getString(5); item.sizeBytes = cursor.getLong(6); item.createdAt = cursor.getString(7); item.replacesSourcePath = cursor.getString(8); item.inherited = false; list.add(item);
            }
        }
        return list;
    }

    /**
     * Only the row is deleted and the file is left in place. The returned path is the only handle
     * to it, and null means nothing was deleted.
     */
    public String deleteRoomListingMedia(long mediaId) {
        SQLiteDatabase db = getWritableDatabase();
        String path = null;
        try (Cursor cursor = db.rawQuery("SELECT relative_path FROM room_listing_media WHERE id=?", new String[]{String.valueOf(mediaId)})) {
            if (cursor.moveToFirst()) path = cursor.getString(0);
        }
        if (path == null) return null;
        if (db.delete("room_listing_media", "id=?", new String[]{String.valueOf(mediaId)}) == 1) { backupNow(); return path; }
        return null;
    }

    public boolean mediaPathStillReferenced(String path) {
        if (path == null || path.isEmpty()) return false;
        // Adds the matches from both media tables. The result is true if either table still points
        // at the path.
        try (android.database.Cursor cursor = getReadableDatabase().rawQuery("SELECT (SELECT COUNT(*) FROM lease_media WHERE relative_path=?)+(SELECT COUNT(*) FROM room_listing_media WHERE relative_path=?)", new String[]{path,path})) { return cursor.moveToFirst() && cursor.getLong(0)>0; }
    }

    /**
     * Returns exactly the rows of listRoomListingMedia().
     */
    public List<RoomMedia> effectiveRoomListingMedia(long roomId) {
        return listRoomListingMedia(roomId);
    }

    /**
     * Any status other than ACTIVE counts as archived. A lease id with no row returns false.
     */
    public boolean isLeaseArchived(long leaseId) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT status FROM leases WHERE id=?", new String[]{String.valueOf(leaseId)})) {
            return cursor.moveToFirst() && !"ACTIVE".equals(cursor.getString(0));
        }
    }

    // Locked unless the tenant belongs to at least one active lease.
    private boolean tenantDocumentsLocked(long tenantId) {
        // With no matching lease rows the count is 0, so a tenant linked to no lease is locked
        // too.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM lease_tenants lt JOIN leases l ON l.id=lt.lease_id WHERE lt.tenant_id=? AND l.status='ACTIVE'", new String[]{String.valueOf(tenantId)})) { return !(c.moveToFirst() && c.getInt(0) != 0); }
    }

    public List<LeaseMedia> listLeaseMedia(long leaseId, String phase) {
        List<LeaseMedia> list = new ArrayList<>();
        String safePhase = normalizeLeaseMediaPhase(phase);
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,lease_id,phase,media_type,relative_path,mime_type,sha256,size_bytes,created_at,locked FROM lease_media WHERE lease_id=? AND phase=? ORDER BY created_at,id", new String[]{String.valueOf(leaseId), safePhase})) {
            while (cursor.moveToNext()) {
                LeaseMedia item = new LeaseMedia();
                item.id = cursor.getLong(0);
                item.leaseId = cursor.getLong(1);
                item.phase = cursor.getString(2);
                item.mediaType = cursor.getString(3);
                item.relativePath = cursor.getString(4);
                item.mimeType = cursor.getString(5);
                item.sha256 = cursor.getString(6);
                item.sizeBytes = cursor.getLong(7);
                item.createdAt = cursor.getString(8);
                item.locked = cursor.getInt(9) != 0;
                list.add(item);
            }
        }
        return list;
    }

    public int leaseMediaCount(long leaseId, String phase) {
        String safePhase = normalizeLeaseMediaPhase(phase);
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM lease_media WHERE lease_id=? AND phase=?", new String[]{String.valueOf(leaseId), safePhase})) {
            if (cursor.moveToFirst()) return cursor.getInt(0);
        }
        return 0;
    }

    /**
     * Only rows that are still unlocked are updated, so the return value counts newly locked rows.
     * A backup runs only when at least one row changed.
     */
    public int lockLeaseMediaPhase(long leaseId, String phase) {
        if (leaseId <= 0) return 0;
        String safePhase = normalizeLeaseMediaPhase(phase);
        ContentValues values = new ContentValues();
        values.put("locked", 1);
        int rows = getWritableDatabase().update("lease_media", values, "lease_id=? AND phase=? AND locked=0", new String[]{String.valueOf(leaseId), safePhase});
        if (rows > 0) backupNow();
        return rows;
    }

    public String deleteLeaseMedia(long mediaId) {
        SQLiteDatabase db = getWritableDatabase();
        String path = null;
        long leaseId = -1L;
        boolean locked = false;
        try (Cursor cursor = db.rawQuery("SELECT lease_id,relative_path,locked FROM lease_media WHERE id=?", new String[]{String.valueOf(mediaId)})) {
            if (cursor.moveToFirst()) {
                leaseId = cursor.getLong(0);
                path = cursor.getString(1);
                locked = cursor.getInt(2) != 0;
            }
        }
        // Returns null when the media row is missing, already locked, or its lease is not ACTIVE.
        if (path == null || locked || leaseId <= 0 || isLeaseArchived(leaseId)) return null;
        int rows = db.delete("lease_media", "id=?", new String[]{String.valueOf(mediaId)});
        if (rows == 1) {
            backupNow();
            // The file is not deleted here; the caller receives its path.
            return path;
        }
        return null;
    }

    public void setTenantDocument(long tenantId, String side, byte[] imageBytes, String mimeType) {
        if (tenantId <= 0) throw new IllegalArgumentException("tenant missing");
        if (tenantDocumentsLocked(tenantId)) throw new IllegalStateException("退租归档已锁定，不能再修改租户资料");
        if (side == null || side.trim().isEmpty()) throw new IllegalArgumentException("document key missing");
        if (imageBytes == null || imageBytes.length == 0) throw new IllegalArgumentException("empty image");
        SQLiteDatabase db = getWritableDatabase();
        String oldPath = null;
        // The old path is read before the new file is written, so the file it replaces can be
        // removed afterwards.
        try (Cursor cursor = db.rawQuery("SELECT relative_path FROM tenant_document_files WHERE tenant_id=? AND side=?", new String[]{String.valueOf(tenantId), side})) {
            if (cursor.moveToFirst()) oldPath = cursor.getString(0);
        }
        try {
            AttachmentStore.Stored stored = AttachmentStore.writeTenantDocument(appContext, tenantId, side, imageBytes, mimeType);
            ContentValues values = new ContentValues();
            values.put("tenant_id", tenantId);
            values.put("side", side);
            values.put("mime_type", mimeType == null ? "image/jpeg" : mimeType);
            values.put("relative_path", stored.relativePath);
            values.put("sha256", stored.sha256);
            values.put("size_bytes", stored.sizeBytes);
            values.put("updated_at", LocalDateTime.now().toString());
            // REPLACE deletes any row that clashes on a unique constraint and inserts a new one.
            // The id of such a document therefore changes on each update.
            db.insertWithOnConflict("tenant_document_files", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // When the new file has the same path as the old one, deleting it would remove the
            // file just written.
            if (oldPath != null && !oldPath.equals(stored.relativePath)) AttachmentStore.delete(appContext, oldPath);
            backupNow();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void addTenantDocument(long tenantId, byte[] imageBytes, String mimeType) {
        // The key joins the current millis with a 32-hex-digit UUID, so every call creates a new
        // document instead of replacing one.
        String key = "DOC_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().replace("-", "");
        setTenantDocument(tenantId, key, imageBytes, mimeType);
    }

    public List<TenantDocument> listTenantDocuments(long tenantId) {
        List<TenantDocument> list = new ArrayList<>();
        // updated_at is LocalDateTime.toString() text. Comparing it as a string matches time
        // order, and id breaks ties.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,tenant_id,side,mime_type,relative_path,updated_at FROM tenant_document_files WHERE tenant_id=? ORDER BY updated_at,id", new String[]{String.valueOf(tenantId)})) {
            while (cursor.moveToNext()) {
                try {
                    TenantDocument item = new TenantDocument();
                    item.id = cursor.getLong(0); item.tenantId = cursor.getLong(1); item.side = cursor.getString(2); item.mimeType = cursor.getString(3); item.imageBlob = AttachmentStore.read(appContext, cursor.getString(4)); item.updatedAt = cursor.getString(5); list.add(item);
                } catch (Exception ignored) {}
            }
        }
        return list;
    }

    public boolean deleteTenantDocumentById(long documentId) {
        SQLiteDatabase db = getWritableDatabase();
        long tenantId = -1L; String path = null;
        try (Cursor cursor = db.rawQuery("SELECT tenant_id,relative_path FROM tenant_document_files WHERE id=?", new String[]{String.valueOf(documentId)})) {
            if (cursor.moveToFirst()) { tenantId = cursor.getLong(0); path = cursor.getString(1); }
        }
        // Returns false when the id has no row or the tenant's documents are locked.
        if (tenantId <= 0 || tenantDocumentsLocked(tenantId)) return false;
        boolean ok = db.delete("tenant_document_files", "id=?", new String[]{String.valueOf(documentId)}) > 0;
        if (ok) { if (path != null) AttachmentStore.delete(appContext, path); backupNow(); }
        return ok;
    }

    /**
     * Returns null both when no row exists and when its file cannot be read.
     */
    public TenantDocument getTenantDocument(long tenantId, String side) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,tenant_id,side,mime_type,relative_path,updated_at FROM tenant_document_files WHERE tenant_id=? AND side=?", new String[]{String.valueOf(tenantId), side})) {
            if (cursor.moveToFirst()) {
                try {
                    TenantDocument item = new TenantDocument();
                    item.id = cursor.getLong(0); item.tenantId = cursor.getLong(1); item.side = cursor.getString(2); item.mimeType = cursor.getString(3); item.imageBlob = AttachmentStore.read(appContext, cursor.getString(4)); item.updatedAt = cursor.getString(5);
                    return item;
                } catch (Exception ignored) { return null; }
            }
        }
        return null;
    }

    public boolean deleteTenantDocument(long tenantId, String side) {
        // The lock is checked first, so a locked tenant's row and file are never touched.
        if (tenantDocumentsLocked(tenantId)) return false;
        SQLiteDatabase db = getWritableDatabase();
        String path = null;
        try (Cursor cursor = db.rawQuery("SELECT relative_path FROM tenant_document_files WHERE tenant_id=? AND side=?", new String[]{String.valueOf(tenantId), side})) {
            if (cursor.moveToFirst()) path = cursor.getString(0);
        }
        boolean deleted = db.delete("tenant_document_files", "tenant_id=? AND side=?", new String[]{String.valueOf(tenantId), side}) > 0;
        if (deleted) { if (path != null) AttachmentStore.delete(appContext, path); backupNow(); }
        return deleted;
    }

}

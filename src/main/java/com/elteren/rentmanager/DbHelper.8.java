package com.elteren.rentmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DbHelper extends SQLiteOpenHelper {
    private final Context appContext;

    /**
     * Per-year totals for one room, in cents except vacancyDays.
     */
    public static final class RoomYearSummary {
        public long brokerFeeCents, electricCents, maintenanceCents, netRentCents, otherCents;
        public long propertyCollectedCents, propertyCostCents, rentCents;
        public int vacancyDays;
        public long waterCents;
        public int year;
    }

    public boolean permanentlyDeleteArchivedRoom(long roomId) {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<String> attachmentPaths = new ArrayList<>(), evidencePaths = new ArrayList<>();
        ArrayList<Long> tenantIds = new ArrayList<>();
        String label, address;
        try (Cursor room = db.rawQuery("SELECT COALESCE(room_no,''),COALESCE(address,''),status FROM rooms WHERE id=?",
                new String[]{String.valueOf(roomId)})) {
            // A missing room or any status other than ARCHIVED returns false with nothing changed.
            if (!room.moveToFirst() || !"ARCHIVED".equals(room.getString(2))) return false;
            label = room.getString(0); address = room.getString(1);
        }
        // Summaries and the room key are read before the transaction begins, while every lease,
        // payment and expense row they may depend on still exists.
        List<RoomYearSummary> yearly = roomYearSummaries(roomId); String key = durableRoomKey(roomId);
        // A non-blank address prefixes the label, for example "Elm St 5 · 301".
        if (!address.trim().isEmpty()) label = address + " · " + label;
        db.beginTransaction();
        try {
            // Fold the room's yearly totals into the permanent ledger before its records are removed.
            for (RoomYearSummary r : new ArrayList<>(yearly)) {
                // Only rent, property cost, broker fee and maintenance go into the ledger. Water,
                // electric, other and vacancy figures are dropped once the room is gone. A year
                // whose four folded amounts are all zero writes no ledger row.
                if (r.rentCents == 0 && r.propertyCostCents == 0 && r.brokerFeeCents == 0 && r.maintenanceCents == 0) continue;
                // Amounts add onto any ledger row already stored for this year and key. For
                // example, 120000 stored plus 30000 from this room gives 150000. The label on that
                // row is overwritten with the current one.
                long rent = 0, property = 0, broker = 0, maintenance = 0; boolean exists = false;
                try (Cursor prev = db.rawQuery("SELECT rent_cents,property_cents,broker_cents,maintenance_cents FROM permanent_financial_ledger WHERE year=? AND room_key=?",
                        new String[]{String.valueOf(r.year), key})) {
                    if (prev.moveToFirst()) {
                        exists = true; rent = prev.getLong(0); property = prev.getLong(1);
                        broker = prev.getLong(2); maintenance = prev.getLong(3);
                    }
                }
                ContentValues v = new ContentValues();
                v.put("year", r.year); v.put("room_key", key); v.put("room_label", label);
                v.put("rent_cents", rent + r.rentCents); v.put("property_cents", property + r.propertyCostCents);
                v.put("broker_cents", broker + r.brokerFeeCents); v.put("maintenance_cents", maintenance + r.maintenanceCents);
                v.put("updated_at", LocalDateTime.now().toString());
                if (exists) db.update("permanent_financial_ledger", v, "year=? AND room_key=?",
                        new String[]{String.valueOf(r.year), key});
                else db.insertOrThrow("permanent_financial_ledger", null, v);
            }
            // Lease and tenant ids are collected before anything is deleted. The tenant list is
            // deduplicated because a tenant can hold several leases here.
            ArrayList<Long> leases = new ArrayList<>();
            try (Cursor c = db.rawQuery("SELECT id,tenant_id FROM leases WHERE room_id=?",
                    new String[]{String.valueOf(roomId)})) {
                while (c.moveToNext()) { leases.add(c.getLong(0)); long tid = c.getLong(1); if (!tenantIds.contains(tid)) tenantIds.add(tid); }
            }
            // File paths are read out of the rows before those rows are deleted. After that,
            // nothing records which files belonged to the room.
            for (long leaseId : leases) {
                try (Cursor c = db.rawQuery("SELECT relative_path FROM lease_document_files WHERE lease_id=?",
                        new String[]{String.valueOf(leaseId)})) { while (c.moveToNext()) attachmentPaths.add(c.getString(0)); }
                try (Cursor c = db.rawQuery("SELECT relative_path FROM lease_media WHERE lease_id=?",
                        new String[]{String.valueOf(leaseId)})) { while (c.moveToNext()) evidencePaths.add(c.getString(0)); }
                try (Cursor c = db.rawQuery("SELECT tenant_id FROM lease_tenants WHERE lease_id=?",
                        new String[]{String.valueOf(leaseId)})) {
                    while (c.moveToNext()) { long tid = c.getLong(0); if (!tenantIds.contains(tid)) tenantIds.add(tid); }
                }
                // Child rows go first, then all leases at once after the loop.
                db.delete("payments", "lease_id=?", new String[]{String.valueOf(leaseId)});
                db.delete("settlement_events", "lease_id=?", new String[]{String.valueOf(leaseId)});
                db.delete("lease_cost_events", "lease_id=?", new String[]{String.valueOf(leaseId)});
                db.delete("reminder_rules", "lease_id=?", new String[]{String.valueOf(leaseId)});
                db.delete("lease_document_files", "lease_id=?", new String[]{String.valueOf(leaseId)});
                db.delete("lease_media", "lease_id=?", new String[]{String.valueOf(leaseId)});
                db.delete("lease_tenants", "lease_id=?", new String[]{String.valueOf(leaseId)});
            }
            db.delete("leases", "room_id=?", new String[]{String.valueOf(roomId)});
            try (Cursor c = db.rawQuery("SELECT relative_path FROM room_listing_media WHERE room_id=?",
                    new String[]{String.valueOf(roomId)})) { while (c.moveToNext()) evidencePaths.add(c.getString(0)); }
            db.delete("room_listing_media", "room_id=?", new String[]{String.valueOf(roomId)});
            db.delete("room_expenses", "room_id=?", new String[]{String.valueOf(roomId)});
            db.delete("settings", "key=?", new String[]{"room_cover_" + roomId});
            // Anything other than exactly one deleted room aborts the whole transaction. That also
            // rolls back the ledger totals written above.
            if (db.delete("rooms", "id=?", new String[]{String.valueOf(roomId)}) != 1)
                throw new IllegalStateException("房源删除失败");
            // This runs after the leases are deleted, so the counts only see references from other
            // rooms. A tenant still linked anywhere, as lease holder or co-occupant, is kept.
            for (long tenantId : tenantIds) {
                long remaining = 0;
                try (Cursor c = db.rawQuery("SELECT (SELECT COUNT(*) FROM leases WHERE tenant_id=?)+(SELECT COUNT(*) FROM lease_tenants WHERE tenant_id=?)",
                        new String[]{String.valueOf(tenantId), String.valueOf(tenantId)})) {
                    if (c.moveToFirst()) remaining = c.getLong(0);
                }
                if (remaining != 0) continue;
                try (Cursor c = db.rawQuery("SELECT relative_path FROM tenant_document_files WHERE tenant_id=?",
                        new String[]{String.valueOf(tenantId)})) { while (c.moveToNext()) attachmentPaths.add(c.getString(0)); }
                db.delete("tenant_document_files", "tenant_id=?", new String[]{String.valueOf(tenantId)});
                db.delete("tenants", "id=?", new String[]{String.valueOf(tenantId)});
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        // Files are removed only after the commit. If any step above throws, the rows roll back
        // and every file stays on disk.
        for (String path : attachmentPaths) AttachmentStore.delete(appContext, path);
        for (String path : evidencePaths) EvidenceStore.delete(appContext, path);
        backupNow();
        return true;
    }

    public boolean deleteUnusedRoom(long roomId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        boolean deleted;
        try {
            // The checks and the delete share one transaction. An early return ends it without
            // success, so nothing is written and no backup runs.
            try (Cursor c = db.rawQuery("SELECT status,(SELECT COUNT(*) FROM leases WHERE room_id=rooms.id),(SELECT COUNT(*) FROM room_listing_media WHERE room_id=rooms.id),(SELECT COUNT(*) FROM room_expenses WHERE room_id=rooms.id) FROM rooms WHERE id=?",
                    new String[]{String.valueOf(roomId)})) {
                if (!c.moveToFirst()) return false;
                // A room is refused if it is RENTED or has any lease, listing media or expense
                // row, whatever its status.
                if ("RENTED".equals(c.getString(0)) || c.getInt(1) > 0 || c.getInt(2) > 0 || c.getInt(3) > 0) return false;
            }
            deleted = db.delete("rooms", "id=?", new String[]{String.valueOf(roomId)}) == 1;
            if (deleted) db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (deleted) backupNow();
        return deleted;
    }

    public static final class PaymentRow {
        public long id, leaseId, amountCents;
        public String roomNo, tenantName, status, reversedAt, reversalNote, dueDate, paidAt, method;
        public String periodBaseDate; public long rentComponentCents, propertyComponentCents, waterComponentCents;
        /**
         * Readings default to -1, which is also what the query returns when none is stored.
         */
        public long electricComponentCents, otherComponentCents, propertyCostCents; public long waterReadingMilli = -1, electricReadingMilli = -1;
        public String otherNote;
    }

    public List<PaymentRow> listPaymentsForRoom(long roomId, int limit) {
        List<PaymentRow> out = new ArrayList<>();
        // The limit is clamped to at least 1, so zero or a negative value still returns one row.
        // Inner joins skip payments whose lease, room or tenant row is missing.
        String sql = "SELECT p.id,p.lease_id,p.amount_cents,r.room_no,t.name,p.due_date,p.paid_at,COALESCE(p.method,'')," +
                "COALESCE(p.status,'ACTIVE'),COALESCE(p.reversed_at,''),COALESCE(p.reversal_note,''),p.period_base_date," +
                "COALESCE(p.rent_component_cents,0),COALESCE(p.property_component_cents,0),COALESCE(p.water_component_cents,0)," +
                "COALESCE(p.electric_component_cents,0),COALESCE(p.other_component_cents,0),COALESCE(p.water_reading_milli,-1),COALESCE(p.electric_reading_milli,-1),COALESCE(p.other_note,'') FROM payments p JOIN leases l ON l.id=p.lease_id " +
                "JOIN rooms r ON r.id=l.room_id JOIN tenants t ON t.id=l.tenant_id WHERE r.id=? ORDER BY p.due_date DESC,p.id DESC LIMIT " + Math.max(1, limit);
        // Results run newest due date first, with id breaking ties. A null status reads as ACTIVE,
        // and a missing reading reads as -1.
        try (Cursor c = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(roomId)})) {
            while (c.moveToNext()) {
                PaymentRow row = new PaymentRow();
                row.id = c.getLong(0); row.leaseId = c.getLong(1); row.amountCents = c.getLong(2);
                row.roomNo = c.getString(3); row.tenantName = c.getString(4); row.dueDate = c.getString(5);
                row.paidAt = c.getString(6); row.method = c.getString(7); row.status = c.getString(8);
                row.reversedAt = c.getString(9); row.reversalNote = c.getString(10); row.periodBaseDate = c.getString(11);
                row.rentComponentCents = c.getLong(12); row.propertyComponentCents = c.getLong(13); row.waterComponentCents = c.getLong(14); row.electricComponentCents = c.getLong(15); row.otherComponentCents = c.getLong(16); row.waterReadingMilli = c.getLong(17); row.electricReadingMilli = c.getLong(18); row.otherNote = c.getString(19);
                out.add(row);
            }
        }
        return out;
    }

    public static final class SettlementRow {
        public long id, leaseId, amountCents;
        public String type, createdAt, note, roomNo, tenantName;
    }

    public List<SettlementRow> listSettlementsForRoom(long roomId, int limit) {
        List<SettlementRow> out = new ArrayList<>();
        // The same clamped limit and inner joins apply here, ordered by creation time and then id.
        String sql = "SELECT e.id,e.lease_id,e.type,e.amount_cents,e.created_at,COALESCE(e.note,''),r.room_no,t.name FROM settlement_events e JOIN leases l ON l.id=e.lease_id " +
                "JOIN rooms r ON r.id=l.room_id JOIN tenants t ON t.id=l.tenant_id WHERE r.id=? ORDER BY e.created_at DESC,e.id DESC LIMIT " + Math.max(1, limit);
        try (Cursor c = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(roomId)})) {
            while (c.moveToNext()) {
                SettlementRow row = new SettlementRow();
                row.id = c.getLong(0); row.leaseId = c.getLong(1); row.type = c.getString(2);
                row.amountCents = c.getLong(3); row.createdAt = c.getString(4); row.note = c.getString(5);
                row.roomNo = c.getString(6); row.tenantName = c.getString(7);
                out.add(row);
            }
        }
        return out;
    }

    public static final class TenantRow {
        public long id, leaseId; public String name, gender, idNumber, idAddress, wechat, wechatNote, phone; public boolean primary, active;
    }
    public static final class TenantInput {
        public long tenantId = 0; public String name = "", gender = "", idNumber = "", idAddress = "", wechat = "", wechatNote = "", phone = "";
    }

    public void updateTenantIdentityAddress(long tenantId, String address) {
        // A non-positive id is a no-op. A null address is stored as an empty string.
        if (tenantId <= 0) return;
        ContentValues v = new ContentValues(); v.put("id_address", address == null ? "" : address.trim());
        getWritableDatabase().update("tenants", v, "id=?", new String[]{String.valueOf(tenantId)}); backupNow();
    }

    public List<TenantRow> listTenantsForLease(long leaseId, boolean includeInactive) {
        List<TenantRow> out = new ArrayList<>();
        // The primary tenant comes first, then tenants in the order they were added, with id as
        // the tiebreak.
        String sql = "SELECT t.id,lt.lease_id,lt.is_primary,lt.active,t.name,COALESCE(t.gender,''),COALESCE(t.id_number,''),COALESCE(t.id_address,''),COALESCE(t.wechat,''),COALESCE(t.wechat_note,''),COALESCE(t.phone,'') " +
                "FROM lease_tenants lt JOIN tenants t ON t.id=lt.tenant_id WHERE lt.lease_id=?" + (includeInactive ? "" : " AND lt.active=1") + " ORDER BY lt.is_primary DESC,lt.added_at,t.id";
        try (Cursor c = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(leaseId)})) {
            while (c.moveToNext()) {
                TenantRow r = new TenantRow(); r.id=c.getLong(0);r.leaseId=c.getLong(1);r.primary=c.getInt(2)==1;r.active=c.getInt(3)==1;r.name=c.getString(4);r.gender=c.getString(5);r.idNumber=c.getString(6);r.idAddress=c.getString(7);r.wechat=c.getString(8);r.wechatNote=c.getString(9);r.phone=c.getString(10); out.add(r);
            }
        }
        return out;
    }

    public void saveLeaseTenants(long leaseId, List<TenantInput> inputs, int primaryIndex) {
        LeaseRecord lease = getLease(leaseId);
        // All argument checks run before the transaction starts, so a rejected call writes
        // nothing.
        if (lease == null || !"ACTIVE".equals(lease.status)) throw new IllegalArgumentException("只能编辑当前租约的入住人员");
        if (inputs == null || inputs.isEmpty()) throw new IllegalArgumentException("至少保留一个入住租户");
        if (primaryIndex < 0 || primaryIndex >= inputs.size()) throw new IllegalArgumentException("请选择主联系人");
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            Set<Long> existing = new HashSet<>(); List<Long> submitted = new ArrayList<>();
            try (Cursor c = db.rawQuery("SELECT tenant_id FROM lease_tenants WHERE lease_id=? AND active=1", new String[]{String.valueOf(leaseId)})) { while(c.moveToNext()) existing.add(c.getLong(0)); }
            for (TenantInput in : inputs) {
                // A blank name throws inside the transaction, so every earlier input in this call
                // is rolled back.
                if (in == null || in.name == null || in.name.trim().isEmpty()) throw new IllegalArgumentException("租户姓名不能为空");
                ContentValues tv=new ContentValues(); tv.put("name", in.name.trim()); tv.put("gender", in.gender == null ? "" : in.gender.trim()); tv.put("id_number", in.idNumber == null ? "" : in.idNumber.trim()); tv.put("id_address", in.idAddress == null ? "" : in.idAddress.trim()); tv.put("wechat", in.wechat == null ? "" : in.wechat.trim()); tv.put("wechat_note", in.wechatNote == null ? "" : in.wechatNote.trim()); tv.put("phone", in.phone == null ? "" : in.phone.trim()); tv.put("active", 1);
                long tid = in.tenantId;
                // Only tenants with an active link to this lease are updated in place. A positive
                // id that is unlinked or inactive here falls to the insert branch and creates a
                // new tenant row.
                if (tid > 0 && existing.contains(tid)) { db.update("tenants", tv, "id=?", new String[]{String.valueOf(tid)}); ContentValues lt=new ContentValues(); lt.put("active",1); lt.putNull("removed_at"); db.update("lease_tenants", lt, "lease_id=? AND tenant_id=?", new String[]{String.valueOf(leaseId),String.valueOf(tid)}); }
                else { tv.put("created_at", LocalDateTime.now().toString()); tid = db.insertOrThrow("tenants", null, tv); ContentValues lt=new ContentValues(); lt.put("lease_id",leaseId); lt.put("tenant_id",tid); lt.put("is_primary",0); lt.put("active",1); lt.put("added_at",LocalDateTime.now().toString()); db.insertOrThrow("lease_tenants", null, lt); }
                submitted.add(tid);
            }
            // Tenants left out of the input are detached. Both the link and the tenant row are
            // marked inactive, and the link keeps its removal time.
            String now=LocalDateTime.now().toString(); for(long old:existing){ if(submitted.contains(old)) continue; ContentValues lt=new ContentValues(); lt.put("active",0); lt.put("is_primary",0); lt.put("removed_at",now); db.update("lease_tenants",lt,"lease_id=? AND tenant_id=?",new String[]{String.valueOf(leaseId),String.valueOf(old)}); ContentValues t=new ContentValues(); t.put("active",0); db.update("tenants",t,"id=?",new String[]{String.valueOf(old)}); }
            // All primaries are cleared first, so exactly one link ends up primary.
            ContentValues reset=new ContentValues(); reset.put("is_primary",0); db.update("lease_tenants",reset,"lease_id=?",new String[]{String.valueOf(leaseId)});
            // submitted holds one id per input in input order, so primaryIndex picks the matching
            // tenant.
            long primaryId=submitted.get(primaryIndex); ContentValues primary=new ContentValues(); primary.put("is_primary",1); primary.put("active",1); primary.putNull("removed_at"); db.update("lease_tenants",primary,"lease_id=? AND tenant_id=?",new String[]{String.valueOf(leaseId),String.valueOf(primaryId)});
            // leases.tenant_id is kept equal to the chosen primary tenant.
            ContentValues lease2=new ContentValues(); lease2.put("tenant_id",primaryId); db.update("leases",lease2,"id=?",new String[]{String.valueOf(leaseId)}); db.setTransactionSuccessful();
        } finally { db.endTransaction(); } backupNow();
    }

}

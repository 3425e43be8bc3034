package com.elteren.rentmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

public final class DbHelper extends SQLiteOpenHelper {
    private final Context appContext;

    /**
     * 清空在租合同的附件、租客证件与合同媒体，以及房源展示媒体和封面设置，保留合同记录本身。
     * 同时删除对应文件。返回清除的文件数。
     */
    public int clearEditableManagedDocumentsKeepArchives() {
        SQLiteDatabase db = getWritableDatabase();
        // Paths must be read before the deletes, because the rows that name the files are removed
        // in the transaction. Attachment and evidence paths are kept apart because each list goes
        // to its own store.
        List<String> paths = new ArrayList<>();
        List<String> evidencePaths = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT d.relative_path FROM lease_document_files d JOIN leases l ON l.id=d.lease_id WHERE l.status='ACTIVE'", null)) {
            while (c.moveToNext()) paths.add(c.getString(0));
        }
        try (Cursor c = db.rawQuery("SELECT d.relative_path FROM tenant_document_files d WHERE d.tenant_id IN (SELECT lt.tenant_id FROM lease_tenants lt JOIN leases l ON l.id=lt.lease_id WHERE l.status='ACTIVE')", null)) {
            while (c.moveToNext()) paths.add(c.getString(0));
        }
        try (Cursor c = db.rawQuery("SELECT m.relative_path FROM lease_media m JOIN leases l ON l.id=m.lease_id WHERE l.status='ACTIVE'", null)) {
            while (c.moveToNext()) evidencePaths.add(c.getString(0));
        }
        try (Cursor c = db.rawQuery("SELECT relative_path FROM room_listing_media", null)) {
            while (c.moveToNext()) evidencePaths.add(c.getString(0));
        }
        // The count is the number of path rows read, not the number of files the stores actually
        // removed.
        int deleted = paths.size() + evidencePaths.size();
        db.beginTransaction();
        try {
            db.delete("lease_document_files",
                "lease_id IN (SELECT id FROM leases WHERE status='ACTIVE')",
                null);
            // Any tenant linked to an ACTIVE lease loses all of their documents, including
            // documents that also belong to that tenant's archived leases.
            db.delete("tenant_document_files",
                "tenant_id IN (SELECT lt.tenant_id FROM lease_tenants lt JOIN leases l ON l.id=lt.lease_id WHERE l.status='ACTIVE')",
                null);
            db.delete("lease_media", "lease_id IN (SELECT id FROM leases WHERE status='ACTIVE')", null);
            // Listing media is cleared for every room, whatever the lease status. Contract rows
            // themselves are never touched.
            db.delete("room_listing_media", null, null);
            // Removes every settings row whose key matches the room_cover_% LIKE pattern.
            db.delete("settings", "key LIKE ?", new String[]{"room_cover_%"});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Files are removed only after the transaction commits. If a delete throws, endTransaction
        // rolls the rows back and the exception skips this loop, so no remaining row points at a
        // file that is gone.
        for (String p : paths) AttachmentStore.delete(appContext, p);
        for (String p : evidencePaths) EvidenceStore.delete(appContext, p);
        backupNow();
        return deleted;
    }

    /**
     * Day and time values are stored without any range check.
     */
    public long addReminderRule(long leaseId, int daysBefore, int hour, int minute) {
        ContentValues cv = new ContentValues();
        cv.put("lease_id", leaseId);
        cv.put("days_before", daysBefore);
        cv.put("hour", hour);
        cv.put("minute", minute);
        cv.put("enabled", 1);
        // insertOrThrow throws on a constraint failure instead of returning -1. New rules always
        // start enabled.
        long id = getWritableDatabase().insertOrThrow("reminder_rules", null, cv);
        backupNow();
        return id;
    }

    public void deleteReminderRule(long id) {
        // A backup is made even when no row matched.
        getWritableDatabase().delete("reminder_rules", "id=?", new String[]{String.valueOf(id)});
        backupNow();
    }

    public boolean updateReminderRule(long id, int daysBefore, int hour, int minute) {
        ContentValues cv = new ContentValues();
        cv.put("days_before", daysBefore);
        cv.put("hour", hour);
        cv.put("minute", minute);
        // Only an update of exactly one row counts as a change. The enabled flag is left as it
        // was.
        boolean changed = getWritableDatabase().update("reminder_rules", cv, "id=?", new String[]{String.valueOf(id)}) == 1;
        if (changed) backupNow();
        return changed;
    }

    public List<ReminderRule> reminderRules(long leaseId) {
        List<ReminderRule> out = new ArrayList<>();
        // Only enabled rules are returned. The largest daysBefore comes first, which is the
        // earliest reminder before the due date, and then the rules follow by time of day.
        try (Cursor c = getReadableDatabase().rawQuery(
            "SELECT id,lease_id,days_before,hour,minute FROM reminder_rules WHERE lease_id=? AND enabled=1 ORDER BY days_before DESC,hour,minute",
            new String[]{String.valueOf(leaseId)})) {
            while (c.moveToNext()) {
                ReminderRule rr = new ReminderRule();
                rr.id = c.getLong(0);
                rr.leaseId = c.getLong(1);
                rr.daysBefore = c.getInt(2);
                rr.hour = c.getInt(3);
                rr.minute = c.getInt(4);
                out.add(rr);
            }
        }
        return out;
    }

    public boolean recordReminderHistory(long leaseId, String eventType, String referenceDate, String detail, String eventKey) {
        // Rejects a non-positive lease id and a blank type or key before any database work.
        if (leaseId <= 0 || eventType == null || eventType.trim().isEmpty() || eventKey == null || eventKey.trim().isEmpty()) return false;
        String roomNo = "";
        String tenantName = "";
        // Room number and tenant name are copied into the history row, so the entry keeps the
        // values from the time it fired. With no tenant, the name is ''. With no matching lease,
        // both stay empty and the row is still inserted.
        try (Cursor c = getReadableDatabase().rawQuery(
            "SELECT r.room_no,COALESCE(t.name,'') FROM leases l JOIN rooms r ON r.id=l.room_id LEFT JOIN tenants t ON t.id=l.tenant_id WHERE l.id=?",
            new String[]{String.valueOf(leaseId)})) {
            if (c.moveToFirst()) {
                roomNo = c.getString(0);
                tenantName = c.getString(1);
            }
        }
        ContentValues cv = new ContentValues();
        cv.put("lease_id", leaseId);
        cv.put("room_no", roomNo == null ? "" : roomNo);
        cv.put("tenant_name", tenantName == null ? "" : tenantName);
        cv.put("event_type", eventType.trim());
        cv.put("reference_date", referenceDate == null ? "" : referenceDate);
        // LocalDateTime.toString drops zero seconds, so the value is "yyyy-MM-ddTHH:mm" or
        // "yyyy-MM-ddTHH:mm:ss". A shorter value is a prefix of a longer one, so text ordering on
        // triggered_at still follows time.
        cv.put("triggered_at", LocalDateTime.now().withNano(0).toString());
        cv.put("detail", detail == null ? "" : detail);
        cv.put("event_key", eventKey.trim());
        // An empty read_at marks the entry unread. The queries below treat NULL the same way.
        cv.put("read_at", "");
        // CONFLICT_IGNORE makes a rejected row return -1 instead of throwing. A repeated event is
        // then reported as false, and no backup is made.
        boolean inserted = getWritableDatabase().insertWithOnConflict("reminder_history", null, cv, SQLiteDatabase.CONFLICT_IGNORE) > 0;
        if (inserted) backupNow();
        return inserted;
    }

    public List<ReminderHistory> listReminderHistory(int limit) {
        List<ReminderHistory> out = new ArrayList<>();
        // Clamps the limit to 1..2000: 0 gives 1 and 5000 gives 2000. Because it is an int,
        // concatenating it into LIMIT cannot inject SQL.
        int safeLimit = Math.max(1, Math.min(2000, limit));
        // Unread entries come first, then the newest. id breaks ties between entries with the same
        // timestamp.
        try (Cursor c = getReadableDatabase().rawQuery(
            "SELECT id,lease_id,room_no,COALESCE(tenant_name,''),event_type,COALESCE(reference_date,''),triggered_at,COALESCE(detail,''),COALESCE(read_at,'') FROM reminder_history ORDER BY CASE WHEN COALESCE(read_at,'')='' THEN 0 ELSE 1 END,triggered_at DESC,id DESC LIMIT " + safeLimit,
            null)) {
            while (c.moveToNext()) {
                ReminderHistory h = new ReminderHistory();
                h.id = c.getLong(0);
                h.leaseId = c.getLong(1);
                h.roomNo = c.getString(2);
                h.tenantName = c.getString(3);
                h.eventType = c.getString(4);
                h.referenceDate = c.getString(5);
                h.triggeredAt = c.getString(6);
                h.detail = c.getString(7);
                h.readAt = c.getString(8);
                out.add(h);
            }
        }
        return out;
    }

    public int reminderHistoryCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM reminder_history", null)) {
            // COUNT(*) always returns a row. The 0 fallback only guards against a cursor with no
            // rows.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public int unreadReminderHistoryCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM reminder_history WHERE COALESCE(read_at,'')=''", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public boolean markReminderHistoryRead(long id) {
        ContentValues cv = new ContentValues();
        cv.put("read_at", LocalDateTime.now().withNano(0).toString());
        // The update matches only unread rows, so the first read time is kept. It returns false
        // for an id that is missing or already read.
        boolean changed = getWritableDatabase().update("reminder_history", cv, "id=? AND COALESCE(read_at,'')=''", new String[]{String.valueOf(id)}) > 0;
        if (changed) backupNow();
        return changed;
    }

    public int markAllReminderHistoryRead() {
        ContentValues cv = new ContentValues();
        cv.put("read_at", LocalDateTime.now().withNano(0).toString());
        // Returns the number of rows newly marked read. It backs up only when that number is
        // positive.
        int changed = getWritableDatabase().update("reminder_history", cv, "COALESCE(read_at,'')=''", null);
        if (changed > 0) backupNow();
        return changed;
    }

    public boolean deleteReminderHistory(long id) {
        boolean deleted = getWritableDatabase().delete("reminder_history", "id=?", new String[]{String.valueOf(id)}) > 0;
        if (deleted) backupNow();
        return deleted;
    }

    public List<PaymentRow> listPayments(int limit) {
        List<PaymentRow> out = new ArrayList<>();
        // The inner joins leave out any payment whose lease, room or tenant row is missing. A NULL
        // status counts as ACTIVE, and reversed payments are included. A missing meter reading
        // becomes -1. The limit has a floor of 1 and no ceiling.
        String sql = "SELECT p.id,p.lease_id,p.amount_cents,r.room_no,t.name,p.due_date,p.paid_at,COALESCE(p.method,''),COALESCE(p.status,'ACTIVE'),COALESCE(p.reversed_at,''),COALESCE(p.reversal_note,''),p.period_base_date,COALESCE(p.rent_component_cents,0),COALESCE(p.property_component_cents,0),COALESCE(p.water_component_cents,0),COALESCE(p.electric_component_cents,0),COALESCE(p.other_component_cents,0),COALESCE(p.water_reading_milli,-1),COALESCE(p.electric_reading_milli,-1),COALESCE(p.other_note,'') FROM payments p JOIN leases l ON l.id=p.lease_id JOIN rooms r ON r.id=l.room_id JOIN tenants t ON t.id=l.tenant_id ORDER BY p.paid_at DESC LIMIT " + Math.max(1, limit);
        try (Cursor c = getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                PaymentRow row = new PaymentRow();
                row.id = c.getLong(0);
                row.leaseId = c.getLong(1);
                row.amountCents = c.getLong(2);
                row.roomNo = c.getString(3);
                row.tenantName = c.getString(4);
                row.dueDate = c.getString(5);
                row.paidAt = c.getString(6);
                row.method = c.getString(7);
                row.status = c.getString(8);
                row.reversedAt = c.getString(9);
                row.reversalNote = c.getString(10);
                row.periodBaseDate = c.getString(11);
                row.rentComponentCents = c.getLong(12);
                row.propertyComponentCents = c.getLong(13);
                row.waterComponentCents = c.getLong(14);
                row.electricComponentCents = c.getLong(15);
                row.otherComponentCents = c.getLong(16);
                row.waterReadingMilli = c.getLong(17);
                row.electricReadingMilli = c.getLong(18);
                row.otherNote = c.getString(19);
                out.add(row);
            }
        }
        return out;
    }

    public List<SettlementRow> listSettlements(int limit) {
        List<SettlementRow> out = new ArrayList<>();
        // Uses the same inner joins as listPayments. id orders events with equal created_at.
        String sql = "SELECT e.id,e.lease_id,e.type,e.amount_cents,e.created_at,COALESCE(e.note,''),r.room_no,t.name FROM settlement_events e JOIN leases l ON l.id=e.lease_id JOIN rooms r ON r.id=l.room_id JOIN tenants t ON t.id=l.tenant_id ORDER BY e.created_at DESC,e.id DESC LIMIT " + Math.max(1, limit);
        try (Cursor c = getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                SettlementRow row = new SettlementRow();
                row.id = c.getLong(0);
                row.leaseId = c.getLong(1);
                row.type = c.getString(2);
                row.amountCents = c.getLong(3);
                row.createdAt = c.getString(4);
                row.note = c.getString(5);
                row.roomNo = c.getString(6);
                row.tenantName = c.getString(7);
                out.add(row);
            }
        }
        return out;
    }

    public long paidTotal(YearMonth month) {
        // Matches the first seven characters of paid_at against YearMonth's "yyyy-MM" form, so
        // paid_at must start with an ISO date. A NULL status counts as active.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM payments WHERE substr(paid_at,1,7)=? AND COALESCE(status,'ACTIVE')='ACTIVE'", new String[]{month.toString()})) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /** Full year total (active payments only). */
    public long paidTotalYear(int year) {
        try (Cursor c = getReadableDatabase().rawQuery(
            "SELECT COALESCE(SUM(amount_cents),0) FROM payments WHERE substr(paid_at,1,4)=? AND COALESCE(status,'ACTIVE')='ACTIVE'",
            new String[]{String.valueOf(year)})) {
            // String.valueOf(year) must equal the first four characters of paid_at, so only
            // four-digit years match.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /** All-time collected total (active only). */
    public long paidTotalAll() {
        try (Cursor c = getReadableDatabase().rawQuery(
            "SELECT COALESCE(SUM(amount_cents),0) FROM payments WHERE COALESCE(status,'ACTIVE')='ACTIVE'",
            null)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /** Collected total since the same date N years ago; N <= 0 means all time. */
    public long paidTotalSinceYears(int years) {
        if (years <= 0) return paidTotalAll();
        // The lower bound is inclusive and compared on the first ten characters as ISO text. For
        // example, years=1 counts from the same day one year ago. minusYears turns Feb 29 into Feb
        // 28.
        String since = java.time.LocalDate.now().minusYears(years).toString();
        try (Cursor c = getReadableDatabase().rawQuery(
            "SELECT COALESCE(SUM(amount_cents),0) FROM payments WHERE substr(paid_at,1,10)>=? AND COALESCE(status,'ACTIVE')='ACTIVE'",
            new String[]{since})) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    public static final class TenantInput {
        public long tenantId = 0L;
        public String name = "";
        public String gender = "";
        public String idNumber = "";
        public String idAddress = "";
        public String wechat = "";
        public String wechatNote = "";
        public String phone = "";
    }

    public static final class PaymentRow {
        public long id;
        public long leaseId;
        public long amountCents;
        public String roomNo;
        public String tenantName;
        public String dueDate;
        public String paidAt;
        public String method;
        public String status;
        public String reversedAt;
        public String reversalNote;
        public String periodBaseDate;
        public long rentComponentCents;
        public long propertyComponentCents;
        public long waterComponentCents;
        public long electricComponentCents;
        public long otherComponentCents;
        public String otherNote;
        /**
         * listPayments never fills this field.
         */
        public long propertyCostCents;
        /**
         * -1 means no reading was recorded, matching the COALESCE(...,-1) in listPayments.
         */
        public long waterReadingMilli = -1;
        public long electricReadingMilli = -1;
    }

    public static final class SettlementRow {
        public long id;
        public long leaseId;
        public String type;
        public long amountCents;
        public String createdAt;
        public String note;
        public String roomNo;
        public String tenantName;
    }

    public static final class TenantRow {
        public long id;
        public long leaseId;
        public boolean active;
        public boolean primary;
        public String name;
        public String gender;
        public String idNumber;
        public String idAddress;
        public String wechat;
        public String wechatNote;
        public String phone;
    }

    public static final class LeaseDocument {
        public long id;
        public long leaseId;
        public String mimeType;
        public byte[] imageBlob;
        public String createdAt;
        public int sortOrder;
    }

    public static final class RoomMedia {
        public long id;
        public long roomId;
        public String mediaType;
        public String mimeType;
        public String relativePath;
        public String replacesSourcePath;
        public boolean inherited;
        public String sha256;
        public long sizeBytes;
        public String createdAt;
    }

    public static final class LeaseMedia {
        public long id;
        public long leaseId;
        public String mediaType;
        public String mimeType;
        public String relativePath;
        public String phase;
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
        public byte[] imageBlob;
        public String updatedAt;
    }

    public static final class RoomProfitability {
        public long roomId;
        public long rentAllCents;
        public long netRent12Cents;
        public long netRentAllCents;
        public long rentalCash12Cents;
        public long propertyCost12Cents;
        public long propertyCostAllCents;
        public long brokerFee12Cents;
        public long brokerFeeAllCents;
        public long maintenance12Cents;
        public long maintenanceAllCents;
        public long waterAllCents;
        public long electricAllCents;
        public long otherAllCents;
        public long propertyCollectedAllCents;
        public long marketValueCents;
        public long areaMilliSqm;
        /**
         * NaN means no yield has been computed. Test it with Double.isNaN, not with ==.
         */
        public double marketYieldPct = Double.NaN;
        public int currentVacancyDays;
        public int vacancyDays12;
        public int totalVacancyDays;
    }

    public static final class VacantRoom {
        public long id;
        public String roomNo;
        public String address;
    }

    public static final class RoomOverview {
        public long roomId;
        public String roomNo;
        public String address;
        public String status;
        public String currentTenant;
        public long currentLeaseId;
        public int currentVacancyDays;
        public LocalDate vacantSince;
        public int leaseCount;
        public String lastPaidAt;
        public long totalRentPaid;
        public long yearRentPaid;
        public LeaseRecord currentLease;
        public RoomProfitability profitability;
    }

    public static final class VacancyPeriod {
        public LocalDate start;
        public LocalDate end;
        public long days;
        public boolean current;
    }

    public static final class RoomYearSummary {
        public int year;
        public long rentCents;
        public long electricCents;
        public long waterCents;
        public long propertyCostCents;
        public long brokerFeeCents;
        public long maintenanceCents;
        public long otherCents;
        public long netRentCents;
        public int vacancyDays;
        public long propertyCollectedCents;
    }

    public static final class DurableLedgerRow {
        public String roomKey = "";
        public String roomLabel = "";
        public int year;
        public long rentCents;
        public long propertyCents;
        public long brokerCents;
        public long maintenanceCents;

        public long expenseCents() {
            return propertyCents + brokerCents + maintenanceCents;
        }

        /**
         * This can be negative when expenses exceed rent. Water, electric and other charges are
         * not part of the expense.
         */
        public long netCents() {
            return rentCents - expenseCents();
        }
    }

    public static final class RoomExpense {
        public long id;
        public long roomId;
        public String expenseDate;
        public String category;
        public long amountCents;
        public String note;
        public String createdAt;
    }

    public static final class ReminderRule {
        public long id;
        public long leaseId;
        public int daysBefore;
        public int hour;
        public int minute;
    }

    public static final class ReminderHistory {
        public long id;
        public long leaseId;
        public String roomNo;
        public String tenantName;
        public String eventType;
        public String referenceDate;
        public String triggeredAt;
        public String detail;
        public String readAt;

        /**
         * Treats null and "" as unread, the same as COALESCE(read_at,'')='' in the SQL.
         */
        public boolean unread() { return readAt == null || readAt.isEmpty(); }
    }

    public static final class DeletedBillView {
        public long roomId;
        public String roomNo = "";
        public String address = "";
        public String deletedAt = "";
        public int year;
    }
}

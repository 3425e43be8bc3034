package com.elteren.rentmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.time.LocalDate;
import java.time.LocalDateTime;

public final class DbHelper extends SQLiteOpenHelper {

    public long addTenantToLease(long leaseId, String name, String gender, String idNumber, String wechat, String wechatNote, String emergencyContact) {
        LeaseRecord lease = getLease(leaseId);
        // Only an ACTIVE lease takes new tenants. name must be non-null. Other null fields are
        // stored as "".
        if (lease == null || !"ACTIVE".equals(lease.status)) throw new IllegalArgumentException("只能给当前租约添加租户");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        long tenantId;
        try {
            ContentValues tenant = new ContentValues();
            tenant.put("name", name.trim()); tenant.put("gender", gender == null ? "" : gender.trim());
            tenant.put("id_number", idNumber == null ? "" : idNumber.trim()); tenant.put("wechat", wechat == null ? "" : wechat.trim());
            // The emergency contact is stored in the phone column.
            tenant.put("wechat_note", wechatNote == null ? "" : wechatNote.trim()); tenant.put("phone", emergencyContact == null ? "" : emergencyContact.trim());
            tenant.put("active", 1); tenant.put("created_at", LocalDateTime.now().toString());
            tenantId = db.insertOrThrow("tenants", null, tenant);
            ContentValues rel = new ContentValues();
            // A new tenant is never primary. Use setPrimaryTenant to change that.
            rel.put("lease_id", leaseId); rel.put("tenant_id", tenantId); rel.put("is_primary", 0);
            rel.put("active", 1); rel.put("added_at", LocalDateTime.now().toString()); db.insertOrThrow("lease_tenants", null, rel);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        // The backup runs only after a commit. A failed insert throws before this point.
        backupNow(); return tenantId;
    }

    public void updateTenant(long tenantId, String name, String gender, String idNumber, String wechat, String wechatNote, String emergencyContact) {
        ContentValues values = new ContentValues();
        // name must be non-null. Other null fields become "".
        values.put("name", name.trim()); values.put("gender", gender == null ? "" : gender.trim());
        values.put("id_number", idNumber == null ? "" : idNumber.trim()); values.put("wechat", wechat == null ? "" : wechat.trim());
        values.put("wechat_note", wechatNote == null ? "" : wechatNote.trim()); values.put("phone", emergencyContact == null ? "" : emergencyContact.trim());
        getWritableDatabase().update("tenants", values, "id=?", new String[]{String.valueOf(tenantId)});
        backupNow();
    }

    public boolean setPrimaryTenant(long leaseId, long tenantId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            try (Cursor c = db.rawQuery("SELECT 1 FROM lease_tenants WHERE lease_id=? AND tenant_id=? AND active=1", new String[]{String.valueOf(leaseId), String.valueOf(tenantId)})) {
                // Returning here rolls back without changes, since the tenant has no active link
                // to this lease.
                if (!c.moveToFirst()) return false;
            }
            ContentValues clear = new ContentValues(); clear.put("is_primary", 0);
            // Clears the flag on every row of the lease, including inactive ones, so at most the
            // chosen row ends up primary.
            db.update("lease_tenants", clear, "lease_id=?", new String[]{String.valueOf(leaseId)});
            ContentValues set = new ContentValues(); set.put("is_primary", 1);
            db.update("lease_tenants", set, "lease_id=? AND tenant_id=?", new String[]{String.valueOf(leaseId), String.valueOf(tenantId)});
            ContentValues lease = new ContentValues(); lease.put("tenant_id", tenantId);
            // Keeps leases.tenant_id equal to the tenant flagged primary.
            db.update("leases", lease, "id=?", new String[]{String.valueOf(leaseId)});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        backupNow(); return true;
    }

    public boolean removeTenantFromLease(long leaseId, long tenantId) {
        LeaseRecord lease = getLease(leaseId);
        // The lease's own tenant_id, the primary, cannot be removed. Another primary must be set
        // first.
        if (lease == null || lease.tenantId == tenantId) return false;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        boolean ok = false;
        try {
            ContentValues rel = new ContentValues(); rel.put("active", 0); rel.put("removed_at", LocalDateTime.now().toString());
            // Exactly one active link must change. Otherwise nothing is committed and no backup
            // runs.
            if (db.update("lease_tenants", rel, "lease_id=? AND tenant_id=? AND active=1", new String[]{String.valueOf(leaseId), String.valueOf(tenantId)}) == 1) {
                ContentValues tenant = new ContentValues(); tenant.put("active", 0);
                db.update("tenants", tenant, "id=?", new String[]{String.valueOf(tenantId)});
                db.setTransactionSuccessful(); ok = true;
            }
        } finally { db.endTransaction(); }
        if (ok) backupNow(); return ok;
    }

    public boolean hasRoomLockPassword(long roomId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(lock_admin_password,'') FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
            // Only tests that the stored value is non-empty. It does not decrypt.
            return c.moveToFirst() && !c.getString(0).isEmpty();
        }
    }

    public String getRoomLockPassword(long roomId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(lock_admin_password,'') FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
            // A missing room gives "" without calling decryptSecret.
            return c.moveToFirst() ? SecurityUtil.decryptSecret(c.getString(0)) : "";
        }
    }

    public void setRoomLockPassword(long roomId, String password) {
        // Null or blank input is encrypted as "" rather than stored as NULL.
        ContentValues vals = new ContentValues(); vals.put("lock_admin_password", SecurityUtil.encryptSecret(password == null ? "" : password.trim()));
        getWritableDatabase().update("rooms", vals, "id=?", new String[]{String.valueOf(roomId)});
        backupNow();
    }

    public boolean hasRoomTemporaryPassword(long roomId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(temp_lock_password,'') FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
            return c.moveToFirst() && !c.getString(0).isEmpty();
        }
    }

    public String getRoomTemporaryPassword(long roomId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(temp_lock_password,'') FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
            return c.moveToFirst() ? SecurityUtil.decryptSecret(c.getString(0)) : "";
        }
    }

    /**
     * Returns {note, expiry}. Each is "" when unset or when the room does not exist.
     */
    public String[] getRoomTemporaryPasswordMeta(long roomId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(temp_lock_note,''),COALESCE(temp_lock_expires_at,'') FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
            if (c.moveToFirst()) return new String[]{c.getString(0), c.getString(1)};
            return new String[]{"", ""};
        }
    }

    public void setRoomTemporaryPassword(long roomId, String password, String note, String expiresDate) {
        ContentValues vals = new ContentValues();
        String value = password == null ? "" : password.trim();
        // A blank password clears the password, note and expiry together.
        if (value.isEmpty()) {
            vals.putNull("temp_lock_password");
            vals.putNull("temp_lock_note");
            vals.putNull("temp_lock_expires_at");
        } else {
            vals.put("temp_lock_password", SecurityUtil.encryptSecret(value));
            vals.put("temp_lock_note", note == null ? "" : note.trim());
            // A blank expiry is stored as NULL. Otherwise the trimmed text is stored without
            // checking its format.
            if (expiresDate == null || expiresDate.trim().isEmpty()) vals.putNull("temp_lock_expires_at");
            else vals.put("temp_lock_expires_at", expiresDate.trim());
        }
        getWritableDatabase().update("rooms", vals, "id=?", new String[]{String.valueOf(roomId)});
        backupNow();
    }

    private static long usageCharge(long previous, long current, long unitPrice) {
        // 任一表数为负或单价不为正时不计费；金额按千分之一单位四舍五入。
        if (current < 0 || previous < 0 || unitPrice <= 0) return 0;
        if (current < previous) throw new IllegalArgumentException("本次表数不能小于上次表数");
        long usage = current - previous; // milli-unit
        // Rounds half up to whole cents: 12345 milli-units at 150 cents is 1851750, plus 500 is
        // 1852250, and floorDiv by 1000 gives 1852. An overflowing product throws
        // ArithmeticException instead of wrapping.
        return Math.floorDiv(Math.addExact(Math.multiplyExact(usage, unitPrice), 500), 1000);
    }

    public boolean markPaid(long leaseId, LocalDate baseDate, String method) {
        // -1 readings mean no meter reading was taken, so no usage is charged and the stored
        // readings stay put.
        return markPaid(leaseId, baseDate, method, -1, -1, 0, "");
    }

    public boolean markPaid(long leaseId, LocalDate baseDate, String method, long waterMilli, long electricMilli, long extraCents, String extraNote) {
        LeaseRecord lease = getLease(leaseId);
        // The caller must pass the exact period it showed. A stale baseDate returns false, so a
        // period cannot be collected twice.
        if (lease == null || !"ACTIVE".equals(lease.status) || baseDate == null || !lease.nextBaseDate.equals(baseDate) || extraCents < 0 || !lease.hasNextRentDue()) return false;
        if (waterMilli >= 0 && lease.waterReadingMilli >= 0 && waterMilli < lease.waterReadingMilli) throw new IllegalArgumentException("本次水表数不能小于上次表数");
        if (electricMilli >= 0 && lease.electricReadingMilli >= 0 && electricMilli < lease.electricReadingMilli) throw new IllegalArgumentException("本次电表数不能小于上次表数");

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        boolean changed = false;
        try {
            long cyclesRent = Math.multiplyExact(lease.rentCents, Math.max(1, lease.cycleMonths));
            // When an area or a property unit price is set, water and electric are not charged.
            // The stored meter readings are also left where they are (see the lv updates below).
            boolean metered = lease.areaMilliSqm > 0 || lease.propertyUnitPriceCents > 0;
            long waterChange = metered ? 0 : usageCharge(lease.waterReadingMilli, waterMilli, lease.waterPriceCents);
            long electricChange = metered ? 0 : usageCharge(lease.electricReadingMilli, electricMilli, lease.electricPriceCents);
            // 物业费只记入 property_cost_cents，不计入本次收款总额。
            long propertyAmount = lease.rentIncludesProperty ? Math.multiplyExact(lease.propertyFeeCents, Math.max(1, lease.cycleMonths)) : 0L;
            // The total is rent for all cycles plus water, electric and extra. propertyAmount is
            // kept out of it. For example, 150000 rent with cycleMonths 3 gives 450000 before
            // usage. A cycleMonths below 1 counts as 1.
            long total = Math.addExact(Math.addExact(cyclesRent, 0L), Math.addExact(Math.addExact(waterChange, electricChange), extraCents));

            ContentValues pay = new ContentValues();
            pay.put("lease_id", leaseId); pay.put("period_base_date", lease.nextBaseDate.toString()); pay.put("due_date", lease.dueDate().toString());
            pay.put("amount_cents", total); pay.put("paid_at", LocalDateTime.now().toString());
            pay.put("method", method == null || method.trim().isEmpty() ? lease.payMethod : method); pay.put("note", "");
            pay.put("status", "ACTIVE"); pay.putNull("reversed_at"); pay.putNull("reversal_note");
            pay.put("rent_component_cents", cyclesRent); pay.put("property_component_cents", 0L);
            pay.put("water_component_cents", waterChange); pay.put("electric_component_cents", electricChange);
            pay.put("other_component_cents", extraCents); pay.put("property_cost_cents", propertyAmount);
            pay.put("water_reading_milli", waterMilli); pay.put("electric_reading_milli", electricMilli);
            pay.put("previous_water_reading_milli", lease.waterReadingMilli); pay.put("previous_electric_reading_milli", lease.electricReadingMilli);
            pay.put("other_note", extraNote == null ? "" : extraNote.trim());
            // CONFLICT_IGNORE gives -1 when the insert is ignored. The only row reused then is a
            // REVERSED payment for the same lease and period.
            long rowId = db.insertWithOnConflict("payments", null, pay, SQLiteDatabase.CONFLICT_IGNORE);
            if (rowId < 0) {
                int revived = db.update("payments", pay,
                        "lease_id=? AND period_base_date=? AND status='REVERSED'",
                        new String[]{String.valueOf(leaseId), lease.nextBaseDate.toString()});
                // Returning here skips setTransactionSuccessful, so nothing is committed.
                if (revived != 1) return false;
            }

            ContentValues lv = new ContentValues();
            lv.put("next_base_date", RentDateCalculator.nextBaseDate(lease.nextBaseDate, lease.cycleMonths, lease.baseDay).toString());
            if (!metered && waterMilli >= 0) lv.put("water_reading_milli", waterMilli);
            if (!metered && electricMilli >= 0) lv.put("electric_reading_milli", electricMilli);
            // 乐观并发：只有数据库中的 next_base_date 仍是本次读取到的周期，才允许把租约推进。
            int updated = db.update("leases", lv, "id=? AND next_base_date=?", new String[]{String.valueOf(leaseId), baseDate.toString()});
            if (updated == 1) { db.setTransactionSuccessful(); changed = true; }
        } finally { db.endTransaction(); }
        if (changed) backupNow();
        return changed;
    }

    /**
     * 退租结算以租约 ID 为事务边界，原子写入押金退款/扣除事件、租约结束状态、房间状态和锁定媒体。
     */
    public boolean moveOutWithSettlement(long leaseId, boolean noDeduction, long refundCents, long deductCents, String remark) {
        // Uses today as the move-out date and records no move-out readings.
        return moveOutWithSettlement(leaseId, noDeduction, refundCents, deductCents, remark, LocalDate.now());
    }

    public boolean moveOutWithSettlement(long leaseId, boolean noDeduction, long refundCents, long deductCents, String remark, LocalDate moveOutDate) {
        return moveOutWithSettlement(leaseId, noDeduction, refundCents, deductCents, remark, moveOutDate, -1, -1);
    }

    public boolean moveOutWithSettlement(long leaseId, boolean noDeduction, long refundCents, long deductCents, String remark, LocalDate moveOutDate, long moveOutWaterMilli, long moveOutElectricMilli) {
        LeaseRecord lease = getLease(leaseId);
        if (lease == null || !"ACTIVE".equals(lease.status)) return false;
        if (refundCents < 0 || deductCents < 0 || moveOutDate == null) return false;
        if (moveOutWaterMilli >= 0 && (lease.waterReadingMilli >= 0 && moveOutWaterMilli < lease.waterReadingMilli)) throw new IllegalArgumentException("退租水表不能小于入住底表");
        if (moveOutElectricMilli >= 0 && (lease.electricReadingMilli >= 0 && moveOutElectricMilli < lease.electricReadingMilli)) throw new IllegalArgumentException("退租电表不能小于入住底表");
        // The move-out date may not be after today or before the contract start.
        if (moveOutDate.isAfter(LocalDate.now())) return false; // 退租日不能晚于今天，也不能早于合同开始日。
        if (lease.contractStartDate != null && moveOutDate.isBefore(lease.contractStartDate)) return false;
        // 押金账户：已收 = 退款 + 扣除。退租时不得超额退款，也必须把全部押金对账到该租约。
        if (refundCents + deductCents != lease.depositCents) return false;

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        boolean ok = false;
        try {
            String now = java.time.LocalDateTime.now().toString();
            if (refundCents > 0) {
                ContentValues refund = new ContentValues();
                refund.put("lease_id", leaseId);
                refund.put("type", "DEPOSIT_REFUND");
                refund.put("amount_cents", refundCents);
                refund.put("created_at", now);
                refund.put("note", remark == null ? "" : remark.trim());
                db.insertOrThrow("settlement_events", null, refund);
            }
            if (deductCents > 0) {
                ContentValues deduct = new ContentValues();
                deduct.put("lease_id", leaseId);
                deduct.put("type", "DEPOSIT_DEDUCTION");
                deduct.put("amount_cents", deductCents);
                deduct.put("created_at", now);
                deduct.put("note", remark == null ? "" : remark.trim());
                db.insertOrThrow("settlement_events", null, deduct);
            }
            ContentValues end = new ContentValues();
            end.put("status", "ENDED");
            end.put("end_date", moveOutDate.toString());
            if (moveOutWaterMilli >= 0) end.put("move_out_water_reading_milli", moveOutWaterMilli);
            if (moveOutElectricMilli >= 0) end.put("move_out_electric_reading_milli", moveOutElectricMilli);
            // The status is checked again inside the transaction. If the lease is no longer
            // ACTIVE, the deposit events above are not committed.
            int changed = db.update("leases", end, "id=? AND status='ACTIVE'", new String[]{String.valueOf(leaseId)});
            if (changed == 1) {
                ContentValues lock = new ContentValues();
                lock.put("locked", 1);
                db.update("lease_media", lock, "lease_id=?", new String[]{String.valueOf(leaseId)});
                ContentValues room = new ContentValues();
                room.put("status", "VACANT");
                db.update("rooms", room, "id=?", new String[]{String.valueOf(lease.roomId)});
                ContentValues rel = new ContentValues(); rel.put("active", 0); rel.put("removed_at", now);
                db.update("lease_tenants", rel, "lease_id=? AND active=1", new String[]{String.valueOf(leaseId)});
                ContentValues ten = new ContentValues(); ten.put("active", 0);
                // Deactivates every tenant ever linked to this lease, including ones already
                // removed.
                db.update("tenants", ten, "id IN (SELECT tenant_id FROM lease_tenants WHERE lease_id=?)", new String[]{String.valueOf(leaseId)});
                db.setTransactionSuccessful();
                ok = true;
            }
        } finally {
            db.endTransaction();
        }
        if (ok) backupNow();
        return ok;
    }

    /** 冲正保留原账单，不制造负金额；后续允许按租约表数和正式规则重新收款。 */
    public boolean reversePayment(long paymentId, String reason) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long leaseId; LocalDate previousBase; String paymentStatus; String leaseStatus; LocalDate currentBase; int cycleMonths; int baseDay;
            long prevWater; long prevElectric;
            try (Cursor c = db.rawQuery("SELECT p.lease_id,p.period_base_date,p.status,l.status,l.next_base_date,l.cycle_months,l.base_day,COALESCE(p.previous_water_reading_milli,-1),COALESCE(p.previous_electric_reading_milli,-1) FROM payments p JOIN leases l ON l.id=p.lease_id WHERE p.id=?", new String[]{String.valueOf(paymentId)})) {
                if (!c.moveToFirst()) return false;
                leaseId=c.getLong(0); previousBase=LocalDate.parse(c.getString(1)); paymentStatus=c.getString(2); leaseStatus=c.getString(3);
                currentBase=LocalDate.parse(c.getString(4)); cycleMonths=c.getInt(5); baseDay=c.getInt(6); prevWater=c.getLong(7); prevElectric=c.getLong(8);
            }
            if (!"ACTIVE".equals(paymentStatus) || !"ACTIVE".equals(leaseStatus)) return false;
            // Only the latest payment can be reversed. The lease must sit exactly one cycle past
            // this payment's period.
            LocalDate expectedAdvancedBase = RentDateCalculator.nextBaseDate(previousBase, cycleMonths, baseDay);
            if (!currentBase.equals(expectedAdvancedBase)) return false;

            ContentValues pv = new ContentValues();
            pv.put("status", "REVERSED"); pv.put("reversed_at", LocalDateTime.now().toString()); pv.put("reversal_note", reason == null ? "" : reason.trim());
            // Reversal runs once. A second call finds no ACTIVE row and rolls back.
            if (db.update("payments", pv, "id=? AND status='ACTIVE'", new String[]{String.valueOf(paymentId)}) != 1) return false;

            ContentValues lv = new ContentValues(); lv.put("next_base_date", previousBase.toString());
            // Restores the readings from before this payment. It writes -1 when none were
            // recorded.
            lv.put("water_reading_milli", prevWater);
            lv.put("electric_reading_milli", prevElectric);
            // Any early return inside the try leaves the transaction unmarked, so endTransaction
            // rolls back the status change as well.
            if (db.update("leases", lv, "id=? AND next_base_date=?", new String[]{String.valueOf(leaseId), expectedAdvancedBase.toString()}) != 1) return false;
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        backupNow();
        return true;
    }

}

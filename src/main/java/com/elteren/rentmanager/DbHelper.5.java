package com.elteren.rentmanager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

public final class DbHelper extends SQLiteOpenHelper {

    /**
     * The "All" fields span the room's whole history, and the "12" fields span the trailing year.
     * Money is in cents, and the area is in thousandths of a square metre.
     */
    public static final class RoomProfitability {
        public long roomId;
        public long rentAllCents;
        public long propertyCollectedAllCents;
        public long waterAllCents;
        public long electricAllCents;
        public long otherAllCents;
        public long brokerFeeAllCents;
        public long maintenanceAllCents;
        public long netRentAllCents;
        public long marketValueCents;
        public double marketYieldPct = Double.NaN;
        public long rentalCash12Cents;
        public long propertyCostAllCents;
        public long propertyCost12Cents;
        public long brokerFee12Cents;
        public long maintenance12Cents;
        public long netRent12Cents;
        public int vacancyDays12;
        public int currentVacancyDays;
        public int totalVacancyDays;
        public long areaMilliSqm;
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
        public long currentLeaseId;
        public String currentTenant;
        public LeaseRecord currentLease;
        public long totalRentPaid;
        public String lastPaidAt;
        public long yearRentPaid;
        public int leaseCount;
        public int currentVacancyDays;
        public LocalDate vacantSince;
        public RoomProfitability profitability;
    }

    /**
     * current marks the period that is still open.
     */
    public static final class VacancyPeriod {
        public LocalDate start;
        public LocalDate end;
        public long days;
        public boolean current;
    }

    public LeaseRecord getActiveLeaseForRoom(long roomId) {
        SQLiteDatabase db = getReadableDatabase();
        // If a room has several ACTIVE leases, the highest id wins. The column order must stay
        // identical to listLeasesForRoom, because map reads both by position. Missing meter
        // readings come back as -1, missing amounts as 0 and a missing rent_includes_property as
        // 1.
        try (Cursor cursor = db.rawQuery("SELECT l.id,r.id,t.id,r.room_no,COALESCE(r.address,''),t.name,COALESCE(t.wechat,''),COALESCE(t.wechat_note,''),COALESCE(t.phone,''),l.rent_cents,l.deposit_cents,COALESCE(l.pay_method,''),l.cycle_months,l.next_base_date,l.base_day,l.advance_days,l.reminder_hour,l.reminder_minute,l.status,l.contract_start_date,l.contract_end_date,l.end_date,COALESCE(t.gender,''),COALESCE(t.id_number,''),COALESCE(l.deposit_months,0),COALESCE(l.property_fee_cents,0),COALESCE(l.rent_includes_property,1),COALESCE(l.water_price_cents,0),COALESCE(l.electric_price_cents,0),COALESCE(l.water_reading_milli,-1),COALESCE(l.electric_reading_milli,-1),COALESCE(l.broker_fee_cents,0),COALESCE(r.area_milli_sqm,0),COALESCE(l.property_unit_price_cents,0),COALESCE(l.move_out_water_reading_milli,-1),COALESCE(l.move_out_electric_reading_milli,-1),COALESCE(t.id_address,'') FROM leases l JOIN rooms r ON r.id=l.room_id JOIN tenants t ON t.id=l.tenant_id WHERE l.room_id=? AND l.status='ACTIVE' ORDER BY l.id DESC LIMIT 1", new String[]{String.valueOf(roomId)})) {
            if (cursor.moveToFirst()) return map(cursor);
            return null;
        }
    }

    public List<LeaseRecord> listLeasesForRoom(long roomId) {
        List<LeaseRecord> rows = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT l.id,r.id,t.id,r.room_no,COALESCE(r.address,''),t.name,COALESCE(t.wechat,''),COALESCE(t.wechat_note,''),COALESCE(t.phone,''),l.rent_cents,l.deposit_cents,COALESCE(l.pay_method,''),l.cycle_months,l.next_base_date,l.base_day,l.advance_days,l.reminder_hour,l.reminder_minute,l.status,l.contract_start_date,l.contract_end_date,l.end_date,COALESCE(t.gender,''),COALESCE(t.id_number,''),COALESCE(l.deposit_months,0),COALESCE(l.property_fee_cents,0),COALESCE(l.rent_includes_property,1),COALESCE(l.water_price_cents,0),COALESCE(l.electric_price_cents,0),COALESCE(l.water_reading_milli,-1),COALESCE(l.electric_reading_milli,-1),COALESCE(l.broker_fee_cents,0),COALESCE(r.area_milli_sqm,0),COALESCE(l.property_unit_price_cents,0),COALESCE(l.move_out_water_reading_milli,-1),COALESCE(l.move_out_electric_reading_milli,-1),COALESCE(t.id_address,'') FROM leases l JOIN rooms r ON r.id=l.room_id JOIN tenants t ON t.id=l.tenant_id WHERE l.room_id=? ORDER BY COALESCE(l.contract_start_date,l.start_date) DESC,l.id DESC", new String[]{String.valueOf(roomId)})) {
            while (cursor.moveToNext()) rows.add(map(cursor));
        }
        return rows;
    }

    public List<RoomOverview> listRoomOverviews() {
        List<RoomOverview> rows = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Archived rooms are skipped. There is no ORDER BY, so row order is whatever SQLite
        // returns.
        try (Cursor cursor = db.rawQuery("SELECT id,room_no,COALESCE(address,''),status FROM rooms WHERE status<>'ARCHIVED'", null)) {
            while (cursor.moveToNext()) {
                RoomOverview row = new RoomOverview();
                row.roomId = cursor.getLong(0);
                row.roomNo = cursor.getString(1);
                row.address = cursor.getString(2);
                row.status = cursor.getString(3);
                row.currentLease = getActiveLeaseForRoom(row.roomId);
                if (row.currentLease != null) {
                    row.currentLeaseId = row.currentLease.leaseId;
                    row.currentTenant = row.currentLease.tenantName;
                } else {
                    // A room with no active lease gets id 0 and an empty tenant name rather than
                    // null.
                    row.currentLeaseId = 0L;
                    row.currentTenant = "";
                }
                // Payments with a null status count as ACTIVE. Column 0 is never read. lastPaidAt
                // is the text maximum of paid_at, so it relies on ISO ordering and is '' when
                // nothing was paid.
                try (Cursor payment = db.rawQuery("SELECT COUNT(*),COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN p.amount_cents ELSE 0 END),0),COALESCE(MAX(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN p.paid_at ELSE NULL END),''),COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' AND substr(p.paid_at,1,4)=? THEN p.amount_cents ELSE 0 END),0) FROM leases l LEFT JOIN payments p ON p.lease_id=l.id WHERE l.room_id=?", new String[]{String.valueOf(Year.now().getValue()), String.valueOf(row.roomId)})) {
                    if (payment.moveToFirst()) {
                        row.totalRentPaid = payment.getLong(1);
                        row.lastPaidAt = payment.getString(2);
                        row.yearRentPaid = payment.getLong(3);
                    }
                }
                // This count includes leases of every status.
                try (Cursor count = db.rawQuery("SELECT COUNT(*) FROM leases WHERE room_id=?", new String[]{String.valueOf(row.roomId)})) {
                    if (count.moveToFirst()) row.leaseCount = count.getInt(0);
                }
                row.profitability = profitability(row.roomId);
                row.currentVacancyDays = row.profitability.currentVacancyDays;
                row.vacantSince = null;
                // vacantSince is looked up only for rooms with no active lease and at least one
                // lease. A room that was never leased keeps null.
                if (row.currentLease == null && row.leaseCount > 0) {
                    for (VacancyPeriod period : vacancyPeriods(row.roomId)) {
                        if (period.current) {
                            row.vacantSince = period.start;
                            break;
                        }
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public VacantRoom getRoom(long roomId) {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT id,room_no,COALESCE(address,'') FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
            if (!cursor.moveToFirst()) return null;
            VacantRoom row = new VacantRoom();
            row.id = cursor.getLong(0);
            row.roomNo = cursor.getString(1);
            row.address = cursor.getString(2);
            return row;
        }
    }

    public String roomNo(long roomId) {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT room_no FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
            // Returns an empty string for an unknown room.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    private static LocalDate leaseCostStart(LeaseRecord lease) {
        if (lease == null) return null;
        // When there is no contract start, this falls back to nextBaseDate.
        return lease.contractStartDate != null ? lease.contractStartDate : lease.nextBaseDate;
    }

    private static LocalDate leaseCostEnd(LeaseRecord lease) {
        if (lease == null) return null;
        LocalDate end = lease.contractEndDate;
        // The end is the earlier of the contract end and the move-out date. A null result means
        // the lease is open-ended.
        if (lease.moveOutDate != null && (end == null || lease.moveOutDate.isBefore(end))) return lease.moveOutDate;
        return end;
    }

    /**
     * Coverage is by whole month, inclusive at both ends. A lease from 2024-03-31 with move-out
     * 2024-05-02 covers March, April and May in full.
     */
    private static boolean leaseCoversMonth(LeaseRecord lease, YearMonth month) {
        if (lease == null || month == null) return false;
        LocalDate start = leaseCostStart(lease);
        if (start == null) return false;
        YearMonth startMonth = YearMonth.from(start);
        LocalDate end = leaseCostEnd(lease);
        YearMonth endMonth = end == null ? null : YearMonth.from(end);
        return !month.isBefore(startMonth) && (endMonth == null || !month.isAfter(endMonth));
    }

    public long propertyCostForRoomMonth(long roomId, YearMonth month) {
        if (roomId <= 0 || month == null) return 0;
        long total = 0;
        for (LeaseRecord lease : listLeasesForRoom(roomId)) {
            // Only leases whose rent includes the property fee, and whose fee is positive, add a
            // cost. Two such leases that both touch the same month each add their full monthly
            // fee, with no proration.
            if (!lease.rentIncludesProperty || lease.propertyFeeCents <= 0 || !leaseCoversMonth(lease, month)) continue;
            // addExact throws ArithmeticException on overflow rather than wrapping.
            total = Math.addExact(total, lease.propertyFeeCents);
        }
        return total;
    }

    public long rentTotalForRoomMonth(long roomId, YearMonth month) {
        if (roomId <= 0 || month == null) return 0;
        SQLiteDatabase db = getReadableDatabase();
        // Rent is counted by payment month, not by the month it covers. This needs paid_at to
        // start with yyyy-MM, matching YearMonth.toString().
        try (Cursor sum = db.rawQuery("SELECT COALESCE(SUM(COALESCE(p.rent_component_cents,0)),0) FROM payments p JOIN leases l ON l.id=p.lease_id WHERE l.room_id=? AND substr(p.paid_at,1,7)=? AND COALESCE(p.status,'ACTIVE')='ACTIVE'", new String[]{String.valueOf(roomId), month.toString()})) {
            return sum.moveToFirst() ? sum.getLong(0) : 0;
        }
    }

    public long brokerCostForRoomMonth(long roomId, YearMonth month) {
        if (roomId <= 0 || month == null) return 0;
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor sum = db.rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM lease_cost_events WHERE type='BROKER' AND room_id=? AND substr(event_date,1,7)=?", new String[]{String.valueOf(roomId), month.toString()})) {
            return sum.moveToFirst() ? sum.getLong(0) : 0;
        }
    }

    public long roomExpenseTotalForMonth(long roomId, YearMonth month) {
        if (roomId <= 0 || month == null) return 0;
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor sum = db.rawQuery("SELECT COALESCE(SUM(COALESCE(amount_cents,0)),0) FROM room_expenses WHERE room_id=? AND substr(expense_date,1,7)=?", new String[]{String.valueOf(roomId), month.toString()})) {
            return sum.moveToFirst() ? sum.getLong(0) : 0;
        }
    }

    public long netRentDeductionsForRoomMonth(long roomId, YearMonth month) {
        // Months after the current one always yield 0 deductions.
        if (month == null || month.isAfter(YearMonth.now())) return 0;
        return propertyCostForRoomMonth(roomId, month) + brokerCostForRoomMonth(roomId, month) + roomExpenseTotalForMonth(roomId, month);
    }

    public long netRentTotalForRoomMonth(long roomId, YearMonth month) {
        if (month == null || month.isAfter(YearMonth.now())) return 0;
        // This result can be negative when the deductions exceed the rent received.
        return rentTotalForRoomMonth(roomId, month) - netRentDeductionsForRoomMonth(roomId, month);
    }

    public RoomProfitability profitabilityByRoomNo(String roomNo) {
        if (roomNo == null || roomNo.trim().isEmpty()) return null;
        SQLiteDatabase db = getReadableDatabase();
        // The room number is trimmed before lookup. When rooms share a number, the lowest id is
        // used.
        try (Cursor cursor = db.rawQuery("SELECT id FROM rooms WHERE room_no=? ORDER BY id LIMIT 1", new String[]{roomNo.trim()})) {
            if (!cursor.moveToFirst()) return null;
            return profitability(cursor.getLong(0));
        }
    }

    public RoomProfitability profitability(long roomId) {
        RoomProfitability row = new RoomProfitability();
        row.roomId = roomId;
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor room = db.rawQuery("SELECT COALESCE(market_value_cents,0) FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
            // Unknown room: only the id is filled in
            if (!room.moveToFirst()) return row;
            row.marketValueCents = room.getLong(0);
        }
        LocalDate today = LocalDate.now();
        LocalDate from = today.minusYears(1);
        // Both ends of this window are inclusive and compare only the first ten characters of
        // paid_at, so paid_at must begin with an ISO yyyy-MM-dd date. On 2024-06-15 the window is
        // 2023-06-15 through 2024-06-15, which is 367 calendar days.
        try (Cursor rent12 = db.rawQuery("SELECT COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN COALESCE(p.rent_component_cents,0) ELSE 0 END),0) FROM payments p JOIN leases l ON l.id=p.lease_id WHERE l.room_id=? AND substr(p.paid_at,1,10)>=? AND substr(p.paid_at,1,10)<=?", new String[]{String.valueOf(roomId), from.toString(), today.toString()})) {
            if (rent12.moveToFirst()) row.rentalCash12Cents = rent12.getLong(0);
        }
        // Property cost uses calendar months instead: the current month plus the 11 before it. On
        // 2024-06-15 that is 2023-07 through 2024-06, so this window is not the same as the
        // day-based rent window.
        YearMonth start = YearMonth.from(today).minusMonths(11);
        YearMonth end = YearMonth.from(today);
        for (YearMonth month = start; !month.isAfter(end); month = month.plusMonths(1)) {
            row.propertyCost12Cents = Math.addExact(row.propertyCost12Cents, propertyCostForRoomMonth(roomId, month));
        }
        try (Cursor broker12 = db.rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM lease_cost_events WHERE type='BROKER' AND room_id=? AND event_date>=? AND event_date<=?", new String[]{String.valueOf(roomId), from.toString(), today.toString()})) {
            if (broker12.moveToFirst()) row.brokerFee12Cents = broker12.getLong(0);
        }
        try (Cursor maintenance12 = db.rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM room_expenses WHERE room_id=? AND expense_date>=? AND expense_date<=?", new String[]{String.valueOf(roomId), from.toString(), today.toString()})) {
            if (maintenance12.moveToFirst()) row.maintenance12Cents = maintenance12.getLong(0);
        }
        row.netRent12Cents = row.rentalCash12Cents - row.propertyCost12Cents - row.brokerFee12Cents - row.maintenance12Cents;

        try (Cursor components = db.rawQuery("SELECT COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN COALESCE(p.rent_component_cents,0) ELSE 0 END),0),COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN COALESCE(p.property_component_cents,0) ELSE 0 END),0),COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN COALESCE(p.water_component_cents,0) ELSE 0 END),0),COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN COALESCE(p.electric_component_cents,0) ELSE 0 END),0),COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN COALESCE(p.other_component_cents,0) ELSE 0 END),0) FROM payments p JOIN leases l ON l.id=p.lease_id WHERE l.room_id=?", new String[]{String.valueOf(roomId)})) {
            if (components.moveToFirst()) {
                row.rentAllCents = components.getLong(0);
                row.propertyCollectedAllCents = components.getLong(1);
                row.waterAllCents = components.getLong(2);
                row.electricAllCents = components.getLong(3);
                row.otherAllCents = components.getLong(4);
            }
        }
        YearMonth allStart = null;
        // The all-time property cost starts at the earliest lease cost-start month. Leases without
        // a start date are skipped, and a room with no dated lease gets 0.
        for (LeaseRecord lease : listLeasesForRoom(roomId)) {
            LocalDate leaseStart = leaseCostStart(lease);
            if (leaseStart == null) continue;
            YearMonth month = YearMonth.from(leaseStart);
            if (allStart == null || month.isBefore(allStart)) allStart = month;
        }
        if (allStart != null) {
            YearMonth allEnd = YearMonth.from(today);
            for (YearMonth month = allStart; !month.isAfter(allEnd); month = month.plusMonths(1)) {
                row.propertyCostAllCents = Math.addExact(row.propertyCostAllCents, propertyCostForRoomMonth(roomId, month));
            }
        }
        try (Cursor brokerAll = db.rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM lease_cost_events WHERE type='BROKER' AND room_id=?", new String[]{String.valueOf(roomId)})) {
            if (brokerAll.moveToFirst()) row.brokerFeeAllCents = brokerAll.getLong(0);
        }
        try (Cursor maintenanceAll = db.rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM room_expenses WHERE room_id=?", new String[]{String.valueOf(roomId)})) {
            if (maintenanceAll.moveToFirst()) row.maintenanceAllCents = maintenanceAll.getLong(0);
        }
        // Only the rent component is counted as income here. Collected property, water, electric
        // and other amounts are reported but not netted.
        row.netRentAllCents = row.rentAllCents - row.propertyCostAllCents - row.brokerFeeAllCents - row.maintenanceAllCents;

        List<VacancyPeriod> vacancy = vacancyPeriods(roomId);
        long vacant12 = 0;
        for (VacancyPeriod period : vacancy) {
            LocalDate vacStart = period.start.isBefore(from) ? from : period.start;
            LocalDate vacEnd = period.end.isAfter(today) ? today : period.end;
            // Each period is clipped to the window, and days are counted as end minus start. For
            // example, 2024-05-01 to 2024-05-11 gives 10 days. Every period must have a non-null
            // start and end.
            if (vacEnd.isAfter(vacStart)) vacant12 += vacEnd.toEpochDay() - vacStart.toEpochDay();
            if (period.current) {
                // This is measured from the real start, not the clipped one, and is floored at 0.
                // If several periods are marked current, the last one wins.
                row.currentVacancyDays = (int) Math.max(0, today.toEpochDay() - period.start.toEpochDay());
            }
        }
        row.vacancyDays12 = (int) Math.min(Integer.MAX_VALUE, vacant12);
        long vacancyAll = 0;
        // The all-time total uses each period's own days value unclipped, and ignores negative
        // values.
        for (VacancyPeriod period : vacancy) vacancyAll += Math.max(0, period.days);
        row.totalVacancyDays = (int) Math.min(Integer.MAX_VALUE, vacancyAll);
        // The yield is based on the trailing 12-month net rent, so it can be negative. It stays
        // NaN when the market value is 0. For example, 1,200,000 net over 40,000,000 gives 3.0.
        if (row.marketValueCents > 0) row.marketYieldPct = row.netRent12Cents * 100.0 / row.marketValueCents;
        return row;
    }

}

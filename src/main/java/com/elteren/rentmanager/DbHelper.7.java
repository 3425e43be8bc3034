package com.elteren.rentmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

public final class DbHelper extends SQLiteOpenHelper {

    /**
     * A year of 0 marks every bill year of the room as hidden. Room number and address are copied
     * at deletion time, so the listing does not depend on the room row.
     */
    public static final class DeletedBillView {
        public long roomId;
        public int year;
        public String roomNo = "";
        public String address = "";
        public String deletedAt = "";
    }

    public static final class VacantRoom {
        public long id;
        public String roomNo;
        public String address;
    }

    /**
     * The end date is exclusive and days = end - start, so a vacancy from the 10th to the 15th
     * counts 5 days. Current is true only for the open trailing period, which ends today.
     */
    public static final class VacancyPeriod {
        public LocalDate start;
        public LocalDate end;
        public long days;
        public boolean current;
    }

    public static final class RoomExpense {
        public long id;
        public long roomId;
        public long amountCents;
        public String expenseDate;
        public String category;
        public String note;
        public String createdAt;
    }

    /**
     * A year of zero or less means all time. Rent minus property, broker, maintenance and
     * permanent costs; the result can be negative. Property cost sums use addExact, so an overflow
     * throws ArithmeticException instead of wrapping.
     */
    public long netRentTotalForNaturalYear(int naturalYear) {
        SQLiteDatabase db = getReadableDatabase();
        long rentTotal = naturalYear <= 0 ? rentTotalAll() : rentTotalForNaturalYear(naturalYear);
        String calendarYear = String.valueOf(naturalYear);
        long propertyCost = 0, brokerCost = 0, maintenanceCost = 0, permanentCost = 0;
        if (naturalYear <= 0) {
            YearMonth firstMonth = null;
            // The earliest lease month comes from the first seven characters of the ISO start
            // date. These sort lexically in date order. An unparsable value leaves firstMonth
            // null, and all-time property cost stays 0.
            try (Cursor first = db.rawQuery("SELECT MIN(substr(COALESCE(contract_start_date,start_date),1,7)) FROM leases", null)) {
                if (first.moveToFirst() && !first.isNull(0)) {
                    try {
                        firstMonth = YearMonth.parse(first.getString(0));
                    } catch (Exception ignored) {
                        firstMonth = null;
                    }
                }
            }
            if (firstMonth != null) {
                // Every room, archived ones included, is charged for each month from the first
                // lease month through the current month.
                for (YearMonth month = firstMonth, current = YearMonth.now(); !month.isAfter(current); month = month.plusMonths(1)) {
                    try (Cursor rooms = db.rawQuery("SELECT id FROM rooms", null)) {
                        while (rooms.moveToNext()) {
                            propertyCost = Math.addExact(propertyCost, propertyCostForRoomMonth(rooms.getLong(0), month));
                        }
                    }
                }
            }
        } else {
            // In the current year only months up to now are charged. If now is month 5, months 1
            // to 5 count.
            int lastMonth = naturalYear == Year.now().getValue() ? YearMonth.now().getMonthValue() : 12;
            for (int m = 1; m <= lastMonth; m++) {
                YearMonth month = YearMonth.of(naturalYear, m);
                try (Cursor rooms = db.rawQuery("SELECT id FROM rooms", null)) {
                    while (rooms.moveToNext()) {
                        propertyCost = Math.addExact(propertyCost, propertyCostForRoomMonth(rooms.getLong(0), month));
                    }
                }
            }
        }

        try (Cursor c = db.rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM lease_cost_events WHERE type='BROKER'" + (naturalYear <= 0 ? "" : " AND substr(event_date,1,4)=?"), naturalYear <= 0 ? null : new String[]{calendarYear})) {
            if (c.moveToFirst()) brokerCost = c.getLong(0);
        }
        // Rows with a null amount count as zero, not as a null total.
        try (Cursor c = db.rawQuery("SELECT COALESCE(SUM(COALESCE(amount_cents,0)),0) FROM room_expenses" + (naturalYear <= 0 ? "" : " WHERE substr(expense_date,1,4)=?"), naturalYear <= 0 ? null : new String[]{calendarYear})) {
            if (c.moveToFirst()) maintenanceCost = c.getLong(0);
        }
        permanentCost = permanentExpenseTotal(naturalYear);
        return rentTotal - propertyCost - brokerCost - maintenanceCost - permanentCost;
    }

    public List<Integer> dashboardNaturalYears() {
        int current = Year.now().getValue();
        int first = current;
        // The earliest year is looked up across payments, leases, expenses and the permanent
        // ledger.
        String sql = "SELECT MIN(y) FROM (" +
                "SELECT CAST(substr(paid_at,1,4) AS INTEGER) y FROM payments WHERE paid_at IS NOT NULL AND length(paid_at)>=4 " +
                "UNION ALL SELECT CAST(substr(COALESCE(contract_start_date,start_date),1,4) AS INTEGER) y FROM leases WHERE COALESCE(contract_start_date,start_date) IS NOT NULL " +
                "UNION ALL SELECT CAST(substr(expense_date,1,4) AS INTEGER) y FROM room_expenses WHERE expense_date IS NOT NULL AND length(expense_date)>=4 " +
                "UNION ALL SELECT year y FROM permanent_financial_ledger)";
        try (Cursor c = getReadableDatabase().rawQuery(sql, null)) {
            if (c.moveToFirst() && !c.isNull(0)) {
                int min = c.getInt(0);
                // Years before 2000 or after the current year are ignored, leaving only the
                // current year. With an earliest year three back, four years are returned, newest
                // first.
                if (min >= 2000 && min <= current) first = min;
            }
        }
        List<Integer> years = new ArrayList<>();
        for (int y = current; y >= first; y--) years.add(y);
        return years;
    }

    public long totalVacancyDaysAllRooms() {
        long total = 0;
        try (Cursor rooms = getReadableDatabase().rawQuery("SELECT id FROM rooms", null)) {
            while (rooms.moveToNext()) {
                for (VacancyPeriod period : vacancyPeriods(rooms.getLong(0))) total += Math.max(0L, period.days);
            }
        }
        return total;
    }

    public long totalVacancyDays(long roomId) {
        if (roomId <= 0) return 0;
        long total = 0;
        for (VacancyPeriod period : vacancyPeriods(roomId)) total = Math.addExact(total, Math.max(0L, period.days));
        return total;
    }

    /**
     * Returns -1 for a non-positive id or when there is no open vacancy.
     */
    public long currentVacancyDays(long roomId) {
        if (roomId <= 0) return -1;
        for (VacancyPeriod period : vacancyPeriods(roomId)) {
            if (period.current) return Math.max(0L, period.days);
        }
        return -1;
    }

    /**
     * Leases are walked in start-date order. The gap between a non-active lease's end and the next
     * lease's start is a vacancy. Overlapping or touching leases produce no period. A room with no
     * leases returns an empty list. A malformed start_date throws from LocalDate.parse.
     */
    public List<VacancyPeriod> vacancyPeriods(long roomId) {
        List<VacancyPeriod> periods = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        LocalDate vacancyStart = null;
        boolean hasHistory = false;
        try (Cursor leases = db.rawQuery("SELECT start_date,end_date,status FROM leases WHERE room_id=? ORDER BY start_date,id", new String[]{String.valueOf(roomId)})) {
            while (leases.moveToNext()) {
                hasHistory = true;
                LocalDate start = LocalDate.parse(leases.getString(0));
                if (vacancyStart != null && start.isAfter(vacancyStart)) {
                    VacancyPeriod p = new VacancyPeriod();
                    p.start = vacancyStart; p.end = start; p.days = start.toEpochDay() - vacancyStart.toEpochDay(); p.current = false;
                    periods.add(p);
                }
                // 租约结束日即为下一空置期的起始日；在租租约之后不计空置
                LocalDate end = leases.isNull(1) ? null : LocalDate.parse(leases.getString(1));
                vacancyStart = "ACTIVE".equals(leases.getString(2)) ? null : end;
            }
        }
        // A trailing open vacancy is reported only while the room is VACANT or ARCHIVED and today
        // is after the last end date.
        if (hasHistory && vacancyStart != null) {
            String status;
            try (Cursor current = db.rawQuery("SELECT status FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
                status = current.moveToFirst() ? current.getString(0) : "";
            }
            if ("VACANT".equals(status) || "ARCHIVED".equals(status)) {
                LocalDate today = LocalDate.now();
                if (today.isAfter(vacancyStart)) {
                    VacancyPeriod p = new VacancyPeriod();
                    p.start = vacancyStart; p.end = today; p.days = today.toEpochDay() - vacancyStart.toEpochDay(); p.current = true;
                    periods.add(p);
                }
            }
        }
        return periods;
    }

    public List<RoomExpense> listRoomExpenses(long roomId) {
        List<RoomExpense> rows = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id,room_id,amount_cents,expense_date,category,COALESCE(note,''),created_at FROM room_expenses WHERE room_id=? ORDER BY expense_date DESC,id DESC", new String[]{String.valueOf(roomId)})) {
            while (c.moveToNext()) {
                RoomExpense e = new RoomExpense();
                e.id = c.getLong(0); e.roomId = c.getLong(1); e.amountCents = c.getLong(2);
                e.expenseDate = c.getString(3); e.category = c.getString(4); e.note = c.getString(5); e.createdAt = c.getString(6);
                rows.add(e);
            }
        }
        return rows;
    }

    /**
     * A date is locked when it falls, inclusively, inside any non-active lease. The span runs from
     * the contract or plain start through the move-out, contract end or plain end. If all three
     * end columns are null, date(NULL) makes the comparison null, so that lease never locks.
     */
    private boolean roomExpenseDateLocked(long roomId, LocalDate date) {
        if (roomId <= 0 || date == null) return false;
        String target = date.toString();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM leases WHERE room_id=? AND status<>'ACTIVE' AND date(?)>=date(COALESCE(contract_start_date,start_date)) AND date(?)<=date(COALESCE(move_out_date,contract_end_date,end_date))", new String[]{String.valueOf(roomId), target, target})) {
            return c.moveToFirst() && c.getInt(0) > 0;
        }
    }

    /**
     * A room id of zero or less skips the lock check. Insert failures throw before backupNow runs.
     */
    public long addRoomExpense(long roomId, long amountCents, LocalDate date, String category, String note) {
        if (amountCents <= 0) throw new IllegalArgumentException("维护费用必须大于0");
        if (date == null) throw new IllegalArgumentException("费用日期不能为空");
        if (roomExpenseDateLocked(roomId, date)) throw new IllegalStateException("该日期属于已归档租约，历史支出只能查看，不能修改");
        ContentValues v = new ContentValues();
        v.put("room_id", roomId); v.put("amount_cents", amountCents); v.put("expense_date", date.toString());
        v.put("category", category == null ? "其他" : category.trim()); v.put("note", note == null ? "" : note.trim());
        v.put("created_at", LocalDateTime.now().toString());
        long id = getWritableDatabase().insertOrThrow("room_expenses", null, v);
        backupNow();
        return id;
    }

    public boolean deleteRoomExpense(long expenseId) {
        SQLiteDatabase db = getWritableDatabase();
        long roomId; LocalDate date;
        try (Cursor c = db.rawQuery("SELECT room_id,expense_date FROM room_expenses WHERE id=?", new String[]{String.valueOf(expenseId)})) {
            // An unknown id returns false without touching the lock check.
            if (!c.moveToFirst()) return false;
            roomId = c.getLong(0); date = LocalDate.parse(c.getString(1));
        }
        // The lock check uses the stored expense date, not a caller-supplied one.
        if (roomExpenseDateLocked(roomId, date)) throw new IllegalStateException("该支出属于已归档租约，历史记录不能删除");
        int n = db.delete("room_expenses", "id=?", new String[]{String.valueOf(expenseId)});
        if (n > 0) backupNow();
        return n == 1;
    }

    public void updateRoomAssets(long roomId, long marketValueCents) {
        if (marketValueCents < 0) throw new IllegalArgumentException("当前预估市值不能为负数");
        ContentValues v = new ContentValues();
        v.put("market_value_cents", marketValueCents);
        getWritableDatabase().update("rooms", v, "id=?", new String[]{String.valueOf(roomId)});
        // Runs even when no room row matched.
        backupNow();
    }

    public long roomAreaMilliByRoomNo(String roomNo) {
        if (roomNo == null || roomNo.trim().isEmpty()) return 0L;
        // If several rooms share a number, the lowest id wins. Blank or unknown numbers give 0.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(area_milli_sqm,0) FROM rooms WHERE room_no=? ORDER BY id LIMIT 1", new String[]{roomNo.trim()})) {
            return c.moveToFirst() ? c.getLong(0) : 0L;
        }
    }

    public void updateLeaseCostProfile(long roomId, long leaseId, long areaMilliSqm,
                                       long propertyUnitPriceCents, long propertyFeeCents,
                                       boolean includeProperty) {
        if (areaMilliSqm < 0 || propertyUnitPriceCents < 0 || propertyFeeCents < 0) {
            throw new IllegalArgumentException("面积和物业费不能为负数");
        }
        // Only an ACTIVE lease may change. A missing lease is treated like an archived one.
        LeaseRecord lease = getLease(leaseId);
        if (lease == null || !"ACTIVE".equals(lease.status)) {
            throw new IllegalStateException("历史租约已归档，只能查看，不能修改");
        }
        SQLiteDatabase db = getWritableDatabase();
        // The room area and the lease fee settings commit together or not at all.
        db.beginTransaction();
        try {
            ContentValues room = new ContentValues();
            room.put("area_milli_sqm", areaMilliSqm);
            db.update("rooms", room, "id=?", new String[]{String.valueOf(roomId)});
            ContentValues c = new ContentValues();
            c.put("property_unit_price_cents", propertyUnitPriceCents);
            c.put("property_fee_cents", propertyFeeCents);
            c.put("rent_includes_property", includeProperty ? 1 : 0);
            db.update("leases", c, "id=?", new String[]{String.valueOf(leaseId)});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        backupNow();
    }

    public int archivedRoomCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM rooms WHERE status='ARCHIVED'", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public List<VacantRoom> listArchivedRooms() {
        List<VacantRoom> rooms = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,room_no,COALESCE(address,'') FROM rooms WHERE status='ARCHIVED' ORDER BY room_no", null)) {
            while (c.moveToNext()) {
                VacantRoom room = new VacantRoom();
                room.id = c.getLong(0); room.roomNo = c.getString(1); room.address = c.getString(2);
                rooms.add(room);
            }
        }
        return rooms;
    }

    public boolean deleteBillView(long roomId, int year) {
        String roomNo, address;
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COALESCE(room_no,''),COALESCE(address,'') FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
            if (!c.moveToFirst()) return false;
            roomNo = c.getString(0); address = c.getString(1);
        }
        ContentValues values = new ContentValues();
        values.put("room_id", roomId); values.put("year", year); values.put("room_no", roomNo);
        values.put("address", address); values.put("deleted_at", LocalDateTime.now().toString());
        // Replace means a repeated deletion overwrites the conflicting row, refreshing deleted_at,
        // instead of failing. An unknown room returns false.
        boolean ok = getWritableDatabase().insertWithOnConflict("deleted_bill_views", null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0;
        if (ok) backupNow(); return ok;
    }

    public boolean deleteAllBillViewsForRoom(long roomId) {
        String roomNo, address;
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COALESCE(room_no,''),COALESCE(address,'') FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
            if (!c.moveToFirst()) return false;
            roomNo = c.getString(0); address = c.getString(1);
        }
        SQLiteDatabase db = getWritableDatabase();
        // Per-year rows are cleared so only the year-0 marker remains. isBillViewDeleted treats
        // that marker as covering every year.
        db.delete("deleted_bill_views", "room_id=?", new String[]{String.valueOf(roomId)});
        ContentValues values = new ContentValues();
        values.put("room_id", roomId); values.put("year", 0); values.put("room_no", roomNo);
        values.put("address", address); values.put("deleted_at", LocalDateTime.now().toString());
        boolean ok = db.insertWithOnConflict("deleted_bill_views", null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0;
        if (ok) backupNow(); return ok;
    }

    /**
     * Removes only that year's row. A year-0 marker for the room still hides it.
     */
    public boolean restoreBillView(long roomId, int year) {
        boolean ok = getWritableDatabase().delete("deleted_bill_views", "room_id=? AND year=?",
                new String[]{String.valueOf(roomId), String.valueOf(year)}) > 0;
        if (ok) backupNow();
        return ok;
    }

    public boolean restoreAllBillViewsForRoom(long roomId) {
        boolean ok = getWritableDatabase().delete("deleted_bill_views", "room_id=?", new String[]{String.valueOf(roomId)}) > 0;
        if (ok) backupNow();
        return ok;
    }

    public boolean isBillViewDeleted(long roomId, int year) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM deleted_bill_views WHERE room_id=? AND (year=0 OR year=?)",
                new String[]{String.valueOf(roomId), String.valueOf(year)})) {
            return c.moveToFirst();
        }
    }

    public int deletedBillViewCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM deleted_bill_views", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public List<DeletedBillView> listDeletedBillViews() {
        List<DeletedBillView> rows = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT room_id,year,room_no,address,deleted_at FROM deleted_bill_views ORDER BY year DESC,deleted_at DESC,room_no", null)) {
            while (c.moveToNext()) {
                DeletedBillView row = new DeletedBillView();
                row.roomId = c.getLong(0); row.year = c.getInt(1); row.roomNo = c.getString(2);
                row.address = c.getString(3); row.deletedAt = c.getString(4);
                rows.add(row);
            }
        }
        return rows;
    }

    public boolean archiveRoom(long roomId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("status", "ARCHIVED");
        // Returns false, without a backup, when the room is missing or already archived.
        boolean ok = db.update("rooms", v, "id=? AND status<>'ARCHIVED'", new String[]{String.valueOf(roomId)}) == 1;
        if (ok) backupNow();
        return ok;
    }

    public boolean restoreArchivedRoom(long roomId) {
        SQLiteDatabase db = getWritableDatabase();
        boolean active;
        // The restored status follows the leases: RENTED if any lease is ACTIVE, otherwise VACANT.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM leases WHERE room_id=? AND status='ACTIVE'", new String[]{String.valueOf(roomId)})) {
            active = c.moveToFirst() && c.getInt(0) > 0;
        }
        ContentValues v = new ContentValues();
        v.put("status", active ? "RENTED" : "VACANT");
        // Only an ARCHIVED room is changed, so restoring twice returns false the second time.
        boolean ok = db.update("rooms", v, "id=? AND status='ARCHIVED'", new String[]{String.valueOf(roomId)}) == 1;
        if (ok) backupNow();
        return ok;
    }

}

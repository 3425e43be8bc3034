/*
 * Checks the rules behind rent dates, room ordering, lease end, meter charges, vacancy spans and
 * upgrading an old database. Date and ordering rules are called directly on RentDateCalculator,
 * RoomNumberOrder and an unsaved LeaseRecord, then confirmed through DbHelper by paying, reversing
 * and moving out. The helper is opened lazily through db(), so tests that need no database never
 * open it and the upgrade test can write its old file first. enteredOn and assertPeriod support
 * the vacancy test.
 */
package com.elteren.rentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Lease rules: rent dates, room order, lease end, meter charges, vacancy, schema upgrade. */
@RunWith(RobolectricTestRunner.class)
public class LeaseRulesTest {
    private Context context;
    private DbHelper db;
    private final LocalDate today = LocalDate.now();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private DbHelper db() {
        // Opening lazily matters for the upgrade test: the old schema must be on disk before
        // DbHelper first opens the file.
        if (db == null) db = new DbHelper(context);
        return db;
    }

    @Test
    public void rentDatesClampToMonthEndAndKeepTheContractDay() {
        // nextBaseDate takes the current due date, the cycle in months and the contract day. The
        // 31st clamps to the last day of February in a leap year, and the following month returns
        // to the 31st instead of staying on the 29th.
        assertEquals(LocalDate.of(2024, 2, 29), RentDateCalculator.nextBaseDate(LocalDate.of(2024, 1, 31), 1, 31));
        assertEquals(LocalDate.of(2024, 3, 31), RentDateCalculator.nextBaseDate(LocalDate.of(2024, 2, 29), 1, 31));
        // Three months on from a 30th in November lands on the 28th of February in a common year.
        assertEquals(LocalDate.of(2023, 2, 28), RentDateCalculator.nextBaseDate(LocalDate.of(2022, 11, 30), 3, 30));
        // The reminder falls 3 days before the due date, crossing back into February. Overdue days
        // count from the due date: 4 across a leap day, and 0 on the due day itself.
        assertEquals(LocalDate.of(2024, 2, 28), RentDateCalculator.reminderDate(LocalDate.of(2024, 3, 2), 3));
        assertEquals(4, RentDateCalculator.overdueDays(LocalDate.of(2024, 2, 28), LocalDate.of(2024, 3, 3)));
        assertEquals(0, RentDateCalculator.overdueDays(LocalDate.of(2024, 2, 28), LocalDate.of(2024, 2, 28)));
        // A cycle of 0 months or a contract day of 32 is rejected.
        assertThrows(IllegalArgumentException.class, () -> RentDateCalculator.nextBaseDate(today, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> RentDateCalculator.nextBaseDate(today, 1, 32));

        long lease = TestLeases.add(db(), "901", 100000, 0, LocalDate.of(2024, 1, 31), LocalDate.of(2024, 1, 1));
        // Through the database, paying moves the due date by the same clamping rule, and reversing
        // the latest payment moves it back.
        assertTrue(db.markPaid(lease, LocalDate.of(2024, 1, 31), ""));
        assertEquals(LocalDate.of(2024, 2, 29), db.getLease(lease).nextBaseDate);
        assertTrue(db.markPaid(lease, LocalDate.of(2024, 2, 29), ""));
        assertEquals(LocalDate.of(2024, 3, 31), db.getLease(lease).nextBaseDate);
        assertTrue(db.reversePayment(db.listPaymentsForRoom(db.getLease(lease).roomId, 1).get(0).id, ""));
        assertEquals(LocalDate.of(2024, 2, 29), db.getLease(lease).nextBaseDate);
    }

    @Test
    public void roomNumbersSortNaturally() {
        List<String> rooms = new ArrayList<>(Arrays.asList("a10", "101", "02", "B-1", "10", "A3", "2", null));
        // Null sorts first, and digit runs compare by value, with 2 ahead of 02. Digits come
        // before letters, and letters ignore case, so a1 equals A1 and A3 precedes a10.
        rooms.sort(RoomNumberOrder::compare);
        assertEquals(Arrays.asList(null, "2", "02", "10", "101", "A3", "a10", "B-1"), rooms);
        assertEquals(0, RoomNumberOrder.compare("a1", "A1"));
    }

    @Test
    public void leaseEndsAtTheEarlierDateAndStopsCountingOverdue() {
        LeaseRecord lease = new LeaseRecord();
        lease.nextBaseDate = today.minusDays(5);
        lease.advanceDays = 3;
        // With neither a contract end nor a move-out there is no end date; the lease is 5 days
        // overdue, and its reminder falls 3 days before the due date.
        assertNull(lease.effectiveEndDate());
        assertEquals(5, lease.overdueDays());
        assertEquals(today.minusDays(8), lease.reminderDate());
        lease.contractEndDate = today.plusMonths(1);
        // The end is the earlier of the two dates. A move-out before the due date means no rent is
        // due, and overdue days drop to 0.
        lease.moveOutDate = today.minusDays(10);
        assertEquals(today.minusDays(10), lease.effectiveEndDate());
        assertFalse(lease.hasNextRentDue());
        assertEquals(0, lease.overdueDays());
        // A later move-out leaves the contract end, which falls after the due date, in force, so
        // overdue counting resumes.
        lease.moveOutDate = today.plusMonths(2);
        assertEquals(today.plusMonths(1), lease.effectiveEndDate());
        assertEquals(5, lease.overdueDays());
        lease.contractEndDate = null;
        // A move-out on the due date itself still leaves that rent due.
        lease.moveOutDate = today.minusDays(5);
        assertTrue(lease.hasNextRentDue());
        assertEquals(5, lease.overdueDays());
    }

    @Test
    public void markPaidRoundsMeterChargesAndRefusesStalePeriodsAndFallingReadings() {
        // Rent 100000 per 3-month cycle and property 5000, with water at 500 and electricity at
        // 150 cents per unit. The starting readings are 1000 and 100000 thousandths.
        long lease = TestLeases.addWithCosts(db(), "902", 100000, 5000, 0, 500, 150, 1000, 100000, 3, today, today.minusMonths(1));
        long room = db.getLease(lease).roomId;
        // These are refused without recording anything: a period other than the due one, a null
        // period, and a negative other charge.
        assertFalse(db.markPaid(lease, today.minusDays(1), ""));
        assertFalse(db.markPaid(lease, null, ""));
        assertFalse(db.markPaid(lease, today, "", -1, -1, -1, ""));
        // A reading below the stored one throws, with a message naming the meter.
        assertEquals("本次水表数不能小于上次表数", assertThrows(IllegalArgumentException.class,
                () -> db.markPaid(lease, today, "", 999, -1, 0, "")).getMessage());
        assertEquals("本次电表数不能小于上次表数", assertThrows(IllegalArgumentException.class,
                () -> db.markPaid(lease, today, "", -1, 99999, 0, "")).getMessage());
        assertTrue(db.listPaymentsForRoom(room, 5).isEmpty());

        // Rent 3 × 100000 = 300000. Water is 1001 thousandths at 500 = 500.5, rounded to 501, and
        // electricity is 12345 at 150 = 1851.75, rounded to 1852. With 300 other, the total is
        // 302653; property is not added.
        assertTrue(db.markPaid(lease, today, "", 2001, 112345, 300, " 垃圾费 "));
        DbHelper.PaymentRow paid = db.listPaymentsForRoom(room, 5).get(0);
        assertEquals(Arrays.asList(300000L, 501L, 1852L, 300L, 302653L),
                Arrays.asList(paid.rentComponentCents, paid.waterComponentCents, paid.electricComponentCents,
                        paid.otherComponentCents, paid.amountCents));
        // The other-charge note is stored trimmed.
        assertEquals("垃圾费", paid.otherNote);
        assertEquals("微信", paid.method);
        LeaseRecord after = db.getLease(lease);
        // The due date moves one 3-month cycle on and the readings become the new base; paying the
        // same period again is refused.
        assertEquals(RentDateCalculator.nextBaseDate(today, 3, today.getDayOfMonth()), after.nextBaseDate);
        assertEquals(2001, after.waterReadingMilli);
        assertEquals(112345, after.electricReadingMilli);
        assertFalse(db.markPaid(lease, today, ""));

        // Paying without readings charges rent alone and leaves the stored readings unchanged.
        assertTrue(db.markPaid(lease, after.nextBaseDate, "现金"));
        assertEquals(300000, db.listPaymentsForRoom(room, 5).get(0).amountCents);
        assertEquals(2001, db.getLease(lease).waterReadingMilli);
        // This lease started a year and a day ago, and paying it today is refused.
        long ended = TestLeases.add(db, "903", 100000, 0, today, today.minusYears(1).minusDays(1));
        assertFalse(db.markPaid(ended, today, ""));
    }

    @Test
    public void vacancyRunsFromMoveOutToTheNextLease() {
        long first = TestLeases.add(db(), "801", 100000, 0, today.minusDays(200), today.minusDays(200));
        long room = db.getLease(first).roomId;
        // Start dates are set directly, so each lease began on exactly these days.
        enteredOn(first, today.minusDays(200));
        assertTrue(db.moveOutWithSettlement(first, true, 0, 0, "", today.minusDays(150)));
        long second = TestLeases.add(db, "801", 100000, 0, today.minusDays(120), today.minusDays(120));
        enteredOn(second, today.minusDays(120));
        assertTrue(db.moveOutWithSettlement(second, true, 0, 0, "", today.minusDays(100)));

        // Move-out at -150 to the second lease at -120 gives a closed span of 30 days. Move-out at
        // -100 to today gives a current span of 100 days, 130 in total.
        List<DbHelper.VacancyPeriod> periods = db.vacancyPeriods(room);
        assertEquals(2, periods.size());
        assertPeriod(periods.get(0), today.minusDays(150), today.minusDays(120), 30, false);
        assertPeriod(periods.get(1), today.minusDays(100), today, 100, true);
        assertEquals(100, db.currentVacancyDays(room));
        assertEquals(130, db.totalVacancyDays(room));
        assertEquals(130, db.totalVacancyDaysAllRooms());
        DbHelper.RoomProfitability p = db.profitability(room);
        // Vacancy over the last twelve months, current vacancy and total vacancy all match these
        // spans.
        assertEquals(Arrays.asList(130, 100, 130), Arrays.asList(p.vacancyDays12, p.currentVacancyDays, p.totalVacancyDays));
        assertEquals(130, db.roomYearSummaries(room).stream().mapToInt(s -> s.vacancyDays).sum());
        // The room overview reports vacancy since the last move-out.
        assertEquals(today.minusDays(100), db.listRoomOverviews().get(0).vacantSince);

        // Letting the room today closes the current span at today without changing its length. -1
        // then means no current vacancy, and the overview drops its vacancy date.
        TestLeases.add(db, "801", 100000, 0, today, today);
        periods = db.vacancyPeriods(room);
        assertEquals(2, periods.size());
        assertPeriod(periods.get(1), today.minusDays(100), today, 100, false);
        assertEquals(-1, db.currentVacancyDays(room));
        assertNull(db.listRoomOverviews().get(0).vacantSince);
    }

    @Test
    public void olderDatabaseIsUpgradedToTheCurrentSchemaKeepingItsRows() {
        File file = context.getDatabasePath(DbHelper.DB_NAME);
        file.getParentFile().mkdirs();
        // Builds a version 1 database by hand, with one row in each populated table, so opening
        // DbHelper has to upgrade it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE owner_profile(id INTEGER PRIMARY KEY CHECK(id=1),name TEXT NOT NULL,phone TEXT,pin_salt TEXT NOT NULL,pin_hash TEXT NOT NULL,created_at TEXT NOT NULL)");
        old.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY,value TEXT NOT NULL)");
        old.execSQL("CREATE TABLE rooms(id INTEGER PRIMARY KEY AUTOINCREMENT,room_no TEXT NOT NULL,address TEXT,status TEXT NOT NULL DEFAULT 'VACANT',created_at TEXT NOT NULL)");
        old.execSQL("CREATE TABLE tenants(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,wechat TEXT,phone TEXT,active INTEGER NOT NULL DEFAULT 1,created_at TEXT NOT NULL)");
        old.execSQL("CREATE TABLE leases(id INTEGER PRIMARY KEY AUTOINCREMENT,room_id INTEGER NOT NULL,tenant_id INTEGER NOT NULL,rent_cents INTEGER NOT NULL,deposit_cents INTEGER NOT NULL DEFAULT 0,pay_method TEXT,cycle_months INTEGER NOT NULL DEFAULT 1,next_base_date TEXT NOT NULL,base_day INTEGER NOT NULL,advance_days INTEGER NOT NULL DEFAULT 0,reminder_hour INTEGER NOT NULL DEFAULT 10,reminder_minute INTEGER NOT NULL DEFAULT 0,status TEXT NOT NULL DEFAULT 'ACTIVE',start_date TEXT NOT NULL,end_date TEXT,FOREIGN KEY(room_id) REFERENCES rooms(id),FOREIGN KEY(tenant_id) REFERENCES tenants(id))");
        old.execSQL("CREATE TABLE reminder_rules(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,days_before INTEGER NOT NULL,hour INTEGER NOT NULL,minute INTEGER NOT NULL,enabled INTEGER NOT NULL DEFAULT 1,FOREIGN KEY(lease_id) REFERENCES leases(id) ON DELETE CASCADE)");
        old.execSQL("CREATE TABLE payments(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,period_base_date TEXT NOT NULL,due_date TEXT NOT NULL,amount_cents INTEGER NOT NULL,paid_at TEXT NOT NULL,method TEXT,note TEXT,FOREIGN KEY(lease_id) REFERENCES leases(id),UNIQUE(lease_id,period_base_date))");
        old.execSQL("INSERT INTO owner_profile VALUES(1,'老王','13900000000','salt','hash','2023-01-01T08:00')");
        old.execSQL("INSERT INTO rooms VALUES(1,'101','幸福路1号','RENTED','2023-01-01T08:00')");
        old.execSQL("INSERT INTO tenants VALUES(1,'张三','zs','13800000000',1,'2023-01-01T08:00')");
        old.execSQL("INSERT INTO leases VALUES(1,1,1,150000,150000,'微信',1,'2025-03-05',5,3,9,0,'ACTIVE','2023-01-05',NULL)");
        old.execSQL("INSERT INTO payments VALUES(1,1,'2025-02-05','2025-02-06',150000,'2025-02-05T10:00','微信','')");
        // Recording version 1 is what sends DbHelper down its upgrade path from that version.
        old.setVersion(1);
        old.close();

        db = new DbHelper(context);
        // After the upgrade, the version matches the current one and the old rows read back
        // through the new model.
        assertEquals(DbHelper.DB_VERSION, db.getReadableDatabase().getVersion());
        assertEquals("老王", db.ownerName());
        LeaseRecord lease = db.getLease(1);
        assertEquals("101", lease.roomNo);
        assertEquals("张三", lease.tenantName);
        assertEquals(LocalDate.of(2025, 3, 5), lease.nextBaseDate);
        // Columns added by the upgrade take defaults: no water reading (-1), and rent that
        // includes property.
        assertEquals(-1, lease.waterReadingMilli);
        assertTrue(lease.rentIncludesProperty);
        // The old lease tenant becomes the primary tenant, keeping the same id.
        DbHelper.TenantRow tenant = db.listTenantsForLease(1, false).get(0);
        assertTrue(tenant.primary);
        assertEquals(1, tenant.id);
        // The old payment becomes active with its whole amount as the rent component. Its due date
        // reads the old period_base_date value rather than the old due_date one.
        DbHelper.PaymentRow payment = db.listPayments(5).get(0);
        assertEquals("ACTIVE", payment.status);
        assertEquals(150000, payment.rentComponentCents);
        assertEquals("2025-02-05", payment.dueDate);
        // The upgrade also seeds the overdue message template setting with its default.
        assertEquals(RentMessageTemplate.defaultTemplate(RentMessageTemplate.OVERDUE),
                db.getSetting("rent_message_template_overdue", ""));

        // Writes to new and old tables work afterwards; a second 150000 payment brings the paid
        // total to 300000.
        assertTrue(db.markPaid(1, LocalDate.of(2025, 3, 5), "现金", -1, -1, 0, ""));
        assertEquals(300000, db.paidTotalAll());
        assertTrue(db.recordReminderHistory(1, "RENT_DUE", "2025-03-05", "今日收租提醒", "k1"));
        assertEquals(1, db.unreadReminderHistoryCount());
        assertTrue(db.addRoomExpense(1, 1000, LocalDate.of(2025, 3, 1), "维修", "") > 0);
        assertTrue(db.addLeaseDocument(1, new byte[]{1}, "image/jpeg") > 0);
    }

    private void enteredOn(long leaseId, LocalDate day) {
        // Bypasses DbHelper to set start_date straight in the leases table.
        db.getWritableDatabase().execSQL("UPDATE leases SET start_date=? WHERE id=?", new Object[]{day.toString(), leaseId});
    }

    private static void assertPeriod(DbHelper.VacancyPeriod p, LocalDate start, LocalDate end, long days, boolean current) {
        // Comparing lists reports all four fields in one failure message.
        assertEquals(Arrays.asList(start, end, days, current), Arrays.asList(p.start, p.end, p.days, p.current));
    }
}

/*
 * Drives DbHelper through whole landlord workflows. These cover listing active leases and rooms,
 * re-letting a room, reversing the latest payment and paying again, saving and deleting vacant
 * rooms, and archiving and permanently deleting a room. They also cover managing co-tenants on one
 * lease and adding up report totals that mix stored payments with the permanent ledger. Each test
 * builds its own rows through TestLeases and the helper opened in setUp, and checks amounts in
 * cents. refused, names and fileCount are small helpers for refusal messages, tenant names and
 * leftover files.
 */
package com.elteren.rentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Lease and room lists, payment reversal, vacant and archived rooms, co-tenants and reports
 * through DbHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaseLedgerJobsTest {
    private Context context;
    private DbHelper db;
    private final LocalDate today = LocalDate.now();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new DbHelper(context);
    }

    @Test
    public void leasesListByDueDateAndRoomsInNaturalOrder() {
        // Due in 5 days, due today and overdue by 3 days respectively; the fourth room is vacant.
        long ten = TestLeases.add(db, "10", 150000, 150000, today.plusDays(5), today.minusMonths(6));
        TestLeases.add(db, "2", 120000, 0, today, today.minusMonths(1));
        TestLeases.add(db, "101", 100000, 0, today.minusDays(3), today.minusMonths(2));
        long vacant = db.saveVacantRoom(0, "3", "", 0, 0);
        // Active leases come back ordered by due date, earliest first, not by room number; each
        // badge reflects that lease's offset from today.
        List<LeaseRecord> active = db.listActiveLeases();
        assertEquals(Arrays.asList("101", "2", "10"), active.stream().map(l -> l.roomNo).collect(Collectors.toList()));
        assertEquals(Arrays.asList("已逾期 3 天", "今日应收", "距应收 5 天"),
                active.stream().map(ReminderEventState::alarmBadge).collect(Collectors.toList()));
        List<DbHelper.RoomOverview> rooms = db.listRoomOverviews();
        // Sorted here with the natural room order, so 3 falls between 2 and 10.
        rooms.sort((a, b) -> RoomNumberOrder.compare(a.roomNo, b.roomNo));
        assertEquals(Arrays.asList("2", "3", "10", "101"), rooms.stream().map(r -> r.roomNo).collect(Collectors.toList()));
        assertEquals(Arrays.asList("RENTED", "VACANT", "RENTED", "RENTED"), rooms.stream().map(r -> r.status).collect(Collectors.toList()));
        // The vacant room has an empty tenant name and no active lease.
        assertEquals("", rooms.get(1).currentTenant);
        assertEquals(ten, rooms.get(2).currentLeaseId);
        assertNull(db.getActiveLeaseForRoom(vacant));

        long room = db.getLease(ten).roomId;
        // After the move-out, a new lease on the same room number reuses the existing room row.
        assertTrue(db.moveOutWithSettlement(ten, true, 150000, 0, "", today));
        long next = TestLeases.add(db, "10", 160000, 0, today.plusMonths(1), today);
        assertEquals(room, db.getLease(next).roomId);
        // Leases for a room come back newest first, and the active one is the new lease.
        assertEquals(Arrays.asList(next, ten), db.listLeasesForRoom(room).stream().map(l -> l.leaseId).collect(Collectors.toList()));
        assertEquals(next, db.getActiveLeaseForRoom(room).leaseId);
        // The room-number lookup trims surrounding spaces and returns the latest lease.
        assertEquals(160000, db.latestLeaseByRoomNo(" 10 ").rentCents);
    }

    @Test
    public void latestPaymentReversedRestoresPeriodAndReadings() {
        // Rent is 100000 per one-month cycle, with water at 500 and electricity at 100 cents per
        // unit. The starting readings are 10000 and 200000 thousandths of a unit.
        long lease = TestLeases.addWithCosts(db, "301", 100000, 0, 0, 500, 100, 10000, 200000, 1, today, today.minusMonths(1));
        long room = db.getLease(lease).roomId;
        LocalDate next = RentDateCalculator.nextBaseDate(today, 1, today.getDayOfMonth());
        // First period: water rises 2000 thousandths, 2 units at 500 = 1000, and electricity rises
        // 50000, 50 units at 100 = 5000, so 100000 + 1000 + 5000 = 106000. Second period: 3 units
        // at 500 = 1500 plus 10 at 100 = 1000, giving 102500.
        assertTrue(db.markPaid(lease, today, "微信", 12000, 250000, 0, ""));
        assertTrue(db.markPaid(lease, next, "", 15000, 260000, 0, ""));
        // The newest payment comes first, so index 0 is the second period.
        List<DbHelper.PaymentRow> rows = db.listPaymentsForRoom(room, 10);
        assertEquals(102500, rows.get(0).amountCents);
        assertEquals(106000, rows.get(1).amountCents);
        // Only the latest payment can be reversed: the older one is refused, and a payment already
        // reversed cannot be reversed again.
        assertFalse(db.reversePayment(rows.get(1).id, "旧账"));
        assertTrue(db.reversePayment(rows.get(0).id, " 抄错表 "));
        assertFalse(db.reversePayment(rows.get(0).id, ""));
        // Reversal moves the due date back to the reversed period and restores the readings that
        // period started from.
        LeaseRecord l = db.getLease(lease);
        assertEquals(next, l.nextBaseDate);
        assertEquals(12000, l.waterReadingMilli);
        assertEquals(250000, l.electricReadingMilli);
        DbHelper.PaymentRow reversed = db.listPaymentsForRoom(room, 10).get(0);
        assertEquals("REVERSED", reversed.status);
        assertEquals("抄错表", reversed.reversalNote);
        // Reversed payments drop out of the totals, leaving only the first 106000.
        assertEquals(106000, db.paidTotalAll());

        // Paying the period again: 2 water units at 500 = 1000 and 5 electricity units at 100 =
        // 500, total 101500. It is stored on the same row, which becomes active again, and the
        // overall total becomes 106000 + 101500 = 207500.
        assertTrue(db.markPaid(lease, next, "", 14000, 255000, 0, ""));
        DbHelper.PaymentRow again = db.listPaymentsForRoom(room, 10).get(0);
        assertEquals(rows.get(0).id, again.id);
        assertEquals("ACTIVE", again.status);
        assertEquals(101500, again.amountCents);
        assertEquals(207500, db.paidTotalAll());
        // The due date advances past the repaid period once more.
        assertEquals(RentDateCalculator.nextBaseDate(next, 1, today.getDayOfMonth()), db.getLease(lease).nextBaseDate);
    }

    @Test
    public void vacantRoomsSavedRefusedAndDeletedOnlyWhenUnused() {
        // Id 0 creates a room and the number is trimmed. Saving 201 with id 0 again therefore
        // updates that room, returns its id and takes the new address.
        long r201 = db.saveVacantRoom(0, " 201 ", "幸福路", 50_000_000, 30_000);
        long r202 = db.saveVacantRoom(0, "202", "", 0, 0);
        assertEquals(r201, db.saveVacantRoom(0, "201", "新地址", 50_000_000, 30_000));
        long lease = TestLeases.add(db, "301", 100000, 0, today, today);
        long r301 = db.getLease(lease).roomId;
        // Each of these is refused with its own message: renaming a room to an existing number,
        // reusing a rented room's number for a new or renamed room, saving a rented room as
        // vacant, and a negative market value.
        assertEquals("房间号 201 已存在", refused(() -> db.saveVacantRoom(r202, "201", "", 0, 0)));
        assertEquals("房间 301 当前已在租，不能重复使用", refused(() -> db.saveVacantRoom(0, "301", "", 0, 0)));
        assertEquals("房间 301 当前已在租，不能重复使用", refused(() -> db.saveVacantRoom(r202, "301", "", 0, 0)));
        assertEquals("当前房源正在出租，不能保存为空置", refused(() -> db.saveVacantRoom(r301, "302", "", 0, 0)));
        assertEquals("当前预估市值不能为负数", refused(() -> db.updateRoomAssets(r201, -1)));

        db.updateRoomAssets(r201, 60_000_000);
        assertEquals(60_000_000, db.profitability(r201).marketValueCents);
        // Area is in thousandths of a square metre: 45 m² at 300 cents per m² matches the 13500
        // fee passed in. false records that rent does not include the property fee.
        db.updateLeaseCostProfile(r301, lease, 45_000, 300, 13_500, false);
        LeaseRecord l = db.getLease(lease);
        assertEquals(45_000, l.areaMilliSqm);
        assertEquals(300, l.propertyUnitPriceCents);
        assertEquals(13_500, l.propertyFeeCents);
        assertFalse(l.rentIncludesProperty);
        db.setRoomCoverPath(r201, "room_1/listing/a.jpg");
        // Clearing the cover only takes effect when the given path matches the stored one.
        db.clearRoomCoverIfMatches(r201, "room_1/listing/b.jpg");
        assertEquals("room_1/listing/a.jpg", db.roomCoverPath(r201));
        db.clearRoomCoverIfMatches(r201, "room_1/listing/a.jpg");
        assertEquals("", db.roomCoverPath(r201));

        db.addRoomExpense(r201, 5000, today, "维修", "");
        // A room with an expense is kept, a rented room is kept, and only the room with nothing
        // attached is deleted. 301 stays undeletable after its move-out, as it now carries a past
        // lease.
        assertFalse(db.deleteUnusedRoom(r201));
        assertFalse(db.deleteUnusedRoom(r301));
        assertTrue(db.deleteUnusedRoom(r202));
        assertTrue(db.moveOutWithSettlement(lease, true, 0, 0, "", today));
        assertFalse(db.deleteUnusedRoom(r301));
        // Both remaining vacant rooms are listed in room order, and 201 shows the address from its
        // second save.
        List<DbHelper.VacantRoom> vacant = db.listVacantRooms();
        assertEquals(Arrays.asList("201", "301"), vacant.stream().map(v -> v.roomNo).collect(Collectors.toList()));
        assertEquals("新地址", vacant.get(0).address);
    }

    @Test
    public void archivedRoomDeletionFoldsYearIntoLedgerAndRemovesFiles() throws Exception {
        // Rent 100000 with property 5000 and broker 20000, and no meter prices or readings.
        long lease = TestLeases.addWithCosts(db, "501", 100000, 5000, 20000, 0, 0, -1, -1, 1, today, today);
        LeaseRecord l = db.getLease(lease);
        long room = l.roomId;
        db.addLeaseDocument(lease, new byte[]{1, 2}, "image/jpeg");
        db.setTenantDocument(l.tenantId, "front", new byte[]{3}, "image/png");
        File clip = new File(context.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[]{4, 5, 6});
        // Imports a video into the room's evidence storage and registers it as listing media, so
        // deletion has files in both storage folders to remove.
        EvidenceStore.Stored media = EvidenceStore.importRoomFile(context, clip, room, "video/mp4");
        db.addRoomListingMedia(room, media.mediaType, media.relativePath, media.mimeType, media.sha256, media.sizeBytes);
        assertTrue(db.markPaid(lease, today, "微信"));
        db.addRoomExpense(room, 3000, today, "维修", "");
        // Archiving an unknown room fails, and a room cannot be permanently deleted before it is
        // archived.
        assertFalse(db.archiveRoom(room + 99));
        assertTrue(db.moveOutWithSettlement(lease, true, 0, 0, "", today));
        assertFalse(db.permanentlyDeleteArchivedRoom(room));

        // Archiving an archived room, or restoring a restored one, fails. An archived room leaves
        // the overviews, and restoring brings it back as vacant.
        assertTrue(db.archiveRoom(room));
        assertFalse(db.archiveRoom(room));
        assertEquals("501", db.listArchivedRooms().get(0).roomNo);
        assertTrue(db.listRoomOverviews().isEmpty());
        assertTrue(db.restoreArchivedRoom(room));
        assertFalse(db.restoreArchivedRoom(room));
        assertEquals("501", db.listVacantRooms().get(0).roomNo);
        assertTrue(db.archiveRoom(room));
        // Permanent deletion folds the room's year into the ledger, under a label built from its
        // address and number.
        assertTrue(db.permanentlyDeleteArchivedRoom(room));

        List<DbHelper.DurableLedgerRow> ledger = db.permanentLedgerRows(today.getYear());
        assertEquals(1, ledger.size());
        DbHelper.DurableLedgerRow row = ledger.get(0);
        assertEquals("幸福路1号 · 501", row.roomLabel);
        // The ledger row keeps rent, property, broker and maintenance. Yearly rent therefore still
        // reads 100000, and the net across all years is 100000 - 5000 - 20000 - 3000 = 72000.
        assertEquals(Arrays.asList(100000L, 5000L, 20000L, 3000L),
                Arrays.asList(row.rentCents, row.propertyCents, row.brokerCents, row.maintenanceCents));
        assertEquals(100000, db.rentTotalForNaturalYear(today.getYear()));
        assertEquals(72000, db.permanentNetTotal(0));
        // The room, lease and payments are gone, and no files remain under the attachment or
        // evidence folders.
        assertEquals(0, db.roomCount());
        assertNull(db.getLease(lease));
        assertEquals(0, db.paidTotalAll());
        assertEquals(0, fileCount(AppStorage.attachments(context)) + fileCount(AppStorage.evidence(context)));
    }

    @Test
    public void leaseTenantsKeepThePrimaryOnTheLease() {
        long lease = TestLeases.add(db, "601", 100000, 0, today, today);
        long first = db.getLease(lease).tenantId;
        // The name and the identity address are trimmed when stored.
        long second = db.addTenantToLease(lease, " 李四 ", "女", "ID2", "lisi", "同事", "13900000000");
        db.updateTenant(second, "李四四", "女", "ID2", "lisi", "同事", "13900000001");
        db.updateTenantIdentityAddress(second, " 北京市 ");
        List<DbHelper.TenantRow> rows = db.listTenantsForLease(lease, false);
        // The lease's original tenant stays primary and is listed first.
        assertEquals(Arrays.asList("张三", "李四四"), names(rows));
        assertTrue(rows.get(0).primary);
        assertEquals("北京市", rows.get(1).idAddress);
        assertEquals("13900000001", rows.get(1).phone);

        // The primary tenant cannot be removed. Once the second tenant is made primary, the lease
        // shows that name and the first tenant can be removed, but only once. A removed tenant
        // cannot become primary.
        assertFalse(db.removeTenantFromLease(lease, first));
        assertTrue(db.setPrimaryTenant(lease, second));
        assertEquals("李四四", db.getLease(lease).tenantName);
        assertTrue(db.removeTenantFromLease(lease, first));
        assertFalse(db.removeTenantFromLease(lease, first));
        assertFalse(db.setPrimaryTenant(lease, first));
        // Removed tenants are hidden unless the second argument is true.
        assertEquals(Arrays.asList("李四四"), names(db.listTenantsForLease(lease, false)));
        assertEquals(2, db.listTenantsForLease(lease, true).size());

        // An input with a tenant id keeps that tenant; an input without one creates a new tenant.
        DbHelper.TenantInput keep = new DbHelper.TenantInput();
        keep.tenantId = second;
        keep.name = "李四四";
        DbHelper.TenantInput added = new DbHelper.TenantInput();
        added.name = "王五";
        // The last argument is the index of the primary within the list. The new tenant therefore
        // becomes primary, is listed first and names the lease, while the kept tenant keeps its
        // id.
        db.saveLeaseTenants(lease, Arrays.asList(keep, added), 1);
        assertEquals("王五", db.getLease(lease).tenantName);
        rows = db.listTenantsForLease(lease, false);
        assertEquals(Arrays.asList("王五", "李四四"), names(rows));
        assertTrue(rows.get(0).primary);
        assertEquals(second, rows.get(1).id);
        // Saving an empty tenant list is refused.
        assertEquals("至少保留一个入住租户", refused(() -> db.saveLeaseTenants(lease, new ArrayList<>(), 0)));
    }

    @Test
    public void reportsAddUpStoredRowsAndPermanentLedger() {
        int year = today.getYear();
        YearMonth month = YearMonth.now();
        // A ledger row two years back with rent 50000, property 1000 and maintenance 2000, so its
        // net is 47000.
        DbHelper.DurableLedgerRow legacy = new DbHelper.DurableLedgerRow();
        legacy.year = year - 2;
        legacy.roomKey = "ROOM-OLD";
        legacy.roomLabel = "旧房";
        legacy.rentCents = 50000;
        legacy.propertyCents = 1000;
        legacy.maintenanceCents = 2000;
        // The restore succeeds only on a fresh database; once leases and payments exist, the same
        // restore is refused.
        assertTrue(db.restoreDurableLedgerIfFresh(Arrays.asList(legacy)));
        // Property 5000 and broker 30000, with water at 500 cents per unit from a reading of 0 and
        // no electricity reading.
        long lease = TestLeases.addWithCosts(db, "701", 100000, 5000, 30000, 500, 0, 0, -1, 1, today, today);
        long room = db.getLease(lease).roomId;
        // Water rises 4000 thousandths, 4 units at 500 = 2000, so the payment is 100000 + 2000 =
        // 102000.
        assertTrue(db.markPaid(lease, today, "", 4000, -1, 0, ""));
        db.addRoomExpense(room, 8000, today, "维修", "");
        db.updateRoomAssets(room, 10_000_000);
        assertFalse(db.restoreDurableLedgerIfFresh(Arrays.asList(legacy)));

        // Every paid total counts only the 102000 payment; the ledger row is not a payment.
        assertEquals(Arrays.asList(102000L, 102000L, 102000L, 102000L),
                Arrays.asList(db.paidTotal(month), db.paidTotalYear(year), db.paidTotalAll(), db.paidTotalSinceYears(1)));
        // Rent totals exclude water: 100000 for this month and this year, with the ledger's 50000
        // added for all time and counted for its own year.
        assertEquals(Arrays.asList(100000L, 100000L, 100000L, 150000L, 50000L),
                Arrays.asList(db.rentTotalForMonth(month), db.rentTotalForNaturalYear(year), db.rentTotalForCurrentYearToDate(),
                        db.rentTotalAll(), db.rentTotalForNaturalYear(year - 2)));
        // Net rent is rent less property, broker and maintenance: 100000 - 5000 - 30000 - 8000 =
        // 57000. With no month given, the ledger's 47000 is added for 104000.
        assertEquals(Arrays.asList(57000L, 57000L, 104000L, 57000L),
                Arrays.asList(db.netRentTotalForMonth(month), db.netRentTotalForNaturalYear(year),
                        db.netRentTotalForMonth(null), db.netRentTotalForRoomMonth(room, month)));
        // Expenses this year are 5000 + 30000 + 8000 = 43000; year 0 adds the ledger's 3000 for
        // 46000.
        assertEquals(Arrays.asList(43000L, 46000L, 3000L),
                Arrays.asList(db.expenseTotalForNaturalYear(year), db.expenseTotalForNaturalYear(0), db.expenseTotalForNaturalYear(year - 2)));
        // The years run from this one back to the ledger's year, including the empty year between.
        assertEquals(Arrays.asList(year, year - 1, year - 2), db.dashboardNaturalYears());

        DbHelper.RoomProfitability p = db.profitability(room);
        assertEquals(Arrays.asList(100000L, 2000L, 5000L, 30000L, 8000L, 57000L, 100000L, 57000L),
                Arrays.asList(p.rentAllCents, p.waterAllCents, p.propertyCostAllCents, p.brokerFeeAllCents,
                        p.maintenanceAllCents, p.netRentAllCents, p.rentalCash12Cents, p.netRent12Cents));
        // Yield is the 57000 net over a 10000000 market value, expressed as a percentage: 0.57.
        assertEquals(0.57, p.marketYieldPct, 1e-9);
        DbHelper.RoomYearSummary summary = db.roomYearSummaries(room).get(0);
        assertEquals(year, summary.year);
        assertEquals(Arrays.asList(100000L, 2000L, 5000L, 30000L, 8000L, 57000L),
                Arrays.asList(summary.rentCents, summary.waterCents, summary.propertyCostCents, summary.brokerFeeCents,
                        summary.maintenanceCents, summary.netRentCents));
        // The snapshot holds the ledger row first and this room's current year second, with the
        // net computed as above.
        List<DbHelper.DurableLedgerRow> snapshot = db.durableLedgerSnapshot();
        assertEquals(2, snapshot.size());
        assertEquals(50000, snapshot.get(0).rentCents);
        assertEquals(57000, snapshot.get(1).netCents());

        // Hiding one year's bill leaves other years visible. Hiding all years covers every year
        // with a single entry of year 0, which also takes the place of the single-year entry.
        assertTrue(db.deleteBillView(room, year));
        assertTrue(db.isBillViewDeleted(room, year));
        assertFalse(db.isBillViewDeleted(room, year - 1));
        assertTrue(db.deleteAllBillViewsForRoom(room));
        assertTrue(db.isBillViewDeleted(room, year - 1));
        assertEquals(0, db.listDeletedBillViews().get(0).year);
        assertEquals(1, db.deletedBillViewCount());
        // While the room-wide entry exists, one year cannot be restored on its own; restoring all
        // brings this year back.
        assertFalse(db.restoreBillView(room, year));
        assertTrue(db.restoreAllBillViewsForRoom(room));
        assertFalse(db.isBillViewDeleted(room, year));
    }

    private static String refused(org.junit.function.ThrowingRunnable call) {
        // Any RuntimeException subclass counts, and its message is returned for comparison.
        return assertThrows(RuntimeException.class, call).getMessage();
    }

    private static List<String> names(List<DbHelper.TenantRow> rows) {
        return rows.stream().map(r -> r.name).collect(Collectors.toList());
    }

    private static long fileCount(File dir) throws Exception {
        // Counts regular files anywhere under the folder, not the subfolders themselves.
        return Files.walk(dir.toPath()).filter(Files::isRegularFile).count();
    }
}

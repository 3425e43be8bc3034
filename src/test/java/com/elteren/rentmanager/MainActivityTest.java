/*
 * Exercises MainActivity's main screen and dialogs under Robolectric against a DbHelper on the
 * test application's database. Each test seeds rows through db, launches the activity with
 * launch(), optionally with a lease id and a notification action that opens the matching dialog,
 * then types into fields found by hint, presses dialog buttons and checks toasts, database rows,
 * alarms and screen text. The view helpers search depth-first and act on the most recent dialog,
 * so each step works on whatever dialog the previous step left on top. Money is kept in cents, so
 * typing 1500 yuan stores 150000.
 */
package com.elteren.rentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;

/**
 * Owner, lease form, rent collection, chasing, move-out and the free room limit through
 * MainActivity's screen and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test opens its own helper on the same
     * application database that the activity uses.
     */
    private final DbHelper db = new DbHelper(app);
    /**
     * Every expected date in the tests is computed from this one value.
     */
    private final LocalDate today = LocalDate.now();

    private ActivityController<MainActivity> launch(long leaseId, String action) {
        Intent intent = new Intent(app, MainActivity.class);
        // Extras are added only for a positive id, so launch(0, null) opens the plain list; the
        // two keys have to match the ones MainActivity reads.
        if (leaseId > 0) intent.putExtra("lease_id", leaseId).putExtra("notification_action", action);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Idling lets a dialog opened while the intent is handled be showing when launch returns.
        idle();
        return controller;
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** The view under root whose text (an EditText: whose hint) is exactly label. */
    private static TextView view(View root, String label, boolean field) {
        // With field true only EditTexts match, by hint; with field false only other TextViews,
        // buttons included, match by text, so a button and a field with the same words never get
        // mixed up.
        if (root instanceof TextView && root instanceof EditText == field) {
            CharSequence shown = field ? ((TextView) root).getHint() : ((TextView) root).getText();
            if (shown != null && label.equals(shown.toString())) return (TextView) root;
        }
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = view(((ViewGroup) root).getChildAt(i), label, field);
            if (found != null) return found;
        }
        return null;
    }

    private static View button(View root, String text) { return view(root, text, false); }

    /**
     * Searches only the latest dialog, so it must be called while the form is the dialog on top.
     */
    private static TextView field(String hint) { return view(dialog().getWindow().getDecorView(), hint, true); }

    private static void type(String hint, String value) { field(hint).setText(value); }

    /**
     * Idling after the click makes toasts and follow-up dialogs visible to the next assertion.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Joins every TextView's text, one per line, so tests can check the list by substring whatever
     * the layout.
     */
    private static String screen(MainActivity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private void owner() { db.createOwner("王房东", "13900000000"); }

    /**
     * Shows whether reminders were scheduled or cancelled by counting the alarms set.
     */
    private int scheduledAlarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    /**
     * Reads the first column of the first row, so the query has to return at least one row.
     */
    private long count(String sql, String... args) {
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, args)) { c.moveToFirst(); return c.getLong(0); }
    }

    @Test public void firstRunAsksOwnerRefusesEmptyNameThenSchedulesAndLists() {
        // A lease without an owner (as after an owner-less restore) shows that scheduleAll runs.
        TestLeases.add(db, "101", 150000, 0, today.plusDays(5), today.minusMonths(1));
        ActivityController<MainActivity> controller = launch(0, null);
        assertTrue(MainActivity.isUiForeground());
        // The schema version after the activity has opened the database.
        assertEquals(26, db.getReadableDatabase().getVersion());
        AlertDialog prompt = dialog();
        // Saving with an empty name has to keep the prompt open and schedule no alarms.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isShowing());
        assertEquals(0, scheduledAlarms());
        type("房东姓名", "王房东");
        type("手机号", "13900000000");
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(prompt.isShowing());
        assertEquals("王房东", db.ownerName());
        // Removing every non-digit from the message leaves the PIN shown after the owner is saved;
        // verifyPin must accept it.
        String pin = shadowOf(dialog()).getMessage().toString().replaceAll("\\D", "");
        assertTrue(pin, db.verifyPin(pin));
        assertTrue(scheduledAlarms() > 0);
        String text = screen(controller.get());
        // The lease seeded above falls due in five days, which the list shows as days until rent
        // is due.
        assertTrue(text, text.contains("王房东") && text.contains("房间 101 · 张三") && text.contains("距应收 5 天"));
        // Pausing has to clear the foreground flag that resume set.
        controller.pause();
        assertFalse(MainActivity.isUiForeground());
    }

    @Test public void addFormRefusesEmptyRentThenSavesLeaseWithCoTenantAndAlarm() {
        owner();
        MainActivity activity = launch(0, null).get();
        button(activity.getWindow().getDecorView(), "新增租约").performClick();
        AlertDialog form = dialog();
        type("房间号", "201");
        type("租户姓名", "张三");
        // Room and tenant alone are not enough: a save without rent is refused and no room row is
        // written.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("请填写月租（必须大于0）", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        assertEquals(0, db.roomCount());
        type("月租（元）", "1500");
        type("押金（元）", "3000");
        type("中介费（元）", "800");
        // The button adds one co-tenant field, giving the lease two tenants.
        button(form.getWindow().getDecorView(), "添加同住人").performClick();
        type("同住人姓名", "李四");
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(form.isShowing());
        LeaseRecord lease = db.listActiveLeases().get(0);
        assertEquals(150000, lease.rentCents);
        assertEquals(300000, lease.depositCents);
        // With no dates typed, the next base date is today and the contract ends one year less a
        // day later.
        assertEquals(today, lease.nextBaseDate);
        assertEquals(today.plusYears(1).minusDays(1), lease.contractEndDate);
        assertEquals(2, db.listTenantsForLease(lease.leaseId, false).size());
        assertEquals("RENTED", db.listRoomOverviews().get(0).status);
        // The 800 yuan broker fee is booked as 80000 cents among the lease's BROKER cost events.
        assertEquals(80000, count("SELECT SUM(amount_cents) FROM lease_cost_events WHERE lease_id=? AND type='BROKER'", String.valueOf(lease.leaseId)));
        assertTrue(scheduledAlarms() > 0);
        assertTrue(screen(activity).contains("房间 201 · 张三"));
    }

    @Test public void editFormChangesRentAndBrokerFeeAndArchivedLeaseIsRefused() {
        owner();
        long leaseId = TestLeases.add(db, "101", 150000, 300000, today.plusDays(3), today.minusMonths(1));
        launch(leaseId, "open");
        // In the lease dialog, item 2 edits the lease and item 3 moves the tenant out.
        shadowOf(dialog()).clickOnItem(2);
        idle();
        type("月租（元）", "1800");
        type("中介费（元）", "600");
        press(AlertDialog.BUTTON_POSITIVE);
        LeaseRecord lease = db.getLease(leaseId);
        assertEquals(180000, lease.rentCents);
        assertEquals(60000, lease.brokerFeeCents);
        // Same booking date: the fee change is posted as one adjustment.
        assertEquals(60000, count("SELECT amount_cents FROM lease_cost_events WHERE lease_id=? AND note='BROKER_ADJUST'", String.valueOf(leaseId)));
        assertEquals("修改已保存", ShadowToast.getTextOfLatestToast());
        // Without a contract start the fee is booked on the next base date, and an unchanged edit posts nothing.
        long undated = db.addLease("102", "幸福路1号", 0L, "李四", "", "", "", "", "", "13800000001", 150000, 0, 0, 0L, true,
                80000, 0L, 0L, -1L, -1L, "微信", 1, today.plusDays(3), null, null, 3, 9, 0, null);
        db.updateLease(undated, "102", "幸福路1号", 0L, "李四", "", "", "", "", "", "13800000001", 150000, 0, 0, 0L, true,
                80000, 0L, 0L, -1L, -1L, "微信", 1, today.plusDays(3), null, null, 3, 9, 0);
        // The total stays 80000, so the unchanged update added no cost event.
        assertEquals(80000, count("SELECT SUM(amount_cents) FROM lease_cost_events WHERE lease_id=?", String.valueOf(undated)));

        // An edit form left open while the lease moves out is refused on save.
        launch(leaseId, "open");
        shadowOf(dialog()).clickOnItem(2);
        idle();
        // The lease ends while the edit form is still open, so the save below meets an archived
        // lease.
        assertTrue(db.moveOutWithSettlement(leaseId, true, 300000, 0, ""));
        type("月租（元）", "2000");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("历史租约已归档，只能查看，不能修改", ShadowToast.getTextOfLatestToast());
        // Rent keeps the 180000 saved by the first edit.
        assertEquals(180000, db.getLease(leaseId).rentCents);
    }

    @Test public void paidIntentRefusesFallingReadingThenCollectsAndAdvancesPeriod() {
        owner();
        // Takes day 31 when the month has one and the last day otherwise; in a 30-day month the
        // base date is the 30th.
        LocalDate base = today.withDayOfMonth(31 <= today.lengthOfMonth() ? 31 : today.lengthOfMonth());
        long leaseId = db.addLease("101", "幸福路1号", 0L, "张三", "", "", "", "", "", "13800000000",
                150000, 0, 0, 0L, true, 0L, 500L, 0L, 100_000L, -1L, "微信", 1,
                base, base.minusMonths(1), base.plusYears(1), 0, 9, 0, new ArrayList<>());
        // The paid action opens the collection dialog at once; its field label shows the previous
        // water reading of 100.
        ActivityController<MainActivity> controller = launch(leaseId, "paid");
        type("本次水表读数（上次 100）", "99");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("本次水表数不能小于上次表数", ShadowToast.getTextOfLatestToast());
        // A refused reading leaves the period where it was.
        assertEquals(base, db.getLease(leaseId).nextBaseDate);

        // newIntent delivers a second notification to the activity already running.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("lease_id", leaseId).putExtra("notification_action", "paid"));
        idle();
        type("本次水表读数（上次 100）", "110.5");
        press(AlertDialog.BUTTON_POSITIVE);
        LeaseRecord lease = db.getLease(leaseId);
        // Month-end base day 31 clamps in shorter months.
        assertEquals(RentDateCalculator.nextBaseDate(base, 1, base.getDayOfMonth()), lease.nextBaseDate);
        // Readings are stored in thousandths, so 110.5 becomes 110500.
        assertEquals(110_500L, lease.waterReadingMilli);
        DbHelper.PaymentRow payment = db.listPayments(10).get(0);
        // Water adds (110.5 - 100) × 500 = 5250 cents to the 150000 rent.
        assertEquals(150000 + 5250, payment.amountCents);
        // Collecting the rent stops the alarm playback service.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(AlarmPlaybackService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test public void chaseIntentOnOverdueLeaseUsesSavedTemplate() {
        owner();
        // Placeholders in braces are filled with tenant, room, amount, due date and days overdue.
        db.setSetting("rent_message_template_overdue", "{姓名}，{房间}房租{金额}元{应收日}应收，已逾期{逾期天数}天");
        LocalDate due = today.minusDays(5);
        long leaseId = TestLeases.add(db, "101", 150000, 0, due, due.minusMonths(1));
        launch(leaseId, "chase");
        // Rent prints as whole yuan and the due date as month and day; five days past due gives 5.
        String expected = "张三，101房租1500元" + due.getMonthValue() + "月" + due.getDayOfMonth() + "日应收，已逾期5天";
        assertEquals(expected, shadowOf(dialog()).getMessage().toString());
        // The neutral button copies the message to the clipboard.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(expected, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void moveOutRefusesUnbalancedDepositThenSettlesAndFreesRoom() {
        owner();
        long leaseId = TestLeases.add(db, "101", 150000, 300000, today.plusDays(3), today.minusMonths(1));
        ActivityController<MainActivity> controller = launch(leaseId, "open");
        shadowOf(dialog()).clickOnItem(3);
        idle();
        // The refund field starts at the full 3000 yuan deposit.
        assertEquals("3000", field("退还押金（元）").getText().toString());
        type("退还押金（元）", "2000");
        type("扣除押金（元）", "500");
        press(AlertDialog.BUTTON_POSITIVE);
        // 2000 + 500 = 2500 is not 3000, so the move-out is refused and the lease stays active.
        assertEquals("退租失败：退还押金加扣除押金必须等于押金 ¥3000", ShadowToast.getTextOfLatestToast());
        assertEquals("ACTIVE", db.getLease(leaseId).status);

        // With only a lease id the lease dialog opens again, and item 3 reaches the move-out form
        // once more.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("lease_id", leaseId));
        idle();
        shadowOf(dialog()).clickOnItem(3);
        idle();
        type("退还押金（元）", "2000");
        // 2000 + 1000 = 3000 balances the deposit, so this move-out goes through.
        type("扣除押金（元）", "1000");
        type("备注", "墙面修补");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("ENDED", db.getLease(leaseId).status);
        assertEquals(today, db.getLease(leaseId).moveOutDate);
        assertEquals("101", db.listVacantRooms().get(0).roomNo);
        assertEquals(2, db.listSettlements(10).size());
        // The only lease has ended, so no reminder alarm remains.
        assertEquals(0, scheduledAlarms());
        assertFalse(screen(controller.get()).contains("房间 101"));
    }

    @Test public void fourthRoomIsRefusedWithoutLicenceButFreedRoomCanBeRelet() {
        owner();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Three rented rooms reach the free limit.
        for (String room : new String[]{"101", "102", "103"}) TestLeases.add(db, room, 150000, 0, today.plusDays(3), today);
        long third = db.latestLeaseByRoomNo("103").leaseId;
        MainActivity activity = launch(0, null).get();
        button(activity.getWindow().getDecorView(), "新增租约").performClick();
        AlertDialog form = dialog();
        type("房间号", "104");
        type("租户姓名", "赵六");
        type("月租（元）", "1200");
        press(AlertDialog.BUTTON_POSITIVE);
        // The refused save also opens the licence dialog on top, while the form stays open behind
        // it.
        assertEquals("免费版最多管理 3 间房，新增房间需要先授权", ShadowToast.getTextOfLatestToast());
        assertEquals(3, db.roomCount());
        assertTrue(shadowOf(dialog()).getTitle().toString().startsWith("授权"));
        assertTrue(form.isShowing());

        // A stored room that is vacant again needs no licence.
        assertTrue(db.moveOutWithSettlement(third, true, 0, 0, ""));
        // The form's own button is used because the latest dialog is now the licence dialog.
        form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        button(activity.getWindow().getDecorView(), "新增租约").performClick();
        type("房间号", "103");
        type("租户姓名", "赵六");
        type("月租（元）", "1200");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("租约已保存", ShadowToast.getTextOfLatestToast());
        // Room 103 is reused, so the room count stays at three and no licence is needed.
        assertEquals(3, db.roomCount());
        assertNotNull(db.getActiveLeaseForRoom(db.roomIdByRoomNo("103")));
        assertNull(db.getActiveLeaseForRoom(db.roomIdByRoomNo("104")));
    }
}

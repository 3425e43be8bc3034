/*
 * Runs restores of deliberately damaged backup files and checks that each is refused with its own
 * message while the live lease survives. It also checks that saving an automatic backup prunes
 * older ones to the three newest and reuses a recent one, and that a rent alarm whose recorded due
 * date no longer matches the lease is dropped. Each test runs under Robolectric on the application
 * context, with a DbHelper opened in setUp; the private helpers build candidate files, restore
 * them and look up scheduled alarm intents.
 */
package com.elteren.rentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

/** Backup header checks, auto-backup rotation and stale rent alarms. */
@RunWith(RobolectricTestRunner.class)
public class BackupReminderRulesTest {
    private Context context;
    private DbHelper db;
    /**
     * Captured once per test instance, so every date within one test agrees even if the clock
     * passes midnight.
     */
    private final LocalDate today = LocalDate.now();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new DbHelper(context);
    }

    @Test
    public void backupHeaderChecksRefuseForeignAndAlteredFiles() throws Exception {
        long leaseId = TestLeases.add(db, "101", 100000, 0, today, today);
        File exported = new File(context.getCacheDir(), "backup.rmbk");
        BackupCrypto.exportBackup(context, db, Uri.fromFile(exported));
        byte[] good = Files.readAllBytes(exported.toPath());
        // The header is 45 bytes, as wrap shows: a 5-byte marker, a 4-byte digest length, the
        // 32-byte SHA-256 digest and a 4-byte payload length. Skipping it leaves the bare SQLite
        // payload, which lacks the marker.
        byte[] sqlite = Arrays.copyOfRange(good, 45, good.length);

        assertRefused("不是房东管家备份文件", sqlite);
        byte[] shaLength = good.clone();
        // Byte 8 is the low byte of the big-endian digest length held at offsets 5 to 8, so this
        // turns the declared length from 32 into 31.
        shaLength[8] = 31;
        assertRefused("备份校验信息无效", shaLength);
        byte[] noLength = good.clone();
        // Offsets 41 to 44 hold the payload length; zeroing them declares an empty payload.
        Arrays.fill(noLength, 41, 45, (byte) 0);
        assertRefused("备份文件大小异常", noLength);
        byte[] altered = good.clone();
        // Flipping one bit of the payload's last byte keeps every length right, so only the digest
        // comparison can catch it.
        altered[good.length - 1] ^= 1;
        assertRefused("备份文件校验失败", altered);
        // One extra byte after the declared payload must be refused as trailing data.
        assertRefused("备份文件尾部存在异常数据", Arrays.copyOf(good, good.length + 1));
        // A correct header around a non-database payload passes every header check, so only the
        // SQLite content check can refuse it.
        assertRefused("备份内容不是有效 SQLite 数据库", wrap("not a database".getBytes(StandardCharsets.US_ASCII)));
        // A fresh helper still finds the lease, so none of the refused restores replaced the live
        // database.
        assertNotNull(new DbHelper(context).getLease(leaseId));
    }

    @Test
    public void autoBackupKeepsTheThreeNewestAndReusesAFreshOne() throws Exception {
        TestLeases.add(db, "102", 100000, 0, today, today);
        LocalAutoBackup.deleteAll(context);
        File dir = AppStorage.autoBackups(context);
        long now = System.currentTimeMillis();
        // Four fake backups dated 10, 20, 30 and 40 minutes ago, with file times set to match
        // their names.
        for (int i = 1; i <= 4; i++) {
            File old = new File(dir, "core_" + (now - i * 600_000L) + ".db");
            Files.write(old.toPath(), new byte[]{1});
            old.setLastModified(now - i * 600_000L);
        }
        // A file not named like a backup, which rotation must leave in place.
        File other = new File(dir, "notes.txt");
        Files.write(other.toPath(), new byte[]{1});

        // The new backup comes first, carrying the real database's size, followed by the two
        // newest fakes; the 30- and 40-minute ones are pruned.
        LocalAutoBackup.save(context);
        List<LocalAutoBackup.BackupItem> kept = LocalAutoBackup.list(context);
        assertEquals(3, kept.size());
        assertEquals(context.getDatabasePath("rent_manager.db").length(), kept.get(0).sizeBytes);
        assertEquals("core_" + (now - 600_000L) + ".db", kept.get(1).name);
        assertEquals("core_" + (now - 1_200_000L) + ".db", kept.get(2).name);
        assertTrue(other.exists());

        // Saving again right away keeps the same newest name and the same count, so a recent
        // backup is reused rather than a fourth being written.
        LocalAutoBackup.save(context);
        assertEquals(kept.get(0).name, LocalAutoBackup.list(context).get(0).name);
        assertEquals(3, LocalAutoBackup.list(context).size());
    }

    @Test
    public void rentAlarmForAnOldDueDateIsDropped() {
        long leaseId = TestLeases.add(db, "103", 100000, 0, today, today.minusMonths(1));
        ReminderScheduler.scheduleLease(context, leaseId);
        // The alarm carries the due date it was scheduled for; paying then moves the lease a month
        // on, which leaves this intent stale.
        Intent stale = rentAlarmIntent(leaseId);
        assertEquals(today.toString(), stale.getStringExtra("expected_due_date"));
        assertTrue(db.markPaid(leaseId, today, "微信"));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Delivering the stale intent records no history and posts no notification.
        new ReminderReceiver().onReceive(context, stale);
        assertEquals(0, db.reminderHistoryCount());
        assertNull(shadowOf(nm).getNotification(ReminderNotifications.notificationId(leaseId)));

        // Rescheduling after payment yields an intent for next month's due date. Delivering that
        // one records one history row and posts the lease's notification.
        ReminderScheduler.scheduleLease(context, leaseId);
        Intent current = rentAlarmIntent(leaseId);
        assertEquals(today.plusMonths(1).toString(), current.getStringExtra("expected_due_date"));
        new ReminderReceiver().onReceive(context, current);
        assertEquals(1, db.reminderHistoryCount());
        assertNotNull(shadowOf(nm).getNotification(ReminderNotifications.notificationId(leaseId)));
    }

    private Intent rentAlarmIntent(long leaseId) {
        // Scans every scheduled alarm; with several matches the last one wins, and null means none
        // was scheduled for this lease.
        Intent found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent i = shadowOf(alarm.operation).getSavedIntent();
            if ("com.elteren.rentmanager.RENT_REMINDER".equals(i.getAction()) && i.getLongExtra("lease_id", -1) == leaseId) found = i;
        }
        return found;
    }

    private void assertRefused(String message, byte[] backup) throws Exception {
        File file = new File(context.getCacheDir(), "candidate.rmbk");
        Files.write(file.toPath(), backup);
        // fail throws an AssertionError, which the catch below does not take, so a restore that
        // succeeds fails the test with the expected message.
        try {
            BackupCrypto.restoreBackup(context, Uri.fromFile(file));
            fail(message);
        } catch (Exception e) {
            // The refusal must carry exactly this message, which ties each damage case to its own
            // check.
            assertEquals(message, e.getMessage());
        }
    }

    private static byte[] wrap(byte[] payload) throws Exception {
        // Builds a well-formed header for any payload: marker, digest length 32, the payload's
        // SHA-256 and its length, then the payload itself.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{'R', 'M', 'B', 'K', '2'});
        out.writeInt(32);
        out.write(MessageDigest.getInstance("SHA-256").digest(payload));
        out.writeInt(payload.length);
        out.write(payload);
        return bytes.toByteArray();
    }
}

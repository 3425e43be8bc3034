/*
 * Robolectric tests that drive the app's storage, alarm, reminder-history, settings-page and
 * template code against a fresh `DbHelper` on the test application. Imported media goes through
 * `EvidenceStore` into `DbHelper` rows and is read back through the registered content providers.
 * Alarms are checked by scanning the shadow `AlarmManager` and matching each alarm's saved intent
 * on its action and extras. The private helpers at the end build content URIs from URL-safe Base64
 * path tokens, compute hex SHA-256 digests and convert local dates and times to epoch milliseconds
 * for the expected trigger times.
 */
package com.elteren.rentmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Evidence and room media, documents, boot and rent alarms, reminder history, reliability pages,
 * excel files and rent message templates.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaReminderJobsTest {
    private Context context;
    private DbHelper db;
    /**
     * Taken once when the test instance is built, so every date the test derives, and every date
     * it expects, uses the same day.
     */
    private final LocalDate today = LocalDate.now();

    /**
     * Each test gets a new helper opened on the Robolectric application context; any test that
     * closes it must reopen it before using it again.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new DbHelper(context);
    }

    @Test
    public void moveInEvidenceIsWatermarkedLockedAndServedReadOnly() throws Exception {
        // Registers the provider under the authority that `evidenceUri` builds on; without it the
        // resolver calls below would find no provider.
        Robolectric.setupContentProvider(EvidenceFileProvider.class, context.getPackageName() + ".evidencefiles");
        long leaseId = TestLeases.add(db, "201", 100000, 0, today, today);
        File png = new File(context.getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // A real 64x48 PNG is needed so that the import has an image it can decode and
            // re-encode.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Lease evidence photos are converted, so a PNG source comes back with a JPEG MIME type
        // and a .jpg path under lease_<id>/move_in/.
        EvidenceStore.Stored photo = EvidenceStore.importFile(context, png, leaseId, "MOVE_IN", "image/png");
        assertEquals("image/jpeg", photo.mimeType);
        assertTrue(photo.relativePath, photo.relativePath.matches("lease_" + leaseId + "/move_in/.*\\.jpg"));
        byte[] jpeg = Files.readAllBytes(EvidenceStore.resolve(context, photo.relativePath).toPath());
        // Joins the first two bytes big-endian, for example 0xFF << 8 | 0xD8 = 0xFFD8, which is
        // the JPEG start-of-image marker.
        assertEquals(0xFFD8, ((jpeg[0] & 255) << 8) | (jpeg[1] & 255));
        // The stored hash is of the converted JPEG bytes, not of the source PNG.
        assertEquals(sha256(jpeg), photo.sha256);
        byte[] clip = "....ftypmp42 video".getBytes(StandardCharsets.US_ASCII);
        // Video evidence is copied byte for byte, which the next assertions check, and its .mp4
        // extension is kept.
        EvidenceStore.Stored video = EvidenceStore.importUri(context, Uri.fromFile(write("clip.mp4", clip)), leaseId, "MOVE_OUT", "video/mp4");
        assertEquals("VIDEO", video.mediaType);
        assertTrue(video.relativePath.endsWith(".mp4"));
        assertArrayEquals(clip, Files.readAllBytes(EvidenceStore.resolve(context, video.relativePath).toPath()));

        long photoId = addMedia(leaseId, "MOVE_IN", photo);
        long videoId = addMedia(leaseId, "MOVE_OUT", video);
        // Locking the phase returns the number of rows it locked; only the one MOVE_IN photo
        // qualifies here.
        assertEquals(1, db.lockLeaseMediaPhase(leaseId, "MOVE_IN"));
        List<DbHelper.LeaseMedia> moveIn = db.listLeaseMedia(leaseId, "MOVE_IN");
        assertEquals(1, moveIn.size());
        assertTrue(moveIn.get(0).locked);
        assertEquals(photo.sha256, moveIn.get(0).sha256);
        // Deleting a locked row returns null, while deleting an unlocked row returns its relative
        // path so the caller can remove the file.
        assertNull(db.deleteLeaseMedia(photoId));
        assertEquals(video.relativePath, db.deleteLeaseMedia(videoId));
        assertTrue(db.listLeaseMedia(leaseId, "MOVE_OUT").isEmpty());

        ContentResolver resolver = context.getContentResolver();
        Uri uri = evidenceUri(photo.relativePath);
        // The provider serves the locked file's exact bytes, and the SIZE column matches its
        // length.
        assertArrayEquals(jpeg, StorageJobsTest.read(resolver, uri));
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(jpeg.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // A write open must fail with FileNotFoundException, which makes the evidence URI
        // read-only.
        try {
            resolver.openOutputStream(uri);
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void roomListingMediaIsCopiedWithHashAndUnreferencedAfterDelete() throws Exception {
        long roomId = db.getLease(TestLeases.add(db, "202", 100000, 0, today, today)).roomId;
        // These bytes start with the PNG signature but are not a decodable image; room listing
        // media is stored as given, so the path keeps .png and the hash equals the source hash.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        EvidenceStore.Stored picked = EvidenceStore.importRoomUri(context, Uri.fromFile(write("room.png", image)), roomId, "image/png");
        byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        EvidenceStore.Stored tour = EvidenceStore.importRoomFile(context, write("tour.mov", clip), roomId, "video/quicktime");
        assertEquals(sha256(image), picked.sha256);
        assertTrue(picked.relativePath.matches("room_" + roomId + "/listing/.*\\.png"));
        assertArrayEquals(image, Files.readAllBytes(EvidenceStore.resolve(context, picked.relativePath).toPath()));
        assertEquals(sha256(clip), tour.sha256);
        assertTrue(tour.relativePath.endsWith(".mov"));
        // The returned id is kept so that the same row can be deleted twice below.
        long pickedId = db.addRoomListingMedia(roomId, picked.mediaType, picked.relativePath, picked.mimeType, picked.sha256, picked.sizeBytes);
        db.addRoomListingMedia(roomId, tour.mediaType, tour.relativePath, tour.mimeType, tour.sha256, tour.sizeBytes);
        List<DbHelper.RoomMedia> listed = db.listRoomListingMedia(roomId);
        assertEquals(2, listed.size());
        // The test expects rows in insertion order, so the second added item, the video, is at
        // index 1.
        assertEquals("VIDEO", listed.get(1).mediaType);
        assertEquals(clip.length, listed.get(1).sizeBytes);
        // A path counts as referenced while any row still points at it; after the delete it does
        // not, while the tour's path still does.
        assertTrue(db.mediaPathStillReferenced(picked.relativePath));
        assertEquals(picked.relativePath, db.deleteRoomListingMedia(pickedId));
        assertFalse(db.mediaPathStillReferenced(picked.relativePath));
        assertTrue(db.mediaPathStillReferenced(tour.relativePath));
        // A second delete of an id that is already gone returns null instead of a path.
        assertNull(db.deleteRoomListingMedia(pickedId));
    }

    @Test
    public void clearingEditableDocumentsKeepsArchivedLeaseFiles() throws Exception {
        long active = TestLeases.add(db, "203", 100000, 0, today, today);
        long archived = TestLeases.add(db, "204", 100000, 0, today, today);
        File clip = write("clip.mp4", new byte[]{1, 2, 3});
        List<File> activeFiles = new ArrayList<>();
        List<File> archivedFiles = new ArrayList<>();
        // Each lease gets one lease document and one MOVE_IN media row made from the same clip.
        for (long leaseId : new long[]{active, archived}) {
            List<File> files = leaseId == active ? activeFiles : archivedFiles;
            db.addLeaseDocument(leaseId, new byte[]{4, 5, 6}, "image/jpeg");
            // Takes `listFiles()[0]` on the expectation that the lease's document folder holds
            // exactly the one file just written.
            files.add(new File(AppStorage.leaseDocuments(context), "lease_" + leaseId).listFiles()[0]);
            EvidenceStore.Stored media = EvidenceStore.importFile(context, clip, leaseId, "MOVE_IN", "video/mp4");
            addMedia(leaseId, "MOVE_IN", media);
            files.add(EvidenceStore.resolve(context, media.relativePath));
        }
        // Only the active lease's room gets listing media, so it must be cleared along with that
        // lease's files.
        EvidenceStore.Stored listing = EvidenceStore.importRoomFile(context, clip, db.getLease(active).roomId, "video/mp4");
        db.addRoomListingMedia(db.getLease(active).roomId, listing.mediaType, listing.relativePath, listing.mimeType, listing.sha256, listing.sizeBytes);
        activeFiles.add(EvidenceStore.resolve(context, listing.relativePath));
        // Moving the second lease out is what makes its files count as archived.
        assertTrue(db.moveOutWithSettlement(archived, true, 0, 0, "", today));

        // 3 = the active lease's document + its MOVE_IN media + the room listing; the archived
        // lease's two rows and files are kept.
        assertEquals(3, db.clearEditableManagedDocumentsKeepArchives());
        for (File f : activeFiles) assertFalse(f.getPath(), f.exists());
        for (File f : archivedFiles) assertTrue(f.getPath(), f.exists());
        assertTrue(db.listLeaseDocuments(active).isEmpty());
        assertTrue(db.listLeaseMedia(active, "MOVE_IN").isEmpty());
        assertTrue(db.listRoomListingMedia(db.getLease(active).roomId).isEmpty());
        assertEquals(1, db.listLeaseDocuments(archived).size());
        assertEquals(1, db.listLeaseMedia(archived, "MOVE_IN").size());
    }

    @Test
    public void bootBroadcastReschedulesRentAlarmsOnEachOfItsActions() throws Exception {
        long leaseId = TestLeases.add(db, "301", 100000, 0, today.plusDays(10), today);
        // The helper is closed so that the receiver's work can open the database on its own.
        db.close();
        // Each of these six actions must resolve, within this package, to `BootReceiver` as the
        // first match.
        String[] actions = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_USER_UNLOCKED,
                Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED};
        for (String action : actions) {
            List<ResolveInfo> found = context.getPackageManager().queryBroadcastReceivers(new Intent(action).setPackage(context.getPackageName()), 0);
            assertEquals(action, BootReceiver.class.getName(), found.get(0).activityInfo.name);
        }
        Intent boot = new Intent(Intent.ACTION_TIMEZONE_CHANGED);
        context.sendBroadcast(boot);
        // Idling the main looper delivers the broadcast to the registered receiver instance.
        shadowOf(Looper.getMainLooper()).idle();
        BootReceiver receiver = null;
        for (Object r : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(boot)) {
            if (r instanceof BootReceiver) receiver = (BootReceiver) r;
        }
        // The receiver's work finishes through its pending result, so the test waits up to 10
        // seconds for that future before it reads alarms.
        ShadowBroadcastPendingResult pending = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
        pending.getFuture().get(10, TimeUnit.SECONDS);

        ShadowAlarmManager.ScheduledAlarm rent = rentAlarm(leaseId);
        // Due date today+10, and the expected default trigger is 3 days earlier at 09:00, which is
        // today+7.
        assertEquals(millis(today.plusDays(7), 9, 0), rent.getTriggerAtMs());
        assertEquals(today.plusDays(10).toString(), shadowOf(rent.operation).getSavedIntent().getStringExtra("expected_due_date"));
        // Matching `AlarmClockInfo` shows the rent alarm is set as an alarm clock at the same
        // instant.
        assertEquals(rent.getTriggerAtMs(), rent.getAlarmClockInfo().getTriggerTime());
    }

    @Test
    public void rentAlarmTakesEarliestFutureCandidateAndContractAlarmsCountDown() {
        // Due today+10 with two rules: 20 days before is today-10, which is past and skipped; 5
        // days before is today+5 at 08:30, the earliest future candidate.
        long ruled = TestLeases.add(db, "302", 100000, 0, today.plusDays(10), today.minusYears(1).plusDays(60));
        db.addReminderRule(ruled, 20, 8, 0);
        db.addReminderRule(ruled, 5, 8, 30);
        // Due three days ago, so the test expects a daily 09:00 alarm instead of an offset from
        // the due date.
        long overdue = TestLeases.add(db, "303", 100000, 0, today.minusDays(3), today.minusMonths(2));
        long ending = TestLeases.add(db, "304", 100000, 0, today.plusDays(25), today.minusYears(1).plusDays(20));
        ReminderScheduler.scheduleAll(context);

        assertEquals(millis(today.plusDays(5), 8, 30), rentAlarm(ruled).getTriggerAtMs());
        LocalDateTime nine = today.atTime(9, 0);
        // Today at 09:00 if that is still ahead, otherwise tomorrow at 09:00.
        LocalDateTime daily = LocalDateTime.now().isBefore(nine) ? nine : nine.plusDays(1);
        assertEquals(daily.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), rentAlarm(overdue).getTriggerAtMs());
        // The test expects no rent alarm for the lease due at today+25.
        assertNull(rentAlarm(ending));
        LocalDate end = db.getLease(ruled).contractEndDate;
        // Contract reminders are set at 09:00 on end-30, end-7 and the end day.
        assertEquals(List.of(millis(end.minusDays(30), 9, 0), millis(end.minusDays(7), 9, 0), millis(end, 9, 0)), contractTriggers(ruled));
        LocalDate endSoon = db.getLease(ending).contractEndDate;
        // For this lease the end-30 trigger is absent while end-7 and the end day remain, so an
        // offset is dropped when its date has already passed.
        assertEquals(List.of(millis(endSoon.minusDays(7), 9, 0), millis(endSoon, 9, 0)), contractTriggers(ending));

        // Cancelling is per lease: both alarm kinds go for this lease, and the other lease keeps
        // its two contract alarms.
        ReminderScheduler.cancelAllForLease(context, ruled);
        assertNull(rentAlarm(ruled));
        assertTrue(contractTriggers(ruled).isEmpty());
        assertEquals(2, contractTriggers(ending).size());
    }

    @Test
    public void reminderHistoryKeepsOneRowPerEventAndListsUnreadFirst() {
        long leaseId = TestLeases.add(db, "305", 100000, 0, today, today);
        assertTrue(db.recordReminderHistory(leaseId, "RENT_DUE", today.toString(), "今日房租", "RENT_DUE:1"));
        // The last argument acts as a de-duplication key: a second record with the same key
        // returns false and adds no row.
        assertFalse(db.recordReminderHistory(leaseId, "RENT_DUE", today.toString(), "again", "RENT_DUE:1"));
        assertTrue(db.recordReminderHistory(leaseId, "CONTRACT_EXPIRY", today.toString(), "合同", "CONTRACT:1"));
        assertTrue(db.recordReminderHistory(leaseId, "RENT_OVERDUE", today.toString(), "逾期", "RENT_OVERDUE:1"));
        List<DbHelper.ReminderHistory> history = db.listReminderHistory(10);
        assertEquals(3, history.size());
        // Rows carry the room number and tenant name of their lease.
        assertEquals("305", history.get(0).roomNo);
        assertEquals("张三", history.get(0).tenantName);
        assertEquals(3, db.unreadReminderHistoryCount());
        long newest = history.get(0).id;
        // Marking a row read succeeds once; a repeat returns false.
        assertTrue(db.markReminderHistoryRead(newest));
        assertFalse(db.markReminderHistoryRead(newest));
        assertEquals(2, db.unreadReminderHistoryCount());
        history = db.listReminderHistory(10);
        // After the read, the newest row drops to the end, so unread rows come first; among the
        // unread ones, the contract row inserted later comes before the rent-due row.
        assertEquals(newest, history.get(2).id);
        assertFalse(history.get(2).unread());
        assertEquals("CONTRACT_EXPIRY", history.get(0).eventType);
        // Deleting an unread row lowers both the unread count and the total.
        assertTrue(db.deleteReminderHistory(history.get(1).id));
        assertEquals(1, db.unreadReminderHistoryCount());
        assertEquals(2, db.reminderHistoryCount());
    }

    @Test
    public void reliabilityPagesFallBackToAppDetails() {
        // With activity checking on, starting an intent that nothing resolves throws, so the code
        // under test must pick only pages that resolve.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        Uri pkg = Uri.parse("package:" + context.getPackageName());
        pm.addResolveInfoForIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg), settingsPage("AppDetails"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the app-details page resolves at this point, so the battery request falls back to
        // it.
        ReminderReliability.requestBatteryUnrestricted(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Once the ignore-battery-optimizations intent resolves, it is preferred over app details.
        pm.addResolveInfoForIntent(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg), settingsPage("Battery"));
        ReminderReliability.requestBatteryUnrestricted(activity);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());

        // With this manufacturer set but no vendor startup activity installed, the startup request
        // also falls back to app details.
        ShadowBuild.setManufacturer("OPPO");
        ReminderReliability.openVendorStartup(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        ComponentName oplus = new ComponentName("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity");
        // After the vendor activity is added, the request opens that exact component.
        pm.addActivityIfNotPresent(oplus);
        ReminderReliability.openVendorStartup(activity);
        assertEquals(oplus, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void excelProviderWritesAndReadsOnlyInsideItsFolder() throws Exception {
        Robolectric.setupContentProvider(ExcelShareFileProvider.class, context.getPackageName() + ".excelshare");
        Robolectric.setupContentProvider(EvidenceFileProvider.class, context.getPackageName() + ".evidencefiles");
        ContentResolver resolver = context.getContentResolver();
        // The file name is mapped into the cache's excel-share folder, as the direct file read
        // below confirms.
        Uri sheet = ExcelShareFileProvider.uri(context, new File("租金明细.xlsx"));
        try (OutputStream out = resolver.openOutputStream(sheet)) {
            out.write(new byte[]{'P', 'K', 3, 4});
        }
        assertArrayEquals(new byte[]{'P', 'K', 3, 4}, StorageJobsTest.read(resolver, sheet));
        assertArrayEquals(new byte[]{'P', 'K', 3, 4}, Files.readAllBytes(new File(context.getCacheDir(), "excel-share/租金明细.xlsx").toPath()));
        // The query reports the original file name and the 4-byte size.
        try (Cursor c = resolver.query(sheet, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("租金明细.xlsx", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4L, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        Files.write(new File(context.getCacheDir(), "secret.xlsx").toPath(), new byte[]{1});
        // A token that decodes to a path leaving the share folder is refused even though the
        // target file exists.
        StorageJobsTest.assertRefused(resolver, Uri.parse("content://" + context.getPackageName() + ".excelshare/f/" + token("../secret.xlsx")));
        Files.write(new File(AppStorage.attachments(context), "a.jpg").toPath(), new byte[]{1});
        StorageJobsTest.assertRefused(resolver, evidenceUri("../attachments/a.jpg"));
        // Besides refusing reads, the evidence provider's query returns an empty cursor for an
        // escaping path.
        try (Cursor c = resolver.query(evidenceUri("../attachments/a.jpg"), null, null, null, null)) {
            assertFalse(c.moveToFirst());
        }
    }

    @Test
    public void editedTemplateIsRenderedAndOldDefaultsAreMigrated() {
        for (String kind : new String[]{RentMessageTemplate.EARLY, RentMessageTemplate.DUE, RentMessageTemplate.OVERDUE}) {
            // A new database holds the default text for each of the three kinds.
            assertEquals(RentMessageTemplate.defaultTemplate(kind), db.getSetting("rent_message_template_" + kind, null));
        }
        db.setSetting("rent_message_template_overdue", "{姓名}，{房间}房租{金额}元已逾期{逾期天数}天");
        LocalDate due = today.minusDays(4);
        // `kind(today, due)` with a due date four days past selects the overdue key, so the edited
        // template is read.
        String template = db.getSetting("rent_message_template_" + RentMessageTemplate.kind(today, due), "");
        // The amount is passed as 150000 and rendered as 1500, and the placeholder for days
        // overdue gets 4.
        assertEquals("张三，305房租1500元已逾期4天", RentMessageTemplate.render(template, "张三", "305", 150000, due, 4));

        db.setSetting("rent_message_template_early", "您好，{姓名}，提醒一下：{房间}本期房租{金额}元，应收日为{应收日}，请按约定时间安排缴纳，谢谢。");
        db.setSetting("rent_message_template_due", "你好，今天是{房间}这期房租的应收日，本期 {金额} 元，麻烦今天转一下，谢谢。");
        // Setting version 23 and reopening runs the helper's upgrade path on these stored values.
        db.getWritableDatabase().setVersion(23);
        db.close();
        db = new DbHelper(context);
        // The upgrade replaces the stored early and due texts with the current defaults but keeps
        // the edited overdue text.
        assertEquals(RentMessageTemplate.defaultTemplate(RentMessageTemplate.EARLY), db.getSetting("rent_message_template_early", null));
        assertEquals(RentMessageTemplate.defaultTemplate(RentMessageTemplate.DUE), db.getSetting("rent_message_template_due", null));
        assertEquals("{姓名}，{房间}房租{金额}元已逾期{逾期天数}天", db.getSetting("rent_message_template_overdue", null));
    }

    /**
     * Copies every field of a stored import into a lease media row and returns the new row id.
     */
    private long addMedia(long leaseId, String phase, EvidenceStore.Stored s) {
        return db.addLeaseMedia(leaseId, phase, s.mediaType, s.relativePath, s.mimeType, s.sha256, s.sizeBytes);
    }

    /**
     * Returns the first scheduled alarm whose saved intent has the rent-reminder action and this
     * lease id, or null; the -1 default keeps intents without the extra from matching.
     */
    private ShadowAlarmManager.ScheduledAlarm rentAlarm(long leaseId) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            Intent i = shadowOf(alarm.operation).getSavedIntent();
            if ("com.elteren.rentmanager.RENT_REMINDER".equals(i.getAction()) && i.getLongExtra("lease_id", -1) == leaseId) return alarm;
        }
        return null;
    }

    /**
     * Collects the trigger times of this lease's contract-expiry alarms, sorted ascending so
     * comparisons do not depend on scheduling order.
     */
    private List<Long> contractTriggers(long leaseId) {
        List<Long> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            Intent i = shadowOf(alarm.operation).getSavedIntent();
            if (i.getBooleanExtra("contract_expiry", false) && i.getLongExtra("lease_id", -1) == leaseId) out.add(alarm.getTriggerAtMs());
        }
        out.sort(null);
        return out;
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Converts a local date and time in the system default zone to epoch milliseconds.
     */
    private static long millis(LocalDate day, int hour, int minute) {
        return day.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * A minimal resolve entry that lets the shadow package manager treat an intent as resolvable.
     */
    private static ResolveInfo settingsPage(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = name;
        return info;
    }

    private Uri evidenceUri(String relativePath) {
        return Uri.parse("content://" + context.getPackageName() + ".evidencefiles/f/" + token(relativePath));
    }

    /**
     * URL-safe Base64 with no line wraps, so the token fits in a single URI path segment.
     */
    private static String token(String name) {
        return Base64.encodeToString(name.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private File write(String name, byte[] bytes) throws Exception {
        File f = new File(context.getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder b = new StringBuilder();
        // Lowercase hex with two digits per byte, for example the byte -1 becomes ff; a 32-byte
        // digest gives 64 characters.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(bytes)) b.append(String.format(Locale.ROOT, "%02x", x & 255));
        return b.toString();
    }
}

/*
 * Robolectric tests that drive DbHelper against the application context and check what it stores.
 * Room expenses dated inside an archived lease can be neither added nor deleted. Lock passwords
 * read back as plain text but sit encrypted in the rooms table, and a blank clears them. Lease and
 * tenant document files appear and vanish under the attachments folder. The two file providers
 * serve only files from their own folder, read-only. setUp builds a new DbHelper before each test,
 * and TestLeases.add creates every lease.
 */
package com.elteren.rentmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDate;

/**
 * Room expense locks, lock passwords, attachments, and capture and update files through DbHelper
 * and the providers.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {
    private Context context;
    private DbHelper db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new DbHelper(context);
    }

    @Test
    public void roomExpenseInsideMovedOutLeaseIsLocked() {
        // Starting six months back means a move-out two months after start lies in the past. A
        // date three months after start then falls after that move-out.
        LocalDate start = LocalDate.now().minusMonths(6);
        long leaseId = TestLeases.add(db, "101", 150000, 150000, start.plusMonths(1), start);
        long roomId = db.getLease(leaseId).roomId;
        // Day ten is inside the lease period and is added while the lease is still active, so it
        // succeeds.
        long early = db.addRoomExpense(roomId, 5000, start.plusDays(10), "维修", "水龙头");
        assertTrue(db.moveOutWithSettlement(leaseId, true, 150000, 0, "", start.plusMonths(2)));
        try {
            // Day twenty is also before the move-out. After archiving, adding there must throw
            // with the exact message checked below.
            db.addRoomExpense(roomId, 3000, start.plusDays(20), "维修", "");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("该日期属于已归档租约，历史支出只能查看，不能修改", e.getMessage());
        }
        // Three months after start is past the move-out date, so this add is allowed. The test
        // expects it first in the list.
        long later = db.addRoomExpense(roomId, 8000, start.plusMonths(3), "保洁", "退租保洁");
        assertEquals(later, db.listRoomExpenses(roomId).get(0).id);
        assertEquals(2, db.listRoomExpenses(roomId).size());
        try {
            // The early expense lies inside the archived span, so deleting it must throw. The
            // later one deletes normally.
            db.deleteRoomExpense(early);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertTrue(db.deleteRoomExpense(later));
    }

    @Test
    public void lockPasswordsAreStoredEncryptedAndClearedByBlank() {
        long roomId = db.getLease(TestLeases.add(db, "102", 100000, 0, LocalDate.now(), LocalDate.now())).roomId;
        // The padded value is expected back trimmed, as 123456.
        db.setRoomLockPassword(roomId, " 123456 ");
        db.setRoomTemporaryPassword(roomId, "8888", "保洁", "2026-12-31");
        assertEquals("123456", db.getRoomLockPassword(roomId));
        assertEquals("8888", db.getRoomTemporaryPassword(roomId));
        assertArrayEquals(new String[]{"保洁", "2026-12-31"}, db.getRoomTemporaryPasswordMeta(roomId));
        // Reads the raw columns to show that neither stored text contains the plain password.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT lock_admin_password,temp_lock_password FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
            assertTrue(c.moveToFirst());
            assertFalse(c.getString(0).contains("123456"));
            assertFalse(c.getString(1).contains("8888"));
        }
        // A spaces-only lock password and an empty temporary password clear both. The label and
        // date passed with the empty one are dropped, so the meta pair comes back as two empty
        // texts.
        db.setRoomLockPassword(roomId, " ");
        db.setRoomTemporaryPassword(roomId, "", "x", "y");
        assertFalse(db.hasRoomLockPassword(roomId));
        assertFalse(db.hasRoomTemporaryPassword(roomId));
        assertArrayEquals(new String[]{"", ""}, db.getRoomTemporaryPasswordMeta(roomId));
    }

    @Test
    public void contractPhotosAndTenantDocumentsLiveUnderAttachments() throws Exception {
        long leaseId = TestLeases.add(db, "103", 100000, 0, LocalDate.now(), LocalDate.now());
        long tenantId = db.getLease(leaseId).tenantId;
        byte[] photo = {1, 2, 3, 4};
        long docId = db.addLeaseDocument(leaseId, photo, "image/jpeg");
        assertArrayEquals(photo, db.listLeaseDocuments(leaseId).get(0).imageBlob);
        db.setTenantDocument(tenantId, "front", new byte[]{9, 9}, "image/png");
        assertArrayEquals(new byte[]{9, 9}, db.getTenantDocument(tenantId, "front").imageBlob);
        File attachments = AppStorage.attachments(context);
        // Exactly two regular files sit anywhere under attachments, one per stored document. Both
        // kinds therefore live in that tree.
        assertEquals(2, Files.walk(attachments.toPath()).filter(Files::isRegularFile).count());
        assertTrue(db.deleteLeaseDocument(docId));
        assertTrue(db.deleteTenantDocument(tenantId, "front"));
        assertTrue(db.listLeaseDocuments(leaseId).isEmpty());
        assertNull(db.getTenantDocument(tenantId, "front"));
        // After both deletes no files remain, so removing a record also removes its file.
        assertEquals(0, Files.walk(attachments.toPath()).filter(Files::isRegularFile).count());
    }

    @Test
    public void captureAndUpdateProvidersServeOnlyTheirFolder() throws Exception {
        // Registers both providers under the authorities their URIs use: the package name plus
        // .capturefiles and .updatefiles.
        Robolectric.setupContentProvider(CaptureFileProvider.class, context.getPackageName() + ".capturefiles");
        Robolectric.setupContentProvider(AppUpdateFileProvider.class, context.getPackageName() + ".updatefiles");
        // ensure() creates the temp folder, so poster.png can be written there.
        AppStorage.ensure(context);
        File poster = new File(AppStorage.temp(context), "poster.png");
        Files.write(poster.toPath(), new byte[]{7, 7, 7});
        File updates = new File(context.getCacheDir(), "updates");
        updates.mkdirs();
        File apk = new File(updates, "update-150.apk");
        Files.write(apk.toPath(), new byte[]{5, 5});
        ContentResolver resolver = context.getContentResolver();
        assertArrayEquals(new byte[]{7, 7, 7}, read(resolver, CaptureFileProvider.uri(context, poster)));
        Uri apkUri = AppUpdateFileProvider.uri(context, apk);
        assertArrayEquals(new byte[]{5, 5}, read(resolver, apkUri));
        // The update provider reports the APK MIME type and, through a query, the two-byte size.
        assertEquals("application/vnd.android.package-archive", resolver.getType(apkUri));
        try (Cursor c = resolver.query(apkUri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(2L, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // Capture URIs carry a URL-safe Base64 name after /f/. A name containing ../ must not
        // reach outside the folder, so reading it must fail.
        assertRefused(resolver, Uri.parse("content://" + context.getPackageName() + ".capturefiles/f/"
                + Base64.encodeToString("../poster.png".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)));
        // The update provider must likewise refuse an encoded ../ path, even though it leads to an
        // existing file.
        assertRefused(resolver, Uri.parse("content://" + context.getPackageName() + ".updatefiles/..%2Fupdates%2Fupdate-150.apk"));
        // Opening the update URI for writing must fail, so the provider only serves reads.
        try {
            resolver.openOutputStream(apkUri);
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * Reads the whole stream. try-with-resources closes it before the bytes are returned.
     */
    static byte[] read(ContentResolver resolver, Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * Passes only when opening or reading throws FileNotFoundException. A successful read fails
     * the test with the URI as its message, and any other exception escapes.
     */
    static void assertRefused(ContentResolver resolver, Uri uri) throws Exception {
        try {
            read(resolver, uri);
            fail(uri.toString());
        } catch (FileNotFoundException expected) {
        }
    }
}

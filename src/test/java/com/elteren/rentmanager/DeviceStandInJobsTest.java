/*
 * Exercises jobs that go through Android's MediaStore and a local purchase server. These are
 * importing a picked audio file as the reminder sound, restoring an encrypted ledger file left in
 * Downloads when a fresh database is first opened, and reading refusals from the licence server.
 * setUp calls Stubs.install before each test. putDownload, read and exists are the MediaStore
 * helpers the first two tests share, and await drives the main looper until asynchronous callbacks
 * have run.
 */
package com.elteren.rentmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.elteren.rentmanager.stubs.PurchaseServer;
import com.elteren.rentmanager.stubs.Stubs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Custom reminder sound, legacy ledger restore and licence calls against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStandInJobsTest {
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        Stubs.install();
    }

    private Uri putDownload(String name, String folder, byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Only names ending in .mp3 get an audio MIME type; anything else is stored as generic
        // binary.
        values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        // The stream is closed before returning, so the bytes are written out by the time callers
        // read the entry.
        try (OutputStream out = resolver.openOutputStream(uri)) { out.write(bytes); }
        return uri;
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private boolean exists(Uri uri) {
        // An entry counts as present when a query on its URI returns at least one row.
        try (Cursor c = resolver.query(uri, null, null, null, null)) { return c.moveToFirst(); }
    }

    @Test
    public void customSoundIsCopiedIntoMediaStoreAndUsed() throws Exception {
        byte[] audio = "ID3 picked audio bytes".getBytes(StandardCharsets.UTF_8);
        Uri picked = putDownload("morning.mp3", Environment.DIRECTORY_DOWNLOADS, audio);
        // The copy must land in the audio collection, hold the same bytes, no longer be pending,
        // sit in the app's folder under Ringtones and be typed as MP3 audio.
        Uri copy = ReminderSound.importCustomAudio(context, picked);
        assertTrue(copy.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        assertArrayEquals(audio, read(copy));
        try (Cursor c = resolver.query(copy, new String[]{MediaStore.MediaColumns.IS_PENDING,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
            assertEquals(Environment.DIRECTORY_RINGTONES + "/房东管家/", c.getString(1));
            assertEquals("audio/mpeg", c.getString(2));
        }
        // After the copy is saved as the custom choice, the sound URI is the copy itself, and the
        // display name joins a label with the copy's prefixed file name.
        ReminderSound.save(context, "custom", copy);
        assertEquals(copy, ReminderSound.soundUri(context));
        assertEquals("自定义 · 房东管家_morning.mp3", ReminderSound.displayName(context));
        // A new import replaces the previous copy, which is removed only after the new one is saved.
        Uri second = ReminderSound.importCustomAudio(context, picked);
        assertTrue(exists(second));
        assertFalse(exists(copy));
        // The picked source in Downloads is left in place by both imports.
        assertTrue(exists(picked));
    }

    @Test
    public void legacyLedgerInDownloadsIsRestoredOnceAndDeleted() throws Exception {
        // Two rows: a complete one and a sparse one for an old year. Only the complete one is
        // expected back.
        JSONObject root = new JSONObject().put("rows", new JSONArray()
                .put(new JSONObject().put("year", 2023).put("room_key", "101").put("room_label", "101室")
                        .put("rent", 1800000).put("property", 24000).put("broker", 50000).put("maintenance", 12000))
                .put(new JSONObject().put("year", 1999).put("room_key", "102").put("rent", 100)));
        // Written as the old app did: AES-GCM under its fixed certificate key, with no ANDROID_ID.
        String cert = ReflectionHelpers.getStaticField(PermanentLedgerStore.class, "OLD_DEBUG_CERT");
        // The key is the SHA-256 of the marker, the package name, an empty field and the
        // certificate, joined by bars.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(
                ("RML1|" + context.getPackageName() + "||" + cert).getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[12];
        // A random 12-byte nonce with a 128-bit tag. The file layout is the 4-byte marker, then
        // the nonce, then the ciphertext with its tag appended by doFinal.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] body = cipher.doFinal(root.toString().getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[]{'R', 'M', 'L', '1'});
        file.write(iv);
        file.write(body);
        String folder = Environment.DIRECTORY_DOWNLOADS + "/RentManager";
        // The legacy file goes under Downloads/RentManager, with the file name the restore looks
        // for.
        Uri legacy = putDownload("RentManagerCoreLedger.rml", folder, file.toByteArray());

        DbHelper db = new DbHelper(context);   // the first open of a fresh database restores
        List<DbHelper.DurableLedgerRow> rows = db.permanentLedgerRows(0);
        // Year 0 asks for every year. One row back means the sparse row was not restored, and each
        // amount of the complete row survives in cents.
        assertEquals(1, rows.size());
        DbHelper.DurableLedgerRow row = rows.get(0);
        assertEquals(2023, row.year);
        assertEquals("101", row.roomKey);
        assertEquals("101室", row.roomLabel);
        assertEquals(1800000, row.rentCents);
        assertEquals(24000, row.propertyCents);
        assertEquals(50000, row.brokerCents);
        assertEquals(12000, row.maintenanceCents);
        // The legacy file is deleted once it has been restored.
        assertFalse(exists(legacy));

        // A second copy placed after the database already holds ledger rows is ignored: restore
        // returns false, the file is kept and the row count stays at one.
        Uri again = putDownload("RentManagerCoreLedger.rml", folder, file.toByteArray());
        assertFalse(PermanentLedgerStore.restoreIfFresh(context, db));
        assertTrue(exists(again));
        assertEquals(1, db.permanentLedgerRows(0).size());
        db.close();
    }

    @Test
    public void licenceServerRefusesStatusAndMigration() throws Exception {
        // Arrays let the callback lambdas write results, since captured locals must be effectively
        // final.
        String[] errors = new String[2];
        Object[] results = new Object[2];
        boolean[] done = new boolean[2];
        try (PurchaseServer server = new PurchaseServer()) {
            // Hands the server to Stubs.pointAt. The finally block clears the property named by
            // PURCHASE_BASE_URL, so its value does not carry into later tests.
            Stubs.pointAt(null, server);
            String machine = CommercialLicense.machineCode(context);
            PurchaseClient.licenseStatus(context, machine, (status, error) -> {
                results[0] = status; errors[0] = error; done[0] = true;
            });
            PurchaseClient.migrateLicense(context, "RM-0000-0000-0000-0000-0000", machine, "RM2.abc", "", "",
                    (status, error) -> { results[1] = status; errors[1] = error; done[1] = true; });
            // Both calls complete through callbacks, so the test waits for both done flags before
            // checking anything.
            await(() -> done[0] && done[1]);
        } finally {
            System.clearProperty(Stubs.PURCHASE_BASE_URL);
        }
        // Each call yields no result and a refusal message instead, and the licence stays
        // non-permanent.
        assertNull(results[0]);
        assertEquals("未找到该机器码的授权", errors[0]);
        assertNull(results[1]);
        assertEquals("授权迁移被拒绝", errors[1]);
        assertFalse(CommercialLicense.isPermanent(context));
    }

    /** Runs the main looper until the condition holds; PurchaseClient posts its callbacks there. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idling plus a 20 ms sleep, about ten seconds in all, stopping as
        // soon as the condition holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs callbacks posted during the final sleep, before the condition is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}

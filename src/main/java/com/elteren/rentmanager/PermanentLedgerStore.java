/*
 * Once per install, this retires a legacy encrypted ledger file kept in shared Downloads storage,
 * restoring its licence and yearly room ledger rows into the app's database and then deleting it.
 * restoreIfFresh drives the work: readShared loads the bytes (through MediaStore on Q and later, a
 * direct file path before that), decryptAny tries each AES-GCM key built by keyCandidates through
 * decrypt, and the parsed JSON goes to CommercialLicense and DbHelper. deleteShared then removes
 * the file using the same lookup as readShared. A "done" flag in private preferences makes every
 * later call return false at once, and saveAsync writes nothing.
 */
package com.elteren.rentmanager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** 一次性退役旧的共享 RML：恢复其中的授权与账目后立即删除该文件。 */
public final class PermanentLedgerStore {
    private static final String FILE_NAME = "RentManagerCoreLedger.rml";
    /**
     * Relative path including the trailing slash, compared exactly against RELATIVE_PATH in the
     * MediaStore query on Q and later.
     */
    private static final String RELATIVE = Environment.DIRECTORY_DOWNLOADS + "/RentManager/";
    /**
     * Preference file that holds the one-shot "done" flag and the retirement timestamp; a
     * different name would make retirement run again once.
     */
    private static final String PREF = "external_ledger_retirement_v1";
    /**
     * Header every file must start with; decrypt rejects any other first four bytes before it
     * tries a key.
     */
    private static final byte[] MAGIC = new byte[]{0x52, 0x4D, 0x4C, 0x31};
    /**
     * Fixed 64-character hex fingerprint that keyCandidates always adds last, after the running
     * app's own certificate digests, so it is tried as one more key source.
     */
    private static final String OLD_DEBUG_CERT = "D8931C8F80785E7C155BC7D996E0C3BF511B55EFC4B536F4002758553EF24B26";
    private PermanentLedgerStore() {}

    /**
     * Does nothing, so callers return at once and no shared file is ever written.
     */
    public static void saveAsync(Context context, DbHelper db) {
        // 有意为空：不再写入共享 RML 文件。
    }

    /**
     * Returns true only when DbHelper reports that the rows were restored; it returns false when
     * already done, when no file exists, when decryption or parsing fails, or when no rows pass
     * the filter.
     */
    public static boolean restoreIfFresh(Context context, DbHelper db) {
        SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if (sp.getBoolean("done", false)) return false;
        boolean restored = false;
        try {
            byte[] encrypted = readShared(context);
            // 32 bytes is the smallest possible file: a 4-byte header, a 12-byte IV and a 16-byte
            // GCM tag; a missing or shorter file goes straight to deletion.
            if (encrypted != null && encrypted.length >= 32) {
                byte[] plain = decryptAny(context, encrypted);
                JSONObject root = new JSONObject(new String(plain, StandardCharsets.UTF_8));
                String code = root.optString("license_code", "");
                String machine = root.optString("license_machine", "");
                // The licence is restored only when both code and machine are non-empty, and
                // before any rows, so it does not depend on the ledger restore succeeding.
                if (!code.isEmpty() && !machine.isEmpty()) {
                    CommercialLicense.restorePersistentLicense(context, code, machine);
                }
                JSONArray array = root.optJSONArray("rows");
                if (array != null && array.length() > 0) {
                    ArrayList<DbHelper.DurableLedgerRow> rows = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item == null) continue;
                        DbHelper.DurableLedgerRow row = new DbHelper.DurableLedgerRow();
                        row.year = item.optInt("year", 0);
                        row.roomKey = item.optString("room_key", "");
                        row.roomLabel = item.optString("room_label", "");
                        row.rentCents = item.optLong("rent", 0);
                        row.propertyCents = item.optLong("property", 0);
                        row.brokerCents = item.optLong("broker", 0);
                        row.maintenanceCents = item.optLong("maintenance", 0);
                        // Rows with a year below 2000 or an empty room key are dropped, and
                        // missing amounts default to 0; for example year 1999 is skipped, while
                        // year 2000 with room_key "A1" and no rent field is kept with rentCents 0.
                        if (row.year >= 2000 && !row.roomKey.isEmpty()) rows.add(row);
                    }
                    // An empty list after filtering is still passed on; DbHelper's result becomes
                    // the return value.
                    restored = db.restoreDurableLedgerIfFresh(rows);
                }
            }
        } catch (Exception ignored) {
        }
        // Deletion is attempted whether or not restoring worked, because any earlier failure was
        // swallowed above.
        try { deleteShared(context); } catch (Exception ignored) {}
        // commit writes synchronously, so the done flag is on disk before this returns and the
        // file is never processed twice.
        sp.edit().putBoolean("done", true).putLong("retired_at", System.currentTimeMillis()).commit();
        return restored;
    }

    /**
     * Tries keys in order and returns the first plaintext whose GCM tag verifies; a wrong key
     * makes doFinal throw, and when every key fails the last such error is rethrown.
     */
    private static byte[] decryptAny(Context context, byte[] encrypted) throws Exception {
        Exception lastError = null;
        for (byte[] key : keyCandidates(context)) {
            try { return decrypt(encrypted, key); } catch (Exception e) { lastError = e; }
        }
        throw lastError != null ? lastError : new IOException("legacy ledger key unavailable");
    }

    /**
     * Builds one 32-byte AES key per distinct fingerprint as SHA-256 of
     * "RML1|package|androidId|certHex"; the LinkedHashSet keeps the app's certificates first and
     * the fixed one last, and removes duplicates so no key is tried twice.
     */
    private static List<byte[]> keyCandidates(Context context) throws Exception {
        LinkedHashSet<String> certs = new LinkedHashSet<>();
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            // With several signers the current APK signers are used; with one signer the rotation
            // history is used, so certificates earlier in a rotated lineage also yield keys.
            Signature[] signatures = pi.signingInfo.hasMultipleSigners()
                    ? pi.signingInfo.getApkContentsSigners()
                    : pi.signingInfo.getSigningCertificateHistory();
            if (signatures != null) {
                for (Signature signature : signatures) certs.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
            }
        } catch (Exception ignored) {}
        certs.add(OLD_DEBUG_CERT);
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null Android ID becomes an empty string, so a key is still derived; it only matches a
        // file written with an empty ID as well.
        if (androidId == null) androidId = "";
        ArrayList<byte[]> out = new ArrayList<>();
        for (String cert : certs) {
            String input = "RML1|" + context.getPackageName() + "|" + androidId + "|" + cert;
            out.add(MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8)));
        }
        return out;
    }

    /**
     * Layout: bytes 0–3 are the header, bytes 4–15 the 12-byte IV, and the rest is ciphertext
     * followed by the 128-bit tag; a 100-byte file gives 84 bytes to doFinal and 68 bytes of
     * plaintext.
     */
    private static byte[] decrypt(byte[] encrypted, byte[] key) throws Exception {
        if (encrypted.length < 32) throw new IOException("bad ledger");
        for (int i = 0; i < MAGIC.length; i++) if (encrypted[i] != MAGIC[i]) throw new IOException("bad ledger");
        byte[] iv = Arrays.copyOfRange(encrypted, 4, 16);
        byte[] ciphertext = Arrays.copyOfRange(encrypted, 16, encrypted.length);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return c.doFinal(ciphertext);
    }

    /**
     * Returns null when no file is found; otherwise it returns the whole content, and
     * try-with-resources closes the stream on both success and failure.
     */
    private static byte[] readShared(Context context) throws Exception {
        InputStream input = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = find(context);
            if (uri != null) input = context.getContentResolver().openInputStream(uri);
        } else {
            File file = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "RentManager"), FILE_NAME);
            if (file.exists()) input = new FileInputStream(file);
        }
        if (input == null) return null;
        try (InputStream in = new BufferedInputStream(input); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int n;
            // The size is checked after each write, so a file of exactly 4,194,304 bytes is read,
            // and one byte more aborts with an IOException.
            while ((n = in.read(buffer)) != -1) { out.write(buffer, 0, n); if (out.size() > 4 * 1024 * 1024) throw new IOException("ledger too large"); }
            return out.toByteArray();
        }
    }

    /**
     * Matches both display name and relative path, and when several rows match it takes the most
     * recently modified one, building its content URI from _ID; null means no match or a null
     * cursor.
     */
    private static Uri find(Context context) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = resolver.query(collection, new String[]{MediaStore.Downloads._ID}, MediaStore.Downloads.DISPLAY_NAME + "=? AND " + MediaStore.Downloads.RELATIVE_PATH + "=?", new String[]{FILE_NAME, RELATIVE}, MediaStore.Downloads.DATE_MODIFIED + " DESC")) {
            if (cursor != null && cursor.moveToFirst()) return Uri.withAppendedPath(collection, String.valueOf(cursor.getLong(0)));
        }
        return null;
    }

    /**
     * Removes the same entry readShared would read, so on Q and later only the newest match is
     * deleted; the delete result is not checked.
     */
    private static void deleteShared(Context context) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = find(context);
            if (uri != null) context.getContentResolver().delete(uri, null, null);
        } else {
            File file = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "RentManager"), FILE_NAME);
            if (file.exists()) file.delete();
        }
    }

    /**
     * Masking with 0xff keeps negative bytes as two digits; uppercase output turns a 32-byte
     * digest into 64 characters, the same form as OLD_DEBUG_CERT.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02X", b & 0xff));
        return out.toString();
    }
}

package com.elteren.rentmanager;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Owner PIN hashing and door-lock password encryption. The lock key is the same on every phone,
 * so a backup restored on a new phone still opens its passwords.
 */
final class SecurityUtil {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int PIN_ITERATIONS = 20_000;
    private static final String SECRET_PREFIX = "g1:";

    private SecurityUtil() {}

    static String newSalt() {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return Base64.encodeToString(salt, Base64.NO_WRAP);
    }

    /** PBKDF2 over the PIN and its salt, as Base64 text. */
    static String hashPin(String pin, String salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec((pin == null ? "" : pin).toCharArray(),
                    salt.getBytes(StandardCharsets.UTF_8), PIN_ITERATIONS, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("PIN 加密失败", e);
        }
    }

    /** Compares in time that does not depend on where the texts first differ. */
    static boolean constantEquals(String a, String b) {
        if (a == null || b == null) return false;
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    /** AES-GCM with a random IV; a blank stays "". */
    static String encryptSecret(String plain) {
        if (plain == null || plain.isEmpty()) return "";
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return SECRET_PREFIX + Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("密码加密失败", e);
        }
    }

    /** A blank, or a value that does not decrypt, gives "". */
    static String decryptSecret(String stored) {
        if (stored == null || !stored.startsWith(SECRET_PREFIX)) return "";
        try {
            byte[] in = Base64.decode(stored.substring(SECRET_PREFIX.length()), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static SecretKeySpec key() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((BuildConfig.APPLICATION_ID + ":lock-password").getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}

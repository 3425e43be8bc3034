/*
 * Decides whether the commercial features are unlocked; without a verified license, room creation
 * stops at a free limit. A license code is a version prefix followed by a Base64 ECDSA signature
 * over a text payload that names a machine code. Verification tries the stable ANDROID_ID-derived
 * code first, then a machine code pinned by restorePersistentLicense, then a code derived from an
 * Android Keystore identity key. activate and restorePersistentLicense store a code in private
 * shared preferences only after it verifies. isPermanent and hasOnlineLicense also require the
 * package-name, primary-user and signing-certificate checks to pass, and integrityProblem
 * describes why those checks failed.
 */
package com.elteren.rentmanager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.UserManager;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

/** Commercial build licensing: verifies server-signed Base64 license codes bound to a machine code. */
public final class CommercialLicense {
    private CommercialLicense() {}

    private static final String PREF = "commercial_license";
    private static final String K_LICENSE = "license_code";
    private static final String K_PINNED_MACHINE = "pinned_machine";
    /**
     * canAddNewRoom allows an unlicensed add only while the count is 0, 1 or 2, so an unlicensed
     * user stops at three rooms.
     */
    public static final int FREE_ROOM_LIMIT = 3;
    public static final String PRICE_TEXT = "39.9";
    /**
     * The Keystore alias of the identity key; a different alias means a new key and therefore a
     * new legacy machine code.
     */
    private static final String ID_ALIAS = "rentmanager_license_identity_v1";
    private static final String EXPECTED_PACKAGE = "com.elteren.rentmanager";
    /**
     * Mixed into the stable machine-code hash, so changing it changes every stable machine code
     * and strands codes signed for the old ones.
     */
    private static final String MACHINE_NAMESPACE_CERT_SHA256 =
            "D8931C8FE9DD20E711D246ECD589F82FB19C4537CC65C1E17D13D44E88F24B26";
    private static final String LEGACY_DEBUG_CERT_SHA256 =
            "D8931C8FE9DD20E711D246ECD589F82FB19C4537CC65C1E17D13D44E88F24B26";
    /**
     * RM1 codes verify only under this key.
     */
    private static final String LICENSE_PUBLIC_KEY_B64 = "MFkwEwLQOhDDro7ZBENLFbSXsx4OVGdCCmGJRoQtRVbq6rvi3N9hiSXlboVeKuqc0mivrJKMPMYbUqNw13HV0+orCrngGW5YFMW8FLhjkEhGPc8tFO+QiPvCnh==";
    /**
     * RM2 codes are tried under this key first.
     */
    private static final String LEGACY_ONLINE_LICENSE_PUBLIC_KEY_B64 = "MFkwEwHKOhBUuv5DFAQLDaJJca0PXSiHDcNSfNBQpt9boO9PkKmpCtFbZQlaRCYFB7K62QqMUkPHLC8vQNhJ9nLLtUgoLGiVj1kCY/r/BOKwUk2msodBhY0c6v==";

    /** 自用模式始终关闭。 */
    public static boolean isSelfUse(Context context) { return false; }
    public static boolean canAddNewRoom(Context context, int currentRoomCount) { return isPermanent(context) || currentRoomCount < FREE_ROOM_LIMIT; }
    /**
     * The environment check comes first, so a valid code still yields false on a renamed, cloned
     * or re-signed install; a missing stored code reads as "" and fails verification for lack of a
     * prefix.
     */
    public static boolean isPermanent(Context context) {
        if (!isRuntimeEnvironmentAllowed(context)) return false;
        String code = prefs(context).getString(K_LICENSE, "");
        return verifyLicense(context, code);
    }
    public static boolean hasOnlineLicense(Context context) {
        if (!isRuntimeEnvironmentAllowed(context)) return false;
        String code = prefs(context).getString(K_LICENSE, "");
        // Only RM2 codes count as online licenses; a valid RM1 code returns false here but true in
        // isPermanent.
        return code != null && code.startsWith("RM2.") && verifyLicense(context, code);
    }
    /**
     * commit writes synchronously and reports success; the pinned machine is dropped too, because
     * a pin without a code has no use.
     */
    public static boolean clearLocal(Context context) { return prefs(context).edit().remove(K_LICENSE).remove(K_PINNED_MACHINE).commit(); }

    /**
     * Device-stable machine code derived from ANDROID_ID and a fixed namespace.
     * Falls back to the Android Keystore identity code when ANDROID_ID is unavailable.
     */
    public static String machineCode(Context context) {
        try {
            // ANDROID_ID can be null or blank, in which case the Keystore-based code is used
            // instead.
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null && !androidId.trim().isEmpty()) {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(("RM-STABLE|" + androidId + "|" + MACHINE_NAMESPACE_CERT_SHA256)
                                .getBytes(StandardCharsets.UTF_8));
                return formatMachineHash(digest);
            }
            return legacyMachineCode(context);
        } catch (Exception ignored) {
            // legacyMachineCode throws IllegalStateException when the Keystore fails, so this
            // fallback can still throw.
            return legacyMachineCode(context);
        }
    }

    /** Backward-compatible machine code from the app-specific Android Keystore identity public key. */
    public static String legacyMachineCode(Context context) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // The key pair is created only on first use and then read back, which keeps the legacy
            // code the same across calls.
            if (!ks.containsAlias(ID_ALIAS)) {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(ID_ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build();
                kpg.initialize(spec);
                kpg.generateKeyPair();
            }
            Certificate cert = ks.getCertificate(ID_ALIAS);
            PublicKey pub = cert.getPublicKey();
            // The hash covers the encoded public key, so any device or alias with a different key
            // gets a different code.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(pub.getEncoded());
            return formatMachineHash(digest);
        } catch (Exception e) {
            throw new IllegalStateException("无法生成本机机器码", e);
        }
    }

    private static String formatMachineHash(byte[] digest) {
        StringBuilder hex = new StringBuilder();
        // Only the first 10 digest bytes are used, giving 20 uppercase hex digits.
        for (int i = 0; i < 10; i++) hex.append(String.format(Locale.US, "%02X", digest[i] & 0xff));
        String h = hex.toString();
        // For hex 0123456789ABCDEF0123 the result is RM-0123-4567-89AB-CDEF-0123.
        return "RM-" + h.substring(0,4) + "-" + h.substring(4,8) + "-" + h.substring(8,12) + "-" + h.substring(12,16) + "-" + h.substring(16,20);
    }
    public static String localLicenseCode(Context context) { return prefs(context).getString(K_LICENSE, ""); }
    /**
     * For version RM2 and machine RM-0123-4567-89AB-CDEF-0123 the signed text is
     * RM2|RM-0123-4567-89AB-CDEF-0123|PERMANENT|UNLIMITED|RENTMANAGER.
     */
    private static String payload(String machine, String version) { return version + "|" + machine + "|PERMANENT|UNLIMITED|RENTMANAGER"; }
    public static boolean activate(Context context, String code) {
        code = normalize(code);
        // verifyLicense skips the environment check, so a code can be stored on an install where
        // isPermanent still returns false.
        if (!verifyLicense(context, code)) return false;
        // Removing any old pin means the new code must keep verifying under the stable or legacy
        // machine code.
        return prefs(context).edit().putString(K_LICENSE, code).remove(K_PINNED_MACHINE).commit();
    }
    public static boolean verifyLicense(Context context, String code) {
        if (code == null) return false;
        String machine = machineCode(context);
        if (verifyLicenseForMachine(code, machine)) return true;
        // Fall back to the pinned machine code stored by restorePersistentLicense, without writing anything.
        String pinned = prefs(context).getString(K_PINNED_MACHINE, "");
        // The pin is skipped when it equals the stable code, which was already tried.
        if (pinned != null && !pinned.isEmpty() && !pinned.equals(machine)
                && verifyLicenseForMachine(code, pinned)) return true;
        // 兼容按 ECDSA 密钥指纹生成的旧授权码。
        String legacyMachine = legacyMachineCode(context);
        // When both codes are equal, the check is skipped because the result would match the first
        // attempt.
        return !legacyMachine.equals(machine) && verifyLicenseForMachine(code, legacyMachine);
    }
    public static boolean verifyLicenseForMachine(String code, String machine) {
        try {
            // An empty machine code rejects everything, which is how restorePersistentLicense
            // refuses a null binding.
            if (code == null || machine == null || machine.isEmpty()) return false;
            code = normalize(code);
            String version;
            if (code.startsWith("RM1.")) version = "RM1";
            else if (code.startsWith("RM2.")) version = "RM2";
            else return false;
            // The signature is everything after the 4-character prefix, in URL-safe Base64 without
            // padding; malformed input throws and ends in false.
            byte[] sig = Base64.decode(code.substring(4), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            String data = payload(machine, version);
            if ("RM1".equals(version)) return verifyWithKeyB64(LICENSE_PUBLIC_KEY_B64, sig, data);
            // RM2 codes are accepted under both the legacy online key and the current server key.
            if (verifyWithKeyB64(LEGACY_ONLINE_LICENSE_PUBLIC_KEY_B64, sig, data)) return true;
            String publicKeyB64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEcMEznD3cYxmWxMVEkws+pSiHpUCNbI3ySf2r8HYORkxARamsh78uV98/So22sy4T4ZwhpoNxEwQubdL4TSWKnw==".trim();
            // The second key is tried only when it differs from the first, so a repeated key does
            // not cost a second verification.
            return !publicKeyB64.isEmpty() && !publicKeyB64.equals(LEGACY_ONLINE_LICENSE_PUBLIC_KEY_B64) && verifyWithKeyB64(publicKeyB64, sig, data);
        } catch (Exception ignored) { return false; }
    }
    private static boolean verifyWithKeyB64(String p, byte[] sig, String data) {
        // The key must be an X.509 SubjectPublicKeyInfo encoding in standard Base64; any decode or
        // parse failure gives false.
        try { return verifyForMachine(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(p, Base64.DEFAULT))), sig, data); } catch (Exception ignored) { return false; }
    }
    private static boolean verifyForMachine(PublicKey pub, byte[] sig, String data) {
        // SHA256withECDSA expects a DER-encoded signature over the UTF-8 payload bytes; a
        // malformed signature throws and yields false.
        try { Signature v = Signature.getInstance("SHA256withECDSA"); v.initVerify(pub); v.update(data.getBytes(StandardCharsets.UTF_8)); return v.verify(sig); } catch (Exception ignored) { return false; }
    }


    /** Returns true only when the stored code verifies against the current stable machine code. */
    public static boolean isStableBound(Context context) {
        // Narrower than verifyLicense: there is no pinned or legacy fallback and no environment
        // check.
        return verifyLicenseForMachine(localLicenseCode(context), machineCode(context));
    }

    /** Returns the machine code under which the stored license verifies, or an empty string. */
    public static String licenseBindingMachine(Context context) {
        String code = localLicenseCode(context);
        String stable = machineCode(context);
        if (verifyLicenseForMachine(code, stable)) return stable;
        String pinned = prefs(context).getString(K_PINNED_MACHINE, "");
        if (pinned != null && !pinned.isEmpty() && verifyLicenseForMachine(code, pinned)) return pinned;
        String legacy = legacyMachineCode(context);
        if (verifyLicenseForMachine(code, legacy)) return legacy;
        return "";
    }

    /**
     * Stores a license code together with the machine code it is bound to, if the code verifies for it.
     * The supplied machine value must be the namespace accompanying the signed licence code.
     */
    public static boolean restorePersistentLicense(Context context, String code, String bindingMachine) {
        code = normalize(code);
        // Trimming and uppercasing match the uppercase hex that formatMachineHash produces; null
        // becomes "", which verification rejects.
        String machine = bindingMachine == null ? "" : bindingMachine.trim().toUpperCase(Locale.ROOT);
        if (!verifyLicenseForMachine(code, machine)) return false;
        // Storing the pin lets verifyLicense accept the code on a device whose own machine codes
        // differ from the one it was signed for.
        return prefs(context).edit().putString(K_LICENSE, code).putString(K_PINNED_MACHINE, machine).commit();
    }
    /**
     * Strips spaces, CR and LF anywhere, so a code pasted across wrapped lines still matches; tabs
     * are kept.
     */
    private static String normalize(String v) { return v == null ? "" : v.trim().replace(" ", "").replace("\n", "").replace("\r", ""); }


    /** Rejects renamed packages, clone/work-profile users and unexpected signing certificates. */
    public static boolean isRuntimeEnvironmentAllowed(Context context) {
        try {
            if (!EXPECTED_PACKAGE.equals(context.getPackageName())) return false;
            UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            // A null UserManager does not fail this check.
            if (um != null && !um.isSystemUser()) return false;
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            if (info.signingInfo == null) return false;
            android.content.pm.Signature[] sigs = info.signingInfo.getApkContentsSigners();
            // Only the first signer is hashed and compared with the full 64-digit expected hex.
            byte[] sha = MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : sha) sb.append(String.format(Locale.US, "%02X", b & 0xff));
            String expected = "865F77DC761F8B7800BBE959BC0D62CECA436B4A3D07D8C7677DD26E94577DA2".trim().toUpperCase(Locale.ROOT);
            return !expected.isEmpty() && expected.equals(sb.toString());
        } catch (Exception ignored) { return false; }
    }
    /**
     * The checks run in the same order as isRuntimeEnvironmentAllowed, and the signature message
     * is returned without any check. Call this only after that method has returned false.
     */
    public static String integrityProblem(Context context) {
        if (!EXPECTED_PACKAGE.equals(context.getPackageName())) return "安装包标识异常，可能是分身或改包版本";
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (um != null && !um.isSystemUser()) return "检测到应用分身、工作资料或非主用户空间";
        return "安装包签名校验失败，可能被修改或重新签名";
    }
    /**
     * MODE_PRIVATE keeps the stored license readable only by this app's user ID.
     */
    private static android.content.SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREF, Context.MODE_PRIVATE); }
}

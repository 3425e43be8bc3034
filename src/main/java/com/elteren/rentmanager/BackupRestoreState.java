/*
 * Keeps license details awaiting restore in a private SharedPreferences file. savePendingLicense
 * writes all four values at once, storing null as an empty string, and the getters return an empty
 * string for any key never written. hasPendingLicense treats the record as present only when both
 * the license and the old machine ID are non-empty, and clear wipes the whole file.
 */
package com.elteren.rentmanager;

import android.content.Context;

/** 待恢复的授权信息保存在 APP 私有 SharedPreferences 中。 */
public final class BackupRestoreState {
    private static final String PREF = "backup_restore_state_v1";

    private BackupRestoreState() {
    }

    public static void savePendingLicense(Context context, String oldMachineId, String licenseKey,
                                          String orderId, String orderSecret) {
        // commit writes synchronously, so the values are on disk before this method returns.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString("old_machine", oldMachineId == null ? "" : oldMachineId)
                .putString("license", licenseKey == null ? "" : licenseKey)
                .putString("order_id", orderId == null ? "" : orderId)
                .putString("order_secret", orderSecret == null ? "" : orderSecret)
                .commit();
    }

    public static boolean hasPendingLicense(Context context) {
        // The order ID and order secret are not checked, so a record lacking them still counts as
        // pending.
        return !license(context).isEmpty() && !oldMachine(context).isEmpty();
    }

    public static String oldMachine(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("old_machine", "");
    }

    public static String license(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("license", "");
    }

    public static String orderId(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("order_id", "");
    }

    public static String orderSecret(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("order_secret", "");
    }

    public static void clear(Context context) {
        // Clears every key in this preferences file, not just the four written above.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().commit();
    }
}

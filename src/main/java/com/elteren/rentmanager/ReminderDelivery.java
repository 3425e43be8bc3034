/*
 * Reads the reminder delivery mode from the database settings and reports whether Do Not Disturb
 * is on; any stored mode other than NORMAL, and a missing one, counts as STRONG.
 */
package com.elteren.rentmanager;

import android.app.NotificationManager;
import android.content.Context;

public final class ReminderDelivery {
    public static final String NORMAL = "NORMAL";
    public static final String STRONG = "STRONG";

    private ReminderDelivery() {}

    public static String mode(Context context) {
        // A DbHelper is opened and closed on each call, so every check reads current storage.
        DbHelper db = new DbHelper(context);
        String value = db.getSetting("reminder_delivery_mode", STRONG);
        db.close();
        return NORMAL.equals(value) ? NORMAL : STRONG;
    }

    public static boolean isStrong(Context context) {
        return STRONG.equals(mode(context));
    }

    /** 当前中断过滤器不是 INTERRUPTION_FILTER_ALL 时视为免打扰已开启。 */
    public static boolean isDndActive(Context context) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return manager != null && manager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL;
        } catch (Exception ignored) {
            // Any failure while reading the filter is treated as Do Not Disturb being off.
            return false;
        }
    }
}

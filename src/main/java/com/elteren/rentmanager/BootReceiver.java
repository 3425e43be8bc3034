/*
 * Reschedules all reminders through ReminderScheduler.scheduleAll after boot, a package update,
 * user unlock or a clock or time zone change. The work runs on a one-off background thread while
 * goAsync keeps the broadcast open until it finishes.
 */
package com.elteren.rentmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 重启、APP 更新、用户解锁或时间/时区变化后重建提醒。 */
public final class BootReceiver extends BroadcastReceiver {
    /**
     * Any other action, or a null action, is ignored by onReceive.
     */
    private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_USER_UNLOCKED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED));

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ALLOWED.contains(intent.getAction())) return;
        // A locked-boot broadcast does nothing while the user is still locked; the later
        // ACTION_USER_UNLOCKED, also in ALLOWED, triggers the reschedule then.
        if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(intent.getAction())) {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (userManager != null && !userManager.isUserUnlocked()) return;
        }
        // goAsync lets the scheduling run off the main thread; finish must be called exactly once,
        // which the finally block guarantees even if scheduleAll throws.
        PendingResult pending = goAsync();
        // The application context is captured because the receiver's context is not meant to be
        // used after onReceive returns.
        Context app = context.getApplicationContext();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                ReminderScheduler.scheduleAll(app);
            } finally {
                pending.finish();
            }
        });
        // Lets the worker thread end once the task is done.
        executor.shutdown();
    }
}

/*
 * Builds the Android notifications for rent reminders and contract-expiry reminders, creating
 * their notification channels on demand. The delivery mode comes from ReminderDelivery.isStrong.
 * Strong mode posts on a silent high-importance channel with the alarm category and, where
 * allowed, a full-screen intent; normal mode uses a channel with the default notification sound
 * and vibration. Each ensure*Channel call first deletes a fixed set of other channel IDs, then
 * returns the existing channel or creates it. Titles come from ReminderEventState, and each
 * action's PendingIntent gets a request code offset from the lease ID.
 */
package com.elteren.rentmanager;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.provider.Settings;

import java.time.LocalDate;
import java.util.Locale;

public final class ReminderNotifications {
    /**
     * Android keeps a channel's sound and vibration settings once it is created, so changing the
     * setup below only reaches users under a new channel ID.
     */
    public static final String NORMAL_CHANNEL = "rent_alert_normal_v1";
    public static final String STRONG_CHANNEL = "rent_alert_strong_v7_selected_sound_only";
    public static final String CONTRACT_SILENT_CHANNEL = "contract_expiry_silent_v2";
    public static final String CONTRACT_NORMAL_CHANNEL = "contract_expiry_normal_v2";

    private ReminderNotifications() {}

    /**
     * From API 34 the creator's background activity start is attached through ActivityOptions;
     * below 34 the plain call is used. FLAG_UPDATE_CURRENT replaces the extras of a matching
     * existing PendingIntent, and FLAG_IMMUTABLE stops senders from altering it.
     */
    private static PendingIntent activityPendingIntent(Context context, int requestCode, Intent intent) {
        if (Build.VERSION.SDK_INT >= 34) {
            ActivityOptions options = ActivityOptions.makeBasic();
            if (Build.VERSION.SDK_INT >= 36) {
                // Background activity start mode 3: allow always
                options.setPendingIntentCreatorBackgroundActivityStartMode(3);
            } else {
                options.setPendingIntentCreatorBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            }
            return PendingIntent.getActivity(context, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
                    options.toBundle());
        }
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A null manager makes this a no-op. Each delete has its own try, so one failing ID does not
     * stop the rest. Any channel whose ID starts with rent_due_v is removed too; none of the
     * channel constants above match these IDs or that prefix.
     */
    private static void cleanupLegacyChannels(NotificationManager manager) {
        if (manager == null) return;
        for (String id : new String[]{"rent_alert_strong_v1", "rent_alert_strong_v2",
                "rent_alert_strong_v3", "rent_alert_strong_v4",
                "rent_alert_strong_v5_service_audio",
                "rent_alert_strong_v6_absolute_silent",
                "rent_due_screenoff_v1", "contract_expiry_v1"}) {
            try { manager.deleteNotificationChannel(id); } catch (Exception ignored) {}
        }
        try {
            for (NotificationChannel channel : manager.getNotificationChannels()) {
                String id = channel == null ? null : channel.getId();
                if (id != null && id.startsWith("rent_due_v")) {
                    try { manager.deleteNotificationChannel(id); } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * The ID is 3000 plus the lease ID modulo one billion, so lease 42 gives 3042. For
     * non-negative IDs the result stays below Integer.MAX_VALUE.
     */
    public static int notificationId(long leaseId) {
        return 3000 + (int) (leaseId % 1_000_000_000L);
    }

    public static int contractNotificationId(long leaseId, int daysUntil) {
        // Each lease gets three slots: 30 days uses slot 0, 7 days slot 1 and any other count slot
        // 2, so each countdown posts under its own ID.
        int slot = daysUntil == 30 ? 0 : daysUntil == 7 ? 1 : 2;
        // For example, lease 5 at 7 days gives 700,000,000 + 15 + 1 = 700,000,016. The largest
        // value, 729,999,996, still fits in an int.
        return 700_000_000 + (int) (leaseId % 9_999_999L) * 3 + slot;
    }

    /**
     * Strong mode picks the silent contract channel and normal mode the one with the default
     * notification sound. The mode is read on every call, so switching modes changes which channel
     * ID is created and returned.
     */
    private static NotificationChannel ensureContractChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean strong = ReminderDelivery.isStrong(context);
        cleanupLegacyChannels(manager);
        String channelId = strong ? CONTRACT_SILENT_CHANNEL : CONTRACT_NORMAL_CHANNEL;
        NotificationChannel existing = manager.getNotificationChannel(channelId);
        if (existing != null) return existing;
        NotificationChannel channel = new NotificationChannel(
                channelId, "合同到期提醒", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(strong
                ? "强提醒模式下合同等其他系统提醒保持静默"
                : "普通提醒模式下使用系统通知声音");
        if (strong) {
            channel.setSound(null, null);
            channel.enableVibration(false);
        } else {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attrs);
            channel.enableVibration(true);
        }
        channel.enableLights(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
        return channel;
    }

    public static Notification buildContractExpiry(Context context, LeaseRecord lease, int daysUntil) {
        NotificationChannel channel = ensureContractChannel(context);
        // daysUntil both chooses between CONTRACT_DUE and CONTRACT_EARLY and supplies the day
        // count in the title.
        String title = ReminderEventState.title(ReminderEventState.contract(daysUntil), lease, daysUntil);
        String body = "房间：" + lease.roomNo + "\n"
                + "租户：" + lease.tenantName + "\n"
                + "合同截止：" + lease.contractEndDate + "\n"
                + "请确认续租、退租或更新合同。";
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("lease_id", lease.leaseId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is 120,000 plus the lease ID modulo one billion. Unlike the rent open,
        // chase and paid intents, this intent sets no action.
        PendingIntent pending = activityPendingIntent(context,
                (int) (120_000 + lease.leaseId % 1_000_000_000L), intent);
        return new Notification.Builder(context, channel.getId())
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle(title)
                .setContentText(lease.roomNo + " · " + lease.tenantName + " · " + lease.contractEndDate)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setShowWhen(true)
                .build();
    }

    public static NotificationChannel ensureStrongChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        cleanupLegacyChannels(manager);
        NotificationChannel existing = manager.getNotificationChannel(STRONG_CHANNEL);
        if (existing != null) return existing;
        NotificationChannel channel = new NotificationChannel(STRONG_CHANNEL, "房租强提醒", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("亮屏时顶部横幅；锁屏/息屏时可全屏显示。声音和震动由强提醒服务负责。");
        // The channel is silent with vibration off; its description says the strong-reminder
        // service plays the sound and vibration.
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.enableLights(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
        return channel;
    }

    public static NotificationChannel ensureNormalChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        cleanupLegacyChannels(manager);
        NotificationChannel existing = manager.getNotificationChannel(NORMAL_CHANNEL);
        if (existing != null) return existing;
        NotificationChannel channel = new NotificationChannel(NORMAL_CHANNEL, "房租普通提醒", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("顶部通知横幅；遵守系统静音和勿扰，不亮屏、不强制全屏。");
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attrs);
        channel.enableVibration(true);
        // The pattern waits 0 ms, vibrates 250 ms, pauses 180 ms and vibrates 250 ms.
        channel.setVibrationPattern(new long[]{0, 250, 180, 250});
        channel.enableLights(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
        return channel;
    }

    /**
     * Full screen is allowed by default. Only in strong mode on API 34+ is it asked from
     * canUseFullScreenIntent, and it stays false if that call throws. The seven-argument build
     * receives strong && canFullScreen, so normal mode never gets a full-screen intent.
     */
    public static Notification build(Context context, LeaseRecord lease, boolean testOnly, boolean snoozeOnly, boolean foreground) {
        boolean strong = ReminderDelivery.isStrong(context);
        boolean canFullScreen = !(strong && Build.VERSION.SDK_INT >= 34);
        if (strong && Build.VERSION.SDK_INT >= 34) {
            try {
                NotificationManager manager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                canFullScreen = manager.canUseFullScreenIntent();
            } catch (Exception ignored) {}
        }
        return build(context, lease, testOnly, snoozeOnly, foreground, strong, strong && canFullScreen);
    }

    /**
     * Amount per billing cycle: rent, plus the property fee unless the rent includes it, times the
     * cycle months with a minimum of one. For example, rent 150000 with a separate fee of 20000
     * and a cycle of 3 gives 510000 cents, shown as 5100.00.
     */
    static long displayCents(LeaseRecord lease) {
        return (lease.rentCents
                + (lease.rentIncludesProperty ? 0L : lease.propertyFeeCents))
                * Math.max(1, lease.cycleMonths);
    }

    public static Notification build(Context context, LeaseRecord lease, boolean testOnly, boolean snoozeOnly, boolean foreground, boolean strong, boolean canFullScreen) {
        NotificationChannel channel = strong ? ensureStrongChannel(context) : ensureNormalChannel(context);
        long overdueDays = lease.overdueDays();
        boolean dueToday = LocalDate.now().equals(lease.dueDate());
        ReminderEventState.Kind eventKind = ReminderEventState.rent(lease, testOnly, snoozeOnly);
        // Rent kinds ignore the contract-day argument, so 0 is passed.
        String title = ReminderEventState.title(eventKind, lease, 0);
        long displayCents = displayCents(lease);
        // Locale.CHINA keeps a dot as the decimal separator whatever the device locale.
        String body = "房间：" + lease.roomNo + "\n租户：" + lease.tenantName + "\n金额：¥"
                + String.format(Locale.CHINA, "%.2f", displayCents / 100.0)
                + "\n应收日：" + lease.dueDate();

        Intent openIntent = new Intent(context, MainActivity.class)
                .putExtra("lease_id", lease.leaseId)
                .putExtra("notification_action", "open")
                .setAction("com.elteren.rentmanager.ACTION_OPEN")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Open, chase and paid all target MainActivity, and PendingIntent matching ignores
        // extras. Each has its own action, as the offset request codes of one lease equal those
        // of another (chase of lease 1001 is paid of lease 1), or FLAG_UPDATE_CURRENT would make
        // one overwrite another.
        PendingIntent openPending = activityPendingIntent(context,
                (int) (2_000 + lease.leaseId % 1_000_000_000L), openIntent);

        // The alarm intent targets AlarmDisplayActivity, a different component from the
        // MainActivity intents, so PendingIntent matching keeps its 7000 offset apart without a
        // distinct action. SINGLE_TOP reuses an instance already on top.
        Intent alarmIntent = new Intent(context, AlarmDisplayActivity.class)
                .putExtra("lease_id", lease.leaseId)
                .putExtra("test_only", testOnly)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent alarmPending = activityPendingIntent(context,
                (int) (7_000 + lease.leaseId % 1_000_000_000L), alarmIntent);

        Intent chaseIntent = new Intent(context, MainActivity.class)
                .putExtra("lease_id", lease.leaseId)
                .putExtra("notification_action", "chase")
                .setAction("com.elteren.rentmanager.ACTION_CHASE")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent chasePending = activityPendingIntent(context,
                (int) (4_000 + lease.leaseId % 1_000_000_000L), chaseIntent);

        Intent paidIntent = new Intent(context, MainActivity.class)
                .putExtra("lease_id", lease.leaseId)
                .putExtra("notification_action", "paid")
                .setAction("com.elteren.rentmanager.ACTION_PAID")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent paidPending = activityPendingIntent(context,
                (int) (5_000 + lease.leaseId % 1_000_000_000L), paidIntent);

        // Dismiss is sent as a broadcast to ReminderActionReceiver, and broadcast PendingIntents
        // are matched apart from activity ones.
        Intent dismissIntent = new Intent(context, ReminderActionReceiver.class)
                .setAction("com.elteren.rentmanager.ACTION_DISMISS")
                .putExtra("lease_id", lease.leaseId);
        PendingIntent dismissPending = PendingIntent.getBroadcast(context,
                (int) (6_000 + lease.leaseId % 1_000_000_000L), dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The notification stays ongoing when a foreground service posts it, or for a non-test
        // reminder due today or overdue; foreground notifications are also not auto-cancelled.
        // setOnlyAlertOnce keeps reposts under the same ID from alerting again, and strong mode
        // raises priority to max with the alarm category.
        Notification.Builder builder = new Notification.Builder(context, channel.getId())
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle(title)
                .setContentText(lease.roomNo + " · " + lease.tenantName + " · ¥"
                        + String.format(Locale.CHINA, "%.2f", displayCents / 100.0))
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(openPending)
                .setAutoCancel(!foreground)
                .setOngoing(foreground || (!testOnly && (dueToday || overdueDays > 0)))
                .setPriority(strong ? Notification.PRIORITY_MAX : Notification.PRIORITY_HIGH)
                .setCategory(strong
                        ? Notification.CATEGORY_ALARM
                        : Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setShowWhen(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, "催租", chasePending).build())
                .addAction(new Notification.Action.Builder(null, "已收租", paidPending).build())
                .addAction(new Notification.Action.Builder(null, "退出提醒", dismissPending).build());
        // The true flag marks the full-screen intent as high priority.
        if (strong && canFullScreen) builder.setFullScreenIntent(alarmPending, true);
        // On API 31+ a foreground-service notification is shown at once rather than after the
        // system's possible short deferral.
        if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return builder.build();
    }

    /**
     * The channel for the current mode is created first, so the settings screen opened for that
     * channel ID has a channel to show.
     */
    public static void openCurrentChannelSettings(Context context) {
        NotificationChannel channel = ReminderDelivery.isStrong(context)
                ? ensureStrongChannel(context) : ensureNormalChannel(context);
        context.startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId()));
    }
}

/*
 * Handles every reminder broadcast for a lease. It reads the lease id and mode flags, loads the
 * lease through DbHelper, and drops the event if the lease is missing, not ACTIVE, or no longer
 * matches the due date or contract end the alarm was armed for. Contract-expiry alarms only record
 * history and post a contract notification. Rent, test and snooze alarms record history (tests
 * excepted), post the notification, start or stop AlarmPlaybackService and may open
 * AlarmDisplayActivity; a regular rent alarm then has ReminderScheduler arm the lease's next
 * alarm.
 */
package com.elteren.rentmanager;

import android.app.ActivityOptions;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // A missing extra yields -1, so the broadcast is ignored; any id of 0 or more goes on to
        // the database lookup.
        long leaseId = intent.getLongExtra("lease_id", -1); if (leaseId < 0) return;
        boolean test = intent.getBooleanExtra("test_only", false);
        boolean snooze = intent.getBooleanExtra("snooze_only", false);
        boolean contract = intent.getBooleanExtra("contract_expiry", false);
        Log.i("RentReminder", "receiver lease="+leaseId+" test="+test+" snooze="+snooze+" contract="+contract);
        DbHelper db = new DbHelper(context); LeaseRecord lease = db.getLease(leaseId);
        // The helper opened for this broadcast is closed on every early return as well as on the
        // normal paths below.
        if (lease == null || !"ACTIVE".equals(lease.status)) { db.close(); return; }
        String expectedDue = intent.getStringExtra("expected_due_date");
        // Only regular rent alarms are checked: if the lease's due date has moved since the alarm
        // was armed, for example after rolling to the next cycle, the old alarm is dropped.
        // Intents without the extra, such as the older format, pass through.
        if (!test && !snooze && !contract && expectedDue != null && !expectedDue.equals(lease.dueDate().toString())) {
            Log.w("RentReminder", "drop stale rent alarm lease="+leaseId+" expectedDue="+expectedDue+" currentDue="+lease.dueDate()); db.close(); return;
        }
        NotificationManager nm=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (contract) {
            String expectedEnd=intent.getStringExtra("expected_contract_end"); int days=intent.getIntExtra("contract_days_before",0);
            // A contract alarm is dropped when the lease has no contract end any more or the end
            // date differs from the one it was scheduled for.
            if (lease.contractEndDate==null || expectedEnd==null || !expectedEnd.equals(lease.contractEndDate.toString())) { db.close(); return; }
            // The key joins type, lease, end date and days-before, so each contract milestone of a
            // lease maps to one stable key.
            ReminderEventState.Kind contractKind=ReminderEventState.contract(days); String type=ReminderEventState.historyType(contractKind); String key=type+":"+leaseId+":"+expectedEnd+":"+days;
            db.recordReminderHistory(leaseId,type,expectedEnd,ReminderEventState.historyDetail(contractKind,lease,days),key); db.close();
            nm.notify(ReminderNotifications.contractNotificationId(leaseId,days), ReminderNotifications.buildContractExpiry(context,lease,days)); return;
        }
        ReminderEventState.Kind kind=ReminderEventState.rent(lease,test,snooze);
        // Tests leave no history. The rent key ends with the current minute, so two firings within
        // the same minute share a key while later firings get new ones.
        if (!test) { String now=LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")); String type=ReminderEventState.historyType(kind); db.recordReminderHistory(leaseId,type,String.valueOf(lease.dueDate()),ReminderEventState.historyDetail(kind,lease,0),type+":"+leaseId+":"+now); }
        // Sound needs strong delivery and no Do Not Disturb. The database is closed before the
        // notification and service work that follows.
        db.close(); boolean strong=ReminderDelivery.isStrong(context), dnd=ReminderDelivery.isDndActive(context), sound=strong&&!dnd;
        PowerManager pm=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // The full-screen display is used only in strong mode, and only when the screen is off or
        // the app's own UI is already in front.
        boolean display=strong&&pm!=null&&(!pm.isInteractive()||MainActivity.isUiForeground());
        nm.notify(ReminderNotifications.notificationId(leaseId), ReminderNotifications.build(context,lease,test,snooze,false,strong,display));
        if (sound) {
            Intent playbackIntent=new Intent(context, AlarmPlaybackService.class).putExtra("lease_id",leaseId).putExtra("test_only",test).putExtra("snooze_only",snooze);
            try {
                context.startForegroundService(playbackIntent);
            } catch (Exception e) { Log.e("RentReminder","start playback service failed",e); }
        } else { try { context.stopService(new Intent(context, AlarmPlaybackService.class)); } catch (Exception ignored) {} }
        if (display) {
            try {
                Intent displayIntent=new Intent(context, AlarmDisplayActivity.class).putExtra("lease_id",leaseId).putExtra("test_only",test).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // From API 34 the background activity start is opted into twice, once in the
                // creator options when building the PendingIntent and once in the sender options
                // when sending it.
                if (Build.VERSION.SDK_INT>=34) {
                    ActivityOptions creatorOptions=ActivityOptions.makeBasic(); if (Build.VERSION.SDK_INT>=36) creatorOptions.setPendingIntentCreatorBackgroundActivityStartMode(3 /* Background activity start mode 3: allow always */); else creatorOptions.setPendingIntentCreatorBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                    // The request code is 9000 plus the lease id mod 1e9; lease 42 gives 9042.
                    // FLAG_UPDATE_CURRENT refreshes the test extra on an existing intent.
                    PendingIntent pi=PendingIntent.getActivity(context,(int)(9000L+leaseId%1_000_000_000L),displayIntent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT,creatorOptions.toBundle());
                    ActivityOptions senderOptions=ActivityOptions.makeBasic(); if (Build.VERSION.SDK_INT>=36) senderOptions.setPendingIntentBackgroundActivityStartMode(3 /* Background activity start mode 3: allow always */); else senderOptions.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                    pi.send(context,0,null,null,null,null,senderOptions.toBundle());
                } else PendingIntent.getActivity(context,(int)(9000L+leaseId%1_000_000_000L),displayIntent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT).send();
                Log.i("RentReminder","alarm display launch requested");
            } catch (Exception e) { Log.e("RentReminder","alarm display launch failed",e); }
        }
        // Only regular rent alarms chain to the next alarm. Test and snooze firings leave the real
        // schedule as it is. scheduleLease recomputes from the stored lease, so the next candidate
        // time is chosen afresh.
        if (!test&&!snooze) ReminderScheduler.scheduleLease(context,leaseId);
    }
}

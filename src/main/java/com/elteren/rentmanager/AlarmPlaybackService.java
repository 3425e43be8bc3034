package com.elteren.rentmanager;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Plays the strong reminder sound as a foreground service. ReminderReceiver starts it in STRONG
 * mode; ReminderActionReceiver and AlarmDisplayActivity stop it with ACTION_STOP.
 */
public final class AlarmPlaybackService extends Service {
    public static final String ACTION_STOP = "com.elteren.rentmanager.STOP_ALARM_AUDIO";
    /** The sound loops for at most one minute, then the service stops by itself. */
    private static final long MAX_PLAY_MS = 60_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::stopAlarm;
    private MediaPlayer player;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) { stopAlarm(); return START_NOT_STICKY; }
        long leaseId = intent == null ? -1L : intent.getLongExtra("lease_id", -1L);
        LeaseRecord lease = null;
        if (leaseId >= 0) { DbHelper db = new DbHelper(this); lease = db.getLease(leaseId); db.close(); }
        // A deleted or inactive lease has nothing to ring for.
        if (lease == null || !"ACTIVE".equals(lease.status)) { stopAlarm(); return START_NOT_STICKY; }
        boolean test = intent.getBooleanExtra("test_only", false);
        boolean snooze = intent.getBooleanExtra("snooze_only", false);
        // Same id as the receiver's notification, so the foreground notification replaces it.
        startForeground(ReminderNotifications.notificationId(leaseId),
                ReminderNotifications.build(this, lease, test, snooze, true));
        play();
        return START_NOT_STICKY;
    }

    /**
     * A new firing restarts the sound and the time limit. If the sound cannot be played, the
     * service stops.
     */
    private void play() {
        handler.removeCallbacks(timeout);
        releasePlayer();
        try {
            MediaPlayer p = new MediaPlayer();
            player = p;
            p.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            p.setDataSource(this, ReminderSound.soundUri(this));
            p.setLooping(true);
            p.setOnErrorListener((mp, what, extra) -> { stopAlarm(); return true; });
            p.prepare();
            p.start();
            handler.postDelayed(timeout, MAX_PLAY_MS);
        } catch (Exception e) {
            Log.e("RentReminder", "alarm playback failed", e);
            stopAlarm();
        }
    }

    /**
     * The notification is detached rather than removed, so an unanswered reminder stays visible;
     * the dismiss and paid paths cancel it themselves.
     */
    private void stopAlarm() {
        handler.removeCallbacks(timeout);
        releasePlayer();
        stopForeground(STOP_FOREGROUND_DETACH);
        stopSelf();
    }

    private void releasePlayer() {
        if (player == null) return;
        try { player.stop(); } catch (Exception ignored) {}
        try { player.release(); } catch (Exception ignored) {}
        player = null;
    }

    @Override public void onDestroy() {
        handler.removeCallbacks(timeout);
        releasePlayer();
        super.onDestroy();
    }
}

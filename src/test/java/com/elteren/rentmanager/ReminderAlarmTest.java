/*
 * Robolectric tests of the strong rent alarm path: `ReminderReceiver` records history, posts the
 * notification and starts the display and the playback service, and stop and snooze actions shut
 * the sound and display down. `setUp` inserts one lease due today and registers a 10-minute sound
 * with the shadow player, so playback can start and does not end by itself. Every `MediaPlayer`
 * created is collected so that tests can inspect its state. Services are driven through
 * `ServiceController`, and follow-up intents are taken from the shadow application's
 * started-service queue.
 */
package com.elteren.rentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the shadow create listener; tests read the first player created after the alarm
     * starts.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private NotificationManager nm;
    private long leaseId;
    /**
     * The id under which the lease's notification is posted and used in the foreground; tests look
     * the notification up by it.
     */
    private int notificationId;

    @Before public void setUp() {
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        DbHelper db = new DbHelper(app);
        // Rent 1500 + separate property fee 200, monthly, due today.
        leaseId = db.addLease("101", "幸福路1号", 0, "张三", "", "", "", "", "", "13800000000",
                150000, 300000, 2, 20000, false, 0, 0, 0, 0, 0, "微信", 1,
                LocalDate.now(), LocalDate.now().minusMonths(1), LocalDate.now().plusYears(1), 0, 9, 0, null);
        db.close();
        notificationId = ReminderNotifications.notificationId(leaseId);
        // The shadow player only plays sources it knows of; a 10-minute sound does not loop within the test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ReminderSound.soundUri(app)),
                new ShadowMediaPlayer.MediaInfo(600_000, 0));
        // Registered after the sound is known so that every player made during a test is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Uses start id 1; the dismiss test later delivers the stop intent as start id 2 on the same
     * controller.
     */
    private ServiceController<AlarmPlaybackService> startService(Intent intent) {
        return Robolectric.buildService(AlarmPlaybackService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Depth-first search of the view tree for a button whose text matches exactly; returns the
     * first match or null.
     */
    private Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test public void strongRentAlarmRecordsNotifiesOpensDisplayAndRingsForBoundedTime() {
        // STRONG is the default delivery mode; no Do Not Disturb; screen off opens the display.
        assertTrue(ReminderDelivery.isStrong(app));
        assertFalse(ReminderDelivery.isDndActive(app));
        // With the screen reported off, the receiver is expected to start the display activity
        // directly as well as set the full-screen intent.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);

        // Calls the receiver directly with the lease id and today's date as the expected due date.
        new ReminderReceiver().onReceive(app, new Intent(app, ReminderReceiver.class)
                .putExtra("lease_id", leaseId).putExtra("expected_due_date", LocalDate.now().toString()));

        // A separate helper is opened to read the recorded history and the lease, then closed.
        DbHelper db = new DbHelper(app);
        List<DbHelper.ReminderHistory> history = db.listReminderHistory(10);
        LeaseRecord other = db.getLease(leaseId);
        db.close();
        assertEquals(1, history.size());
        assertEquals("RENT_DUE", history.get(0).eventType);

        Notification posted = shadowOf(nm).getNotification(notificationId);
        assertEquals("今日房租待收", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, posted.actions.length);
        assertEquals("催租", posted.actions[0].title.toString());
        assertEquals("已收租", posted.actions[1].title.toString());
        assertEquals("退出提醒", posted.actions[2].title.toString());
        // Lease id + 1000 gets 催租 with the request code of this lease's 已收租, which must keep its lease.
        other.leaseId += 1000;
        ReminderNotifications.build(app, other, false, false, false);
        // The action's saved intent is read after the second build, so an overwrite of its extras
        // by the other lease's PendingIntent would show up here.
        assertEquals(leaseId, shadowOf(posted.actions[1].actionIntent).getSavedIntent().getLongExtra("lease_id", 0));
        assertEquals(AlarmDisplayActivity.class.getName(),
                shadowOf(posted.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(AlarmDisplayActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The playback service intent is then run through a controller to check what it does with
        // it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmPlaybackService.class.getName(), started.getComponent().getClassName());
        ShadowService service = shadowOf(startService(started).get());
        assertEquals(notificationId, service.getLastForegroundNotificationId());
        Notification foreground = service.getLastForegroundNotification();
        assertEquals("今日房租待收", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, foreground.actions.length);
        // The foreground notification carries the same title and three actions and is marked
        // ongoing.
        assertTrue((foreground.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        MediaPlayer player = players.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // The sound loops and uses alarm audio attributes.
        assertTrue(player.isLooping());
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(player).getAudioAttributes().getUsage());

        // Two minutes of simulated time are far shorter than the registered 10-minute sound, so
        // the stop and release must come from the service's own time limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(service.isForegroundStopped());
        assertTrue(service.isStoppedBySelf());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test public void dismissActionStopsSoundAndClosesOpenDisplay() {
        // The service is started directly, without the receiver, to get a ringing alarm with its
        // foreground notification.
        ServiceController<AlarmPlaybackService> controller =
                startService(new Intent(app, AlarmPlaybackService.class).putExtra("lease_id", leaseId));
        ShadowService service = shadowOf(controller.get());
        AlarmDisplayActivity display = Robolectric.buildActivity(AlarmDisplayActivity.class,
                new Intent(app, AlarmDisplayActivity.class).putExtra("lease_id", leaseId)).setup().get();
        assertFalse(display.isFinishing());

        Notification foreground = service.getLastForegroundNotification();
        // The third action is the exit action; firing it makes the receiver start the service with
        // the stop action.
        new ReminderActionReceiver().onReceive(app, shadowOf(foreground.actions[2].actionIntent).getSavedIntent());
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.elteren.rentmanager.STOP_ALARM_AUDIO", stop.getAction());
        controller.withIntent(stop).startCommand(0, 2);
        // Idling lets the posted work run before the stopped, released, cancelled and finished
        // states are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isForegroundStopped());
        assertTrue(service.isStoppedBySelf());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertNull(shadowOf(nm).getNotification(notificationId));
        assertTrue(display.isFinishing());
    }

    @Test public void snoozeButtonSetsTenMinuteAlarmAndStopsSound() {
        AlarmDisplayActivity display = Robolectric.buildActivity(AlarmDisplayActivity.class,
                new Intent(app, AlarmDisplayActivity.class).putExtra("lease_id", leaseId)).setup().get();
        // Taken before the click so the snooze trigger can be checked as about 10 minutes later,
        // with 5 seconds of tolerance.
        long before = System.currentTimeMillis();
        button(display.getWindow().getDecorView(), "稍后提醒").performClick();

        ShadowAlarmManager.ScheduledAlarm snooze = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm :
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            // Snooze alarms are told apart by the snooze_only extra.
            if (fired.getBooleanExtra("snooze_only", false)) snooze = alarm;
        }
        assertEquals(leaseId, shadowOf(snooze.operation).getSavedIntent().getLongExtra("lease_id", -1));
        assertTrue(Math.abs(snooze.getTriggerAtMs() - before - 10 * 60_000L) < 5_000L);
        // Snoozing also stops the sound through the same stop action and closes the display.
        assertEquals("com.elteren.rentmanager.STOP_ALARM_AUDIO", shadowOf(app).getNextStartedService().getAction());
        assertTrue(display.isFinishing());
    }

    @Test public void missingLeaseNeitherRingsNorShows() {
        // An id 99 above the one lease in the database matches no lease, so the service never goes
        // to the foreground, stops itself and creates no player, and the display finishes during
        // setup.
        ShadowService service = shadowOf(startService(
                new Intent(app, AlarmPlaybackService.class).putExtra("lease_id", leaseId + 99)).get());
        assertEquals(0, service.getLastForegroundNotificationId());
        assertTrue(service.isStoppedBySelf());
        assertTrue(players.isEmpty());
        assertTrue(Robolectric.buildActivity(AlarmDisplayActivity.class,
                new Intent(app, AlarmDisplayActivity.class).putExtra("lease_id", leaseId + 99)).setup().get().isFinishing());
    }
}

/*
 * Shows one lease's rent reminder as a full-screen page over the lock screen, built in code from
 * the lease that the launching intent names. onCreate sets the lock-screen window flags on older
 * systems, registers the dismiss receiver and calls render. onNewIntent swaps in the new intent
 * and calls render again, so the page always reflects the latest intent. Each button first asks
 * AlarmPlaybackService to stop the sound, then does its own step (open MainActivity with the paid
 * action, schedule a ten-minute snooze, or cancel the lease's notification) and finishes.
 * onDestroy unregisters the receiver that onCreate registered.
 */
package com.elteren.rentmanager;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Full-screen reminder over the lock screen. It closes on any of its buttons, on
 * ACTION_DISMISS_DISPLAY from ReminderActionReceiver, and at once when the lease is missing.
 */
public final class AlarmDisplayActivity extends Activity {
  /**
   * The receiver below matches this exact string, so it must stay identical to the action that
   * ReminderActionReceiver sends.
   */
  public static final String ACTION_DISMISS_DISPLAY = "com.elteren.rentmanager.ACTION_DISMISS_DISPLAY";
  private static final int INK = Color.rgb(26, 58, 110);
  private static final int BLUE = Color.rgb(32, 126, 244);

  /**
   * render sets this from the intent, and the button handlers read it when clicked, so each button
   * acts on the lease shown at that moment; -1 means no id was given.
   */
  private long leaseId = -1L;
  /**
   * Any matching broadcast closes the page whatever lease it concerns, because the intent's extras
   * are not read.
   */
  private final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) { finish(); }
  };

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // The manifest's showWhenLocked and turnScreenOn apply from API 27; API 26 needs the window flags.
    if (Build.VERSION.SDK_INT < 27) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    IntentFilter filter = new IntentFilter(ACTION_DISMISS_DISPLAY);
    // Not exported: only this app's own broadcast closes the screen.
    if (Build.VERSION.SDK_INT >= 33) registerReceiver(dismissReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(dismissReceiver, filter);
    // render may call finish() and return before any view is set, when the lease cannot be loaded.
    render();
  }

  // singleTop: a later alarm for another lease arrives here and replaces the shown one.
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // render reads getIntent(), so without setIntent the previous lease would be drawn again.
    setIntent(intent);
    render();
  }

  @Override protected void onDestroy() {
    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
    // the catch lets destruction go on either way.
    try { unregisterReceiver(dismissReceiver); } catch (Exception ignored) {}
    super.onDestroy();
  }

  private void render() {
    // A missing extra gives -1, which skips the database read below and ends in finish().
    leaseId = getIntent().getLongExtra("lease_id", -1L);
    boolean test = getIntent().getBooleanExtra("test_only", false);
    LeaseRecord lease = null;
    // The helper is opened only for this one read and closed straight after.
    if (leaseId >= 0) { DbHelper db = new DbHelper(this); lease = db.getLease(leaseId); db.close(); }
    if (lease == null) { finish(); return; }
    // The amount comes from ReminderNotifications.displayCents, the same helper MainActivity's
    // lease list uses for its figure.
    long displayCents = ReminderNotifications.displayCents(lease);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    root.setBackgroundColor(Color.rgb(238, 243, 248));
    root.setPadding(dp(20), dp(48), dp(20), dp(24));

    TextView title = new TextView(this);
    title.setText(ReminderEventState.title(ReminderEventState.rent(lease, test, false), lease, 0));
    title.setTextSize(26);
    title.setTextColor(INK);
    title.setTypeface(null, Typeface.BOLD);
    title.setGravity(Gravity.CENTER);
    root.addView(title, new LinearLayout.LayoutParams(-1, -2));

    TextView body = new TextView(this);
    // Cents become yuan with two decimals: 123456 cents shows as ¥1234.56.
    body.setText("房间：" + lease.roomNo + "\n租户：" + lease.tenantName + "\n金额：¥"
      + String.format(Locale.CHINA, "%.2f", displayCents / 100.0)
      + "\n应收日：" + lease.dueDate() + "\n" + ReminderEventState.alarmBadge(lease));
    body.setTextSize(18);
    body.setTextColor(INK);
    body.setLineSpacing(dp(6), 1f);
    body.setBackground(round(Color.WHITE, 14));
    body.setPadding(dp(18), dp(16), dp(18), dp(16));
    // -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
    LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2);
    bodyParams.setMargins(0, dp(24), 0, dp(24));
    root.addView(body, bodyParams);

    Button paid = btn("已收租");
    paid.setOnClickListener(v -> {
      stopSound();
      // MainActivity reads these extras in onCreate or onNewIntent, and the paid action opens its
      // rent collection dialog for this lease.
      startActivity(new Intent(this, MainActivity.class).putExtra("lease_id", leaseId)
        .putExtra("notification_action", "paid")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
      finish();
    });
    Button snooze = btn("稍后提醒");
    snooze.setOnClickListener(v -> {
      stopSound();
      // The delay is 10 × 60 000 ms = 600 000 ms, ten minutes.
      ReminderScheduler.scheduleSnooze(this, leaseId, 10 * 60_000L);
      finish();
    });
    Button dismiss = btn("退出提醒");
    dismiss.setBackground(round(INK, 13));
    dismiss.setOnClickListener(v -> {
      stopSound();
      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // The id comes from the same per-lease helper the notification uses, so this cancels only
      // this lease's notification.
      if (manager != null) manager.cancel(ReminderNotifications.notificationId(leaseId));
      finish();
    });
    // The buttons share one params object, so they get equal heights and margins.
    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, dp(54));
    bp.setMargins(0, dp(6), 0, dp(6));
    root.addView(paid, bp);
    root.addView(snooze, bp);
    root.addView(dismiss, bp);
    setContentView(root);
  }

  // As in ReminderActionReceiver: if the stop action cannot be delivered, the service is stopped outright.
  private void stopSound() {
    try { startService(new Intent(this, AlarmPlaybackService.class).setAction(AlarmPlaybackService.ACTION_STOP)); }
    catch (Exception e) { try { stopService(new Intent(this, AlarmPlaybackService.class)); } catch (Exception ignored) {} }
  }

  private Button btn(String value) {
    Button button = new Button(this);
    button.setText(value);
    button.setAllCaps(false);
    button.setTextSize(17);
    button.setTextColor(Color.WHITE);
    button.setBackground(round(BLUE, 13));
    return button;
  }

  private GradientDrawable round(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    return drawable;
  }

  private int dp(int value) {
    // Converts dp to whole pixels, rounding to nearest: 14 dp at density 2.75 is 38.5, plus 0.5
    // gives 39 px.
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }
}

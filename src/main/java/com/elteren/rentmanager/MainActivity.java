/*
 * Runs the landlord's main screen: it asks once for the owner's name and phone, lists active
 * leases and, per lease, offers collecting rent, preparing a reminder message, editing and moving
 * out. All lease data goes through one DbHelper field that lives from onCreate to onDestroy and is
 * reopened around a backup restore. Collecting, saving, moving out and restoring each end with a
 * ReminderScheduler call, so alarms follow the database. The lease form is built in showForm from
 * widgets and one-element arrays, which the LeaseForm helper objects capture and pass back into
 * the static methods here, ending in saveLease. The options menu leads to updates, sharing, the
 * contract PDF, backup export and restore, and licensing.
 */
package com.elteren.rentmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Launcher: owner prompt, active lease list, lease form, rent actions and the options menu. */
public final class MainActivity extends Activity {
  private static final int INK = Color.rgb(26, 58, 110);
  private static final int BLUE = Color.rgb(32, 126, 244);
  private static final int TEXT = InputType.TYPE_CLASS_TEXT;
  private static final int DECIMAL = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
  private static final int REQUEST_EXPORT = 41;
  private static final int REQUEST_RESTORE = 42;
  /**
   * Index 0 is the empty string, matching the form's "未填" entry; saveLease indexes this array with
   * the spinner position.
   */
  private static final String[] GENDERS = {"", "男", "女"};
  /**
   * Spinner positions 0 to 4 map to 1, 2, 3, 6 and 12 months, so the cycle spinner's labels must
   * keep this order.
   */
  private static final int[] CYCLES = {1, 2, 3, 6, 12};
  /**
   * Serves both as spinner labels and as stored values, so a lease's payMethod is found again by
   * indexOf.
   */
  private static final String[] PAY_METHODS = {"微信", "支付宝", "银行转账", "现金"};
  /**
   * volatile so that a read from any thread sees the latest onResume or onPause write.
   */
  private static volatile boolean uiForeground;

  /**
   * Opened in onCreate and closed in onDestroy; a restore closes it first and replaces it with a
   * new instance afterwards.
   */
  private DbHelper db;
  private TextView owner;
  private LinearLayout list;
  /**
   * The open lease form; saveLease dismisses it only after a save succeeds.
   */
  private AlertDialog form;

  /** True between onResume and onPause; ReminderReceiver opens the alarm screen then. */
  public static boolean isUiForeground() { return uiForeground; }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    db = new DbHelper(this);
    // render must come before refresh, which fills the owner and list views that render creates.
    render();
    // Without an owner, scheduling waits: askOwner schedules all reminders itself once createOwner
    // succeeds.
    if (db.hasOwner()) ReminderScheduler.scheduleAll(this); else askOwner();
    refresh();
    // A recreated activity has already handled its intent.
    if (state == null) handle(getIntent());
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    handle(intent);
  }

  @Override protected void onResume() { super.onResume(); uiForeground = true; }
  @Override protected void onPause() { uiForeground = false; super.onPause(); }
  @Override protected void onDestroy() { db.close(); super.onDestroy(); }

  void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

  /** lease_id with notification_action paid → 收租, chase → 催租, open or none → the lease's actions. */
  private void handle(Intent intent) {
    // A missing extra or an id of 0 or less opens nothing, and so does an id whose lease no longer
    // loads.
    long id = intent == null ? 0 : intent.getLongExtra("lease_id", 0);
    LeaseRecord lease = id > 0 ? db.getLease(id) : null;
    if (lease == null) return;
    String action = intent.getStringExtra("notification_action");
    if ("paid".equals(action)) collect(lease);
    else if ("chase".equals(action)) chase(lease);
    else actions(lease);
  }

  private void askOwner() {
    LinearLayout box = column();
    EditText name = input(box, "房东姓名", "", TEXT);
    EditText phone = input(box, "手机号", "", InputType.TYPE_CLASS_PHONE);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("欢迎使用房东管家").setView(box)
      .setCancelable(false).setPositiveButton("保存", null).show();
    // Set after show() so that a refusal keeps the prompt open.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      try {
        // createOwner returns the PIN to show; if it throws a RuntimeException, the prompt stays
        // open and shows the message.
        String pin = db.createOwner(name.getText().toString(), phone.getText().toString());
        dialog.dismiss();
        // Only the PIN's hash is stored, so this is the one time the owner can see it.
        new AlertDialog.Builder(this).setTitle("房东 PIN").setMessage("请牢记您的 PIN：" + pin + "\n此 PIN 只显示这一次。")
          .setPositiveButton("知道了", null).show();
        ReminderScheduler.scheduleAll(this);
        refresh();
      } catch (RuntimeException e) {
        toast(message(e));
      }
    });
  }

  private void render() {
    LinearLayout root = column();
    root.setBackgroundColor(Color.rgb(238, 243, 248));
    owner = new TextView(this);
    owner.setTextSize(21);
    owner.setTextColor(INK);
    owner.setTypeface(null, Typeface.BOLD);
    root.addView(owner);
    Button add = btn("新增租约");
    add.setOnClickListener(v -> showForm(null));
    LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, dp(52));
    ap.setMargins(0, dp(10), 0, dp(10));
    root.addView(add, ap);
    list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(list);
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
    setContentView(root);
  }

  private void refresh() {
    owner.setText(db.ownerName());
    // The list is cleared and rebuilt from listActiveLeases on every call; each row keeps the
    // LeaseRecord loaded now, so later changes appear only after the next refresh.
    list.removeAllViews();
    List<LeaseRecord> leases = db.listActiveLeases();
    if (leases.isEmpty()) list.addView(text("还没有租约，点“新增租约”添加。"));
    for (LeaseRecord lease : leases) {
      TextView row = text("房间 " + lease.roomNo + " · " + lease.tenantName
        + "\n¥" + money(ReminderNotifications.displayCents(lease)) + " / " + lease.cycleMonths + " 个月 · 应收日 " + lease.dueDate()
        + "\n" + ReminderEventState.alarmBadge(lease));
      row.setTextSize(16);
      row.setPadding(dp(14), dp(10), dp(14), dp(10));
      row.setBackground(round(Color.WHITE, 12));
      row.setOnClickListener(v -> actions(lease));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
      lp.setMargins(0, 0, 0, dp(8));
      list.addView(row, lp);
    }
  }

  private void actions(LeaseRecord lease) {
    new AlertDialog.Builder(this).setTitle("房间 " + lease.roomNo + " · " + lease.tenantName)
      .setItems(new String[]{"收租", "催租", "编辑", "退租"}, (d, which) -> {
        if (which == 0) collect(lease);
        else if (which == 1) chase(lease);
        else if (which == 2) showForm(lease);
        else moveOut(lease);
      }).show();
  }

  private void collect(LeaseRecord lease) {
    LinearLayout box = column();
    // The period rent is the monthly rent times the cycle, with at least one month: 150000 cents ×
    // 3 shows ¥4500.
    box.addView(text("应收日 " + lease.dueDate() + "\n租金 ¥" + money(lease.rentCents * Math.max(1, lease.cycleMonths))
      + "（" + lease.cycleMonths + " 个月）"));
    // A meter field appears only when that utility has a price; a hidden field sends -1 to
    // markPaid.
    EditText water = lease.waterPriceCents > 0
      ? input(box, "本次水表读数（上次 " + reading(lease.waterReadingMilli) + "）", "", DECIMAL) : null;
    EditText electric = lease.electricPriceCents > 0
      ? input(box, "本次电表读数（上次 " + reading(lease.electricReadingMilli) + "）", "", DECIMAL) : null;
    new AlertDialog.Builder(this).setTitle("收租 · 房间 " + lease.roomNo).setView(box)
      .setNegativeButton("取消", null)
      .setPositiveButton("确认收租", (d, w) -> {
        try {
          // markPaid gets the base date as loaded when the dialog opened; a false result leads to
          // the toast below about an already paid or changed lease.
          if (db.markPaid(lease.leaseId, lease.nextBaseDate, lease.payMethod,
            water == null ? -1 : milli(water), electric == null ? -1 : milli(electric), 0, "")) {
            // After a successful payment, the next alarm is rescheduled, the lease's notification
            // is cancelled and any ringing sound is stopped.
            ReminderScheduler.scheduleLease(this, lease.leaseId);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
              .cancel(ReminderNotifications.notificationId(lease.leaseId));
            stopService(new Intent(this, AlarmPlaybackService.class));
            // The lease is reloaded to show the due date as markPaid just moved it.
            toast("已收租，下期应收日 " + db.getLease(lease.leaseId).dueDate());
            refresh();
          } else {
            toast("收租失败：本期已收或租约已变更");
          }
        } catch (NumberFormatException e) {
          // This catch must precede the IllegalArgumentException one, because
          // NumberFormatException extends it; bad number text then gets its own message.
          toast("请填写正确的数字");
        } catch (IllegalArgumentException e) {
          toast(e.getMessage());
        }
      }).show();
  }

  private void chase(LeaseRecord lease) {
    // kind compares today with the due date; it selects both the stored setting key and the
    // default template, so each kind keeps its own text.
    String kind = RentMessageTemplate.kind(LocalDate.now(), lease.dueDate());
    String message = RentMessageTemplate.render(
      db.getSetting("rent_message_template_" + kind, RentMessageTemplate.defaultTemplate(kind)),
      lease.tenantName, lease.roomNo, ReminderNotifications.displayCents(lease), lease.dueDate(), lease.overdueDays());
    // The message is built once when the dialog opens, and both copying and sending use that same
    // text.
    new AlertDialog.Builder(this).setTitle("催租 · 房间 " + lease.roomNo).setMessage(message)
      .setNegativeButton("关闭", null)
      .setNeutralButton("复制", (d, w) -> {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("催租", message));
        toast("已复制");
      })
      .setPositiveButton("发送", (d, w) -> startActivity(Intent.createChooser(
        new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message), "发送催租消息")))
      .show();
  }

  private void moveOut(LeaseRecord lease) {
    LinearLayout box = column();
    box.addView(text("押金 ¥" + money(lease.depositCents)));
    // The refund starts at the full deposit and the deduction at 0, so an untouched form refunds
    // the whole deposit.
    EditText refund = input(box, "退还押金（元）", yuan(lease.depositCents), DECIMAL);
    EditText deduct = input(box, "扣除押金（元）", "0", DECIMAL);
    EditText remark = input(box, "备注", "", TEXT);
    EditText water = input(box, "退租水表读数（可不填）", "", DECIMAL);
    EditText electric = input(box, "退租电表读数（可不填）", "", DECIMAL);
    new AlertDialog.Builder(this).setTitle("退租 · 房间 " + lease.roomNo).setView(box)
      .setNegativeButton("取消", null)
      .setPositiveButton("确认退租", (d, w) -> {
        try {
          // The deduction is parsed first, because whether it is zero is passed on as a separate
          // argument.
          long deductCents = cents(deduct);
          // Blank meter fields give -1 through milli, which is passed on unchanged.
          if (db.moveOutWithSettlement(lease.leaseId, deductCents == 0, cents(refund), deductCents,
            remark.getText().toString(), LocalDate.now(), milli(water), milli(electric))) {
            // On success, every reminder for the lease is cancelled, since it no longer appears
            // among active leases.
            ReminderScheduler.cancelAllForLease(this, lease.leaseId);
            toast("已退租，房间 " + lease.roomNo + " 已空出");
            refresh();
          } else {
            toast("退租失败：退还押金加扣除押金必须等于押金 ¥" + money(lease.depositCents));
          }
        } catch (NumberFormatException e) {
          toast("请填写正确的数字");
        } catch (IllegalArgumentException e) {
          toast(e.getMessage());
        }
      }).show();
  }

  /*
   * Lease form (add: lease == null; edit: the lease). Widgets and the DbHelper.addLease/updateLease
   * arguments they give, the same in this builder, the lambda constructors and the targets:
   *   e[0] roomNo, e[1] address, e[2] tenantName, e[3] idNumber, e[4] tenantIdAddress, e[5] wechat,
   *   e[6] wechatNote, e[7] phone, e[8] rentCents, e[9] depositCents, e[10] propertyFeeCents,
   *   e[11] brokerFeeCents, e[12] waterPriceCents, e[13] electricPriceCents, e[14] initialWaterMilli,
   *   e[15] initialElectricMilli; CheckBox rentIncludesProperty; Spinners gender, cycle (cycleMonths),
   *   depositMonths, payMethod; dates[0] nextBaseDate, dates[1] contractStartDate, dates[2]
   *   contractEndDate; advance[0] advanceDays; time[0] reminderHour, time[1] reminderMinute;
   *   rows: extra tenants as {name, phone, idNumber} (the name's tag is the tenant id, 0 when new);
   *   key: the lease id as text, "" for a new lease. marketValueCents is -1 on add (kept) and the
   *   room's stored value on edit.
   * LeaseFormAddSave passes e[0..6], CheckBox, e[7..10], gender, cycle, depositMonths, e[11..15],
   * payMethod, dates, advance, time, scroll, rows, key; LeaseFormEditSave passes e[0..7], CheckBox,
   * e[8..11], gender, cycle, depositMonths, e[12..15], payMethod and the same rest. LeaseFormSummaryRefresh
   * (summary) takes e[8], cycle, depositMonths, lease, dates[0], dates[1], e[9..12], CheckBox,
   * dates[2], e[13], advance, summary. LeaseFormDatePick (date buttons) takes dates[0] and its button,
   * lease, dates[1] and its button, baseTouched ({1} once dates[0] was picked by hand), dates[2] and
   * its button, and the summary's Runnable.
   */
  private void showForm(LeaseRecord lease) {
    boolean add = lease == null;
    LinearLayout box = column();
    ScrollView scroll = new ScrollView(this);
    scroll.addView(box);
    EditText[] e = new EditText[16];
    e[0] = input(box, "房间号", add ? "" : lease.roomNo, TEXT);
    e[1] = input(box, "地址", add ? "" : lease.address, TEXT);
    e[2] = input(box, "租户姓名", add ? "" : lease.tenantName, TEXT);
    // The stored gender is looked up in GENDERS; an unknown value gives indexOf -1, which Math.max
    // turns into 0, "未填".
    Spinner gender = spinner(box, "性别", new String[]{"未填", "男", "女"},
      add ? 0 : Math.max(0, Arrays.asList(GENDERS).indexOf(lease.gender)));
    e[3] = input(box, "身份证号", add ? "" : lease.idNumber, TEXT);
    e[4] = input(box, "身份证地址", add ? "" : lease.tenantAddress, TEXT);
    e[5] = input(box, "微信号", add ? "" : lease.wechat, TEXT);
    e[6] = input(box, "微信备注", add ? "" : lease.wechatNote, TEXT);
    e[7] = input(box, "手机号", add ? "" : lease.phone, InputType.TYPE_CLASS_PHONE);
    e[8] = input(box, "月租（元）", add ? "" : yuan(lease.rentCents), DECIMAL);
    int cycleIndex = 0;
    // A stored cycle that is not in CYCLES leaves index 0, monthly.
    for (int i = 0; !add && i < CYCLES.length; i++) if (CYCLES[i] == lease.cycleMonths) cycleIndex = i;
    Spinner cycle = spinner(box, "付款周期", new String[]{"月付", "两月付", "季付", "半年付", "年付"}, cycleIndex);
    e[9] = input(box, "押金（元）", add ? "" : yuan(lease.depositCents), DECIMAL);
    Spinner depositMonths = spinner(box, "押金月数", new String[]{"押0", "押1", "押2", "押3"},
      add ? 1 : Math.min(3, Math.max(0, lease.depositMonths)));
    e[10] = input(box, "物业费（元/月）", add ? "" : yuan(lease.propertyFeeCents), DECIMAL);
    CheckBox includesProperty = new CheckBox(this);
    includesProperty.setText("租金含物业费");
    // A new lease starts with the property fee counted as included in the rent.
    includesProperty.setChecked(add || lease.rentIncludesProperty);
    box.addView(includesProperty);
    e[11] = input(box, "中介费（元）", add ? "" : yuan(lease.brokerFeeCents), DECIMAL);
    e[12] = input(box, "水费（元/吨）", add ? "" : yuan(lease.waterPriceCents), DECIMAL);
    e[13] = input(box, "电费（元/度）", add ? "" : yuan(lease.electricPriceCents), DECIMAL);
    e[14] = input(box, "水表读数", add ? "" : reading(lease.waterReadingMilli), DECIMAL);
    e[15] = input(box, "电表读数", add ? "" : reading(lease.electricReadingMilli), DECIMAL);
    Spinner payMethod = spinner(box, "收款方式", PAY_METHODS,
      add ? 0 : Math.max(0, Arrays.asList(PAY_METHODS).indexOf(lease.payMethod)));

    LocalDate today = LocalDate.now();
    LocalDate[] nextBase = {add ? today : lease.nextBaseDate};
    // A lease without a contract start keeps its broker fee booked on the next base date.
    LocalDate[] start = {add ? today : lease.contractStartDate == null ? lease.nextBaseDate : lease.contractStartDate};
    // A new contract ends the day before the same day next year, so it covers exactly one year.
    LocalDate[] end = {add ? today.plusYears(1).minusDays(1) : lease.contractEndDate};
    // Stays 0 until the first-due-date button is picked by hand; from then on, pickLeaseFormDate
    // stops copying the contract start into the first due date.
    int[] baseTouched = {0};
    int[] advance = {add ? 0 : lease.advanceDays};
    // A new lease reminds at 10:00 on the due day.
    int[] time = {add ? 10 : lease.reminderHour, add ? 0 : lease.reminderMinute};
    Button baseButton = btn(dateText("首期应收日", nextBase[0]));
    Button startButton = btn(dateText("合同开始", start[0]));
    Button endButton = btn(dateText("合同结束", end[0]));
    Button remind = btn(reminderText(advance, time));
    for (Button b : new Button[]{baseButton, startButton, endButton, remind}) {
      LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, dp(46));
      bp.setMargins(0, dp(6), 0, 0);
      box.addView(b, bp);
    }

    box.addView(text("同住人"));
    LinearLayout rowsBox = column();
    rowsBox.setPadding(0, 0, 0, 0);
    box.addView(rowsBox);
    List<EditText[]> rows = new ArrayList<>();
    // Only non-primary tenants become rows; the primary tenant is edited through the main fields.
    if (!add) for (DbHelper.TenantRow t : db.listTenantsForLease(lease.leaseId, false)) if (!t.primary) tenantRow(rowsBox, rows, t);
    Button addRow = btn("添加同住人");
    addRow.setOnClickListener(v -> tenantRow(rowsBox, rows, null));
    box.addView(addRow);
    TextView summary = text("");
    box.addView(summary);

    // One Runnable serves the text watcher, both spinners, the checkbox, the date picker and the
    // reminder picker, so every change redraws the same summary.
    Runnable refresh = new LeaseFormSummaryRefresh(this, e[8], cycle, depositMonths, lease,
      nextBase, start, e[9], e[10], e[11], e[12], includesProperty, end, e[13], advance, summary);
    // One listener serves all three date buttons; pickLeaseFormDate tells them apart by the
    // clicked view.
    View.OnClickListener pick = new LeaseFormDatePick(this, nextBase, baseButton, lease,
      start, startButton, baseTouched, end, endButton, refresh);
    baseButton.setOnClickListener(pick);
    startButton.setOnClickListener(pick);
    endButton.setOnClickListener(pick);
    remind.setOnClickListener(v -> pickReminder(advance, time, remind, refresh));
    TextWatcher watcher = new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void afterTextChanged(Editable s) { refresh.run(); }
    };
    // Only e[8] to e[13], the money fields the summary shows, trigger a redraw while typing.
    for (int i = 8; i <= 13; i++) e[i].addTextChangedListener(watcher);
    AdapterView.OnItemSelectedListener selected = new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { refresh.run(); }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    };
    cycle.setOnItemSelectedListener(selected);
    depositMonths.setOnItemSelectedListener(selected);
    includesProperty.setOnCheckedChangeListener((b, checked) -> refresh.run());
    // Draws the summary once so it is filled before the user changes anything.
    refresh.run();

    // The two classes take the CheckBox at different positions; each argument list here must match
    // its constructor, since neighbouring EditTexts share a type and a shift would still compile.
    Runnable save = add
      ? new LeaseFormAddSave(this, e[0], e[1], e[2], e[3], e[4], e[5], e[6], includesProperty,
        e[7], e[8], e[9], e[10], gender, cycle, depositMonths, e[11], e[12], e[13], e[14], e[15], payMethod,
        nextBase, start, end, advance, time, scroll, rows, "")
      : new LeaseFormEditSave(this, e[0], e[1], e[2], e[3], e[4], e[5], e[6], e[7],
        includesProperty, e[8], e[9], e[10], e[11], gender, cycle, depositMonths, e[12], e[13], e[14], e[15],
        payMethod, nextBase, start, end, advance, time, scroll, rows, String.valueOf(lease.leaseId));
    form = new AlertDialog.Builder(this).setTitle(add ? "新增租约" : "编辑租约 · 房间 " + lease.roomNo)
      .setView(scroll).setNegativeButton("取消", null).setPositiveButton("保存", null).show();
    // Set after show() so that a refused save keeps the form open.
    form.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> save.run());
  }

  private void tenantRow(LinearLayout rowsBox, List<EditText[]> rows, DbHelper.TenantRow tenant) {
    LinearLayout row = new LinearLayout(this);
    EditText[] fields = new EditText[3];
    String[] hints = {"同住人姓名", "手机号", "身份证号"};
    String[] values = tenant == null ? new String[]{"", "", ""} : new String[]{tenant.name, tenant.phone, tenant.idNumber};
    for (int i = 0; i < 3; i++) {
      fields[i] = new EditText(this);
      fields[i].setHint(hints[i]);
      fields[i].setText(values[i]);
      // Weight 1 with zero width gives the three fields equal shares of the row.
      row.addView(fields[i], new LinearLayout.LayoutParams(0, -2, 1f));
    }
    // The tag holds the tenant id as a Long, 0L for a new row; saveLease casts it back to Long, so
    // it must stay that type.
    fields[0].setTag(tenant == null ? 0L : tenant.id);
    rowsBox.addView(row);
    rows.add(fields);
  }

  private void pickReminder(int[] advance, int[] time, Button button, Runnable refresh) {
    int[] days = {0, 1, 2, 3, 5, 7};
    new AlertDialog.Builder(this).setTitle("提前几天提醒")
      .setItems(new String[]{"当天", "提前1天", "提前2天", "提前3天", "提前5天", "提前7天"}, (d, which) -> {
        // The list position indexes days, so the labels and the values must stay in the same
        // order.
        advance[0] = days[which];
        button.setText(reminderText(advance, time));
        refresh.run();
        // The time dialog opens right after the day choice; the summary is not redrawn for the
        // time, because it shows only the reminder date.
        new TimePickerDialog(this, (picker, hour, minute) -> {
          time[0] = hour;
          time[1] = minute;
          button.setText(reminderText(advance, time));
        }, time[0], time[1], true).show();
      }).show();
  }

  /** The form's summary line. Unfinished numbers count as 0 while typing. */
  static void refreshLeaseFormSummary(MainActivity activity, EditText rent, Spinner cycle,
      Spinner depositMonths, LeaseRecord lease, LocalDate[] nextBase, LocalDate[] start, EditText deposit,
      EditText propertyFee, EditText brokerFee, EditText waterPrice, CheckBox includesProperty, LocalDate[] end,
      EditText electricPrice, int[] advance, TextView summary) {
    // Math.max turns position -1 (nothing selected) into CYCLES[0].
    int months = CYCLES[Math.max(0, cycle.getSelectedItemPosition())];
    long rentCents = lenientCents(rent);
    // Example: 押1 and 季付 with a rent of 1500 give "押1付3：每期租金 ¥4500".
    StringBuilder s = new StringBuilder("押").append(Math.max(0, depositMonths.getSelectedItemPosition()))
      .append("付").append(months).append("：每期租金 ¥").append(money(rentCents * months));
    // Only a new lease shows the first payment, the period rent plus the deposit: 4500 + 3000
    // gives ¥7500.
    if (lease == null) s.append("，首期应收（租金+押金）¥").append(money(rentCents * months + lenientCents(deposit)));
    s.append("\n物业费 ¥").append(money(lenientCents(propertyFee))).append("/月")
      .append(includesProperty.isChecked() ? "（含在租金内）" : "（另收）")
      .append("，中介费 ¥").append(money(lenientCents(brokerFee)))
      .append("\n水 ¥").append(money(lenientCents(waterPrice))).append("/吨，电 ¥")
      .append(money(lenientCents(electricPrice))).append("/度")
      .append("\n合同 ").append(start[0]).append(" 至 ").append(end[0] == null ? "未设置" : end[0])
      .append("\n首期应收日 ").append(nextBase[0]).append("，")
      .append(RentDateCalculator.reminderDate(nextBase[0], advance[0])).append(" 提醒");
    summary.setText(s);
  }

  /** A date button was clicked; pick its date, then refresh the summary. */
  static void pickLeaseFormDate(MainActivity activity, LocalDate[] nextBase,
      Button nextBaseButton, LeaseRecord lease, LocalDate[] start, Button startButton, int[] baseTouched,
      LocalDate[] end, Button endButton, Runnable refresh, View clicked) {
    LocalDate[] target = clicked == startButton ? start : clicked == endButton ? end : nextBase;
    // The dialog opens on the target's date, else the contract start, else today, because the end
    // date may be null.
    LocalDate shown = target[0] != null ? target[0] : start[0] != null ? start[0] : LocalDate.now();
    new DatePickerDialog(activity, (picker, year, month, day) -> {
      // DatePickerDialog months are 0-based, hence month + 1.
      target[0] = LocalDate.of(year, month + 1, day);
      if (target == nextBase) baseTouched[0] = 1;
      // On a new lease the first due date follows the contract start until it is picked by hand.
      if (target == start && lease == null && baseTouched[0] == 0) nextBase[0] = start[0];
      // All three buttons are redrawn, because picking the start may also have moved the first due
      // date.
      nextBaseButton.setText(dateText("首期应收日", nextBase[0]));
      startButton.setText(dateText("合同开始", start[0]));
      endButton.setText(dateText("合同结束", end[0]));
      refresh.run();
    }, shown.getYear(), shown.getMonthValue() - 1, shown.getDayOfMonth()).show();
  }

  /** Saves a new lease. */
  static void saveNewLease(MainActivity activity, EditText roomNo, EditText address,
      EditText tenantName, EditText idNumber, EditText idAddress, EditText wechat, EditText wechatNote,
      CheckBox includesProperty, EditText phone, EditText rent, EditText deposit, EditText propertyFee,
      Spinner gender, Spinner cycle, Spinner depositMonths, EditText brokerFee, EditText waterPrice,
      EditText electricPrice, EditText waterReading, EditText electricReading, Spinner payMethod,
      LocalDate[] nextBase, LocalDate[] start, LocalDate[] end, int[] advance, int[] time, ScrollView scroll,
      List rows, String key) {
    // Both save entry points rebuild the same 16-slot array in the e[] order, so saveLease sees
    // one layout whichever constructor order came in.
    activity.saveLease(new EditText[]{roomNo, address, tenantName, idNumber, idAddress, wechat, wechatNote, phone,
        rent, deposit, propertyFee, brokerFee, waterPrice, electricPrice, waterReading, electricReading},
      includesProperty, gender, cycle, depositMonths, payMethod, nextBase, start, end, advance, time, scroll, rows, key);
  }

  /** Saves an edited lease. */
  static void saveEditedLease(MainActivity activity, EditText roomNo, EditText address,
      EditText tenantName, EditText idNumber, EditText idAddress, EditText wechat, EditText wechatNote,
      EditText phone, CheckBox includesProperty, EditText rent, EditText deposit, EditText propertyFee,
      EditText brokerFee, Spinner gender, Spinner cycle, Spinner depositMonths, EditText waterPrice,
      EditText electricPrice, EditText waterReading, EditText electricReading, Spinner payMethod,
      LocalDate[] nextBase, LocalDate[] start, LocalDate[] end, int[] advance, int[] time, ScrollView scroll,
      List rows, String key) {
    activity.saveLease(new EditText[]{roomNo, address, tenantName, idNumber, idAddress, wechat, wechatNote, phone,
        rent, deposit, propertyFee, brokerFee, waterPrice, electricPrice, waterReading, electricReading},
      includesProperty, gender, cycle, depositMonths, payMethod, nextBase, start, end, advance, time, scroll, rows, key);
  }

  private void saveLease(EditText[] e, CheckBox includesProperty, Spinner gender, Spinner cycle,
      Spinner depositMonths, Spinner payMethod, LocalDate[] nextBase, LocalDate[] start, LocalDate[] end,
      int[] advance, int[] time, ScrollView scroll, List<?> rows, String key) {
    long rentCents;
    // Rent that cannot be parsed counts as 0 here, so it is refused with the rent message below
    // rather than a number error.
    try { rentCents = cents(e[8]); } catch (RuntimeException ex) { rentCents = 0; }
    String roomNo = e[0].getText().toString().trim();
    if (roomNo.isEmpty()) { refuse(scroll, e[0], "请填写房间号"); return; }
    if (e[2].getText().toString().trim().isEmpty()) { refuse(scroll, e[2], "请填写租户姓名"); return; }
    if (rentCents <= 0) { refuse(scroll, e[8], "请填写月租（必须大于0）"); return; }
    boolean add = key.isEmpty();
    // The licence check applies only when a new lease names a room number not yet stored; reusing
    // an existing room needs no licence.
    if (add && db.roomIdByRoomNo(roomNo) == 0 && !CommercialLicense.canAddNewRoom(this, db.roomCount())) {
      toast("免费版最多管理 " + CommercialLicense.FREE_ROOM_LIMIT + " 间房，新增房间需要先授权");
      showLicense();
      return;
    }
    try {
      List<DbHelper.TenantInput> tenants = new ArrayList<>();
      for (Object row : rows) {
        EditText[] r = (EditText[]) row;
        DbHelper.TenantInput t = new DbHelper.TenantInput();
        // Rows made by tenantRow always carry a Long tag.
        t.tenantId = (Long) r[0].getTag();
        t.name = r[0].getText().toString().trim();
        t.phone = r[1].getText().toString().trim();
        t.idNumber = r[2].getText().toString().trim();
        // Rows with a blank name are left out of the list.
        if (!t.name.isEmpty()) tenants.add(t);
      }
      // Spinner positions index straight into these arrays; the gender spinner's three labels line
      // up with GENDERS' three entries.
      String sex = GENDERS[gender.getSelectedItemPosition()];
      String method = PAY_METHODS[payMethod.getSelectedItemPosition()];
      int months = CYCLES[cycle.getSelectedItemPosition()];
      long leaseId;
      if (add) {
        // On add, -1 is passed as marketValueCents.
        leaseId = db.addLease(roomNo, e[1].getText().toString(), -1L, e[2].getText().toString(), sex,
          e[3].getText().toString(), e[4].getText().toString(), e[5].getText().toString(), e[6].getText().toString(),
          e[7].getText().toString(), rentCents, cents(e[9]), depositMonths.getSelectedItemPosition(), cents(e[10]),
          includesProperty.isChecked(), cents(e[11]), cents(e[12]), cents(e[13]), milli(e[14]), milli(e[15]),
          method, months, nextBase[0], start[0], end[0], advance[0], time[0], time[1], tenants);
      } else {
        leaseId = Long.parseLong(key);
        LeaseRecord old = db.getLease(leaseId);
        // The room's stored market value is read through profitability for the old room and passed
        // back unchanged.
        db.updateLease(leaseId, roomNo, e[1].getText().toString(), db.profitability(old.roomId).marketValueCents,
          e[2].getText().toString(), sex, e[3].getText().toString(), e[4].getText().toString(),
          e[5].getText().toString(), e[6].getText().toString(), e[7].getText().toString(), rentCents, cents(e[9]),
          depositMonths.getSelectedItemPosition(), cents(e[10]), includesProperty.isChecked(), cents(e[11]),
          cents(e[12]), cents(e[13]), milli(e[14]), milli(e[15]), method, months, nextBase[0], start[0], end[0],
          advance[0], time[0], time[1]);
        // The primary tenant first, as updateLease just wrote it; rows left blank are detached.
        DbHelper.TenantInput primary = new DbHelper.TenantInput();
        primary.tenantId = old.tenantId;
        primary.name = e[2].getText().toString();
        primary.gender = sex;
        primary.idNumber = e[3].getText().toString();
        primary.idAddress = e[4].getText().toString();
        primary.wechat = e[5].getText().toString();
        primary.wechatNote = e[6].getText().toString();
        primary.phone = e[7].getText().toString();
        tenants.add(0, primary);
        // tenants now holds the primary tenant first, followed by the named extra rows.
        db.saveLeaseTenants(leaseId, tenants, 0);
      }
      // Reached only when no database step threw, so the form is dismissed only after a successful
      // save and stays open on failure.
      ReminderScheduler.scheduleLease(this, leaseId);
      form.dismiss();
      toast(add ? "租约已保存" : "修改已保存");
      refresh();
    } catch (NumberFormatException ex) {
      // Caught before the RuntimeException branch, which would otherwise also take it.
      toast("请填写正确的数字");
    } catch (RuntimeException ex) {
      toast(message(ex));
    }
  }

  private void refuse(ScrollView scroll, EditText field, String message) {
    toast(message);
    // Scrolls to the field's top within the form box, then focuses it.
    scroll.scrollTo(0, field.getTop());
    field.requestFocus();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    String[] items = {"检查更新", "分享房东管家", "租房合同", "导出备份", "恢复备份", "授权"};
    // Item ids are position + 1, matching the cases in onOptionsItemSelected.
    for (int i = 0; i < items.length; i++) menu.add(Menu.NONE, i + 1, i, items[i]);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case 1: AppUpdater.check(this); return true;
      case 2: ApplicationShareActivity.open(this); return true;
      case 3:
        new AlertDialog.Builder(this).setTitle("租房合同")
          .setItems(new String[]{"查看", "分享", "打印"}, (d, which) -> {
            try {
              if (which == 0) ContractPdf.view(this);
              else if (which == 1) ContractPdf.share(this);
              else ContractPdf.print(this);
            } catch (Exception e) {
              toast(message(e));
            }
          }).show();
        return true;
      case 4:
        // The suggested name includes today's date and ends in .bak; the chosen document comes
        // back through onActivityResult with REQUEST_EXPORT.
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
          .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, "房东管家备份_" + LocalDate.now() + ".bak"),
          REQUEST_EXPORT);
        return true;
      case 5:
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
          .setType("*/*"), REQUEST_RESTORE);
        return true;
      case 6: showLicense(); return true;
      default: return super.onOptionsItemSelected(item);
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled picker or a result without a document URI ends here without a message.
    if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
    Uri uri = data.getData();
    if (requestCode == REQUEST_EXPORT) {
      try {
        BackupCrypto.exportBackup(this, db, uri);
        toast("备份已导出");
      } catch (Exception e) {
        toast("导出失败：" + message(e));
      }
    } else if (requestCode == REQUEST_RESTORE) {
      // db is closed before the restore and reopened whether it succeeded or failed, so the field
      // never stays closed; alarms are then rebuilt from the data now stored.
      db.close();
      try {
        BackupCrypto.restoreBackup(this, uri);
        toast("备份已恢复");
      } catch (Exception e) {
        toast("恢复失败：" + message(e));
      }
      db = new DbHelper(this);
      ReminderScheduler.scheduleAll(this);
      refresh();
    }
  }

  private void showLicense() {
    String machine;
    String status;
    try {
      // If machineCode or the status checks throw, only a toast is shown and no dialog opens.
      machine = CommercialLicense.machineCode(this);
      status = "机器码：" + machine + "\n授权状态：" + (CommercialLicense.isPermanent(this) ? "已永久授权"
        : "未授权，免费版最多 " + CommercialLicense.FREE_ROOM_LIMIT + " 间房");
      if (!CommercialLicense.isRuntimeEnvironmentAllowed(this)) status += "\n" + CommercialLicense.integrityProblem(this);
    } catch (RuntimeException e) {
      toast(message(e));
      return;
    }
    LinearLayout box = column();
    TextView info = text(status);
    info.setTextIsSelectable(true);
    box.addView(info);
    EditText code = input(box, "授权码", "", TEXT);
    new AlertDialog.Builder(this).setTitle("授权（永久 ¥" + CommercialLicense.PRICE_TEXT + "）").setView(box)
      .setPositiveButton("激活", (d, w) -> activate(code.getText().toString(), null))
      .setNeutralButton("购买", (d, w) -> buy(machine))
      .setNegativeButton("我已付款", (d, w) -> claim())
      .show();
  }

  private void activate(String code, PurchaseClient.Order order) {
    try {
      if (CommercialLicense.activate(this, code)) {
        if (order != null) PurchaseClient.retainAuthorizedOrder(this, order, code);
        toast("授权成功");
      } else {
        toast("授权码无效");
      }
    } catch (RuntimeException e) {
      toast(message(e));
    }
  }

  private void buy(String machine) {
    PurchaseClient.Order stored = PurchaseClient.load(this);
    // A stored order that has not expired is paid again instead of a new one being created.
    if (stored != null && !stored.expired()) { pay(stored); return; }
    PurchaseClient.create(this, machine, AppUpdater.versionName(this), (order, error) -> {
      if (error != null) toast(error); else pay(order);
    });
  }

  private void pay(PurchaseClient.Order order) {
    PurchaseClient.startPayment(this, order, (started, error) -> {
      if (error != null) toast(error);
      else if (!started.paymentUrl.isEmpty()) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(started.paymentUrl)));
      else toast("订单 " + started.orderId + " 待付款 ¥" + started.amount() + "，付款后点“我已付款”");
    });
  }

  private void claim() {
    PurchaseClient.Order order = PurchaseClient.load(this);
    if (order == null) { toast("还没有订单，请先点“购买”"); return; }
    // An empty licence code means no payment is seen yet; a code goes through activate together
    // with the order, which retains it on success.
    PurchaseClient.claim(this, order, (claimed, error) -> {
      if (error != null) toast(error);
      else if (claimed.licenseCode.isEmpty()) toast("还没有收到付款，请付款后稍等再点“我已付款”");
      else activate(claimed.licenseCode, claimed);
    });
  }

  private static long cents(EditText field) {
    String value = field.getText().toString().trim();
    // Yuan text to cents, rounded half up: "12.345" gives 1235, blank gives 0, and text that is
    // not a number throws NumberFormatException.
    return value.isEmpty() ? 0 : new BigDecimal(value).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
  }

  private static long lenientCents(EditText field) {
    // Used while typing, where partial text such as "." counts as 0 instead of throwing.
    try { return cents(field); } catch (RuntimeException e) { return 0; }
  }

  /** Meter readings in thousandths; blank is -1 (no reading). */
  private static long milli(EditText field) {
    String value = field.getText().toString().trim();
    // Rounded half up to thousandths: "12.3456" gives 12346.
    return value.isEmpty() ? -1 : new BigDecimal(value).movePointRight(3).setScale(0, RoundingMode.HALF_UP).longValue();
  }

  private static String money(long cents) {
    // Trailing zeros are dropped: 150000 cents shows "1500" and 1250 shows "12.5".
    return BigDecimal.valueOf(cents, 2).stripTrailingZeros().toPlainString();
  }

  /**
   * Zero shows as an empty field, so the edit form leaves unset amounts blank.
   */
  private static String yuan(long cents) { return cents == 0 ? "" : money(cents); }

  private static String reading(long milli) {
    // A negative value means no reading and shows blank.
    return milli < 0 ? "" : BigDecimal.valueOf(milli, 3).stripTrailingZeros().toPlainString();
  }

  private static String dateText(String label, LocalDate date) {
    return label + "：" + (date == null ? "未设置" : date.toString());
  }

  private static String reminderText(int[] advance, int[] time) {
    return "提醒：" + (advance[0] == 0 ? "当天" : "提前" + advance[0] + "天")
      + String.format(Locale.ROOT, " %02d:%02d", time[0], time[1]);
  }

  private static String message(Exception e) {
    // Exceptions without a message fall back to the generic text.
    return e.getMessage() == null ? "操作失败" : e.getMessage();
  }

  private LinearLayout column() {
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(16), dp(8), dp(16), dp(8));
    return box;
  }

  private EditText input(LinearLayout box, String label, String value, int type) {
    box.addView(text(label));
    EditText field = new EditText(this);
    field.setInputType(type);
    field.setHint(label);
    field.setText(value);
    box.addView(field, new LinearLayout.LayoutParams(-1, -2));
    return field;
  }

  private Spinner spinner(LinearLayout box, String label, String[] items, int selected) {
    box.addView(text(label));
    Spinner spinner = new Spinner(this);
    spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items));
    spinner.setSelection(selected);
    box.addView(spinner);
    return spinner;
  }

  private TextView text(String value) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(15);
    view.setTextColor(INK);
    return view;
  }

  private Button btn(String value) {
    Button button = new Button(this);
    button.setText(value);
    button.setAllCaps(false);
    button.setTextSize(16);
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
    // Same rounding as the alarm screen: 14 dp at density 2.75 gives 39 px.
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }
}

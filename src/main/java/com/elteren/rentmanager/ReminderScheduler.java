/*
 * Computes and registers lease alarms. Each lease gets one rent alarm at the earliest upcoming
 * candidate time, plus contract-expiry alarms 30, 7 and 0 days before the contract end; one-off
 * snooze and test alarms are also set here. Each alarm kind uses its own request code range
 * derived from the lease id. Cancelling works by rebuilding the same action, component and code
 * with FLAG_NO_CREATE. scheduleLease cancels a lease's rent and contract alarms before re-arming
 * them from DbHelper data, and ReminderReceiver calls it after each regular rent alarm, which
 * keeps the schedule moving forward.
 */
package com.elteren.rentmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/*
 * 提醒调度中心：为租约计算下一次租金提醒和合同到期提醒，并登记到 AlarmManager。
 */
public final class ReminderScheduler {
    private static final String ACTION_RENT_REMINDER = "com.elteren.rentmanager.RENT_REMINDER";
    private static final String ACTION_CONTRACT_EXPIRY = "com.elteren.rentmanager.CONTRACT_EXPIRY_REMINDER";
    /**
     * contractIndex maps these values to slots 0, 1 and 2, and contractRequestCode reserves three
     * codes per lease, so a new value needs both updated.
     */
    private static final int[] CONTRACT_DAYS = {30,7,0};
    private ReminderScheduler() {}
    /*
     * 租金 PendingIntent 有两种形态：旧格式不带 action 和目标日期，新格式带 action
     * 和目标日期。两者共用同一个 requestCode，取消时需要分别清理。
     */
    private static PendingIntent pi(Context c,long id,String expectedDue,int flags){Intent i=new Intent(c,ReminderReceiver.class).setAction(ACTION_RENT_REMINDER).putExtra("lease_id",id); if(expectedDue!=null)i.putExtra("expected_due_date",expectedDue); return PendingIntent.getBroadcast(c,(int)(1_000L+id%1_000_000_000L),i,PendingIntent.FLAG_IMMUTABLE|flags);} 
    private static PendingIntent legacyPi(Context c,long id,int flags){return PendingIntent.getBroadcast(c,(int)(1_000L+id%1_000_000_000L),new Intent(c,ReminderReceiver.class).putExtra("lease_id",id),PendingIntent.FLAG_IMMUTABLE|flags);} 
    /**
     * Lease 5 at 7 days gives 610,000,000 + 5*3 + 1 = 610,000,016. Taking the id mod 9,999,999
     * keeps the largest code at 639,999,996, inside int range.
     */
    private static int contractRequestCode(long id,int days){return 610_000_000+(int)(id%9_999_999L)*3+contractIndex(days);} 
    /**
     * end is null only when building an intent for cancellation. PendingIntent matching ignores
     * extras, so the lookup still finds the armed alarm.
     */
    private static PendingIntent contractPi(Context c,long id,int days,LocalDate end,int flags){Intent i=new Intent(c,ReminderReceiver.class).setAction(ACTION_CONTRACT_EXPIRY).putExtra("lease_id",id).putExtra("contract_expiry",true).putExtra("contract_days_before",days); if(end!=null)i.putExtra("expected_contract_end",end.toString()); return PendingIntent.getBroadcast(c,contractRequestCode(id,days),i,PendingIntent.FLAG_IMMUTABLE|flags);} 
    /**
     * On API 31 and later, if exact alarms are not allowed, or if the exact call throws
     * SecurityException, an inexact alarm that can still fire while the device is idle is set
     * instead.
     */
    private static void setExact(Context c,long at,PendingIntent p){AlarmManager am=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE);try{if(Build.VERSION.SDK_INT>=31&&!am.canScheduleExactAlarms())am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,at,p);else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,at,p);}catch(SecurityException e){am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,at,p);} }
    /**
     * The system's alarm-clock entry opens MainActivity for this lease. It uses its own code
     * range, starting at 910,000,000.
     */
    private static PendingIntent alarmShowPi(Context c,long id){Intent i=new Intent(c,MainActivity.class).putExtra("lease_id",id).putExtra("notification_action","open").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);return PendingIntent.getActivity(c,(int)(910_000_000L+id%9_999_999L),i,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);}
    /*
     * 正常租金提醒使用 AlarmClock 作为系统闹钟；若系统拒绝该入口，再退回普通精确闹钟。
     */
    private static void setReliableRentAlarm(Context c,long id,long at,PendingIntent p){AlarmManager am=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE);try{am.setAlarmClock(new AlarmManager.AlarmClockInfo(at,alarmShowPi(c,id)),p);Log.i("RentReminder","scheduled AlarmClock lease="+id+" when="+at);}catch(Exception e){Log.w("RentReminder","AlarmClock failed; using exact alarm",e);setExact(c,at,p);}}
    /**
     * FLAG_NO_CREATE returns null where nothing was armed, and cancelPending skips null.
     */
    private static void cancelContractExpiry(Context c,long id){AlarmManager am=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE);for(int d:CONTRACT_DAYS)cancelPending(am,contractPi(c,id,d,null,PendingIntent.FLAG_NO_CREATE));}
    /**
     * Only milestones still ahead are armed, at the lease's reminder time in the system zone. A
     * contract ending in 5 days gets only its 0-day alarm.
     */
    private static void scheduleContractExpiry(Context c,LeaseRecord l){if(l==null||!"ACTIVE".equals(l.status)||l.contractEndDate==null)return;ZonedDateTime now=ZonedDateTime.now();for(int d:CONTRACT_DAYS){ZonedDateTime at=l.contractEndDate.minusDays(d).atTime(l.reminderHour,l.reminderMinute).atZone(ZoneId.systemDefault());if(at.isAfter(now))setExact(c,at.toInstant().toEpochMilli(),contractPi(c,l.leaseId,d,l.contractEndDate,PendingIntent.FLAG_UPDATE_CURRENT));}}
    /**
     * The delay is at least one minute. The request code is fixed per lease, so a new snooze
     * replaces a pending one.
     */
    public static void scheduleSnooze(Context c,long id,long ms){Intent i=new Intent(c,ReminderReceiver.class).setAction("com.elteren.rentmanager.SNOOZE_REMINDER").putExtra("lease_id",id).putExtra("snooze_only",true);PendingIntent p=PendingIntent.getBroadcast(c,(int)(800_000_000L+id%9_999_999L),i,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);AlarmManager am=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE);long at=System.currentTimeMillis()+Math.max(60_000L,ms);try{if(Build.VERSION.SDK_INT>=31&&!am.canScheduleExactAlarms())am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,at,p);else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,at,p);}catch(SecurityException e){am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,at,p);} }
    /**
     * The delay is at least one second. The show intent uses one fixed code for all leases, and
     * the fallback to an ordinary alarm happens only on SecurityException.
     */
    public static void scheduleTest(Context c,long id,long ms){Intent i=new Intent(c,ReminderReceiver.class).setAction("com.elteren.rentmanager.TEST_REMINDER").putExtra("lease_id",id).putExtra("test_only",true);PendingIntent p=PendingIntent.getBroadcast(c,(int)(900_000_000L+id%9_999_999L),i,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);PendingIntent show=PendingIntent.getActivity(c,990_000_000,new Intent(c,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);AlarmManager am=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE);long at=System.currentTimeMillis()+Math.max(1_000L,ms);try{am.setAlarmClock(new AlarmManager.AlarmClockInfo(at,show),p);}catch(SecurityException e){if(Build.VERSION.SDK_INT>=31&&!am.canScheduleExactAlarms())am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,at,p);else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,at,p);}}
    /*
     * 先从 AlarmManager 撤销，再取消 PendingIntent 本身；任一步失败都忽略。
     */
    private static void cancelPending(AlarmManager am,PendingIntent p){if(p!=null){try{am.cancel(p);}catch(Exception ignored){}try{p.cancel();}catch(Exception ignored){}}}
    /**
     * Both rent intent forms share one request code but differ in action, so each is looked up and
     * cancelled separately.
     */
    public static void cancel(Context c,long id){AlarmManager am=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE);cancelPending(am,pi(c,id,null,PendingIntent.FLAG_NO_CREATE));cancelPending(am,legacyPi(c,id,PendingIntent.FLAG_NO_CREATE));}
    /**
     * Snooze and test intents are rebuilt with the same action and code they were armed with, so
     * the lookup can find them.
     */
    public static void cancelAllForLease(Context c,long id){AlarmManager am=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE);cancel(c,id);cancelContractExpiry(c,id);Intent snooze=new Intent(c,ReminderReceiver.class).setAction("com.elteren.rentmanager.SNOOZE_REMINDER").putExtra("lease_id",id).putExtra("snooze_only",true);cancelPending(am,PendingIntent.getBroadcast(c,(int)(800_000_000L+id%9_999_999L),snooze,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_NO_CREATE));Intent test=new Intent(c,ReminderReceiver.class).setAction("com.elteren.rentmanager.TEST_REMINDER").putExtra("lease_id",id).putExtra("test_only",true);cancelPending(am,PendingIntent.getBroadcast(c,(int)(900_000_000L+id%9_999_999L),test,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_NO_CREATE));}
    /**
     * One DbHelper is shared by all active leases and closed once at the end.
     */
    public static void scheduleAll(Context c){DbHelper db=new DbHelper(c);for(LeaseRecord l:db.listActiveLeases())scheduleLease(c,l,db);db.close();}
    public static void scheduleLease(Context c,long id){DbHelper db=new DbHelper(c);LeaseRecord l=db.getLease(id);if(l!=null)scheduleLease(c,l,db);db.close();}
    /**
     * Cancels first, so a lease that is no longer ACTIVE keeps no alarms. The candidates are the
     * reminder date, the due date, 19:00 on the due day, per-lease rules some days before the due
     * date, and once overdue, the reminder time today or else tomorrow. The earliest future one
     * wins. Example: with a 9:00 reminder time, at 10:00 on the due day the 19:00 slot is picked;
     * after it fires, nothing is ahead, so tomorrow 9:00 is used. The due date goes into the
     * intent for the receiver's stale check.
     */
    private static void scheduleLease(Context c,LeaseRecord l,DbHelper db){cancel(c,l.leaseId);cancelContractExpiry(c,l.leaseId);if(l==null||!"ACTIVE".equals(l.status))return;Log.i("RentReminder","schedule lease="+l.leaseId+" base="+l.nextBaseDate+" reminder="+l.reminderDate()+" due="+l.dueDate()+" contractEnd="+l.contractEndDate+" cycle="+l.cycleMonths);scheduleContractExpiry(c,l);if(!l.hasNextRentDue()){Log.i("RentReminder","rent schedule stopped after contract end lease="+l.leaseId+" due="+l.dueDate()+" end="+l.effectiveEndDate());return;}ZonedDateTime now=ZonedDateTime.now();LocalDate reminder=l.reminderDate(),due=l.dueDate(),today=LocalDate.now();List<LocalDateTime> candidates=new ArrayList<>();candidates.add(reminder.atTime(l.reminderHour,l.reminderMinute));if(!due.equals(reminder))candidates.add(due.atTime(l.reminderHour,l.reminderMinute));if(today.isEqual(due)){LocalDateTime eve=due.atTime(19,0);if(eve.isAfter(due.atTime(l.reminderHour,l.reminderMinute)))candidates.add(eve);}for(DbHelper.ReminderRule r:db.reminderRules(l.leaseId))candidates.add(due.minusDays(r.daysBefore).atTime(r.hour,r.minute));if(today.isAfter(due)){LocalDateTime overdue=today.atTime(l.reminderHour,l.reminderMinute);if(overdue.atZone(ZoneId.systemDefault()).isAfter(now))candidates.add(overdue);else candidates.add(today.plusDays(1).atTime(l.reminderHour,l.reminderMinute));}ZonedDateTime next=null;for(LocalDateTime x:candidates){ZonedDateTime z=x.atZone(ZoneId.systemDefault());if(z.isAfter(now)&&(next==null||z.isBefore(next)))next=z;}if(next==null&&!today.isBefore(due))next=today.plusDays(1).atTime(l.reminderHour,l.reminderMinute).atZone(ZoneId.systemDefault());if(next!=null)setReliableRentAlarm(c,l.leaseId,next.toInstant().toEpochMilli(),pi(c,l.leaseId,l.dueDate().toString(),PendingIntent.FLAG_UPDATE_CURRENT));}
    /**
     * Any value other than 30 or 7 maps to slot 2, the same slot as 0.
     */
    private static int contractIndex(int days){return days==30?0:days==7?1:2;}
}

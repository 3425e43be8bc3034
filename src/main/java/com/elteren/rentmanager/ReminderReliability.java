/*
 * Helpers that check and request exemption from battery optimization and open a manufacturer's
 * auto-start settings page, with setup advice chosen from the device manufacturer string. Every
 * launch is wrapped in try/catch. A settings page that is absent falls back to the app's system
 * details screen, so callers never see an exception from these calls.
 */
package com.elteren.rentmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Locale;

/*
 * 小工具：把“电池无限制”系统豁免、厂商后台白名单页入口统一起来。
 * 所有入口都有降级方案，避免不同 ROM 缺页面时直接崩溃。
 */
public final class ReminderReliability {
    private ReminderReliability() {}

    /**
     * A missing service or a failing query returns false, so callers treat an unknown state as
     * still restricted.
     */
    public static boolean batteryUnrestricted(Context c){
        try{PowerManager pm=(PowerManager)c.getSystemService(Context.POWER_SERVICE);return pm!=null&&pm.isIgnoringBatteryOptimizations(c.getPackageName());}catch(Exception ignored){return false;}
    }
    /**
     * The direct request dialog is tried first. If no activity handles it or the launch throws,
     * the app details page is opened instead.
     */
    public static void requestBatteryUnrestricted(Context c){
        try{c.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,Uri.parse("package:"+c.getPackageName())));}
        catch(Exception ignored){openAppBattery(c);}
    }
    public static void openAppBattery(Context c){
        try{c.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+c.getPackageName())));}catch(Exception ignored){}
    }
    /**
     * A null or blank manufacturer becomes "Android", so the matching below always has a non-empty
     * string.
     */
    public static String manufacturer(){String v=Build.MANUFACTURER==null?"":Build.MANUFACTURER.trim();return v.isEmpty()?"Android":v;}
    public static String vendorGuide(){
        // Lower-casing with Locale.ROOT keeps the substring checks independent of the device
        // language.
        String m=manufacturer().toLowerCase(Locale.ROOT);
        if(m.contains("xiaomi")||m.contains("redmi")) return "小米/Redmi/POCO：开启后台自启动，并把省电策略设为“无限制”；建议在最近任务锁定本 APP。";
        if(m.contains("oppo")||m.contains("realme")||m.contains("oneplus")) return "OPPO/realme/一加：允许自启动、关联启动、后台活动，并把电池使用设为允许后台或不限制。";
        if(m.contains("vivo")||m.contains("iqoo")) return "vivo/iQOO：开启自启动，允许后台高耗电/后台活动，并关闭本 APP 的后台耗电限制。";
        if(m.contains("honor")||m.contains("huawei")) return "荣耀/华为：应用启动管理改为手动，允许自启动、关联启动、后台活动；电池优化设为不限制。";
        if(m.contains("samsung")) return "三星：把本 APP 设为“无限制”，不要加入休眠/深度休眠，并允许闹钟和提醒。";
        return "请把本 APP 的电池使用设为“不受限制/允许后台”，并打开厂商提供的自启动或后台运行权限。";
    }
    /**
     * resolveActivity is checked first, so a component absent on this system returns false instead
     * of throwing. NEW_TASK is needed because the context may not be an Activity.
     */
    private static boolean launchComponent(Context c,String pkg,String cls){try{Intent i=new Intent().setComponent(new ComponentName(pkg,cls)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); if(i.resolveActivity(c.getPackageManager())!=null){c.startActivity(i);return true;}}catch(Exception ignored){}return false;}
    public static void openVendorStartup(Context c){
        String m=manufacturer().toLowerCase(Locale.ROOT); boolean ok=false;
        // Branches are tested in order and the first match wins. One family tries two package
        // names in turn, because its settings screen can live under either.
        if(m.contains("xiaomi")||m.contains("redmi")) ok=launchComponent(c,"com.miui.securitycenter","com.miui.permcenter.autostart.AutoStartManagementActivity");
        else if(m.contains("honor")) ok=launchComponent(c,"com.hihonor.systemmanager","com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        else if(m.contains("huawei")) ok=launchComponent(c,"com.huawei.systemmanager","com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        else if(m.contains("oppo")||m.contains("realme")||m.contains("oneplus")){ok=launchComponent(c,"com.coloros.safecenter","com.coloros.safecenter.permission.startup.StartupAppListActivity"); if(!ok)ok=launchComponent(c,"com.oplus.safecenter","com.oplus.safecenter.permission.startup.StartupAppListActivity");}
        else if(m.contains("vivo")||m.contains("iqoo")) ok=launchComponent(c,"com.vivo.permissionmanager","com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
        // If no branch matched or its component could not be launched, the app details page is the
        // last resort.
        if(!ok) openAppBattery(c);
    }
}

/*
 * Chooses and stores the sound that rent reminders play, and imports user-picked or restored audio
 * for that purpose. The selected mode and any custom URI live in two DbHelper settings,
 * "reminder_sound_mode" and "reminder_sound_custom_uri"; save writes them and soundUri, mode and
 * displayName read them. soundUri turns the mode into a playable URI: a bundled raw resource, a
 * custom URI, or a system default. On Android 10 and later, imported audio is copied into
 * MediaStore under the Ringtones folder. On older versions, picked audio is used in place and
 * restored files are copied into private app storage.
 */
package com.elteren.rentmanager;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ReminderSound {
    /**
     * Mode values as stored in the "reminder_sound_mode" setting; alarm is the default whenever
     * the setting is absent.
     */
    private static final String MODE_ALARM = "alarm";
    private static final String MODE_RINGTONE = "ringtone";
    private static final String MODE_NOTIFICATION = "notification";
    private static final String MODE_CUSTOM = "custom";
    /**
     * Each builtin mode maps to one bundled raw resource in soundUri and to a fixed label in
     * displayName.
     */
    private static final String MODE_BUILTIN_1 = "builtin1";
    private static final String MODE_BUILTIN_2 = "builtin2";
    private static final String MODE_BUILTIN_3 = "builtin3";
    private static final String MODE_BUILTIN_4 = "builtin4";
    private static final String MODE_BUILTIN_5 = "builtin5";
    private static final String MODE_BUILTIN_6 = "builtin6";

    private ReminderSound() {}

    /**
     * Opens a DbHelper, reads the mode and closes it, so each call does its own database round
     * trip.
     */
    public static String mode(Context context) {
        DbHelper db = new DbHelper(context);
        String mode = db.getSetting("reminder_sound_mode", MODE_ALARM);
        db.close();
        return mode;
    }

    // 构造内置资源 Uri。
    private static Uri resourceUri(Context context, int resId) {
        // Builds an android.resource URI from the package name and the numeric resource id, which
        // a player can open directly.
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
    }

    // 返回当前设置对应的提醒铃声 Uri。
    public static Uri soundUri(Context context) {
        // Both settings are read before the helper is closed, then the mode is matched in order:
        // builtins first, then custom, notification and ringtone, with the alarm default as the
        // fallback.
        DbHelper db = new DbHelper(context);
        String mode = db.getSetting("reminder_sound_mode", MODE_ALARM);
        String customUri = db.getSetting("reminder_sound_custom_uri", "");
        db.close();
        if (MODE_BUILTIN_1.equals(mode)) return resourceUri(context, R.raw.rent_alert_1);
        if (MODE_BUILTIN_2.equals(mode)) return resourceUri(context, R.raw.rent_alert_2);
        if (MODE_BUILTIN_3.equals(mode)) return resourceUri(context, R.raw.rent_alert_3);
        if (MODE_BUILTIN_4.equals(mode)) return resourceUri(context, R.raw.rent_alert_4);
        if (MODE_BUILTIN_5.equals(mode)) return resourceUri(context, R.raw.rent_alert_5);
        if (MODE_BUILTIN_6.equals(mode)) return resourceUri(context, R.raw.rent_alert_6);
        // Custom mode is honoured only when a URI is stored; otherwise the checks below do not
        // match it and it falls through to the alarm default.
        if (MODE_CUSTOM.equals(mode) && customUri != null && !customUri.isEmpty()) {
            try { return Uri.parse(customUri); } catch (Exception ignored) {}
        }
        if (MODE_NOTIFICATION.equals(mode)) {
            // getDefaultUri can return null, so the Settings.System default-sound URI is used in
            // its place.
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            return uri != null ? uri : android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
        }
        if (MODE_RINGTONE.equals(mode)) {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            return uri != null ? uri : android.provider.Settings.System.DEFAULT_RINGTONE_URI;
        }
        // Reached for "alarm", for any unrecognised mode value, and for custom mode with no stored
        // URI.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        return uri != null ? uri : android.provider.Settings.System.DEFAULT_ALARM_ALERT_URI;
    }

    /**
     * A null customUri leaves the previously stored custom URI unchanged, so switching to a
     * builtin mode keeps the last custom choice on record.
     */
    public static void save(Context context, String mode, Uri customUri) {
        DbHelper db = new DbHelper(context);
        db.setSetting("reminder_sound_mode", mode);
        if (customUri != null) db.setSetting("reminder_sound_custom_uri", customUri.toString());
        db.close();
    }

    // 导入或复制用户选择的自定义音频。
    public static Uri importCustomAudio(Context context, Uri source) throws Exception {
        if (source == null) throw new IOException("没有选择音频");
        String type = context.getContentResolver().getType(source);
        if (type == null || !type.startsWith("audio/")) type = "audio/*";
        try {
            // Keeps read access to the picked URI across restarts where the provider allows it; a
            // failure is ignored because the copy or probe below still uses the current grant.
            context.getContentResolver().takePersistableUriPermission(source, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
        }
        // On Android 10 and later the audio is copied into MediaStore and the copy's URI is
        // returned instead of the source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return importToMediaStore29(context, source, type);
        // On older versions nothing is copied: a 32-byte probe read only confirms the source opens
        // and is not empty, and the source URI itself is returned.
        try (InputStream in = context.getContentResolver().openInputStream(source)) {
            if (in == null) throw new IOException("无法读取所选音频");
            byte[] probe = new byte[32];
            int count = in.read(probe);
            if (count <= 0) throw new IOException("所选音频为空");
        }
        return source;
    }

    /**
     * Inserts a pending MediaStore audio row, streams the source into it, publishes it, and then
     * removes the previous custom entry. Any failure during the copy deletes the new row, so the
     * old setting stays valid.
     */
    private static Uri importToMediaStore29(Context context, Uri source, String type) throws Exception {
        android.content.ContentResolver resolver = context.getContentResolver();
        DbHelper db = new DbHelper(context);
        // The old URI is read before the insert so it can be removed once the new copy has
        // succeeded.
        String oldUri = db.getSetting("reminder_sound_custom_uri", "");
        db.close();
        // The timestamped default is kept when the provider offers no usable display name.
        String name = "自定义铃声_" + System.currentTimeMillis() + ".mp3";
        try (android.database.Cursor cursor = resolver.query(source, new String[]{
                android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (column >= 0 && cursor.getString(column) != null && !cursor.getString(column).trim().isEmpty()) {
                    name = cursor.getString(column).trim();
                }
            }
        } catch (Exception ignored) {
            // 取不到显示名时沿用默认文件名。
        }
        // Replaces slash, colon, asterisk, question mark, double quote, angle brackets and the
        // pipe character with underscores so the name is usable as a file name.
        name = name.replaceAll("[\\/:*?\"<>|]", "_");
        // Keeps the last 100 characters so the extension survives; a 130-character name loses its
        // first 30.
        if (name.length() > 100) name = name.substring(name.length() - 100);
        String safeName = "房东管家_" + name;
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, safeName);
        values.put(android.provider.MediaStore.MediaColumns.TITLE, safeName);
        values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, type);
        values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                android.os.Environment.DIRECTORY_RINGTONES + "/房东管家");
        // Marks the entry as usable as a ringtone, alarm and notification sound.
        values.put(android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE, 1);
        values.put(android.provider.MediaStore.Audio.AudioColumns.IS_ALARM, 1);
        values.put(android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION, 1);
        // The pending flag keeps the half-written entry hidden from other apps until it is cleared
        // after the copy.
        values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1);
        Uri destination = resolver.insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (destination == null) throw new IOException("无法保存自定义铃声");
        boolean ok = false;
        try (InputStream in = resolver.openInputStream(source);
             OutputStream out = resolver.openOutputStream(destination)) {
            if (in == null || out == null) throw new IOException("无法读取或保存音频");
            byte[] buffer = new byte[32 * 1024];
            long total = 0;
            int count;
            // Copies in 32 KiB chunks and aborts once the running total passes 50 MiB (52,428,800
            // bytes).
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                total += count;
                if (total > 50L * 1024L * 1024L) throw new IOException("铃声文件过大");
            }
            // An empty source throws here, before ok is set, so the finally block deletes the new
            // row.
            if (total == 0) throw new IOException("所选音频为空");
            ok = true;
        } finally {
            // ok is set only after a complete copy, so any exception inside the try removes the
            // inserted row.
            if (!ok) {
                try { resolver.delete(destination, null, null); } catch (Exception ignored) {}
            }
        }
        android.content.ContentValues done = new android.content.ContentValues();
        done.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(destination, done, null, null);
        // 仅在新自定义铃声保存成功后删除旧 MediaStore 记录。
        if (oldUri != null && oldUri.startsWith("content://media/") && !oldUri.equals(destination.toString())) {
            try { resolver.delete(Uri.parse(oldUri), null, null); } catch (Exception ignored) {}
        }
        return destination;
    }

    /**
     * 导入恢复出的铃声文件：Android 10+ 写入 MediaStore，更早的版本复制进应用私有目录。
     */
    public static Uri importCustomAudioFile(Context context, File source, String displayName, String mimeType)
            throws Exception {
        // The file must exist, be non-empty and be at most 50 MiB; it is checked up front, so the
        // copy loops below need no running size limit.
        if (source == null || !source.exists() || source.length() <= 0) throw new IOException("恢复铃声文件不存在");
        if (source.length() > 50L * 1024L * 1024L) throw new IOException("铃声文件过大");
        // A blank display name falls back to a fixed default, and other names get the same
        // character replacement as a picked file.
        String name = displayName == null || displayName.trim().isEmpty() ? "恢复铃声.mp3"
                : displayName.replaceAll("[\\/:*?\"<>|]", "_");
        if (name.length() > 100) name = name.substring(name.length() - 100);
        String type = mimeType != null && mimeType.startsWith("audio/") ? mimeType : "audio/*";
        // On Android 10 and later it follows the same pending-insert, copy and publish steps as
        // importToMediaStore29, but it leaves earlier MediaStore entries in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            android.content.ContentResolver resolver = context.getContentResolver();
            String safeName = "房东管家_" + name;
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, safeName);
            values.put(android.provider.MediaStore.MediaColumns.TITLE, safeName);
            values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, type);
            values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                    android.os.Environment.DIRECTORY_RINGTONES + "/房东管家");
            values.put(android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE, 1);
            values.put(android.provider.MediaStore.Audio.AudioColumns.IS_ALARM, 1);
            values.put(android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION, 1);
            values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1);
            Uri destination = resolver.insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (destination == null) throw new IOException("无法恢复自定义铃声");
            boolean ok = false;
            try (InputStream in = new BufferedInputStream(new FileInputStream(source));
                 OutputStream out = resolver.openOutputStream(destination)) {
                if (out == null) throw new IOException("无法写入自定义铃声");
                byte[] buf = new byte[32 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                ok = true;
            } finally {
                // If the copy fails, the pending row is deleted so no empty ringtone entry is left
                // visible.
                if (!ok) try { resolver.delete(destination, null, null); } catch (Exception ignored) {}
            }
            android.content.ContentValues done = new android.content.ContentValues();
            done.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(destination, done, null, null);
            return destination;
        }
        // Before Android 10 the file is copied into the app's files directory under
        // restored_ringtones, and a file with the same name is overwritten.
        java.io.File dir = new java.io.File(context.getFilesDir(), "restored_ringtones");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        java.io.File dest = new java.io.File(dir, name);
        try (InputStream in = new BufferedInputStream(new FileInputStream(source));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(dest))) {
            byte[] buf = new byte[32 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        }
        return Uri.fromFile(dest);
    }

    /** 读取 Uri 的显示名或标题，取不到时退回路径末段。 */
    private static String resolveDisplayName(Context context, Uri uri) {
        // Tries DISPLAY_NAME, then TITLE, then the URI's last path segment; any query failure
        // drops straight to the path fallback.
        if (uri == null) return "";
        try (android.database.Cursor cursor = context.getContentResolver().query(uri,
                new String[]{android.provider.OpenableColumns.DISPLAY_NAME,
                        android.provider.MediaStore.MediaColumns.TITLE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    String name = cursor.getString(index);
                    if (name != null && !name.trim().isEmpty()) return name.trim();
                }
                int titleIndex = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.TITLE);
                if (titleIndex >= 0) {
                    String title = cursor.getString(titleIndex);
                    if (title != null && !title.trim().isEmpty()) return title.trim();
                }
            }
        } catch (Exception ignored) {
        }
        try {
            // For a MediaStore URI ending in an id, such as ".../audio/media/42", this yields
            // "42".
            String last = uri.getLastPathSegment();
            return last != null ? last : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    // 生成给用户看的当前铃声名称。
    public static String displayName(Context context) {
        // The labels mirror the branches in soundUri, so the text shown matches the sound that
        // will play.
        String mode = mode(context);
        if (MODE_BUILTIN_1.equals(mode)) return "内置铃声 1 · Marimba";
        if (MODE_BUILTIN_2.equals(mode)) return "内置铃声 2 · Marimba Waiting";
        if (MODE_BUILTIN_3.equals(mode)) return "内置铃声 3 · Magic";
        if (MODE_BUILTIN_4.equals(mode)) return "内置铃声 4 · On Hold";
        if (MODE_BUILTIN_5.equals(mode)) return "内置铃声 5 · Waiting";
        if (MODE_BUILTIN_6.equals(mode)) return "内置铃声 6 · Futuristic";
        if (MODE_NOTIFICATION.equals(mode)) return "标准通知声";
        if (MODE_RINGTONE.equals(mode)) return "来电铃声";
        // Custom mode shows the resolved name of the stored URI, or a generic custom label when no
        // name can be found.
        if (MODE_CUSTOM.equals(mode)) {
            DbHelper db = new DbHelper(context);
            String uri = db.getSetting("reminder_sound_custom_uri", "");
            db.close();
            String name;
            try {
                name = resolveDisplayName(context, Uri.parse(uri));
            } catch (Exception ignored) {
                name = "";
            }
            if (name != null && !name.trim().isEmpty()) return "自定义 · " + name;
            return "自定义铃声";
        }
        // The strong-alarm label covers "alarm" and any unrecognised mode, matching the fallback
        // in soundUri.
        return "强提醒（系统闹钟声）";
    }
}

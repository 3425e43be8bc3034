/*
 * Fetches a small JSON description of the newest build on a background thread and compares its
 * version code with the installed one, offering a confirmation dialog when the remote build is
 * newer. Accepting starts a second thread that downloads the package and checks its SHA-256 hex
 * digest against the published value. It then writes the package under the cache directory and
 * hands it to the system installer back on the UI thread. Network and file work stay off the main
 * thread, toasts and dialogs are posted through runOnUiThread, and any failure shows one generic
 * toast for that stage.
 */
package com.elteren.rentmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Checks the update metadata and installs a SHA-256 verified APK after confirmation. */
public final class AppUpdater {
  private static final String BASE_URL = "https://updates.example";
  /**
   * Sent as the User-Agent header on every request made by get.
   */
  private static final String UA = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Chrome/154 "
    + "Mobile Safari/537.36 RentManager/1";
  private AppUpdater() {}

  public static void check(MainActivity activity) {
    activity.toast("正在检查更新…");
    new Thread(() -> {
      try {
        // The metadata body is capped at 512 KiB (512 << 10 = 524288 bytes) and decoded as UTF-8;
        // missing keys fall back to 0 or empty strings, so an empty object reads as version 0 and
        // reports up to date.
        JSONObject json = new JSONObject(new String(get(baseUrl() + "/latest.json", 512 << 10), StandardCharsets.UTF_8));
        int latestVersionCode = json.optInt("versionCode", 0);
        String versionName = json.optString("versionName", "");
        String downloadPath = json.optString("download", "");
        // Trimmed and upper-cased so it compares directly with the uppercase hex that sha256
        // returns.
        String expectedSha = json.optString("sha256", "").trim().toUpperCase(Locale.ROOT);
        // The long version code is clamped before the int cast so it cannot wrap negative; any
        // code above 2147483647 becomes 2147483647.
        int currentVersionCode = (int) Math.min(Integer.MAX_VALUE,
          activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode());
        // An equal or lower remote code ends here, before the metadata is validated, so malformed
        // fields for an older build still report up to date.
        if (latestVersionCode <= currentVersionCode) {
          activity.runOnUiThread(() -> activity.toast("当前已是最新版 v" + versionName(activity)));
          return;
        }
        // The download path must start with a slash because it is appended straight to the base
        // URL, and a SHA-256 hex digest is exactly 64 characters.
        if (!downloadPath.startsWith("/") || expectedSha.length() != 64) {
          throw new IOException("invalid metadata");
        }
        // The dialog is built on the UI thread; the positive button calls baseUrl again at click
        // time, so the property override also applies to the download.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
          .setTitle("发现新版本 v" + versionName)
          .setMessage("当前版本：v" + versionName(activity) + "\n新版本：v" + versionName
            + "\n\n下载后会校验完整性，再交给系统安装。")
          .setNegativeButton("稍后", null)
          .setPositiveButton("下载并更新", (dialog, which) ->
            download(activity, baseUrl() + downloadPath, expectedSha, versionName)).show());
      } catch (Exception e) {
        activity.runOnUiThread(() -> activity.toast("检查更新失败，请稍后重试"));
      }
    }, "rent-update-check").start();
  }

  private static void download(MainActivity activity, String url, String expectedSha, String versionName) {
    activity.toast("正在下载更新…");
    new Thread(() -> {
      try {
        // The package is capped at 100 MiB (100 << 20 = 104857600 bytes) and held in memory so it
        // can be hashed before anything is written.
        byte[] apk = get(url, 100 << 20);
        // A mismatch aborts before the cache file is created or overwritten.
        if (!sha256(apk).equals(expectedSha)) throw new SecurityException("sha mismatch");
        File dir = new File(activity.getCacheDir(), "updates");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("mkdir failed");
        // A fixed file name means each successful download replaces the previous one.
        File apkFile = new File(dir, "rentmanager-update.apk");
        try (FileOutputStream output = new FileOutputStream(apkFile)) {
          output.write(apk);
          // sync flushes the bytes to storage before the installer, another component, is asked to
          // read them.
          output.getFD().sync();
        }
        activity.runOnUiThread(() -> install(activity, apkFile, versionName));
      } catch (Exception e) {
        activity.runOnUiThread(() -> activity.toast("更新下载或校验失败"));
      }
    }, "rent-update-download").start();
  }

  private static void install(MainActivity activity, File apkFile, String versionName) {
    try {
      // Without install permission the user is sent to this app's settings page and must run the
      // check again afterwards.
      if (!activity.getPackageManager().canRequestPackageInstalls()) {
        new AlertDialog.Builder(activity)
          .setTitle("允许安装更新")
          .setMessage("Android 需要先允许“房东管家”安装自己的更新。开启后返回 APP，再点一次“检查更新”。")
          .setNegativeButton("取消", null)
          .setPositiveButton("去开启", (dialog, which) -> activity.startActivity(new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + activity.getPackageName()))))
          .show();
        return;
      }
      // The installer runs in another process, so the private cache file is passed as a content
      // URI with read permission granted on the intent.
      Uri uri = AppUpdateFileProvider.uri(activity, apkFile);
      activity.startActivity(new Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
    } catch (Exception e) {
      activity.toast("无法打开系统安装界面");
    }
  }

  /** The JVM property rentmanager.update.base_url, read when a request is built, overrides BASE_URL. */
  private static String baseUrl() { return System.getProperty("rentmanager.update.base_url", BASE_URL); }

  /**
   * Returns an empty string when the package lookup throws.
   */
  public static String versionName(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (Exception e) {
      return "";
    }
  }

  private static byte[] get(String url, int maximumBytes) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(12_000);
    connection.setReadTimeout(30_000);
    connection.setInstanceFollowRedirects(true);
    connection.setRequestProperty("User-Agent", UA);
    connection.setRequestProperty("Accept", "*/*");
    try {
      int status = connection.getResponseCode();
      if (status < 200 || status >= 300) throw new IOException("http " + status);
      // A declared length above the cap fails before reading; an unknown length (-1) passes and is
      // bounded by the running total below.
      if (connection.getContentLength() > maximumBytes) throw new IOException("too large");
      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream output = new ByteArrayOutputStream(
             Math.max(4096, connection.getContentLength() <= 0 ? 4096 : connection.getContentLength()))) {
        byte[] buffer = new byte[32768];
        int count;
        int total = 0;
        // The cap is checked after each chunk is counted, so the chunk that crosses the limit
        // fails the call before it is written.
        while ((count = input.read(buffer)) > 0) {
          total += count;
          if (total > maximumBytes) throw new IOException("too large");
          output.write(buffer, 0, count);
        }
        return output.toByteArray();
      }
    } finally {
      // Runs on success and on every failure path, including both size checks.
      connection.disconnect();
    }
  }

  private static String sha256(byte[] data) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    StringBuilder out = new StringBuilder();
    // Each digest byte becomes two uppercase hex digits, so the 32-byte SHA-256 result yields 64
    // characters.
    for (byte b : digest.digest(data)) out.append(String.format(Locale.ROOT, "%02X", b));
    return out.toString();
  }
}

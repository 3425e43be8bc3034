/*
 * This client talks to a JSON HTTP purchase and licence API on a shared thread pool and posts
 * every result back to the main thread through a Callback that carries either a value or an error
 * message. An order is created with create, then advanced by startPayment, status and claim. Each
 * of these mutates the same Order object and saves it to private preferences; load rebuilds that
 * order after a restart, and clear wipes it. licenseStatus and migrateLicense look up or move a
 * licence by machine code and return a LicenseStatus without saving it. Every call goes through
 * request, which fails on a non-2xx status or when "ok" is not true.
 */
package com.elteren.rentmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class PurchaseClient {
    /**
     * Runs on the main thread; on success error is null, and on failure the value is null and
     * error holds a non-blank message.
     */
    public interface Callback<T> { void done(T reference, String error); }

    /**
     * The Order passed to startPayment, claim or status is mutated in place on a worker thread
     * before the callback runs, so the caller's object and the callback's value are the same
     * instance.
     */
    public static final class Order {
        public String orderId = "", secret = "", paymentUrl = "", status = "";
        /**
         * Default price in cents; parse and load fall back to the same 3990 when the server or
         * preferences lack an amount.
         */
        public int amountCents = 3990;
        public long expiresAt = 0L, sessionExpiresAt = 0L;
        public boolean autoMatch = false, paymentStarted = false;
        public String licenseCode = "";
        /**
         * Converts cents to two decimals with a dot separator; 3990 becomes "39.90".
         */
        public String amount() { return String.format(Locale.US, "%.2f", amountCents / 100.0); }
        /**
         * expiresAt is in seconds, compared with current milliseconds divided by 1000; 0 means no
         * expiry, and expiresAt 1000 counts as expired from second 1000 on.
         */
        public boolean expired() { return expiresAt > 0 && System.currentTimeMillis() / 1000L >= expiresAt; }
    }

    public static final String API_BASE = "https://api.landlord-app.example";
    public static final String MANAGER_WECHAT = "demo_manager_id";
    public static final String WECHAT_QR_PAYLOAD = "wxp://PLACEHOLDER_QR_PAYLOAD";
    /**
     * Preferences hold a single order, and each save overwrites the previous one.
     */
    private static final String PREF = "purchase_order";
    /**
     * Threads are created on demand and reused, so two calls may run at the same time with no
     * ordering between their callbacks.
     */
    private static final ExecutorService IO = Executors.newCachedThreadPool();

    private PurchaseClient() {}

    /**
     * Trimming removes the space left by a blank manufacturer or model, and the result is cut to
     * 80 characters.
     */
    public static String deviceModel() {
        String value = (android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL).trim();
        return value.length() > 80 ? value.substring(0, 80) : value;
    }

    public static void create(Context context, String machineCode, String versionName, Callback<Order> callback) {
        IO.execute(() -> {
            try {
                JSONObject request = new JSONObject();
                request.put("machine_code", machineCode);
                request.put("device_model", deviceModel());
                request.put("client_version", versionName);
                JSONObject response = post("/v1/order/create", request);
                // Saving before posting the callback lets load inside the callback see the new
                // order, which replaces any previously saved one.
                Order order = parse(response); save(context, order); main(context, () -> callback.done(order, null));
            } catch (Exception error) { main(context, () -> callback.done(null, message(error))); }
        });
    }

    public static void startPayment(Context context, Order order, Callback<Order> callback) {
        IO.execute(() -> {
            try {
                JSONObject request = new JSONObject();
                request.put("order_id", order.orderId); request.put("order_secret", order.secret);
                JSONObject response = post("/v1/order/start-payment", request);
                // A missing status keeps the old one, but a missing URL or session expiry resets
                // to "" or 0.
                order.status = response.optString("status", order.status);
                order.sessionExpiresAt = response.optLong("session_expires_at", 0L);
                order.paymentUrl = response.optString("payment_url", "");
                // paymentStarted follows only from whether a URL came back.
                order.paymentStarted = !order.paymentUrl.isEmpty();
                save(context, order); main(context, () -> callback.done(order, null));
            } catch (Exception error) { main(context, () -> callback.done(null, message(error))); }
        });
    }

    public static void claim(Context context, Order order, Callback<Order> callback) {
        IO.execute(() -> {
            try {
                JSONObject request = new JSONObject();
                request.put("order_id", order.orderId); request.put("order_secret", order.secret);
                JSONObject response = post("/v1/order/claim", request);
                order.status = response.optString("status", order.status);
                // A missing license_code resets the stored code to "", clearing any earlier value.
                order.licenseCode = response.optString("license_code", "");
                save(context, order); main(context, () -> callback.done(order, null));
            } catch (Exception error) { main(context, () -> callback.done(null, message(error))); }
        });
    }

    public static void status(Context context, Order order, Callback<Order> callback) {
        IO.execute(() -> {
            try {
                // Both values are URL-encoded, so characters such as & or = in the id or secret do
                // not break the query.
                JSONObject response = get("/v1/order/status?order_id=" + enc(order.orderId) + "&order_secret=" + enc(order.secret));
                order.status = response.optString("status", order.status);
                // Amount, autoMatch and expiry keep their old values when absent, while
                // licenseCode is reset to "" when absent.
                order.amountCents = response.optInt("amount_cents", order.amountCents);
                order.autoMatch = response.optBoolean("auto_match", order.autoMatch);
                order.expiresAt = response.optLong("expires_at", order.expiresAt);
                order.licenseCode = response.optString("license_code", "");
                save(context, order); main(context, () -> callback.done(order, null));
            } catch (Exception error) { main(context, () -> callback.done(null, message(error))); }
        });
    }

    /**
     * Not persisted; orderSecret is filled only by migrateLicense.
     */
    public static final class LicenseStatus {
        public String status = "NONE", licenseCode = "", orderId = "", orderSecret = "", source = "";
        public long authorizedAt = 0L, revokedAt = 0L;
    }

    /** 按机器码查询服务器上的授权状态。 */
    public static void licenseStatus(Context context, String machineCode, Callback<LicenseStatus> callback) {
        IO.execute(() -> {
            try {
                JSONObject response = get("/v1/license/status?machine_code=" + enc(machineCode));
                LicenseStatus status = new LicenseStatus();
                // "NONE" is used when the server omits status.
                status.status = response.optString("status", "NONE");
                status.licenseCode = response.optString("license_code", "");
                status.orderId = response.optString("order_id", "");
                status.source = response.optString("source", "");
                status.authorizedAt = response.optLong("authorized_at", 0L);
                status.revokedAt = response.optLong("revoked_at", 0L);
                main(context, () -> callback.done(status, null));
            } catch (Exception error) { main(context, () -> callback.done(null, message(error))); }
        });
    }

    /** 请求服务器将授权从旧机器码迁移到新机器码。 */
    public static void migrateLicense(Context context, String oldMachine, String newMachine, String licenseCode,
                                      String orderId, String orderSecret, Callback<LicenseStatus> callback) {
        IO.execute(() -> {
            try {
                JSONObject request = new JSONObject();
                request.put("old_machine_code", oldMachine);
                request.put("new_machine_code", newMachine);
                request.put("license_code", licenseCode);
                request.put("order_id", orderId);
                request.put("order_secret", orderSecret);
                JSONObject response = post("/v1/license/migrate", request);
                LicenseStatus status = new LicenseStatus();
                // Status defaults to "AUTHORIZED" here, unlike "NONE" in licenseStatus; source is
                // always DEVICE_MIGRATION whatever the server sends, and both timestamps stay 0.
                status.status = response.optString("status", "AUTHORIZED");
                status.licenseCode = response.optString("license_code", "");
                status.orderId = response.optString("order_id", "");
                status.orderSecret = response.optString("order_secret", "");
                status.source = "DEVICE_MIGRATION";
                main(context, () -> callback.done(status, null));
            } catch (Exception error) { main(context, () -> callback.done(null, message(error))); }
        });
    }

    /**
     * order_id and order_secret are required, since getString throws when either is missing and
     * the error reaches the callback; other fields fall back to 3990, false, "AWAITING" and 0,
     * while session and licence fields start empty.
     */
    private static Order parse(JSONObject response) throws Exception {
        if (!response.optBoolean("ok", false)) throw new IllegalStateException(response.optString("error", "请求失败"));
        Order order = new Order();
        order.orderId = response.getString("order_id"); order.secret = response.getString("order_secret");
        order.amountCents = response.optInt("amount_cents", 3990); order.autoMatch = response.optBoolean("auto_match", false);
        order.status = response.optString("status", "AWAITING"); order.expiresAt = response.optLong("expires_at", 0L);
        return order;
    }

    public static Order load(Context context) {
        SharedPreferences s = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // No saved id means no order, so callers must handle null.
        String id = s.getString("id", ""); if (id.isEmpty()) return null;
        Order o = new Order(); o.orderId = id; o.secret = s.getString("secret", "");
        o.amountCents = s.getInt("amount", 3990); o.autoMatch = s.getBoolean("auto", false);
        o.status = s.getString("status", "AWAITING"); o.expiresAt = s.getLong("expires", 0L);
        o.sessionExpiresAt = s.getLong("session_expires", 0L); o.paymentStarted = s.getBoolean("payment_started", false);
        o.paymentUrl = s.getString("payment_url", ""); o.licenseCode = s.getString("license", ""); return o;
    }

    /**
     * Keys must match those read by load; apply writes to disk asynchronously but updates the
     * in-memory preferences at once, so a later load in the same process sees the change.
     */
    public static void save(Context context, Order o) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString("id", o.orderId).putString("secret", o.secret).putInt("amount", o.amountCents)
                .putBoolean("auto", o.autoMatch).putString("status", o.status).putLong("expires", o.expiresAt)
                .putLong("session_expires", o.sessionExpiresAt).putBoolean("payment_started", o.paymentStarted)
                .putString("payment_url", o.paymentUrl).putString("license", o.licenseCode).apply();
    }

    /** 将有效订单标记为已授权，清除支付会话信息后保存。 */
    public static void retainAuthorizedOrder(Context context, Order order, String licenseCode) {
        // An order without id or secret is ignored and never overwrites saved state; a null
        // licence code is stored as "".
        if (order == null || order.orderId == null || order.orderId.isEmpty()
                || order.secret == null || order.secret.isEmpty()) return;
        order.status = "AUTHORIZED"; order.licenseCode = licenseCode == null ? "" : licenseCode;
        order.paymentStarted = false; order.paymentUrl = ""; order.sessionExpiresAt = 0L;
        save(context, order);
    }

    public static void markPaymentStarted(Context context, Order order) {
        // A null order is ignored.
        if (order == null) return; order.paymentStarted = true; save(context, order);
    }

    /**
     * Removes every key, so the next load returns null.
     */
    public static void clear(Context context) { context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply(); }

    private static JSONObject get(String path) throws Exception { return request("GET", path, null); }
    /**
     * A null payload sends no body; GET never sends one.
     */
    private static JSONObject post(String path, JSONObject payload) throws Exception { return request("POST", path, payload == null ? null : payload.toString()); }

    /**
     * Uses an 8 s connect and 10 s read timeout; the body comes from the error stream for non-2xx
     * replies, a null stream reads as "", and an empty body parses as {}.
     */
    private static JSONObject request(String method, String path, String body) throws Exception {
        // The JVM property rentmanager.purchase.base_url, read here for each request, overrides API_BASE.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("rentmanager.purchase.base_url", API_BASE) + path).openConnection();
        connection.setRequestMethod(method); connection.setConnectTimeout(8000); connection.setReadTimeout(10000);
        connection.setUseCaches(false); connection.setRequestProperty("Accept", "application/json");
        if (body != null) {
            connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int status = connection.getResponseCode();
        InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
        String text = readAll(input); connection.disconnect();
        JSONObject json = new JSONObject(text.isEmpty() ? "{}" : text);
        // A non-2xx reply uses the server's "error" text or falls back to "HTTP 503"-style text; a
        // 2xx reply still fails unless "ok" is true.
        if (status < 200 || status >= 300) throw new IllegalStateException(json.optString("error", "HTTP " + status));
        if (!json.optBoolean("ok", false)) throw new IllegalStateException(json.optString("error", "请求失败"));
        return json;
    }

    private static String readAll(InputStream input) throws Exception {
        if (input == null) return ""; StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            // Line breaks are dropped when lines are joined, which leaves JSON parseable because
            // newlines between tokens are only whitespace.
            String line; while ((line = reader.readLine()) != null) out.append(line);
        }
        return out.toString();
    }
    private static String enc(String value) throws Exception { return URLEncoder.encode(value, "UTF-8"); }
    /**
     * A null or blank exception message is replaced by a fixed fallback text, so callbacks always
     * receive a non-blank error.
     */
    private static String message(Exception error) { String m = error.getMessage(); return m == null || m.trim().isEmpty() ? "网络连接失败" : m; }
    /**
     * The task is queued on the main looper, so callbacks never run on the IO thread.
     */
    private static void main(Context context, Runnable task) { new Handler(context.getMainLooper()).post(task); }
}

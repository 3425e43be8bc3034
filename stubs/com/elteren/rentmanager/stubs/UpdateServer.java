// Stand-in for the update server behind AppUpdater.BASE_URL (https://updates.example), which
// cannot be reached here. A working replacement on 127.0.0.1: /latest.json describes the APK file
// it is given and /download/<file name> serves that file.
package com.elteren.rentmanager.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;

public final class UpdateServer implements AutoCloseable {
    private final HttpServer server;

    /** Starts serving {@code apk} as version {@code versionCode} / {@code versionName}. */
    public UpdateServer(File apk, int versionCode, String versionName) throws Exception {
        String download = "/download/" + apk.getName();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/latest.json", exchange -> {
            try {
                byte[] bytes = Files.readAllBytes(apk.toPath());
                StringBuilder sha = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b));
                JSONObject json = new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                        .put("download", download).put("sha256", sha.toString());
                send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext(download, exchange -> {
            if (!exchange.getRequestURI().getPath().equals(download)) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
        });
        server.start();
    }

    /** The base URL to put in the system property {@code rentmanager.update.base_url}. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

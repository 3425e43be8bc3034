/*
 * Stores image attachments for leases and tenants as uniquely named files in per-record subfolders
 * of the attachments root. Each write returns the path relative to that root, the lowercase
 * SHA-256 hex and the byte count. Reads and deletes take that relative path back and resolve it
 * through canonical paths that must stay inside the root. Writes go to a .tmp file first and are
 * renamed, falling back to a copy when the rename fails.
 */
package com.elteren.rentmanager;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

public final class AttachmentStore {
  private AttachmentStore() {}
  /**
   * Result of a write; relativePath uses forward slashes whatever the platform separator.
   */
  public static final class Stored { public final String relativePath, sha256; public final long sizeBytes;
    Stored(String p, String s, long n){ relativePath=p; sha256=s; sizeBytes=n; } }
  public static Stored writeLeaseDocument(Context c, long leaseId, byte[] body, String mime) throws Exception {
    // Lease files go to lease_<id> with an extension taken from the MIME type, e.g. image/png
    // gives .png and null gives .jpg.
    return write(c, new File(AppStorage.leaseDocuments(c), "lease_" + leaseId), body, extension(mime, ".jpg"));
  }
  public static Stored writeTenantDocument(Context c, long tenantId, String side, byte[] body, String mime) throws Exception {
    // Only the exact string BACK maps to back; any other value, including null or lowercase back,
    // becomes front.
    String safeSide = "BACK".equals(side) ? "back" : "front";
    return write(c, new File(AppStorage.tenantDocuments(c), "tenant_" + tenantId), body, "_" + safeSide + extension(mime, ".jpg"));
  }
  private static Stored write(Context c, File directory, byte[] body, String suffix) throws Exception {
    // Null or zero-length bodies fail before any directory is created.
    AppStorage.ensure(c); if (body == null || body.length == 0) throw new IOException("attachment empty");
    if (!directory.exists() && !directory.mkdirs()) throw new IOException("attachment directory unavailable");
    // A millisecond timestamp plus a dash-free random UUID keeps names unique, e.g. <millis>_<32
    // hex chars>_front.png.
    String name = System.currentTimeMillis() + "_" + UUID.randomUUID().toString().replace("-", "") + suffix;
    File out = new File(directory, name), tmp = new File(directory, name + ".tmp");
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    // The digest is taken from the same in-memory bytes that are written.
    try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(tmp))) {
      stream.write(body); digest.update(body); }
    // If the rename fails, the temp file is copied to the final name and then deleted.
    if (!tmp.renameTo(out)) { try (InputStream i = new FileInputStream(tmp); OutputStream o = new FileOutputStream(out)) {
        byte[] b = new byte[65536]; int n; while ((n = i.read(b)) != -1) o.write(b,0,n); } tmp.delete(); }
    // Made relative to the attachments root, e.g. tenant_7/<name>_back.png.
    String rel = AppStorage.attachments(c).toPath().relativize(out.toPath()).toString().replace(File.separatorChar, '/');
    return new Stored(rel, hex(digest.digest()), body.length);
  }
  public static File resolve(Context c, String relativePath) throws IOException {
    AppStorage.ensure(c); File root = AppStorage.attachments(c).getCanonicalFile();
    File target = new File(root, relativePath).getCanonicalFile();
    // Reject paths that escape the attachments root.
    if (!target.getPath().startsWith(root.getPath() + File.separator)) throw new IOException("invalid attachment path");
    return target;
  }
  public static byte[] read(Context c, String relativePath) throws IOException {
    // A missing file throws FileNotFoundException carrying the resolved path.
    File file = resolve(c, relativePath); if (!file.exists()) throw new FileNotFoundException(file.getPath());
    try (InputStream i = new BufferedInputStream(new FileInputStream(file));
         ByteArrayOutputStream o = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[65536]; int n; while ((n = i.read(buffer)) != -1) o.write(buffer,0,n); return o.toByteArray(); }
  }
  /**
   * Returns true when the file is already absent, false for a failed delete or a path rejected by
   * resolve.
   */
  public static boolean delete(Context c, String relativePath) { try { File f = resolve(c, relativePath); return !f.exists() || f.delete(); }
    catch (Exception e) { return false; } }
  private static String extension(String mime, String fallback) {
    if (mime == null) return fallback; String value = mime.toLowerCase(Locale.ROOT);
    // The checks run in order on substrings, so a MIME containing png wins over webp, and anything
    // unrecognised gets the fallback.
    if (value.contains("png")) return ".png"; if (value.contains("webp")) return ".webp";
    if (value.contains("heic") || value.contains("heif")) return ".heic"; return fallback;
  }
  private static String hex(byte[] bytes) { StringBuilder b = new StringBuilder(bytes.length * 2);
    // x & 255 maps negative bytes to 0–255 so each prints as exactly two lowercase digits.
    for (byte x : bytes) b.append(String.format(Locale.ROOT, "%02x", x & 255)); return b.toString(); }
}

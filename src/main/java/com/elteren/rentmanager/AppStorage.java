package com.elteren.rentmanager;

import android.content.Context;

import java.io.File;

/**
 * The app's own folders under its private files folder. Lease and tenant documents sit inside
 * "attachments", because AttachmentStore stores their paths relative to that folder.
 */
final class AppStorage {
    private AppStorage() {}

    /**
     * Creates every folder that is missing. Folders that already exist are left as they are, so
     * this is cheap to call before each use.
     */
    static void ensure(Context c) {
        for (File dir : new File[]{leaseDocuments(c), tenantDocuments(c), evidence(c), autoBackups(c), generated(c), temp(c)}) {
            if (!dir.isDirectory()) dir.mkdirs();
        }
    }

    static File attachments(Context c) { return new File(c.getFilesDir(), "attachments"); }
    static File leaseDocuments(Context c) { return new File(attachments(c), "lease_documents"); }
    static File tenantDocuments(Context c) { return new File(attachments(c), "tenant_documents"); }
    static File evidence(Context c) { return new File(c.getFilesDir(), "evidence"); }
    static File autoBackups(Context c) { return new File(c.getFilesDir(), "auto_backups"); }
    static File generated(Context c) { return new File(c.getFilesDir(), "generated"); }
    static File temp(Context c) { return new File(c.getFilesDir(), "temp"); }
}

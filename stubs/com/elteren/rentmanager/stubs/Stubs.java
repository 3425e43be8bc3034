// Installs the device stand-ins that tests and the start use in place of the phone's parts:
// AndroidKeyStoreProvider (the Android Keystore) and MediaStoreProvider (MediaStore, authority
// "media"). ShadowPdfDocument (the PDF renderer) is enabled by robolectric.properties. Also points
// the app's settings at the server stand-ins (UpdateServer, PurchaseServer).
package com.elteren.rentmanager.stubs;

import android.provider.MediaStore;

import org.robolectric.Robolectric;

public final class Stubs {
    public static final String UPDATE_BASE_URL = "rentmanager.update.base_url";
    public static final String PURCHASE_BASE_URL = "rentmanager.purchase.base_url";

    private Stubs() {}

    /** Call once per test (or start), after Robolectric has set up the application. */
    public static void install() {
        AndroidKeyStoreProvider.install();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Points AppUpdater and PurchaseClient at the given stand-in servers (null leaves one as it is). */
    public static void pointAt(UpdateServer updates, PurchaseServer purchases) {
        if (updates != null) System.setProperty(UPDATE_BASE_URL, updates.baseUrl());
        if (purchases != null) System.setProperty(PURCHASE_BASE_URL, purchases.baseUrl());
    }
}

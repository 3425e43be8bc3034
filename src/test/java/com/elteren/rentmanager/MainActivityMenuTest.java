/*
 * Drives MainActivity's options menu under Robolectric and checks each action end to end: backup
 * export and restore through document-picker results, the contract PDF and poster shared through
 * content URIs, licence entry, buying a licence against a local purchase server, and the update
 * check against a local update server. setUp seeds one owner and one lease and then starts the
 * activity. Every test clicks a menu item through menu(), which idles the main looper so that
 * dialogs, toasts and started intents exist before the assertions run. The network tests point
 * Stubs at a server only inside a try block, and clearSettings removes the two base-URL system
 * properties named by Stubs after each test.
 */
package com.elteren.rentmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elteren.rentmanager.stubs.PurchaseServer;
import com.elteren.rentmanager.stubs.Stubs;
import com.elteren.rentmanager.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

/** Backup, contract, share, licence, purchase and update through MainActivity's options menu. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMenuTest {
    /**
     * Item ids handed to clickMenuItem; they have to match the ids MainActivity gives its options
     * menu, or a click selects another action or none.
     */
    private static final int UPDATE = 1, SHARE = 2, CONTRACT = 3, EXPORT = 4, RESTORE = 5, LICENCE = 6;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private long leaseId;

    @Before public void setUp() {
        Stubs.install();
        // A fixed device id makes anything derived from it, such as the machine code checked in
        // the licence test, the same in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        DbHelper db = new DbHelper(app);
        db.createOwner("王房东", "13900000000");
        // Amounts are in cents, so 150000 is 1500 yuan of rent and 300000 is a 3000 yuan deposit;
        // the lease falls due in three days.
        leaseId = TestLeases.add(db, "101", 150000, 300000, LocalDate.now().plusDays(3), LocalDate.now().minusMonths(1));
        db.close();
        // setup() runs create, start and resume, so the options menu exists before the first
        // clickMenuItem.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After public void clearSettings() {
        System.clearProperty(Stubs.UPDATE_BASE_URL);
        System.clearProperty(Stubs.PURCHASE_BASE_URL);
    }

    /**
     * Idling after the click runs the work the click posted; the shadow is returned so callers can
     * take the intent that the action started.
     */
    private ShadowActivity menu(int item) {
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(item);
        idle();
        return shadow;
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Idles the main looper until the stand-in servers' answers have been handled. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times with a 25 ms sleep, about five seconds, idling each round so
        // callbacks from background threads reach the main looper; the final assert fails the test
        // if the condition never came true.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { Thread.sleep(25); idle(); }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the dialog shown most recently in the test, so right after a menu click it is the
     * dialog that click opened.
     */
    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * False when no toast has been shown; a prefix is compared because full toast texts carry
     * order ids or version numbers.
     */
    private static boolean toast(String prefix) {
        String text = ShadowToast.getTextOfLatestToast();
        return text != null && text.startsWith(prefix);
    }

    /**
     * Depth-first, parent before children; the first match wins and null means no view of that
     * type.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Matches by text prefix, so a label followed by a value, such as the machine code line, is
     * still found.
     */
    private static <T extends TextView> T view(View root, Class<T> type, String prefix) {
        if (type.isInstance(root) && ((TextView) root).getText().toString().startsWith(prefix)) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = view(((ViewGroup) root).getChildAt(i), type, prefix);
            if (found != null) return found;
        }
        return null;
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) { return in.readAllBytes(); }
    }

    /**
     * The bytes are registered before the click because the activity opens the uri only when
     * receiveResult hands it the picked document; each caller passes a new uri, since a registered
     * ByteArrayInputStream can be read only once.
     */
    private void restore(Uri uri, byte[] backup) {
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(backup));
        ShadowActivity shadow = menu(RESTORE);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test public void exportThenRestoreBringsDataBackAndAlteredBackupIsRefused() {
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        Uri out = Uri.parse("content://picker/backup.bak");
        // The export writes into this buffer only after the create-document result names this uri.
        shadowOf(app.getContentResolver()).registerOutputStream(out, exported);
        ShadowActivity shadow = menu(EXPORT);
        Intent create = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        shadow.receiveResult(create, Activity.RESULT_OK, new Intent().setData(out));
        assertEquals("备份已导出", ShadowToast.getTextOfLatestToast());

        DbHelper db = new DbHelper(app);
        // Ending the lease after the export makes the restore visible: the status can return to
        // ACTIVE only if the backup's data replaces the current data.
        assertTrue(db.moveOutWithSettlement(leaseId, true, 300000, 0, ""));
        db.close();
        byte[] backup = exported.toByteArray();
        restore(Uri.parse("content://picker/backup-in.bak"), backup);
        assertEquals("备份已恢复", ShadowToast.getTextOfLatestToast());
        db = new DbHelper(app);
        assertEquals("ACTIVE", db.getLease(leaseId).status);
        db.close();

        // XOR with 1 flips the lowest bit of the last byte, so the backup differs by one bit; the
        // restore must refuse it, and the ACTIVE check below shows the database was left
        // untouched.
        backup[backup.length - 1] ^= 1;
        restore(Uri.parse("content://picker/altered.bak"), backup);
        assertEquals("恢复失败：备份文件校验失败", ShadowToast.getTextOfLatestToast());
        db = new DbHelper(app);
        assertEquals("ACTIVE", db.getLease(leaseId).status);
        db.close();
    }

    @Test public void contractViewHandsServedThreePagePdfToChooser() throws Exception {
        menu(CONTRACT);
        // Item 0 of the contract dialog is the view action.
        shadowOf(dialog()).clickOnItem(0);
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual view intent in EXTRA_INTENT, and that intent holds the
        // provider uri.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals("content://com.elteren.rentmanager.contractfiles/contract.pdf", uri.toString());
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text.
        String pdf = new String(read(uri), java.nio.charset.StandardCharsets.ISO_8859_1);
        // "/Count 3" is how a PDF page tree states its page count, here three pages.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Count 3"));
    }

    @Test public void shareOpensPosterScreenWhoseWechatFriendButtonSendsServedPoster() throws Exception {
        Intent open = menu(SHARE).getNextStartedActivity();
        assertEquals(ApplicationShareActivity.class.getName(), open.getComponent().getClassName());
        // Robolectric does not start the intent, so the share screen is built from it directly.
        ApplicationShareActivity share = Robolectric.buildActivity(ApplicationShareActivity.class, open).setup().get();
        view(share.getWindow().getDecorView(), Button.class, "微信好友").performClick();
        Intent sent = shadowOf(share).getNextStartedActivity();
        // The share intent names another app's component by class, so the check is on that exact
        // class name.
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", sent.getComponent().getClassName());
        Uri poster = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.elteren.rentmanager.capturefiles", poster.getAuthority());
        assertTrue(read(poster).length > 0);
    }

    @Test public void licenceRefusesMadeUpCodeAndFreeLimitHolds() {
        menu(LICENCE);
        String info = view(dialog().getWindow().getDecorView(), TextView.class, "机器码").getText().toString();
        assertTrue(info, info.startsWith("机器码：" + CommercialLicense.machineCode(app)) && info.contains("未授权"));
        // A made-up code in three dotted parts, which the licence check must refuse.
        find(dialog().getWindow().getDecorView(), EditText.class).setText("RM2.ABCDEFG.HIJKLMN");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("授权码无效", ShadowToast.getTextOfLatestToast());
        assertFalse(CommercialLicense.isPermanent(app));
        // With the count equal to FREE_ROOM_LIMIT, an unlicensed app may add no further room.
        assertFalse(CommercialLicense.canAddNewRoom(app, CommercialLicense.FREE_ROOM_LIMIT));
    }

    @Test public void buyStoresAwaitingOrderResumesItAndUnpaidClaimGivesNoLicence() throws Exception {
        try (PurchaseServer server = new PurchaseServer()) {
            Stubs.pointAt(null, server);
            menu(LICENCE);
            // The neutral button places or resumes the order; the answer arrives on a background
            // thread, hence await.
            dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            await(() -> toast("订单 "));
            PurchaseClient.Order order = PurchaseClient.load(app);
            assertEquals("AWAITING", order.status);
            assertEquals("订单 " + order.orderId + " 待付款 ¥39.90，付款后点“我已付款”", ShadowToast.getTextOfLatestToast());

            // Resetting keeps the next await from passing on the toast already shown.
            ShadowToast.reset();
            menu(LICENCE);
            dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            await(() -> toast("订单 "));
            // The same order id shows the stored AWAITING order was resumed and no second order
            // was created.
            assertEquals(order.orderId, PurchaseClient.load(app).orderId);

            menu(LICENCE);
            // The negative button claims payment; the server reports none, so no licence code is
            // stored.
            dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            await(() -> toast("还没有收到付款"));
            assertEquals("", PurchaseClient.load(app).licenseCode);
            assertFalse(CommercialLicense.isPermanent(app));
        }
    }

    @Test public void updateCheckInstallsVerifiedNewerApkAndSameVersionIsUpToDate() throws Exception {
        File apk = new File(app.getCacheDir(), "newer.apk");
        byte[] bytes = "stand-in apk bytes".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        Files.write(apk.toPath(), bytes);
        // Allowing installs from this app lets the flow reach the install intent.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // This server offers version code 150 named 1.8.66; the second server below offers 149,
        // named 1.8.65, which the check treats as the installed version.
        try (UpdateServer newer = new UpdateServer(apk, 150, "1.8.66")) {
            Stubs.pointAt(newer, null);
            menu(UPDATE);
            await(() -> dialog() != null && dialog().isShowing());
            assertEquals("发现新版本 v1.8.66", shadowOf(dialog()).getTitle().toString());
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("com.elteren.rentmanager.updatefiles", install.getData().getAuthority());
            // The served file has to come back byte for byte through the update provider.
            assertArrayEquals(bytes, read(install.getData()));
        }
        try (UpdateServer same = new UpdateServer(apk, 149, "1.8.65")) {
            Stubs.pointAt(same, null);
            menu(UPDATE);
            await(() -> toast("当前已是最新版"));
            assertEquals("当前已是最新版 v1.8.65", ShadowToast.getTextOfLatestToast());
        }
    }
}

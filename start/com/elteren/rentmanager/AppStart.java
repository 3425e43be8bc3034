package com.elteren.rentmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.elteren.rentmanager.stubs.PurchaseServer;
import com.elteren.rentmanager.stubs.Stubs;
import com.elteren.rentmanager.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The start: does the host's part of launching the app and no more. Robolectric is the host. It
 * starts the update and purchase server stand-ins on 127.0.0.1 and points the app's settings at
 * them, installs the device stand-ins, launches MainActivity as the launcher does, prints the texts
 * of the screen and of any dialog on it, and saves the screen as target/app-start.png.
 * Not a test (no *Test name): run it with {@code mvn -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        int versionCode = (int) RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).getLongVersionCode();
        // The update server offers the app's own package, built by aapt, at the installed version.
        try (UpdateServer updates = new UpdateServer(new File("target/resources.ap_"), versionCode,
                AppUpdater.versionName(RuntimeEnvironment.getApplication()));
             PurchaseServer purchases = new PurchaseServer()) {
            Stubs.pointAt(updates, purchases);
            Stubs.install();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
            Robolectric.buildActivity(MainActivity.class, launch).setup();
            shadowOf(Looper.getMainLooper()).idle();

            // In the window manager's z-order: the activity's window (TYPE_BASE_APPLICATION) under
            // its dialogs, each in the order shown.
            List<View> windows = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
            windows.sort(Comparator.comparingInt(w -> ((WindowManager.LayoutParams) w.getLayoutParams()).type));
            for (View window : windows) {
                boolean screen = ((WindowManager.LayoutParams) window.getLayoutParams()).type
                        == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
                System.out.println(screen ? "== screen ==" : "== dialog ==");
                printTexts(window);
            }
            File png = new File("target/app-start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                screen(windows).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== saved " + png.getAbsolutePath() + " ==");
        }
    }

    /** Every shown text in the window, top to bottom; an empty field shows its hint in brackets. */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
            CharSequence hint = ((EditText) view).getHint();
            if (hint != null && hint.length() > 0) System.out.println("[" + hint + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    /** Draws the windows in their order, each at its gravity, dimming behind a window that asks for it. */
    private static Bitmap screen(List<View> windows) {
        View base = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Rect frame = new Rect(0, 0, base.getWidth(), base.getHeight());
        for (View window : windows) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
            }
            Rect at = new Rect();
            Gravity.apply(lp.gravity == 0 ? Gravity.TOP | Gravity.START : lp.gravity,
                    window.getWidth(), window.getHeight(), frame, lp.x, lp.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            window.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }
}

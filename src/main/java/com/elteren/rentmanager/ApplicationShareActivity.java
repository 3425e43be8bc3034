/*
 * Builds a screen in code that shows a bundled promotional image with a back button and two share
 * buttons. On creation the image resource is copied into the app's temp directory. Each share tap
 * copies it again and sends it as an image/png content URI to one of two named activities in a
 * fixed external app package. If that exact activity cannot be started, it retries with only the
 * package set. Any failure during creation shows a toast and closes the screen.
 */
package com.elteren.rentmanager;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class ApplicationShareActivity extends Activity {
  private static final int INK = Color.rgb(26, 58, 110);
  private static final int BLUE = Color.rgb(32, 126, 244);

  public static void open(Activity parent) {
    parent.startActivity(new Intent(parent, ApplicationShareActivity.class));
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    try {
      // Storage is prepared first because the poster copy is written under AppStorage.temp.
      AppStorage.ensure(this);
      // The returned file is unused here; copying early makes an unreadable resource or unwritable
      // temp directory close the screen before anything is shown.
      copyPoster();
      render();
    } catch (Exception exception) {
      Toast.makeText(this, "海报加载失败", Toast.LENGTH_LONG).show();
      finish();
    }
  }

  private void render() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(238, 243, 248));

    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(12), dp(8), dp(12), dp(6));
    Button back = btn("←");
    back.setTextColor(INK);
    back.setBackground(round(Color.WHITE, 12));
    back.setOnClickListener(v -> finish());
    header.addView(back, new LinearLayout.LayoutParams(dp(54), dp(46)));
    TextView title = new TextView(this);
    title.setText("分享房东管家");
    title.setTextSize(21);
    title.setTextColor(INK);
    title.setTypeface(null, Typeface.BOLD);
    // Width 0 with weight 1 gives the title the space left after the fixed 54dp back button; -2 is
    // WRAP_CONTENT.
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1f);
    tp.setMargins(dp(12), 0, 0, 0);
    header.addView(title, tp);
    root.addView(header);

    ImageView poster = new ImageView(this);
    poster.setImageResource(R.drawable.rent_manager_share_poster);
    poster.setAdjustViewBounds(true);
    poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
    poster.setPadding(dp(10), 0, dp(10), dp(6));
    // Height 0 with weight 1 gives the poster all vertical space not taken by the header and
    // button row; -1 is MATCH_PARENT.
    root.addView(poster, new LinearLayout.LayoutParams(-1, 0, 1f));

    LinearLayout buttons = new LinearLayout(this);
    buttons.setPadding(dp(12), dp(6), dp(12), dp(14));
    buttons.setGravity(Gravity.CENTER);
    Button friend = btn("微信好友");
    // Scene 1 selects the single-chat share activity in share; any other value selects the
    // timeline activity.
    friend.setOnClickListener(v -> share(1));
    Button moments = btn("微信朋友圈");
    moments.setOnClickListener(v -> share(2));
    // Both buttons use one params object with equal weight, so they split the row evenly.
    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, dp(52), 1f);
    bp.setMargins(dp(5), 0, dp(5), 0);
    buttons.addView(friend, bp);
    buttons.addView(moments, bp);
    root.addView(buttons);
    setContentView(root);
  }

  private Button btn(String value) {
    Button button = new Button(this);
    button.setText(value);
    button.setAllCaps(false);
    button.setTextSize(16);
    button.setTextColor(Color.WHITE);
    button.setBackground(round(BLUE, 13));
    return button;
  }

  private GradientDrawable round(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    return drawable;
  }

  private int dp(int value) {
    // Converts dp to pixels rounded to nearest: 54dp at density 2.75 gives 148.5 + 0.5 = 149.0,
    // cast to 149.
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }

  private File poster() {
    return new File(AppStorage.temp(this), "房东管家_宣传海报.png");
  }

  /**
   * Opens the output with append false, so each call overwrites the temp file with the raw bytes
   * of the drawable resource.
   */
  private File copyPoster() throws Exception {
    File out = poster();
    try (InputStream input = getResources().openRawResource(R.drawable.rent_manager_share_poster);
         FileOutputStream output = new FileOutputStream(out, false)) {
      byte[] buffer = new byte[32768]; int read;
      while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
    }
    return out;
  }

  private Uri uri(File file) {
    // Only the file name is encoded, as URL-safe Base64 without line breaks, so the non-ASCII name
    // fits in one path segment under the package name plus .capturefiles authority.
    String encoded = Base64.encodeToString(file.getName().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
      .authority(getPackageName() + ".capturefiles").appendPath(encoded).build();
  }

  private void share(int scene) {
    try {
      // Copied again on each tap so the shared file exists even if the temp directory was cleared
      // after creation.
      File file = copyPoster();
      Uri uri = uri(file);
      Intent i = new Intent(Intent.ACTION_SEND).setType("image/png");
      i.putExtra(Intent.EXTRA_STREAM, uri);
      // Grant flags also cover URIs in the intent's ClipData, so the same URI is set there as well
      // as in EXTRA_STREAM.
      i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      i.setClipData(ClipData.newRawUri("房东管家宣传海报", uri));
      // Targets an explicit activity; if starting it throws, the fallback sets only the package
      // and lets the system pick that package's ACTION_SEND handler.
      i.setClassName("com.tencent.mm", scene == 1 ? "com.tencent.mm.ui.tools.ShareImgUI" : "com.tencent.mm.ui.tools.ShareToTimeLineUI");
      try { startActivity(i); }
      catch (Exception exact) {
        Intent fallback = new Intent(Intent.ACTION_SEND).setType("image/png");
        fallback.putExtra(Intent.EXTRA_STREAM, uri);
        fallback.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fallback.setPackage("com.tencent.mm"); startActivity(fallback);
      }
    } catch (Exception exception) {
      // An exception with no message is shown with a fixed unknown-error text instead.
      Toast.makeText(this, "分享失败：" + (exception.getMessage() == null ? "未知错误" : exception.getMessage()), Toast.LENGTH_LONG).show();
    }
  }
}

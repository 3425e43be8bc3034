package com.elteren.rentmanager;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.util.List;

public final class MainActivity extends Activity {
  private static volatile boolean uiForeground;

  public static boolean isUiForeground() { return uiForeground; }

  @Override public void onCreate(Bundle state) { super.onCreate(state); }
  @Override protected void onResume() { super.onResume(); uiForeground = true; }
  @Override protected void onPause() { uiForeground = false; super.onPause(); }

  void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

  static void $r8$lambda$5Y3utYK_CWesQR72oy4WLD42uKs(MainActivity a, EditText rent, Spinner cycle, Spinner depositMonths, LeaseRecord lease, LocalDate[] nextBase, LocalDate[] start, EditText deposit, EditText propertyFee, EditText brokerFee, EditText waterPrice, CheckBox includesProperty, LocalDate[] end, EditText electricPrice, int[] advance, TextView summary) {}

  static void $r8$lambda$HeXlNjdtSn3GhArVmBuRSjMqOck(MainActivity a, LocalDate[] nextBase, Button nextBaseButton, LeaseRecord lease, LocalDate[] start, Button startButton, int[] baseTouched, LocalDate[] end, Button endButton, Runnable refresh, View clicked) {}

  static void $r8$lambda$jxq4vKSk_JgzaFbYtvb8MbEhBVM(MainActivity a, EditText e1, EditText e2, EditText e3, EditText e4, EditText e5, EditText e6, EditText e7, CheckBox c, EditText e8, EditText e9, EditText e10, EditText e11, Spinner s1, Spinner s2, Spinner s3, EditText e12, EditText e13, EditText e14, EditText e15, EditText e16, Spinner s4, LocalDate[] d1, LocalDate[] d2, LocalDate[] d3, int[] i1, int[] i2, ScrollView scroll, List rows, String msg) {}

  static void $r8$lambda$m7aYhDT7J8Q7b5bgI_MtcbKwZcc(MainActivity a, EditText e1, EditText e2, EditText e3, EditText e4, EditText e5, EditText e6, EditText e7, EditText e8, CheckBox c, EditText e9, EditText e10, EditText e11, EditText e12, Spinner s1, Spinner s2, Spinner s3, EditText e13, EditText e14, EditText e15, EditText e16, Spinner s4, LocalDate[] d1, LocalDate[] d2, LocalDate[] d3, int[] i1, int[] i2, ScrollView scroll, List rows, String msg) {}
}

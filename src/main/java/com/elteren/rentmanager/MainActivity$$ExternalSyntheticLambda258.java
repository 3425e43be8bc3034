package com.elteren.rentmanager;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;

/**
 * Runnable that holds the activity, a lease record, form widgets, dates and an int array. When
 * run, it passes all of them to a static MainActivity method.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda258 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$10;
    public final /* synthetic */ CheckBox f$11;
    public final /* synthetic */ LocalDate[] f$12;
    public final /* synthetic */ EditText f$13;
    public final /* synthetic */ int[] f$14;
    public final /* synthetic */ TextView f$15;
    public final /* synthetic */ Spinner f$2;
    public final /* synthetic */ Spinner f$3;
    public final /* synthetic */ LeaseRecord f$4;
    public final /* synthetic */ LocalDate[] f$5;
    public final /* synthetic */ LocalDate[] f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ EditText f$8;
    public final /* synthetic */ EditText f$9;

    /**
     * Field numbers follow constructor position, not declaration order. Any new capture must take
     * matching positions here and in run().
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda258(MainActivity mainActivity, EditText editText, Spinner spinner, Spinner spinner2, LeaseRecord leaseRecord, LocalDate[] localDateArr, LocalDate[] localDateArr2, EditText editText2, EditText editText3, EditText editText4, EditText editText5, CheckBox checkBox, LocalDate[] localDateArr3, EditText editText6, int[] iArr, TextView textView) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = spinner;
        this.f$3 = spinner2;
        this.f$4 = leaseRecord;
        this.f$5 = localDateArr;
        this.f$6 = localDateArr2;
        this.f$7 = editText2;
        this.f$8 = editText3;
        this.f$9 = editText4;
        this.f$10 = editText5;
        this.f$11 = checkBox;
        this.f$12 = localDateArr3;
        this.f$13 = editText6;
        this.f$14 = iArr;
        this.f$15 = textView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Argument order must match the target's signature exactly. The arrays are shared by
        // reference, so changes the target makes to them are seen by other holders.
        MainActivity.$r8$lambda$5Y3utYK_CWesQR72oy4WLD42uKs(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15);
    }
}

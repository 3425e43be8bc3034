package com.elteren.rentmanager;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.time.LocalDate;
import java.util.List;

/**
 * Runnable that holds the activity, twenty-nine form values, a scroll view, a list and a string.
 * When run, it passes them unchanged to a static MainActivity method.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda271 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$10;
    public final /* synthetic */ EditText f$11;
    public final /* synthetic */ EditText f$12;
    public final /* synthetic */ EditText f$13;
    public final /* synthetic */ Spinner f$14;
    public final /* synthetic */ Spinner f$15;
    public final /* synthetic */ Spinner f$16;
    public final /* synthetic */ EditText f$17;
    public final /* synthetic */ EditText f$18;
    public final /* synthetic */ EditText f$19;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$20;
    public final /* synthetic */ Spinner f$21;
    public final /* synthetic */ LocalDate[] f$22;
    public final /* synthetic */ LocalDate[] f$23;
    public final /* synthetic */ LocalDate[] f$24;
    public final /* synthetic */ int[] f$25;
    public final /* synthetic */ int[] f$26;
    public final /* synthetic */ ScrollView f$27;
    public final /* synthetic */ List f$28;
    public final /* synthetic */ String f$29;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ EditText f$8;
    public final /* synthetic */ CheckBox f$9;

    /**
     * Eight EditTexts come before the CheckBox, which lands in f$9, unlike Lambda263. Any later
     * field shifts by one up to f$20, where both layouts line up again.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda271(MainActivity mainActivity, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, EditText editText7, EditText editText8, CheckBox checkBox, EditText editText9, EditText editText10, EditText editText11, EditText editText12, Spinner spinner, Spinner spinner2, Spinner spinner3, EditText editText13, EditText editText14, EditText editText15, EditText editText16, Spinner spinner4, LocalDate[] localDateArr, LocalDate[] localDateArr2, LocalDate[] localDateArr3, int[] iArr, int[] iArr2, ScrollView scrollView, List list, String str) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = editText3;
        this.f$4 = editText4;
        this.f$5 = editText5;
        this.f$6 = editText6;
        this.f$7 = editText7;
        this.f$8 = editText8;
        this.f$9 = checkBox;
        this.f$10 = editText9;
        this.f$11 = editText10;
        this.f$12 = editText11;
        this.f$13 = editText12;
        this.f$14 = spinner;
        this.f$15 = spinner2;
        this.f$16 = spinner3;
        this.f$17 = editText13;
        this.f$18 = editText14;
        this.f$19 = editText15;
        this.f$20 = editText16;
        this.f$21 = spinner4;
        this.f$22 = localDateArr;
        this.f$23 = localDateArr2;
        this.f$24 = localDateArr3;
        this.f$25 = iArr;
        this.f$26 = iArr2;
        this.f$27 = scrollView;
        this.f$28 = list;
        this.f$29 = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Arguments go out in field-number order from f$0 to f$29. This must stay aligned with the
        // target's parameter list, because neighbouring EditText and Spinner parameters share
        // types and a swap would still compile.
        MainActivity.$r8$lambda$m7aYhDT7J8Q7b5bgI_MtcbKwZcc(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16, this.f$17, this.f$18, this.f$19, this.f$20, this.f$21, this.f$22, this.f$23, this.f$24, this.f$25, this.f$26, this.f$27, this.f$28, this.f$29);
    }
}

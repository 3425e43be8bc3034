package com.elteren.rentmanager;

import android.view.View;
import android.widget.Button;

import java.time.LocalDate;

/**
 * Click listener that holds the activity, a lease record, three buttons, date and int arrays, and
 * a Runnable. On each click, it forwards them with the clicked view.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda270 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ LocalDate[] f$1;
    public final /* synthetic */ Button f$2;
    public final /* synthetic */ LeaseRecord f$3;
    public final /* synthetic */ LocalDate[] f$4;
    public final /* synthetic */ Button f$5;
    public final /* synthetic */ int[] f$6;
    public final /* synthetic */ LocalDate[] f$7;
    public final /* synthetic */ Button f$8;
    public final /* synthetic */ Runnable f$9;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda270(MainActivity mainActivity, LocalDate[] localDateArr, Button button, LeaseRecord leaseRecord, LocalDate[] localDateArr2, Button button2, int[] iArr, LocalDate[] localDateArr3, Button button3, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = localDateArr;
        this.f$2 = button;
        this.f$3 = leaseRecord;
        this.f$4 = localDateArr2;
        this.f$5 = button2;
        this.f$6 = iArr;
        this.f$7 = localDateArr3;
        this.f$8 = button3;
        this.f$9 = runnable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The clicked View is appended as the last argument after the ten captured values. The
        // same captured arrays are passed on every click, so state written to them persists
        // between clicks.
        MainActivity.$r8$lambda$HeXlNjdtSn3GhArVmBuRSjMqOck(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, view);
    }
}

/*
 * Click listener for the lease form's date buttons. It keeps the activity, the three date arrays
 * with their buttons, the lease, a baseTouched array and a refresh Runnable. On every click it
 * forwards all of them to MainActivity.pickLeaseFormDate.
 */
package com.elteren.rentmanager;

import android.view.View;
import android.widget.Button;

import java.time.LocalDate;

public final class LeaseFormDatePick implements View.OnClickListener {
    public final MainActivity activity;
    public final LocalDate[] nextBase;
    public final Button nextBaseButton;
    public final LeaseRecord lease;
    public final LocalDate[] start;
    public final Button startButton;
    public final int[] baseTouched;
    public final LocalDate[] end;
    public final Button endButton;
    public final Runnable refresh;

    public LeaseFormDatePick(MainActivity activity, LocalDate[] nextBase, Button nextBaseButton, LeaseRecord lease, LocalDate[] start, Button startButton, int[] baseTouched, LocalDate[] end, Button endButton, Runnable refresh) {
        this.activity = activity;
        this.nextBase = nextBase;
        this.nextBaseButton = nextBaseButton;
        this.lease = lease;
        this.start = start;
        this.startButton = startButton;
        this.baseTouched = baseTouched;
        this.end = end;
        this.endButton = endButton;
        this.refresh = refresh;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is appended after the stored values. Between clicks of the same
        // listener, it is the only argument that differs.
        MainActivity.pickLeaseFormDate(this.activity, this.nextBase, this.nextBaseButton, this.lease, this.start, this.startButton, this.baseTouched, this.end, this.endButton, this.refresh, view);
    }
}

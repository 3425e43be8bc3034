/*
 * Holds the inputs the lease form's summary depends on and recomputes the summary on demand. These
 * are the fee and price fields, the cycle and deposit-month spinners, the includes-property box,
 * the three date arrays, the advance array, the lease and the summary TextView. run() hands them
 * all to MainActivity.refreshLeaseFormSummary. Nothing is computed in this class.
 */
package com.elteren.rentmanager;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;

public final class LeaseFormSummaryRefresh implements Runnable {
    public final MainActivity activity;
    public final EditText rent;
    public final EditText waterPrice;
    public final CheckBox includesProperty;
    public final LocalDate[] end;
    public final EditText electricPrice;
    public final int[] advance;
    public final TextView summary;
    public final Spinner cycle;
    public final Spinner depositMonths;
    /**
     * Unlike the save holders, this class takes the lease record itself. It takes no room, tenant,
     * phone or meter-reading fields. The lease is only passed on, never read here.
     */
    public final LeaseRecord lease;
    public final LocalDate[] nextBase;
    public final LocalDate[] start;
    public final EditText deposit;
    public final EditText propertyFee;
    public final EditText brokerFee;

    /**
     * Fields follow constructor position, not declaration order. Any new capture must take
     * matching positions here and in run().
     */
    public LeaseFormSummaryRefresh(MainActivity activity, EditText rent, Spinner cycle, Spinner depositMonths, LeaseRecord lease, LocalDate[] nextBase, LocalDate[] start, EditText deposit, EditText propertyFee, EditText brokerFee, EditText waterPrice, CheckBox includesProperty, LocalDate[] end, EditText electricPrice, int[] advance, TextView summary) {
        this.activity = activity;
        this.rent = rent;
        this.cycle = cycle;
        this.depositMonths = depositMonths;
        this.lease = lease;
        this.nextBase = nextBase;
        this.start = start;
        this.deposit = deposit;
        this.propertyFee = propertyFee;
        this.brokerFee = brokerFee;
        this.waterPrice = waterPrice;
        this.includesProperty = includesProperty;
        this.end = end;
        this.electricPrice = electricPrice;
        this.advance = advance;
        this.summary = summary;
    }

    /**
     * Each run forwards the same widgets and arrays. Changes made to them between runs are what
     * the callee sees.
     */
    @Override
    public final void run() {
        MainActivity.refreshLeaseFormSummary(this.activity, this.rent, this.cycle, this.depositMonths, this.lease, this.nextBase, this.start, this.deposit, this.propertyFee, this.brokerFee, this.waterPrice, this.includesProperty, this.end, this.electricPrice, this.advance, this.summary);
    }
}

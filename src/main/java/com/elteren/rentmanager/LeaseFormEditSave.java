/*
 * Packs the edit-lease form's widgets, the shared date and int arrays, the scroll view, the row
 * list and a key into a Runnable. run() forwards them, in constructor order, to the static
 * MainActivity.saveEditedLease. The layout matches LeaseFormAddSave except where phone,
 * includesProperty and brokerFee sit. Each holder therefore has to be built with its own argument
 * order. Nothing is read or checked here.
 */
package com.elteren.rentmanager;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.time.LocalDate;
import java.util.List;

public final class LeaseFormEditSave implements Runnable {
    public final MainActivity activity;
    public final EditText roomNo;
    public final EditText rent;
    public final EditText deposit;
    public final EditText propertyFee;
    /**
     * brokerFee is taken right after propertyFee here, three places earlier than in
     * LeaseFormAddSave, where it follows depositMonths.
     */
    public final EditText brokerFee;
    public final Spinner gender;
    public final Spinner cycle;
    public final Spinner depositMonths;
    public final EditText waterPrice;
    public final EditText electricPrice;
    public final EditText waterReading;
    public final EditText address;
    public final EditText electricReading;
    public final Spinner payMethod;
    /**
     * The arrays are held by reference rather than as copied dates or ints. Elements written after
     * construction are seen by run().
     */
    public final LocalDate[] nextBase;
    public final LocalDate[] start;
    public final LocalDate[] end;
    public final int[] advance;
    public final int[] time;
    public final ScrollView scroll;
    /**
     * A raw List, forwarded without any check of its elements.
     */
    public final List rows;
    public final String key;
    public final EditText tenantName;
    public final EditText idNumber;
    public final EditText idAddress;
    public final EditText wechat;
    public final EditText wechatNote;
    public final EditText phone;
    public final CheckBox includesProperty;

    /**
     * Eight EditTexts come before the CheckBox, unlike LeaseFormAddSave. Each later argument shifts
     * by one up to electricReading, where both layouts line up again.
     */
    public LeaseFormEditSave(MainActivity activity, EditText roomNo, EditText address, EditText tenantName, EditText idNumber, EditText idAddress, EditText wechat, EditText wechatNote, EditText phone, CheckBox includesProperty, EditText rent, EditText deposit, EditText propertyFee, EditText brokerFee, Spinner gender, Spinner cycle, Spinner depositMonths, EditText waterPrice, EditText electricPrice, EditText waterReading, EditText electricReading, Spinner payMethod, LocalDate[] nextBase, LocalDate[] start, LocalDate[] end, int[] advance, int[] time, ScrollView scroll, List rows, String key) {
        // Assignments only store references. No argument is copied, validated or null-checked
        // before run() forwards it.
        this.activity = activity;
        this.roomNo = roomNo;
        this.address = address;
        this.tenantName = tenantName;
        this.idNumber = idNumber;
        this.idAddress = idAddress;
        this.wechat = wechat;
        this.wechatNote = wechatNote;
        this.phone = phone;
        this.includesProperty = includesProperty;
        this.rent = rent;
        this.deposit = deposit;
        this.propertyFee = propertyFee;
        this.brokerFee = brokerFee;
        this.gender = gender;
        this.cycle = cycle;
        this.depositMonths = depositMonths;
        this.waterPrice = waterPrice;
        this.electricPrice = electricPrice;
        this.waterReading = waterReading;
        this.electricReading = electricReading;
        this.payMethod = payMethod;
        this.nextBase = nextBase;
        this.start = start;
        this.end = end;
        this.advance = advance;
        this.time = time;
        this.scroll = scroll;
        this.rows = rows;
        this.key = key;
    }

    /**
     * run() can be called more than once. Each call forwards the same stored references to
     * saveEditedLease.
     */
    @Override
    public final void run() {
        // Arguments go out in constructor order from activity to key. This must stay aligned with
        // the target's parameter list, because neighbouring EditText and Spinner parameters share
        // types and a swap would still compile.
        MainActivity.saveEditedLease(this.activity, this.roomNo, this.address, this.tenantName, this.idNumber, this.idAddress, this.wechat, this.wechatNote, this.phone, this.includesProperty, this.rent, this.deposit, this.propertyFee, this.brokerFee, this.gender, this.cycle, this.depositMonths, this.waterPrice, this.electricPrice, this.waterReading, this.electricReading, this.payMethod, this.nextBase, this.start, this.end, this.advance, this.time, this.scroll, this.rows, this.key);
    }
}

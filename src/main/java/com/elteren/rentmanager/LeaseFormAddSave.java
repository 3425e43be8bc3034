/*
 * Packs the new-lease form's widgets, the shared date and int arrays, the scroll view, the row
 * list and a key into a Runnable, so saving can be handed off and started later. run() passes
 * every stored value, unchanged and in constructor order, to the static MainActivity.saveNewLease.
 * Nothing is read, checked or computed here. The saving logic lives entirely in that static
 * method.
 */
package com.elteren.rentmanager;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.time.LocalDate;
import java.util.List;

public final class LeaseFormAddSave implements Runnable {
    /**
     * The activity is passed as the first argument of the static saveNewLease. It is not the
     * call's receiver.
     */
    public final MainActivity activity;
    public final EditText roomNo;
    public final EditText rent;
    public final EditText deposit;
    public final EditText propertyFee;
    public final Spinner gender;
    public final Spinner cycle;
    public final Spinner depositMonths;
    public final EditText brokerFee;
    public final EditText waterPrice;
    public final EditText electricPrice;
    public final EditText waterReading;
    public final EditText address;
    public final EditText electricReading;
    public final Spinner payMethod;
    /**
     * The LocalDate and int arrays are held by reference. Any element written into them after
     * construction is what run() hands on.
     */
    public final LocalDate[] nextBase;
    public final LocalDate[] start;
    public final LocalDate[] end;
    public final int[] advance;
    public final int[] time;
    public final ScrollView scroll;
    /**
     * A raw List, so its element type is not checked here. It is forwarded exactly as received.
     */
    public final List rows;
    public final String key;
    public final EditText tenantName;
    public final EditText idNumber;
    public final EditText idAddress;
    public final EditText wechat;
    public final EditText wechatNote;
    public final CheckBox includesProperty;
    public final EditText phone;

    /**
     * The CheckBox arrives eighth, after seven EditTexts. LeaseFormEditSave takes eight EditTexts
     * first, so the two constructors are not interchangeable even though both take 29 values.
     */
    public LeaseFormAddSave(MainActivity activity, EditText roomNo, EditText address, EditText tenantName, EditText idNumber, EditText idAddress, EditText wechat, EditText wechatNote, CheckBox includesProperty, EditText phone, EditText rent, EditText deposit, EditText propertyFee, Spinner gender, Spinner cycle, Spinner depositMonths, EditText brokerFee, EditText waterPrice, EditText electricPrice, EditText waterReading, EditText electricReading, Spinner payMethod, LocalDate[] nextBase, LocalDate[] start, LocalDate[] end, int[] advance, int[] time, ScrollView scroll, List rows, String key) {
        // Each assignment stores the reference as given. Nothing is copied or validated, so a null
        // argument is forwarded as null.
        this.activity = activity;
        this.roomNo = roomNo;
        this.address = address;
        this.tenantName = tenantName;
        this.idNumber = idNumber;
        this.idAddress = idAddress;
        this.wechat = wechat;
        this.wechatNote = wechatNote;
        this.includesProperty = includesProperty;
        this.phone = phone;
        this.rent = rent;
        this.deposit = deposit;
        this.propertyFee = propertyFee;
        this.gender = gender;
        this.cycle = cycle;
        this.depositMonths = depositMonths;
        this.brokerFee = brokerFee;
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
     * run() takes no arguments, so every input comes from the fields. Calling it again forwards
     * the same widgets and arrays, with whatever they hold at that moment.
     */
    @Override
    public final void run() {
        // Arguments go out in constructor order from activity to key. This must stay aligned with
        // the target's parameter list, because several neighbouring parameters share a type and a
        // swap would still compile.
        MainActivity.saveNewLease(this.activity, this.roomNo, this.address, this.tenantName, this.idNumber, this.idAddress, this.wechat, this.wechatNote, this.includesProperty, this.phone, this.rent, this.deposit, this.propertyFee, this.gender, this.cycle, this.depositMonths, this.brokerFee, this.waterPrice, this.electricPrice, this.waterReading, this.electricReading, this.payMethod, this.nextBase, this.start, this.end, this.advance, this.time, this.scroll, this.rows, this.key);
    }
}

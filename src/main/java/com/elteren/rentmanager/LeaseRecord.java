/*
 * Combines lease, room and tenant fields in one mutable record, with amounts kept in cents and
 * readings and area in thousandths as the field names mark. Its rent timing is derived from
 * nextBaseDate, advanceDays and the end dates through RentDateCalculator.
 */
package com.elteren.rentmanager;

import java.time.LocalDate;

public final class LeaseRecord {
    public long leaseId;
    public long roomId;
    public long tenantId;
    public String roomNo;
    public String address;
    public String status;
    public String tenantName;
    public String phone;
    public String wechat;
    public String idNumber;
    public String gender;
    public String tenantAddress;
    public String wechatNote;
    public LocalDate contractStartDate;
    public LocalDate contractEndDate;
    public LocalDate nextBaseDate;
    public LocalDate moveOutDate;
    public long rentCents;
    public int cycleMonths;
    public int baseDay;
    public int advanceDays;
    public long depositCents;
    public int depositMonths;
    public String payMethod;
    public boolean rentIncludesProperty;
    public long propertyFeeCents;
    public long electricReadingMilli;
    public long electricPriceCents;
    public long waterReadingMilli;
    public long waterPriceCents;
    public long moveOutElectricReadingMilli;
    public long moveOutWaterReadingMilli;
    public long propertyUnitPriceCents;
    public long areaMilliSqm;
    public long brokerFeeCents;
    public int reminderHour;
    public int reminderMinute;

    public LocalDate dueDate() {
        return RentDateCalculator.dueDate(nextBaseDate);
    }

    public LocalDate effectiveEndDate() {
        // The earlier of the move-out date and the contract end wins, and a null one is skipped.
        // Moving out ten days before the contract ends gives the move-out date, and when both are
        // null the result is null.
        if (moveOutDate != null && (contractEndDate == null || moveOutDate.isBefore(contractEndDate))) {
            return moveOutDate;
        }
        return contractEndDate;
    }

    public boolean hasNextRentDue() {
        LocalDate effective = effectiveEndDate();
        // A due date falling exactly on the effective end still counts as due. With no end date at
        // all, a next rent is always due.
        return effective == null || !dueDate().isAfter(effective);
    }

    public LocalDate reminderDate() {
        return RentDateCalculator.reminderDate(nextBaseDate, advanceDays);
    }

    /**
     * Zero when the next due date lies past the lease's end. Otherwise today and the due date go
     * to RentDateCalculator.
     */
    public long overdueDays() {
        if (!hasNextRentDue()) {
            return 0;
        }
        return RentDateCalculator.overdueDays(dueDate(), LocalDate.now());
    }
}

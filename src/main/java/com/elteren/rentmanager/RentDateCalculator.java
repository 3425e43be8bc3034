/*
 * Computes a rent cycle's dates: the due date, the reminder date that falls a set number of days
 * before it, the next cycle's base date, and the number of days overdue.
 */
package com.elteren.rentmanager;

import java.time.LocalDate;

public final class RentDateCalculator {
    // 本工具类不需要对象实例。
    private RentDateCalculator() {}

    // 应收日等于当期合同基准日。
    public static LocalDate dueDate(LocalDate contractBaseDate) {
        if (contractBaseDate == null) throw new IllegalArgumentException("contractBaseDate");
        return contractBaseDate;
    }

    // 通知日只由应收日向前移动偏移。
    public static LocalDate reminderDate(LocalDate contractBaseDate, int advanceDays) {
        if (contractBaseDate == null) throw new IllegalArgumentException("contractBaseDate");
        // A zero advance puts the reminder on the due date itself; negative values are rejected
        // rather than moved past it.
        if (advanceDays < 0) throw new IllegalArgumentException("advanceDays");
        return contractBaseDate.minusDays(advanceDays);
    }

    // 按周期月数推进到下一期；合同日超过当月天数时取月末。
    public static LocalDate nextBaseDate(LocalDate current, int cycleMonths, int contractDay) {
        if (cycleMonths <= 0) throw new IllegalArgumentException("cycleMonths");
        if (contractDay < 1 || contractDay > 31) throw new IllegalArgumentException("contractDay");
        // It adds whole months, then clamps the day: with contractDay 31 and a one-month cycle,
        // January 31 goes to the last day of February.
        java.time.YearMonth target = java.time.YearMonth.from(current).plusMonths(cycleMonths);
        return target.atDay(Math.min(contractDay, target.lengthOfMonth()));
    }

    // 今天晚于应收日时返回逾期天数，否则为零。
    public static long overdueDays(LocalDate dueDate, LocalDate today) {
        // With due on the 1st and today the 4th the result is 3; today equal to or before the due
        // date gives 0.
        if (today == null) today = LocalDate.now();
        return today.isAfter(dueDate) ? java.time.temporal.ChronoUnit.DAYS.between(dueDate, today) : 0;
    }
}

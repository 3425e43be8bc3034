/*
 * Sorts a rent reminder into a Kind by comparing the lease's due date with today, and sorts a
 * contract reminder by its day countdown. It then maps that Kind to the stored history type, the
 * notification title and the history detail text, and maps stored history types back to display
 * labels. title and historyDetail branch on the Kind and recompute day counts through daysUntilDue
 * and overdueDays. Every method is static, and those that take the date read the system clock, so
 * their results change at midnight.
 */
package com.elteren.rentmanager;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * Central state and copy source for reminder events: kinds, titles,
 * history types and history text.
 */
public final class ReminderEventState {
    public enum Kind { TEST, SNOOZE, EARLY, DUE, OVERDUE, CONTRACT_EARLY, CONTRACT_DUE }

    private ReminderEventState() {}

    /**
     * The test flag wins over snooze, and both skip the date check. Otherwise today is compared
     * with lease.dueDate(): a lease due yesterday gives OVERDUE.
     */
    public static Kind rent(LeaseRecord lease, boolean testOnly, boolean snoozeOnly) {
        if (testOnly) return Kind.TEST;
        if (snoozeOnly) return Kind.SNOOZE;
        LocalDate today = LocalDate.now();
        LocalDate due = lease.dueDate();
        if (today.isAfter(due)) return Kind.OVERDUE;
        if (today.equals(due)) return Kind.DUE;
        return Kind.EARLY;
    }

    public static Kind contract(int daysUntilContract) {
        // Zero or negative days both count as due, so a contract already past its end still yields
        // CONTRACT_DUE.
        return daysUntilContract <= 0 ? Kind.CONTRACT_DUE : Kind.CONTRACT_EARLY;
    }

    public static long daysUntilDue(LeaseRecord lease) {
        // Clamped at zero: a lease due in 3 days gives 3, and one due 2 days ago gives 0.
        // overdueDays mirrors this the other way round.
        return Math.max(0L, ChronoUnit.DAYS.between(LocalDate.now(), lease.dueDate()));
    }

    public static long overdueDays(LeaseRecord lease) {
        return Math.max(0L, ChronoUnit.DAYS.between(lease.dueDate(), LocalDate.now()));
    }

    public static String historyType(Kind kind) {
        switch (kind) {
            case EARLY: return "RENT_EARLY";
            case DUE: return "RENT_DUE";
            case OVERDUE: return "RENT_OVERDUE";
            case SNOOZE: return "SNOOZE";
            case CONTRACT_EARLY: return "CONTRACT_EARLY";
            case CONTRACT_DUE: return "CONTRACT_DUE";
            // TEST, and any kind not listed, falls through to the default.
            default: return "TEST";
        }
    }

    public static String title(Kind kind, LeaseRecord lease, int contractDays) {
        switch (kind) {
            case EARLY: return "房租还有 " + daysUntilDue(lease) + " 天应收";
            case DUE: return "今日房租待收";
            case OVERDUE: return "房租已逾期 " + overdueDays(lease) + " 天";
            case SNOOZE: return "房租稍后提醒";
            // A negative day count is shown as 0.
            case CONTRACT_EARLY: return "合同还有 " + Math.max(0, contractDays) + " 天到期";
            case CONTRACT_DUE: return "合同今天到期";
            case TEST: return "房租提醒测试";
            default: return "提醒";
        }
    }

    public static String historyDetail(Kind kind, LeaseRecord lease, int contractDays) {
        switch (kind) {
            case EARLY: return "提前收租提醒 · 距应收 " + daysUntilDue(lease)
                    + " 天 · 应收日 " + lease.dueDate();
            case DUE: return "今日收租提醒 · 应收日 " + lease.dueDate();
            case OVERDUE: return "逾期收租提醒 · 已逾期 " + overdueDays(lease)
                    + " 天 · 应收日 " + lease.dueDate();
            case SNOOZE: return "稍后提醒 · 当前应收日 " + lease.dueDate();
            case CONTRACT_EARLY: return "合同到期提醒 · 提前 " + Math.max(0, contractDays)
                    + " 天 · 合同截止 " + lease.contractEndDate;
            case CONTRACT_DUE: return "合同今天到期 · 合同截止 " + lease.contractEndDate;
            default: return "提醒测试";
        }
    }

    public static String displayLabel(String eventType) {
        if ("RENT_EARLY".equals(eventType)) return "提前收租提醒";
        if ("RENT_DUE".equals(eventType)) return "今日收租提醒";
        if ("RENT_OVERDUE".equals(eventType)) return "逾期收租提醒";
        if ("CONTRACT_EARLY".equals(eventType)) return "合同到期提醒";
        if ("CONTRACT_DUE".equals(eventType)) return "合同今日到期";
        if ("CONTRACT".equals(eventType)) return "合同提醒";
        if ("SNOOZE".equals(eventType)) return "稍后提醒";
        if ("TEST".equals(eventType)) return "测试提醒";
        // The literal is compared first, so a null or unknown type gets the generic label instead
        // of throwing.
        return "收租提醒";
    }

    public static String alarmBadge(LeaseRecord lease) {
        // Both flags are passed as false, so only the date decides; an EARLY lease shows the day
        // countdown.
        Kind kind = rent(lease, false, false);
        if (kind == Kind.OVERDUE) return "已逾期 " + overdueDays(lease) + " 天";
        if (kind == Kind.DUE) return "今日应收";
        return "距应收 " + daysUntilDue(lease) + " 天";
    }
}

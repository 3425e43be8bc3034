/*
 * Picks an early, due or overdue message kind and fills a rent-reminder template by replacing
 * brace placeholders for tenant, room, amount, due date and overdue days. A blank template is
 * replaced by the default text for the kind that applies.
 */
package com.elteren.rentmanager;

import java.time.LocalDate;
import java.util.Locale;

public final class RentMessageTemplate {
    public static final String EARLY = "early";
    public static final String DUE = "due";
    public static final String OVERDUE = "overdue";

    private RentMessageTemplate() {}

    // 今天晚于当期应收日时按逾期处理。
    public static String kind(LocalDate today, LocalDate dueDate) {
        if (today.isAfter(dueDate)) return OVERDUE;
        if (today.equals(dueDate)) return DUE;
        return EARLY;
    }

    public static String defaultTemplate(String kind) {
        if (DUE.equals(kind)) {
            return "你好，今天是{房间}这期房租的应收日，本期 {金额} 元，方便的话今天转一下，谢谢。";
        }
        if (OVERDUE.equals(kind)) {
            return "你好，{房间}这期房租 {金额} 元原本是 {应收日} 应收，现在已经过了 {逾期天数} 天。还没转的话麻烦抽空转一下；如果已经转了，就忽略这条，谢谢。";
        }
        return "你好，{房间}这期房租 {金额} 元，{应收日} 到期，提前跟你说一声，到时候转一下就行，谢谢。";
    }

    public static String render(String template, String tenant, String room, long amountCents,
                                LocalDate dueDate, long overdueDays) {
        // For a blank template the kind comes from overdueDays first, then from whether the
        // current date equals dueDate, rather than from kind().
        String text = template == null || template.trim().isEmpty() ? defaultTemplate(
                overdueDays > 0 ? OVERDUE : LocalDate.now().equals(dueDate) ? DUE : EARLY) : template;
        // Amounts are in cents: 150000 renders as "1500" and 150050 as "1500.50".
        String amount = amountCents % 100 == 0
                ? String.valueOf(amountCents / 100)
                : String.format(Locale.CHINA, "%.2f", amountCents / 100.0);
        // The date is rendered as month and day only, with no year, and a null dueDate leaves the
        // placeholder empty.
        String date = dueDate != null
                ? dueDate.getMonthValue() + "月" + dueDate.getDayOfMonth() + "日" : "";
        return text.replace("{姓名}", tenant == null ? "" : tenant)
                .replace("{房间}", room == null ? "" : room)
                .replace("{金额}", amount)
                .replace("{应收日}", date)
                .replace("{逾期天数}", String.valueOf(Math.max(0, overdueDays)));
    }
}

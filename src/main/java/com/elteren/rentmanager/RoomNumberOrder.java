/*
 * Compares room numbers so that digit runs are compared by numeric value and other characters are
 * compared case-insensitively, one pair at a time.
 */
package com.elteren.rentmanager;

public final class RoomNumberOrder {
    // 本工具类不需要对象实例。
    private RoomNumberOrder() {}

    // 房间号按自然顺序排序，使 2 排在 10 和 101 之前。
    public static int compare(String left, String right) {
        if (left == null) left = "";
        if (right == null) right = "";
        int i = 0, j = 0;
        while (i < left.length() && j < right.length()) {
            char a = left.charAt(i), b = right.charAt(j);
            // Both strings are scanned to the end of their digit runs; "2" against "10" compares 2
            // with 10 and returns a negative value.
            if (Character.isDigit(a) && Character.isDigit(b)) {
                int ei = i, ej = j; while (ei < left.length() && Character.isDigit(left.charAt(ei))) ei++;
                while (ej < right.length() && Character.isDigit(right.charAt(ej))) ej++;
                try {
                    long x = Long.parseLong(left.substring(i, ei));
                    long y = Long.parseLong(right.substring(j, ej));
                    if (x != y) return Long.compare(x, y);
                } catch (Exception ignored) {}
                i = ei; j = ej; continue;
            }
            int charComparison = Character.compare(Character.toLowerCase(a), Character.toLowerCase(b));
            if (charComparison != 0) return charComparison;
            i++; j++;
        }
        // When every part matches, the shorter string sorts first, so "2" comes before "02".
        return Integer.compare(left.length(), right.length());
    }
}

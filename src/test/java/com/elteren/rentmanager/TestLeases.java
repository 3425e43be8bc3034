package com.elteren.rentmanager;

import java.time.LocalDate;
import java.util.ArrayList;

/** Adds leases through DbHelper's full addLease, as the lease form does. */
final class TestLeases {
    private TestLeases() {}

    static long add(DbHelper db, String roomNo, long rentCents, long depositCents, LocalDate nextBase, LocalDate contractStart) {
        return db.addLease(roomNo, "幸福路1号", 0L, "张三", "男", "", "", "zhangsan", "", "13800000000",
                rentCents, depositCents, 1, 0L, true, 0L, 0L, 0L, -1L, -1L, "微信", 1,
                nextBase, contractStart, contractStart.plusYears(1), 3, 9, 0, new ArrayList<>());
    }

    /** A lease with property fee, broker fee and meters, no deposit, contract of one year. */
    static long addWithCosts(DbHelper db, String roomNo, long rentCents, long propertyFeeCents, long brokerFeeCents,
                             long waterPriceCents, long electricPriceCents, long waterMilli, long electricMilli,
                             int cycleMonths, LocalDate nextBase, LocalDate contractStart) {
        return db.addLease(roomNo, "幸福路1号", 0L, "张三", "男", "", "", "zhangsan", "", "13800000000",
                rentCents, 0L, 0, propertyFeeCents, true, brokerFeeCents, waterPriceCents, electricPriceCents,
                waterMilli, electricMilli, "微信", cycleMonths, nextBase, contractStart, contractStart.plusYears(1),
                3, 9, 0, new ArrayList<>());
    }
}

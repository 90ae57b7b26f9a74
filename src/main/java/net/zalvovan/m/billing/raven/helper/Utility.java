package net.zalvovan.m.billing.raven.helper;

import java.util.concurrent.atomic.AtomicLong;

public class Utility {

    private static final AtomicLong lastTransactionId = new AtomicLong();

    /** A new, non-zero id at each call: the current time in milliseconds, or one above the last id. */
    public static long generateTransactionId() {
        return lastTransactionId.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    }
}

package com.cyrevik.ayat_alkursi;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, so PendingIntents that differ only in their extras do not collide. */
public final class NotificationIds {

    // Seeded from the clock so codes from an earlier run of the process are not handed out again.
    private static final AtomicInteger lastId = new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & 0x3fffffff));

    private NotificationIds() {
    }

    /** Returns a new request code on each call. */
    public static int nextId() {
        return lastId.incrementAndGet();
    }
}

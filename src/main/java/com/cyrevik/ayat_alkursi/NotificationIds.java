package com.cyrevik.ayat_alkursi;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, so PendingIntents that differ only in their extras do not collide. */
public final class NotificationIds {

    private static final AtomicInteger lastId = new AtomicInteger();

    private NotificationIds() {
    }

    /** Returns a new request code on each call. */
    public static int nextId() {
        return lastId.incrementAndGet();
    }
}

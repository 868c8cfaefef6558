/*
 * Hands out codes from one process-wide atomic counter, starting at 1, so callers on any thread
 * get distinct, increasing values.
 */
package com.mivorio.dev137436.app222557;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Intents that differ only in their extras count as the same
 * PendingIntent, so each one gets a code no other PendingIntent of this process has.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}

package com.welnora.nuk_project.campursarijawa;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct request codes for PendingIntents. */
public final class IdGenerator {
    // Seeded from the clock so codes differ from those of an earlier run of the process.
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    public static int next() {
        // Every call gets a distinct value, even across threads. Past Integer.MAX_VALUE the values
        // wrap to negative.
        return NEXT.getAndIncrement();
    }
}

package com.pridetix.dj.kemarin.seventen;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from each other, so PendingIntents made from alike intents are not
 * merged.
 */
public final class RequestIds {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private RequestIds() {
    }

    public static int next() {
        // Atomic, so calls from any thread get distinct values. The first value is 1001.
        return lastId.incrementAndGet();
    }
}

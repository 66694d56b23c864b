/*
 * Hands out ids 1, 2, 3 and so on, skipping 0, which startForeground refuses; the atomic counter
 * keeps concurrent callers apart.
 */
package com.googlecode.jalberel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out notification ids, one per call, unique in the process.
 */
public final class NotificationIdFactory {

    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private NotificationIdFactory() {
    }

    public static int create() {
        return sNextId.getAndIncrement();
    }
}

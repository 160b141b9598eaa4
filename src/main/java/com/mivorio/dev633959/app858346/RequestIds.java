/*
 * Hands out request codes 1, 2, 3 and on; the atomic counter keeps them unique across threads
 * within one process.
 */
package com.mivorio.dev633959.app858346;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each one used once.
 */
public final class RequestIds
{
    private static final AtomicInteger lastId = new AtomicInteger();

    private RequestIds()
    {
    }

    public static int next()
    {
        return lastId.incrementAndGet();
    }
}

/*
 * Creates daemon threads named from a prefix and a per-factory counter, so these threads do not
 * keep the process alive.
 */
package com.nornera.android.core.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names threads prefix-1, prefix-2, ...
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String prefix;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // incrementAndGet makes the first name end in 1; a second factory with the same prefix
        // starts again at 1.
        Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}

/*
 * Schedules one run on the background scheduled executor and keeps its future so that it can be
 * cancelled.
 */
package com.nornera.android.core.util;

import com.nornera.android.core.private_.ThreadPools;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One delayed run on a background thread, which can be cancelled until it starts.
 */
public class ScheduledTask {

    private ScheduledFuture<?> future;

    public synchronized void schedule(Runnable runnable, long delay, TimeUnit unit) {
        // Only the latest future is kept, so cancel() reaches only the most recent schedule.
        future = ThreadPools.getBackground().getScheduledExecutor().schedule(runnable, delay, unit);
    }

    public synchronized void cancel() {
        if (future != null) {
            // Passing false leaves a run that has already started uninterrupted.
            future.cancel(false);
        }
    }
}

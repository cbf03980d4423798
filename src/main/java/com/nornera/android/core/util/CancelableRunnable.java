/*
 * Guards a single run with an atomic state that is pending, running or cancelled.
 */
package com.nornera.android.core.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Runnable whose body runs at most once, and not at all once cancelled before it started.
 */
public abstract class CancelableRunnable implements Runnable {

    private static final int PENDING = 0;
    private static final int RUNNING = 1;
    private static final int CANCELLED = 2;

    private final AtomicInteger state = new AtomicInteger(PENDING);

    public abstract void execute();

    @Override
    public void run() {
        // Only one caller can move the state from PENDING, so a second run(), or a run() after
        // cancel(), does nothing; the state stays RUNNING even if execute() throws.
        if (state.compareAndSet(PENDING, RUNNING)) {
            execute();
        }
    }

    public boolean isCancelable() {
        return state.get() == PENDING;
    }

    public void cancel() {
        // Has no effect once running has begun.
        state.compareAndSet(PENDING, CANCELLED);
    }
}

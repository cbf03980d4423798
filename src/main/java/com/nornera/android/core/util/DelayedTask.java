/*
 * Carries a volatile cancelled flag that the scheduling side checks before running; run() itself
 * does not check it.
 */
package com.nornera.android.core.util;

/**
 * A job run later by a scheduler, which skips it once cancelled.
 */
public abstract class DelayedTask implements Runnable {

    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}

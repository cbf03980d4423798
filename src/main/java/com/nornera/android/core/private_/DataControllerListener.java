/*
 * Receives periodic flush requests and any errors those flushes raise.
 */
package com.nornera.android.core.private_;

/**
 * Called by a Scheduler on each tick.
 */
public interface DataControllerListener {

    void flush();

    void onError(Throwable t);
}

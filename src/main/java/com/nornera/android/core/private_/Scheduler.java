/*
 * Starts and stops a repeating job; DefaultScheduler implements it.
 */
package com.nornera.android.core.private_;

public interface Scheduler {

    void start();

    void stop();
}

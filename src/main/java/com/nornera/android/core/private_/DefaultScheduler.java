/*
 * Drives periodic flushes: start() schedules a repeating background job that calls the listener,
 * and stop() cancels it. The future field doubles as the running flag. Both methods are
 * synchronized on the instance, so repeated start() calls schedule only once, and start() after
 * stop() schedules again.
 */
package com.nornera.android.core.private_;

import android.content.Context;

import java.util.concurrent.ScheduledFuture;

/**
 * Calls the listener's flush() every interval ms on the background pool's scheduler, from start()
 * until stop(). Errors of a tick go to the listener's onError. Context and name are not needed here.
 */
public class DefaultScheduler implements Scheduler {

    private final long interval;
    private final DataControllerListener listener;
    private ScheduledFuture<?> future;

    public DefaultScheduler(Context context, long interval, String name, DataControllerListener listener) {
        this.interval = interval;
        this.listener = listener;
    }

    @Override
    public synchronized void start() {
        if (future == null) {
            ExecutionOptions options = new ExecutionOptions();
            // The interval serves as both the first delay and the period; with 60000 the first
            // flush runs 60 s after start() and then every 60 s.
            options.setDelay(interval);
            options.setInterval(interval);
            options.setErrorCallback(new ExecutionOptions.ErrorCallback() {
                @Override
                public void onError(Throwable t) {
                    listener.onError(t);
                }
            });
            future = ThreadPools.getBackground().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.flush();
                    } catch (Throwable t) {
                        // a throwing tick would end the schedule, so it is only reported
                        listener.onError(t);
                    }
                }
            }, options);
        }
    }

    @Override
    public synchronized void stop() {
        if (future != null) {
            // Passing false lets a flush that is already running finish; later ticks do not run.
            future.cancel(false);
            future = null;
        }
    }
}

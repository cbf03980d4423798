/*
 * Mutable per-call scheduling settings read by a TaskExecutor. A fresh instance has no timeout, no
 * delay, no interval, inline running off and no error callback.
 */
package com.nornera.android.core.private_;

/**
 * Settings of one execute call. Times are in ms; a timeout of 0 means no limit.
 */
public class ExecutionOptions {

    private long timeout;
    private long delay;
    /**
     * Period between repeated runs; DefaultScheduler sets it to its tick interval.
     */
    private long interval;
    private boolean allowInline;
    /**
     * Receives failures that cannot be thrown back to the caller, such as a post that
     * DefaultExecutor could not make.
     */
    private ErrorCallback errorCallback;

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public boolean isAllowInline() {
        return allowInline;
    }

    public void setAllowInline(boolean allowInline) {
        this.allowInline = allowInline;
    }

    public ErrorCallback getErrorCallback() {
        return errorCallback;
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public interface ErrorCallback {
        void onError(Throwable t);
    }
}

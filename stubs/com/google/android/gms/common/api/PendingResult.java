// Stand-in for Google Play services: not the real library; it only lets the library's activity recognition run here.
package com.google.android.gms.common.api;

/**
 * Holds a result that is already known and hands it to the callback as soon as one is set.
 */
public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}

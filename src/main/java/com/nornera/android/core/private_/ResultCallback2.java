/*
 * Reports the outcome of an operation: either a typed result or a DataError.
 */
package com.nornera.android.core.private_;

public interface ResultCallback2<T> {

    void onSuccess(T result);

    void onError(DataError error);
}

/*
 * Single-method callback for handing a Throwable to another component.
 */
package com.nornera.android.core.private_;

public interface ThrowableCallback {

    void onThrowable(Throwable throwable);
}

/*
 * Executes commands by posting them to the main looper with the delay from ExecutionOptions, and
 * reports a refused post through the error callback.
 */
package com.nornera.android.core.private_;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs commands on the main thread after the options' delay. Timeouts are not watched.
 */
public class DefaultExecutor implements TaskExecutor {

    @Override
    public void execute(Runnable command) {
        execute(command, new ExecutionOptions());
    }

    @Override
    public void execute(Runnable command, ExecutionOptions options) {
        // A new Handler per call is enough because every one posts to the same main looper;
        // postDelayed returns false when that looper is quitting.
        boolean posted = new Handler(Looper.getMainLooper()).postDelayed(command, options.getDelay());
        if (!posted && options.getErrorCallback() != null) {
            options.getErrorCallback().onError(new DataError("Main looper rejected request"));
        }
    }
}

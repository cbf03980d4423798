/*
 * Posts runnables to a Handler's looper, which need not be the main one; post() returns false when
 * the Handler refuses the runnable.
 */
package com.nornera.android.core.util;

import android.os.Handler;

/**
 * Runs work on the thread of the given Handler.
 */
public class MainThreadDispatcher {

    private final Handler handler;

    public MainThreadDispatcher(Handler handler) {
        this.handler = handler;
    }

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }

    public Handler getHandler() {
        return handler;
    }
}

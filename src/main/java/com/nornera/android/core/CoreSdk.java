/*
 * Keeps one process-wide Context for the library: init() stores it and getContext() returns null
 * until init() has run. The application context is preferred, so a passed Activity is not held.
 */
package com.nornera.android.core;

import android.content.Context;

/**
 * Holds the application Context for the library.
 */
public final class CoreSdk {

    private static volatile Context context;

    private CoreSdk() {
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context getContext() {
        return context;
    }
}

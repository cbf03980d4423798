/*
 * Builds log tags from class names and writes debug messages only when the running app is
 * debuggable.
 */
package com.nornera.android.core.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Builds the library's log tags.
 */
public final class LogFactory {

    private LogFactory() {
    }

    /**
     * The tag is the class's simple name, capped at 23 characters for older Log versions.
     */
    public static String getTag(Class<?> clazz) {
        String tag = clazz.getSimpleName();
        // For example, a 30-character simple name keeps its first 23 characters, and shorter names
        // are returned unchanged.
        return tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    /**
     * A debug message, logged only in debuggable apps.
     */
    public static void log(Context context, String tag, String message) {
        // Tests the FLAG_DEBUGGABLE bit of the app's flags, so release builds log nothing.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d(tag, message);
        }
    }
}

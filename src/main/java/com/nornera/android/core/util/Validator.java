/*
 * Static guards for arguments, threads, platform versions and permissions; the checks throw
 * IllegalArgumentException or IllegalStateException, and the queries return a boolean.
 */
package com.nornera.android.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;

import java.util.Collection;

/**
 * Argument and thread checks; each failed check throws an unchecked exception.
 */
public final class Validator {

    private Validator() {
    }

    public static void notNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    public static void notNullNorEmpty(Collection<?> value, String name) {
        // The null check comes first, so a null collection reports "must not be null" instead of
        // throwing NullPointerException at isEmpty().
        notNull(value, name);
        if (value.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
    }

    public static void isNotNegative(long value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " must not be negative");
        }
    }

    public static void notMainThread(String message) {
        if (isMainThread()) {
            throw new IllegalStateException(message);
        }
    }

    public static boolean isMainThread() {
        // A thread without a looper has a null myLooper(), so it counts as not the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isAboveOrEqualsAndroid18() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isAboveOrEqualsAndroid17() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isAboveOrEqualsAndroid23() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isPermissionEnabled(Context context, String permission) {
        // Checks the permission for this process's pid and uid, so the answer reflects what the
        // app itself was granted at the time of the call.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}

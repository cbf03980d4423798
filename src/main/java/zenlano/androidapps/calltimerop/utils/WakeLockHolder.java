/*
 * Lazily creates one process-wide partial wake lock and hands the same instance to every caller.
 */
package zenlano.androidapps.calltimerop.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * The one partial wake lock that WakefulFilter and WakefulService hold while handling intents.
 */
public class WakeLockHolder {

    private static PowerManager.WakeLock wakeLock;

    /**
     * Synchronized so two threads that call at once cannot create two locks.
     */
    public static synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial lock keeps the CPU running while the screen may turn off. Wake locks count
            // references by default, so each acquire needs a matching release.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CallTimer:wakeful");
        }
        return wakeLock;
    }
}

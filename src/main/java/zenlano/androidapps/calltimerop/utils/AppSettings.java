/*
 * Reads boolean switches from the app's default shared preferences, each with its own default:
 * incoming-call mode off, start/stop on.
 */
package zenlano.androidapps.calltimerop.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppSettings {


    public static boolean isIncomingCallEnabled(Context context) {
        return getBooleanPref(context, "incomingcall", false);
    }

    public static boolean isStartStopEnabled(Context context) {
        return getBooleanPref(context, "startstop", true);
    }

    private static boolean getBooleanPref(Context context, String prefName, boolean defValue) {
        // Starts at the default, so a null context or missing preferences yields it; e.g.
        // isStartStopEnabled(null) returns true.
        boolean result = defValue;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                result = prefs.getBoolean(prefName, defValue);
            }
        }

        return result;
    }


}

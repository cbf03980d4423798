/*
 * Performs the same scheduled usage reset as the job-intent version, but through the
 * WakefulService processIntent hook. Each intent reloads every setting, then zeroes "crossused"
 * only when cross calls or count summary is on and the reset type's day condition holds. Type 1
 * needs the configured day of the month, type 2 needs Sunday, type 3 always resets and type 4
 * never does. resetUsage is the only code that writes preferences.
 */
package zenlano.androidapps.calltimerop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import zenlano.androidapps.calltimerop.utils.WakefulService;

import java.util.Calendar;

public class TotalUpdateService extends WakefulService{

    private boolean crossCallsEnabled = false;
    private long beginBalance = 0;
    private int resetDay = 1;
    private long crossUsed = 0;
    private boolean countSummaryEnabled = false;
    private final int monthlyResetType = 1;
    private final int weeklyResetType = 2;
    private final int dailyResetType = 3;
    private final int unusedResetType = 4;
    /**
     * Overwritten from the "resettype" preference before it is read.
     */
    private int resetType = dailyResetType;
    public TotalUpdateService() {
        // The string is passed to the WakefulService constructor.
        super("Total used update task");
    }

    /**
     * Clears the stored counter and re-saves a non-zero begin balance unchanged. The install flag
     * branch runs only for a true argument, which no call here passes.
     */
    private void resetUsage(SharedPreferences prefs, SharedPreferences fPrefs, Boolean atInstallFlag) {
        SharedPreferences.Editor ed = prefs.edit();
        SharedPreferences.Editor fEd = fPrefs.edit();
        crossUsed = 0;
        fEd.putLong("crossused", crossUsed);
        if (!atInstallFlag) {
            if (beginBalance != 0) {
                ed.putString("beginbalance", beginBalance + "");
            }
        }
        if (atInstallFlag) {
            fEd.putBoolean("atinstall", atInstallFlag);
        }
        ed.commit();
        fEd.commit();
    }

    @Override
    protected void processIntent(Intent intent) {

        if (DebugFlags.debugEnabled) {
            Log.d("CallTimer", "Running update total " +
                    "used service at: " + System.currentTimeMillis());
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences fastPrefs = getSharedPreferences("fastsavedprefs", Context.MODE_PRIVATE);
        crossCallsEnabled = prefs.getBoolean("crosscalls", false);
        countSummaryEnabled = prefs.getBoolean("countsummary", false);
        // A stored value that is not a number makes parseLong throw and ends the processing of
        // this intent.
        beginBalance = Long.parseLong(prefs.getString("beginbalance", "0"));
    /*Reset Stuff*/
        resetType = Integer.parseInt(prefs.getString("resettype", "1"));
        resetDay = Integer.parseInt(prefs.getString("resettimerday", "1"));

        // Read here, but the reset decision uses only the preferences and the calendar.
        crossUsed = fastPrefs.getLong("crossused", 0);
        if (crossCallsEnabled || countSummaryEnabled) {
            switch (resetType) {
                case (monthlyResetType): {
                    // Calendar.getInstance uses the device's time zone, so the day compared is the
                    // local day.
                    if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == resetDay) {
                        resetUsage(prefs, fastPrefs, false);
                        if (DebugFlags.debugEnabled) {
                            Log.d("CallTimer", "Running monthly reset");
                        }
                    }

                    break;
                }
                case (weeklyResetType): {
                    // Only Sunday counts, whatever the first day of the week is in the locale.
                    if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                        resetUsage(prefs, fastPrefs, false);
                        if (DebugFlags.debugEnabled) {
                            Log.d("CallTimer", "Running weekly reset");
                        }
                    }
                    break;
                }
                case (dailyResetType): {
                    // Runs on every intent, with no date check.
                    resetUsage(prefs, fastPrefs, false);
                    if (DebugFlags.debugEnabled) {
                        Log.d("CallTimer", "Daily run");
                    }
                    break;
                }

                // Type 4 and any unrecognised value make no changes.
                case (unusedResetType):
                default: {
                    break;
                }
            }
        }

    }
}

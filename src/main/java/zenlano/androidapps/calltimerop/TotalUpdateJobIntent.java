/*
 * Background job that clears the stored usage counter "crossused" according to the chosen reset
 * schedule. Each run reloads every setting from the default preferences and the "fastsavedprefs"
 * file. It acts only when cross calls or count summary is enabled. Monthly resets fire on the
 * configured day of the month, weekly ones on Sunday, daily ones on every run, and type 4 never
 * resets. The class decides only whether today is a reset day; when the job runs is decided by
 * whoever calls startUpdate.
 */
package zenlano.androidapps.calltimerop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import java.util.Calendar;

public class TotalUpdateJobIntent extends JobIntentService {

    /**
     * These fields are refilled from preferences at the start of every onHandleWork, so no value
     * carries over between runs.
     */
    private boolean crossCallsEnabled = false;
    private long beginBalance = 0;
    private int resetDay = 1;
    private long crossUsed = 0;
    private boolean countSummaryEnabled = false;
    /**
     * These constants match the integer parsed from the "resettype" preference string.
     */
    private final int monthlyResetType = 1;
    private final int weeklyResetType = 2;
    private final int dailyResetType = 3;
    private final int unusedResetType = 4;
    private int resetType = dailyResetType;

    // Enqueues the total used update work
    static void startUpdate(Context context, Intent callIntent) {
        // JobIntentService expects one job ID per service class. 1000 is used here and 1005 for
        // the widget updater.
        enqueueWork(context, TotalUpdateJobIntent.class, 1000, callIntent);
    }


    public TotalUpdateJobIntent() {

    }

    /**
     * Zeroes "crossused" and rewrites "beginbalance" with the value it was read as when that value
     * is non-zero. "atinstall" is written only when the flag is true, and every call here passes
     * false. commit writes synchronously, which is acceptable on the job's worker thread.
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
    protected void onHandleWork(Intent intent) {
        Log.d("CallTimer", "Running update total JOB Intent" +
                " used service at: " + System.currentTimeMillis());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences fastPrefs = getSharedPreferences("fastsavedprefs", Context.MODE_PRIVATE);
        crossCallsEnabled = prefs.getBoolean("crosscalls", false);
        countSummaryEnabled = prefs.getBoolean("countsummary", false);
        // parseLong and parseInt throw NumberFormatException on a non-numeric stored string, which
        // ends this run.
        beginBalance = Long.parseLong(prefs.getString("beginbalance", "0"));
    /*Reset Stuff*/
        resetType = Integer.parseInt(prefs.getString("resettype", "1"));
        resetDay = Integer.parseInt(prefs.getString("resettimerday", "1"));
        crossUsed = fastPrefs.getLong("crossused", 0);

        if (crossCallsEnabled || countSummaryEnabled) {
            switch (resetType) {
                case (monthlyResetType): {
                    // Exact day match. For example, resetDay 31 never matches during a 30-day
                    // month, so no reset happens that month.
                    if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == resetDay) {
                        resetUsage(prefs, fastPrefs, false);
                        if (DebugFlags.debugEnabled) {
                            Log.d("CallTimer", "Running monthly reset");
                        }
                    }
                    break;
                }
                case (weeklyResetType): {
                    if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                        resetUsage(prefs, fastPrefs, false);
                        if (DebugFlags.debugEnabled) {
                            Log.d("CallTimer", "Running weekly reset");
                        }
                    }
                    break;
                }
                case (dailyResetType): {
                    // No date check: every run of the job resets usage.
                    resetUsage(prefs, fastPrefs, false);
                    if (DebugFlags.debugEnabled) {
                        Log.d("CallTimer", "Daily run");
                    }
                    break;
                }

                // Type 4 and any unrecognised value leave the counter untouched.
                case (unusedResetType):
                default: {
                    break;
                }
            }
        }
    }

}

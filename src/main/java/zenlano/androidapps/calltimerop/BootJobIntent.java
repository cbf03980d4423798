/*
 * Registers an inexact daily alarm, starting at the next local midnight, that broadcasts to
 * TotalUpdateReceiver, then sets "bootrunned" in the "fastsavedprefs" preferences. enqueue hands
 * the work to JobIntentService under job ID 1001, and onHandleWork ignores its intent and does the
 * registration on the job's worker thread.
 */
package zenlano.androidapps.calltimerop;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

/**
 * Schedules the daily total update alarm
 */
public class BootJobIntent extends JobIntentService {

    static void enqueue (Context context, Intent work) {
        enqueueWork(context, BootJobIntent.class, 1001, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
            registerDailyAlarm();
    }

    private void registerDailyAlarm() {

        SharedPreferences sp = getSharedPreferences("fastsavedprefs", MODE_PRIVATE);

        // code to register repeating alarm
        Intent launchBrIntent = new Intent(getApplicationContext(), TotalUpdateReceiver.class);
        launchBrIntent.putExtra(TotalUpdateReceiver.totalUpdateAction, TotalUpdateReceiver.totalUpdateAction);
        // The extra uses the action name as both key and value. Request code 0 with
        // FLAG_UPDATE_CURRENT gives the same PendingIntent that BootService builds, so registering
        // again replaces the earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, launchBrIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        long nowms = System.currentTimeMillis();

        Calendar cal = Calendar.getInstance();
        //next midnight
        cal.add(Calendar.HOUR, (0 - cal.get(Calendar.HOUR_OF_DAY) + 24));
        // Example at 14:37:25: adding 24 - 14 = 10 hours gives 00:37:25 the next day, and removing
        // 37 minutes gives 00:00:25. Seconds and milliseconds are kept.
        cal.add(Calendar.MINUTE, (0 - cal.get(Calendar.MINUTE)));

        Date nowdate = new Date();
        nowdate.setTime(nowms);
        Log.d("CallTimer", "===Register alarm on update at: " + nowdate.toString());
        nowdate.setTime(cal.getTimeInMillis());
        Log.d("CallTimer", "===Time of alarm  at: " + nowdate.toString());

        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
        //mark the alarm as registered
        SharedPreferences.Editor et = sp.edit();
        et.putBoolean("bootrunned", true);
        et.commit();
    }
}

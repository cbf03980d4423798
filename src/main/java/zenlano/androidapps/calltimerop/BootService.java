/*
 * processIntent ignores its intent and registers the same inexact daily alarm to
 * TotalUpdateReceiver as BootJobIntent, then sets "bootrunned" in "fastsavedprefs". It is started
 * by AppUpdateReceiver on boot. It differs from BootJobIntent in its start time, which is today's
 * midnight rather than the next one, and in catching failures from AlarmManager.
 */
package zenlano.androidapps.calltimerop;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import zenlano.androidapps.calltimerop.utils.WakefulService;

import java.util.Calendar;

/**
 * This class  will be called when  mobile boot
 */
public class BootService extends WakefulService {

    public BootService() {
        super("Boot service");
    }

    @Override
    protected void processIntent(Intent intent) {
        scheduleAlarm();
    }

    private void scheduleAlarm() {

        //Scheduling  daily update for widget

        SharedPreferences sp = getSharedPreferences("fastsavedprefs", MODE_PRIVATE);
        // code to register repeating alarm
        Intent launchBrIntent = new Intent(getApplicationContext(), TotalUpdateReceiver.class);
        launchBrIntent.putExtra(TotalUpdateReceiver.totalUpdateAction, TotalUpdateReceiver.totalUpdateAction);
        // Same extra, request code 0 and FLAG_UPDATE_CURRENT as BootJobIntent, so both build one
        // PendingIntent and the later registration replaces the earlier alarm.
        PendingIntent totalUpdateIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, launchBrIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        long timenow = System.currentTimeMillis();

        //last midnight
        Calendar cal = Calendar.getInstance();
        // Example at 14:37: subtracting 14 hours and then 37 minutes gives 00:00 of today, a start
        // time that has already passed.
        cal.add(Calendar.HOUR,(0 - cal.get(Calendar.HOUR_OF_DAY)));
        cal.add(Calendar.MINUTE,(0 - cal.get(Calendar.MINUTE)));


        if (DebugFlags.debugEnabled) {
            Log.d("CallTimer", "Register alarm at: " + timenow);
            Log.d("CallTimer", "Time of alarm  at: " + cal.getTimeInMillis());
        }
        // A failed registration is only printed, and the flag below is still set.
        try {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    cal.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY,
                    totalUpdateIntent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        //mark the alarm as registered
        SharedPreferences.Editor et = sp.edit();
        et.putBoolean("bootrunned", true);
        et.commit();
    }

}

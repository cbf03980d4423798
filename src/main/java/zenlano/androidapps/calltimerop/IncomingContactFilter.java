/*
 * Handles a ringing call handed over as an intent and decides whether EndCallService should act on
 * it. On Android O and later it first puts itself in the foreground with a default notification.
 * It then forwards action code 6 with the number and start time. When specialCharContacts is set,
 * it forwards only if isAllowed accepts the number and the specificIncomingKey preference is true.
 * Otherwise it forwards every call.
 */
package zenlano.androidapps.calltimerop;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import zenlano.androidapps.calltimerop.utils.ChannelNotifier;
import zenlano.androidapps.calltimerop.utils.WakefulFilter;

public class IncomingContactFilter extends WakefulFilter {
    private SharedPreferences prefs = null;
    /**
     * Foreground notification id, reused for every call; NewContactFilter and PhoneStateService
     * use the same resource value, so all three post under one id.
     */
    private static int notificationId = R.anim.abc_fade_out;

    public IncomingContactFilter() {
        super("Incoming Contact FIlter");
    }

    @Override
    protected void processIntent( Intent intent ) {

        // Callers start this with startForegroundService on O and later. The system raises an
        // error if startForeground does not follow in time, so this runs before any other work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            ChannelNotifier notifier=new ChannelNotifier( getApplicationContext() );
            Notification n = notifier.
                 createDefaultBuilder( getText(R.string.app_name).toString(),
                 getText(R.string.app_name).toString() ).build();
            startForeground(notificationId ,n );
        }

        String number = intent.getStringExtra("sendPhoneNumber");
        // The fallback is elapsedRealtime, the same boot clock IncomingReceiver stamps with, so
        // the start time never mixes with wall-clock values.
        long start= intent.getLongExtra("START_INCOMING_CALL",
           SystemClock.elapsedRealtime() );
        if(DebugFlags.debugEnabled) Log.d("CallTimer", "mIsExclded value: " +
           excludeNumber	);
        if(   specialCharContacts ){
            if(   isAllowed(number) ) {

                // Read on each intent, so a changed setting applies to the next ringing call.
                prefs = this.getSharedPreferences( "fastsavedprefs" ,
                   Context.MODE_PRIVATE);
                // A missing key reads as false. While specialCharContacts is on, nothing is
                // forwarded until the setting is saved as true.
                Boolean specificIncoming = prefs.getBoolean(PrefKeys.specificIncomingKey , false ) ;

                if (specificIncoming) {

                    // Action 6 with number and start time; the else branch below sends the same
                    // three extras.
                    Intent i=new Intent(getApplicationContext(), EndCallService
                       .class ). putExtra("ACTION_NAME",
                       6).
                       putExtra("sendPhoneNumber", number).
                       putExtra("START_INCOMING_CALL", start);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        getApplicationContext().startForegroundService(i);
                    }
                    else {
                        getApplicationContext().startService(i);
                    }
            }



        }

    }
      else{

            // With specialCharContacts off, each ringing call is forwarded without checking the
            // number or the preference.
            Intent i=new Intent(getApplicationContext(), EndCallService.class ).
               putExtra("ACTION_NAME", 6).
               putExtra("sendPhoneNumber", number).
               putExtra("START_INCOMING_CALL", start);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                getApplicationContext().startForegroundService(i);

            }
            else {
                getApplicationContext().startService(i);
            }

    }
  }
}

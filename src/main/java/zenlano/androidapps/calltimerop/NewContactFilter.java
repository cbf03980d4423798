/*
 * Decides whether an outgoing call should be handed to EndCallService with action code 2, the
 * dialed number and the start time. First, numbers that begin with '*' and end with '#' are
 * dropped. After that, specialCharContacts forwards only numbers isAllowed accepts. Failing that,
 * excludeNumber forwards only numbers isBlocked rejects. With neither flag set, every call is
 * forwarded. The time the decision took is logged when debugging.
 */
package zenlano.androidapps.calltimerop;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import zenlano.androidapps.calltimerop.utils.ChannelNotifier;
import zenlano.androidapps.calltimerop.utils.WakefulFilter;

public class NewContactFilter extends WakefulFilter {
    /**
     * Same foreground notification id as IncomingContactFilter and PhoneStateService.
     */
    private static int notificationId = R.anim.abc_fade_out;
    boolean started = false;
    private SharedPreferences preferences = null;

    public NewContactFilter() {
        super("New Contact FIlter");
    }

    @Override
    protected void processIntent( Intent intent) {
        started = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            ChannelNotifier notifier=new ChannelNotifier( getApplicationContext() );
            Notification n = notifier.
               createDefaultBuilder(getText(R.string.app_name).toString(), getText(R.string.app_name).toString() ).build();
            startForeground(notificationId ,n );
        }

        boolean isprecisestate = intent.getBooleanExtra( "isprecisestate", false );
        String number = intent.getStringExtra( "sendPhoneNumber" );
        // The fallback is wall-clock time, matching the System.currentTimeMillis stamps that
        // OutGoingReceiver and OutEventGen put in START_TIME.
        long startOutgoingCall = intent.getLongExtra( "START_TIME", System.currentTimeMillis
           () );
        // begin is on the boot clock and only feeds the timing log at the end.
        long begin = SystemClock.elapsedRealtime();

          //for the * symbol
            if (!TextUtils.isEmpty(number)) {
                char firstChar = number.charAt(0);
                char lastChar = number.charAt(number.length() - 1);
                // For example "*123#" starts with '*' and ends with '#', so it returns here
                // without forwarding and without the timing log.
                if (firstChar == '*' && lastChar == '#') {
                    return;
                }
        }

           // specialCharContacts takes precedence: while it is set, excludeNumber is never
           // consulted, and a number isAllowed rejects is dropped silently.
           if( specialCharContacts  ){

                if( isAllowed( number ) ){
                    Intent i = new Intent( getApplicationContext() , EndCallService.class );
                    i.putExtra( "sendPhoneNumber" , number ).putExtra( "START_TIME" ,
                       startOutgoingCall ).putExtra( "ACTION_NAME", 2 );

                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                        getApplicationContext().startForegroundService( i );
                    }else{

                        getApplicationContext().startService( i );

                    }
                }
                    }
            else if( excludeNumber   ){

                // A blocked number ends processing here, also skipping the timing log.
                if( isBlocked(number) ){
                    return;
                }
                else {
                    Intent i = new Intent( getApplicationContext(), EndCallService.class )
                            .putExtra("ACTION_NAME", 2 )
                            .putExtra( "sendPhoneNumber", number )
                            .putExtra("START_TIME", startOutgoingCall );

                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                        getApplicationContext().startForegroundService( i );
                    }else{

                        getApplicationContext().startService( i );

                    }
                }
            }
        else{

            // Neither flag is set, so the call is forwarded unconditionally.
            Intent i = new Intent( getApplicationContext() , EndCallService.class )
               .putExtra( "ACTION_NAME", 2 )
               .putExtra( "sendPhoneNumber", number )
               .putExtra( "START_TIME" ,startOutgoingCall );

            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                getApplicationContext().startForegroundService( i );
            }else{


                getApplicationContext().startService( i );

            }
                }

        // Only paths that reach this point log the elapsed time; both early returns skip it.
        long end = SystemClock.elapsedRealtime();
        if(DebugFlags.debugEnabled) Log.d( "CallTimer", "Contact filter excecution time : " + ( end - begin ) );
    }

}

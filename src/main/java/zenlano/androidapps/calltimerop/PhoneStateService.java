/*
 * Processes the precise call states relayed by PhoneSateReceiver5, on IntentService's worker
 * thread, one intent at a time. It starts EndCallService with action code 11 and the relayed
 * START_TIME only when four conditions hold: the foreground state is 1, the ringing and background
 * states are 0, TelephonyManager reports a non-idle call, and the precisemode default preference
 * is on. Every other combination is ignored.
 */
package zenlano.androidapps.calltimerop;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import zenlano.androidapps.calltimerop.utils.ChannelNotifier;

/**
 * This service is required for doing the handling of onReceived broadcast in
 * background
 */
public class PhoneStateService extends IntentService {

    public PhoneStateService() {
        super( "PhoneStateService" );
    }

    /**
     * Lets a subclass choose its own worker thread name.
     */
    public PhoneStateService( String name ) {
        super( name );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        // From Android O on, startForeground must follow startForegroundService quickly.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            Notification n = new ChannelNotifier( getApplicationContext() ).createDefaultBuilder(
               getText( R.string.app_name ).toString(), getText( R.string.app_name ).toString() ).build();
            // Same notification id as the two filter services, so they share one notification
            // slot.
            startForeground( R.anim.abc_fade_out, n );
        }

        // Falls back to the current wall-clock time when the extra is absent.
        long startTime = intent.getLongExtra( "START_TIME", System.currentTimeMillis
           () );
        SharedPreferences sharedpref = PreferenceManager.getDefaultSharedPreferences(
           getApplicationContext() );
        // Read from the default shared preferences on each intent, unlike the fastsavedprefs file
        // IncomingContactFilter reads; a missing key reads as false and turns this path off.
        boolean precisemode = sharedpref.getBoolean(
           "precisemode", false );
        if( intent != null )
        {

            int foregroundState = intent.getIntExtra( "foreground_state", 0 );
            int ringingState = intent.getIntExtra( "ringing_state", 0 );
            int backgroundState = intent.getIntExtra( "background_state", 0 );

            // Only foreground value 1 is acted on. For example, foreground 1, ringing 0 and
            // background 0 while the phone is in a call gives isoffhook true.
            switch( foregroundState )
            {

                case 1:
                {
                    TelephonyManager phone = (TelephonyManager) getApplicationContext
                       ().getSystemService( Context.TELEPHONY_SERVICE );

                    // The getCallState check rejects a relayed state once telephony has already
                    // returned to idle.
                    boolean isoffhook =
                       ringingState == 0 &&
                          backgroundState == 0 &&
                          phone.getCallState() != TelephonyManager.CALL_STATE_IDLE;

                    if( isoffhook && precisemode   )
                    {

                        if( DebugFlags.debugEnabled ) Log.d( "CallTimer",
                           "============= PRECISE STATE ACTIVE =============== " + startTime );

                        Intent endCallIntent = new Intent( getApplicationContext(), EndCallService.class )
                           .putExtra( "START_TIME", startTime )
                           .putExtra( "ACTION_NAME", 11 );
                        // A plain start is used here because, on O and later, this service is
                        // already in the foreground at this point.
                        getApplicationContext().startService( endCallIntent );
                    }
                    break;
                }
                default:
                {
                    break;
                }

            }
        }
    }

}

/*
 * Relays precise call-state broadcasts to PhoneStateService. It copies the foreground, ringing and
 * background state integers and stamps the wall-clock arrival time as START_TIME. The two phone
 * numbers it reads are only logged, never forwarded.
 */
package zenlano.androidapps.calltimerop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class PhoneSateReceiver5 extends BroadcastReceiver {
    public PhoneSateReceiver5() {
    }
        @Override
        public void onReceive(Context context, Intent intent) {


            // Taken before any other work, so START_TIME reflects when the broadcast arrived
            // rather than when the service ran.
            long start = System.currentTimeMillis();
            if( DebugFlags.debugEnabled )Log.d( "CallTimer",
               "Precise call state receiver running" );
            if( intent != null )
            {

                // Missing states default to 0. With foreground 0, PhoneStateService falls into its
                // default branch and does nothing.
                int foregroundState = intent.getIntExtra("foreground_state", 0 ) ;
                int ringingState = intent.getIntExtra("ringing_state", 0 );
                int backgroundState = intent.getIntExtra( "background_state",
                   0 );
                // These numbers feed only the debug log below.
                String phoneNumber = intent.getStringExtra( "android.intent.extra.PHONE_NUMBER" );
                String incomingNumber=intent.getStringExtra( "incoming_number" );


                if(DebugFlags.debugEnabled){
                    Log.d( "CallTimer", "Foreground: " + foregroundState + " | " +
                       "Incomingincoming: " + ringingState +" | " + "Background: " + backgroundState );
                    Log.d( "CallTimer", "Phone numbers: " + phoneNumber + " , " + incomingNumber );

                }

                // The broadcast is handed to PhoneStateService so the handling runs in the
                // background; from Android O on, a background app may only start it in the
                // foreground.
                Intent i = new Intent( context , PhoneStateService.class ).
                   putExtra( "foreground_state", foregroundState ).
                   putExtra( "ringing_state" , ringingState ).
                   putExtra( "background_state" , backgroundState ).
                   putExtra( "START_TIME", start );
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                    context.startForegroundService( i );
                }else{
                    context.startService( i );
                }
            }
        }
}

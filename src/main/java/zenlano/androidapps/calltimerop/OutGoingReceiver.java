/*
 * Turns each outgoing-call broadcast into a NewContactFilter start. It passes the dialed number, a
 * wall-clock start time and isprecisestate false. On Android O and later the service must be
 * started in the foreground.
 */
package zenlano.androidapps.calltimerop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class OutGoingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent ) {

			long startOutgoingCall =  System.currentTimeMillis();
			// A missing extra yields null, which NewContactFilter's empty check lets through to
			// its filters.
			String number = intent.getStringExtra( Intent.EXTRA_PHONE_NUMBER );
			Log.d( "CallTimer", "===== Begin Outgoing call ===== " + startOutgoingCall);
			Intent i = new Intent( context, NewContactFilter.class ).
						putExtra( "sendPhoneNumber" , number ).
						putExtra( "START_TIME", startOutgoingCall).
						putExtra("isprecisestate",
								false
						);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

				context.startForegroundService( i );
			}
			else{
				context.startService( i );
			}
	}




}

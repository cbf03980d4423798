/*
 * Tracks phone-state broadcasts with the shared speakerOn flag in DialerState and starts
 * NewContactFilter for off-hook states that were not preceded by ringing. Ringing sets the flag
 * and idle clears it. An off-hook after a ring is therefore ignored, while an off-hook straight
 * from idle is treated as an outgoing call and stamped with wall-clock time.
 */
package zenlano.androidapps.calltimerop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import zenlano.androidapps.calltimerop.intermod.DialerState;

public class OutEventGen extends BroadcastReceiver {

	public OutEventGen()
	{
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent != null) {

			String state = intent.getStringExtra( TelephonyManager.EXTRA_STATE );
			//Call State
			if (state != null) {
				if ( TelephonyManager.EXTRA_STATE_IDLE.equals( state ) ) {
					// Clearing on idle resets the flag for the next call.
					DialerState.getInstance().setSpeakerOn( false);
				} else if ( TelephonyManager.EXTRA_STATE_OFFHOOK.equals( state ) ) {
					if (!DialerState.getInstance().isSpeakerOn())
		   {
			//Phone is off-hook meaning one of these cases:
			// - A call has been answered;
			// - Outgoing call is started
					long startOutgoingCall = System.currentTimeMillis();
					String number = intent.getStringExtra( TelephonyManager
					   .EXTRA_INCOMING_NUMBER );

			Log.i( "CallTimer", "===Offhook gen:O " + startOutgoingCall + ", Number: " + number );
				// isprecisestate is false on this path; the number is whatever the broadcast
				// carried, possibly null.
				Intent i = new Intent(context, NewContactFilter.class)
						.putExtra("sendPhoneNumber", number)
						.putExtra("START_TIME", startOutgoingCall)
						.putExtra("isprecisestate",
								false
						);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(i);
				} else {
					context.startService(i);
				}
			}
				} else if ( TelephonyManager.EXTRA_STATE_RINGING.equals( state ) ) {
					// Marks that the next off-hook belongs to a ringing call, so it will be
					// skipped.
					DialerState.getInstance().setSpeakerOn( true);
				}
			}
		}
   	}
}

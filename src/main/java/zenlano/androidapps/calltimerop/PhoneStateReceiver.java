/*
 * Reacts to any broadcast by querying TelephonyManager for the current call state. Only when that
 * state is idle does it ask EndCallService for action code 3 with the current wall-clock time; the
 * broadcast's own extras are never read.
 */
package zenlano.androidapps.calltimerop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		TelephonyManager phone = (TelephonyManager) context.getSystemService( Context
	    .TELEPHONY_SERVICE );
		// The live state is used rather than the intent, so a broadcast arriving after the state
		// has moved on is judged by the newer state.
		int callState = phone.getCallState();
		if (DebugFlags.debugEnabled) Log.d( "CallTimer", "PhoneStateReceiver.onReceive - "
		   + "Phone State changed: " + callState );
		if (callState == TelephonyManager.CALL_STATE_IDLE) {
			if (DebugFlags.debugEnabled) Log.d( "CallTimer", "PhoneStateReceiver.onReceive - "
			   + "Phone State iddle at: " + System.currentTimeMillis() );

			Intent i = new Intent( context, EndCallService.class );
			i.putExtra(	"ACTION_NAME",3);
			i.putExtra( "START_TIME",  System.currentTimeMillis() );
			// On Android O and later a background app may only start it in the foreground.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService( i );
			} else {
				context.startService( i );
			}
		}

	}
}

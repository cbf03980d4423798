/*
 * Turns phone-state broadcasts into service starts, but only while DialerState reports precise
 * state as both supported and on. A ringing state sends the incoming number and a boot-clock
 * timestamp to IncomingContactFilter. An off-hook state asks EndCallService for action 7 with a
 * fresh timestamp, if AdManager enables incoming handling. Other states, and actions other than
 * ACTION_PHONE_STATE_CHANGED, are only logged or ignored.
 */
package zenlano.androidapps.calltimerop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import zenlano.androidapps.calltimerop.ads.AdManager;
import zenlano.androidapps.calltimerop.intermod.DialerState;

public class IncomingReceiver extends BroadcastReceiver {
	boolean started = false;
	DialerState dialerState = null;

	public IncomingReceiver()
	{
		// DialerState is a shared singleton, fetched once per receiver instance.
		dialerState = DialerState.getInstance();
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		// Both conditions must hold, otherwise the whole broadcast is dropped, including the
		// logging.
		boolean precise = dialerState.isSupported() && dialerState.isPrecise();
		if (precise && (intent != null)) {

		// elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so
		// durations measured from it stay consistent.
		long start = SystemClock.elapsedRealtime();
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE );
		String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		String action = intent.getAction();
		//Call State
		if (action != null) {

			Log.i("CallTimer", "=== Incoming receiver, state changed to: " + state);
			Log.i("CallTimer", "===Incoming number: " + number + ", Action: " + action);

		if (( action.equals( TelephonyManager.ACTION_PHONE_STATE_CHANGED ) ) ){
			handleCallState(context, start, state, number);

			}
		}
	  }
	}

	//When RINGING then get the incoming number
	private void handleCallState(final Context context, long start, String state, String number) {

		// equals is called on the constant, so a null state matches neither branch and nothing is
		// started.
		if ( TelephonyManager.EXTRA_STATE_RINGING.equals( state ) ){
			Log.d("CallTimer", "===== BEGIN RINGING ===== number: " + number );
			Intent i = new Intent(context, IncomingContactFilter.class).putExtra("sendPhoneNumber",
			   number).putExtra("START_INCOMING_CALL", start);

			// On O and later, a receiver can only start the service in the foreground;
			// IncomingContactFilter then calls startForeground itself.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService( i );
			}
			else{
				context.startService( i );
			}

		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {

			//Phone is off-hook meaning one of these cases:
			// - A call has been answered;
			// - Outgoing call is started
			Log.i("CallTimer", "===IncomningReceiver - Phone State OFFHOOK at " + System.currentTimeMillis());

			if (AdManager.getInstance().isIncomingEnabled()){
			// A new timestamp is taken here rather than reusing start; the two differ only by the
			// time spent since onReceive began.
			long startCallSystemMillis = SystemClock.elapsedRealtime();
			Intent i = new Intent(context, EndCallService.class).
			   putExtra("ACTION_NAME", 7);
			i.putExtra("START_INCOMING_CALL", startCallSystemMillis);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

				context.startForegroundService(i);
			} else {
				context.startService(i);
			}
			}
		}
   	}
}

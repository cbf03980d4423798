/*
 * Turns each phone-state broadcast into a TelephonyManager call-state constant and hands it to a
 * new AdController.
 */
package zenlano.androidapps.calltimerop.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import zenlano.androidapps.calltimerop.AdController;

/**
 * PHONE_STATE receiver, enabled as a component only for call type 2; hands each call state to
 * AdController.
 */
public class MonitorStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Any state that is neither off-hook nor ringing, including a missing extra, counts as
        // idle.
        int callState = TelephonyManager.CALL_STATE_IDLE;
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            callState = TelephonyManager.CALL_STATE_OFFHOOK;
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            callState = TelephonyManager.CALL_STATE_RINGING;
        }
        // A fresh AdController is built for every broadcast.
        new AdController().updateState(callState);
    }
}

/*
 * Receives the widget's pending-intent broadcast and queues CallTimerWidget's
 * WidgetInterfaceService work for each one it gets.
 */
package zenlano.androidapps.calltimerop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WidgetInterfaceReceiver extends BroadcastReceiver {

    public WidgetInterfaceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("CallTimer", "===Received from Pending intent");

        // A fresh empty Intent is passed, so the received action and extras are not forwarded.
        CallTimerWidget.WidgetInterfaceService.enqueue(context, new Intent());
    }


}

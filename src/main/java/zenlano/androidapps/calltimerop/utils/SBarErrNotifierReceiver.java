/*
 * Handles broadcasts from the status bar notification. The int extra "type" picks one of three
 * actions: disable the timer through EndCallService, dismiss the notification with id 4, or
 * dismiss it and stop that service.
 */
package zenlano.androidapps.calltimerop.utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import zenlano.androidapps.calltimerop.EndCallService;
import zenlano.androidapps.calltimerop.R;

public class SBarErrNotifierReceiver extends BroadcastReceiver {

    private static int notificationIcon = R.anim.abc_fade_out;

    public SBarErrNotifierReceiver(){
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if( intent != null && context != null) {

            // A missing "type" extra counts as 1, so a bare intent dismisses the notification and
            // stops the service; values other than 1, 2 and 3 do nothing.
            int action = intent.getIntExtra("type", 1);

            if( action == 3 ){
                Log.i("CallTimer", "===Disabling timer now.");
                Intent disableIntent = new Intent(context, EndCallService.class);
                // The service is started, not stopped, with ACTION_NAME 5 for it to act on.
                disableIntent.putExtra("ACTION_NAME", 5);
                context.startService(disableIntent);
            }
            else if( action == 2 ) {
                // Only dismiss the status bar notification
                NotificationManager nm = NotificationHelper.getNotificationManager();
                nm.cancel(4);
            }
            else if( action == 1 ){
                // Dismiss the notification and stop the end call service
                NotificationManager nm = NotificationHelper.getNotificationManager();
                nm.cancel(4);
                Intent disableIntent = new Intent(context, EndCallService.class);
                context.stopService(disableIntent);
            }
        }
    }
}

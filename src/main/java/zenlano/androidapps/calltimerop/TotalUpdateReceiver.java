/*
 * Starts the usage-reset job when the broadcast carries a string extra, keyed by
 * totalUpdateAction, whose value equals that same string. Any other broadcast is ignored.
 */
package zenlano.androidapps.calltimerop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class TotalUpdateReceiver extends BroadcastReceiver {

    /**
     * The same string serves as both the extra key and the value it must hold.
     */
    public static String totalUpdateAction = "zenlano.androidapps.calltimerop.totalupdate";

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        if (extras != null) {

            String extraString = extras.getString(totalUpdateAction);
            // isEmpty filters out a missing extra, so equals is never called on null.
            if (!TextUtils.isEmpty(extraString)) {
                if (extraString.equals(totalUpdateAction)) {

                    if (DebugFlags.debugEnabled) {
                        Log.d("CallTimer", "Total update receiver runned");
                    }

                    // A fresh empty Intent is queued, so none of the broadcast's extras reach the
                    // job.
                    TotalUpdateJobIntent.startUpdate(context, new Intent());
                }
            }

        }
    }
}

/*
 * Handles the broadcast sent when the default dialer changes. If the package named in the extra is
 * this app, DialerState is muted. Otherwise DialerState is unmuted and the "precisemode" default
 * preference is switched off.
 */
package zenlano.androidapps.calltimerop.intermod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

public class DefaultDLChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("CallTimer", "===Dialer changed");
        if (intent == null || context == null)
            return;
        // Holds the package name of the new default dialer. If the extra is missing, equals
        // returns false, so the else branch runs as for any other dialer.
        final String dialerStatus = intent.getStringExtra("android.telecom.extra.CHANGE_DEFAULT_DIALER_PACKAGE_NAME");
        if (TextUtils.isEmpty(context.getPackageName()))
            return;

        if (context.getPackageName().equals(dialerStatus))
            DialerState.getInstance().setMuted(true);
        else {
            DialerState.getInstance().setMuted(false);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("precisemode", false);
                    // commit writes synchronously, so the preference is stored before onReceive
                    // returns.
                    editor.commit();
                }
            }
        }
    }
}

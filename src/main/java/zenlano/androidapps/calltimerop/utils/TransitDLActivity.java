/*
 * Turns on the "precisemode" preference, closes open system dialogs and asks the user to make this
 * package the default dialer. It then finishes right away in onCreate.
 */
package zenlano.androidapps.calltimerop.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telecom.TelecomManager;

import zenlano.androidapps.calltimerop.R;

public class TransitDLActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the layout inflated below.
        setTheme(android.R.style.Theme_DeviceDefault);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transit_dl);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if( prefs != null ) {
            SharedPreferences.Editor settingsEditor = prefs.edit();
            if( settingsEditor != null ) {
                settingsEditor.putBoolean("precisemode", true);
                // commit writes synchronously, so the flag is saved before the dialer prompt
                // opens.
                settingsEditor.commit();

                Intent closeDialogsIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                getApplicationContext().sendBroadcast(closeDialogsIntent);

                // Ask the user to make this app the default dialer
                Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
                // Needed because the prompt is started from the application context rather than
                // from this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, "zenlano.androidapps.calltimerop");
                getApplicationContext().startActivity(intent);
                finish();
            }
        }
    }
}

/*
 * Notification listener that watches notifications posted by the current default dialer; before
 * API 23 the dialer cannot be looked up, so every notification is ignored. Each action's title is
 * compared, ignoring case, with the end-call label for the device's default language. That lookup
 * table is built in onCreate by pairing languageCodes with endCallLabels by position. On a match,
 * the action's PendingIntent and the notification's when time go to EndCallService through
 * startEndCall, which also marks DialerState as ended.
 */
package zenlano.androidapps.calltimerop.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.util.Log;

import zenlano.androidapps.calltimerop.EndCallService;
import zenlano.androidapps.calltimerop.intermod.DialerState;

import java.util.HashMap;
import java.util.Locale;

public class NutiService extends NotificationListenerService {

    private PendingIntent actionIntent;
    private final String endCallActionKey = "notification_action_end_call";
    /**
     * Indexed together with endCallLabels: the label at position i belongs to the code at position
     * i, so adding a language means adding to both arrays.
     */
    private String[] languageCodes = {"en", "vi", "es", "ru", "zh", "ar", "ja",
            "bn", "de", "fr", "hi", "hr", "in", "it", "ta", "te", "th"};
    private String[] endCallLabels = {"Hang up", "G\u00e1c m\u00e1y", "Colgar",
            "\u0417\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u044c", "\u639b\u65b7",
            "\u0642\u0637\u0639 \u0627\u0644\u0627\u062a\u0635\u0627\u0644", "\u901a\u8a71\u7d42\u4e86",
            "\u0995\u09b2 \u09a8\u09be\u09ae\u09bf\u09af\u09bc\u09c7 \u09b0\u09be\u0996\u09c1\u09a8", "Beenden",
            "Raccrocher", "\u0938\u092e\u093e\u092a\u094d\u0924 \u0915\u0930\u0947\u0902", "Prekini vezu", "Akhiri",
            "Riaggancia", "\u0ba4\u0bc1\u0ba3\u0bcd\u0b9f\u0bbf",
            "\u0c3e\u0c32\u0c4d \u0c2e\u0c41\u0c17\u0c3f\u0c02\u0c1a\u0c41", "\u0e27\u0e32\u0e07\u0e2a\u0e32\u0e22"};
    /**
     * Filled once in onCreate and read only in onNotificationPosted.
     */
    private final HashMap<String, String> endCallLabelsByLanguage = new HashMap<String, String>();
    private int pendingCount=0;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        if (sbn==null)
            return;

        TelecomManager telecomManager = (TelecomManager) this.getSystemService(Context.TELECOM_SERVICE);

        if (telecomManager==null)
            return;

        String currentDialer=null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            currentDialer = telecomManager.getDefaultDialerPackage();

        String packageName = sbn.getPackageName();

        // Notifications from any other package, or any notification when no default dialer is
        // known, are dropped here.
        if (currentDialer==null || !currentDialer.equals(packageName))
            return;

        Notification n = sbn.getNotification();

        if (n==null)
            return;

        Notification.Action[] actions=n.actions;

        if(actions==null || actions.length==0)
            return;

        // Each return inside the loop ends the whole method. A null action, a missing language
        // code or a language without a label therefore stops the scan before later actions are
        // examined.
        for(Notification.Action action: actions) {

            if (action==null)
                return;

            // A null title becomes the text "null", which passes the emptiness check.
            String actionName =  String.valueOf(action.title);

            if (TextUtils.isEmpty(actionName))
                return;

            // The device's current language decides which label is expected. For example, "fr"
            // looks up "Raccrocher", while a language not in languageCodes returns at once.
            String languageCode = Locale.getDefault().getLanguage();

            if (TextUtils.isEmpty(languageCode))
                return;

            String endCallString = endCallLabelsByLanguage.get(languageCode);

            if (TextUtils.isEmpty(endCallString))
                return;

            // Each matching action starts the service again, so several matches in one
            // notification mean several starts.
            if (endCallString.equalsIgnoreCase(actionName)) {
                actionIntent = action.actionIntent;
                startEndCall(actionIntent, n.when);
            }
        }
    }

    @Override
    public void onListenerConnected() {
    }

    @Override
    public void onListenerDisconnected() {
        Log.i("CallTimer", "===Nuti disconnected");
    }

    /**
     * Wraps the PendingIntent in a Bundle under "parcelpending", and the Bundle travels as the
     * "callbundleextra" extra. The notification time goes as "START_TIME".
     */
    private void startEndCall(PendingIntent pending, long startTime) {
        pendingCount=0;
        Bundle bundle = new Bundle();
        bundle.putParcelable("parcelpending", pending);
        Intent intent = new Intent(getApplicationContext(), EndCallService.class);
        intent.putExtra("START_TIME", startTime);
        intent.putExtra("callbundleextra", bundle);
        intent.putExtra("ACTION_NAME", 11);
        // Set before the service starts, so DialerState reports the call as ended as soon as the
        // match is found.
        DialerState.getInstance().setEnded(true);

        // From Android O on, the service is started with startForegroundService rather than
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
            startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // mapping locale with label.
        for (int i=0; i<languageCodes.length; i++) {
            endCallLabelsByLanguage.put(languageCodes[i], endCallLabels[i]);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }
}

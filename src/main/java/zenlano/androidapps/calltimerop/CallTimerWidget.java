/*
 * Keeps the home screen widget: a call timer toggle button, today's date and up to nine contact
 * slots. Every update and every broadcast the provider receives enqueues UpdatePhoneService, which
 * rebuilds the whole view from the contacts provider and the "startstop" preference and applies it
 * to every widget instance. WidgetInterfaceService flips "startstop", switches the OutEventGen and
 * IncomingReceiver components, saves or restores the incoming option and then broadcasts to this
 * provider, which starts a rebuild that shows the new state. Default SharedPreferences are the
 * state shared by all of these.
 */
package zenlano.androidapps.calltimerop;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.JobIntentService;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.RemoteViews;

import zenlano.androidapps.calltimerop.ads.AdManager;
import zenlano.androidapps.calltimerop.utils.PermissionChecker;
import zenlano.androidapps.calltimerop.utils.PhoneChooserActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * This class handle widget
 */
public class CallTimerWidget extends AppWidgetProvider {

    /**
     * Nine slots. The contact loop stops once nine are used, so slotIndex stays inside
     * this array.
     */
    private static int[] phoneViewIds = {R.id.phoneNumber1, R.id.phoneNumber2,
            R.id.phoneNumber3, R.id.phoneNumber4, R.id.phoneNumber5,
            R.id.phoneNumber6, R.id.phoneNumber7, R.id.phoneNumber8,
            R.id.phoneNumber9};


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // appWidgetIds is not used, because the rebuild targets the provider's ComponentName and
        // so covers every instance.
        UpdatePhoneService.enqueue(context, new Intent());

    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        //set sp
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        // "widget_is_enable" is true from the first instance added until the last one is removed,
        // when onDisabled clears it.
        editor.putBoolean("widget_is_enable", true);
        editor.commit();

        if (DebugFlags.debugEnabled) {
            Log.d("CallTimer", "Widget is enable now");
        }

    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putBoolean("widget_is_enable", false);
        editor.commit();

        if (DebugFlags.debugEnabled) {
            Log.d("CallTimer", "Widget is disable now");
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        // The action may be null and is only logged; every broadcast, whatever its action, starts
        // a rebuild.
        String action = intent.getAction();
        if (DebugFlags.debugEnabled) Log.d("CallTimer", "OnReceive:Action: " + action);

        UpdatePhoneService.enqueue(context, new Intent());

        // For an update broadcast, super.onReceive dispatches to onUpdate, which enqueues a second
        // rebuild.
        super.onReceive(context, intent);
    }

    public static class UpdatePhoneService extends JobIntentService {

        static void enqueue (Context context, Intent work) {
            // Job IDs 1001, 1002 and 1003 keep the three JobIntentService classes in these files
            // apart.
            enqueueWork(context, UpdatePhoneService.class, 1002, work);
        }

        @Override
        protected void onHandleWork(Intent intent) {
                RemoteViews widgetView = buildRemoteViews(this);
                ComponentName widget = new ComponentName(this, CallTimerWidget.class);
                // Passing a ComponentName applies the same views to every placed instance of the
                // widget.
                AppWidgetManager.getInstance(this).updateAppWidget(widget, widgetView);
                if (DebugFlags.debugEnabled) { Log.d("CallTimer", "===Widget update view"); }
        }

        /**
         * Without READ_CONTACTS it returns the bare layout, with no button colour, date, click
         * intents or contact names. With it, contacts are read most contacted first and each
         * contact flagged with a phone number takes the next slot.
         */
        public RemoteViews buildRemoteViews(Context context) {

            String[] projection = new String[]{
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER,
                    ContactsContract.Contacts.TIMES_CONTACTED
            };

            Uri uri = ContactsContract.Contacts.CONTENT_URI;

            RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget);


            if (PermissionChecker.hasReadContactsPermission(context)) {


                String sortOrder = ContactsContract.Contacts.TIMES_CONTACTED + " DESC";
                Cursor cursor = context.getContentResolver().query(uri, projection, null, null, sortOrder);

                //call timer state
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(context);
                // Defaults to true, so before the first toggle the timer counts as running and the
                // button shows the "on" background.
                boolean callTimerIsRun = prefs.getBoolean("startstop", true);


                if (callTimerIsRun) {

                    //use this colors as background
                    //btn_check_on_holo_light           blue
                    //btn_check_on_disabled_holo_light  white

                    updateViews.setInt(R.id.imageButton1, "setBackgroundResource",
                            R.drawable.btn_check_on_holo_light);
                } else {
                    updateViews.setInt(R.id.imageButton1, "setBackgroundResource",
                            R.drawable.btn_check_on_disabled_holo_light);
                }

                if (DebugFlags.debugEnabled) { Log.d("CallTimer", "===Widget building remote view");
                    Log.i("CallTimer", "=== Widget thread ID: " + Thread.currentThread().getId() + ", Priority:" + Process.getThreadPriority(Process.myTid()));
                }

                Intent toggleIntent = new Intent(context, WidgetInterfaceReceiver.class);
                // Request code 0 and an identical intent on every rebuild, so all rebuilds share
                // one PendingIntent for the toggle button.
                PendingIntent togglePendingIntent = PendingIntent.getBroadcast(context, 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (DebugFlags.debugEnabled) { Log.d("CallTimer", "Call timer state when update widget. State: " + callTimerIsRun); }
                updateViews.setOnClickPendingIntent(R.id.imageButton1, togglePendingIntent);

                //use date in format "dd/MM/yyyy"
                updateViews.setTextViewText(R.id.widDateText, DateFormat.format("dd/MM/yyyy", new Date()));
                // A null cursor only skips the contact slots; the button and date are already set.
                if (cursor != null) {
                    int slotIndex = 0;
                    int nameColumnIndex;
                    String contactId;
                    String name;

                    if (DebugFlags.debugEnabled) { Log.d("CallTimer", "Number of phone in contacts is: " + cursor.getCount()); }
                    // The do-while reads a row before it tests anything, so it may only start
                    // after moveToFirst on a non-empty cursor.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // The loop ends when the cursor runs out or nine slots have been taken.
                        // Example: after the ninth contact with a phone number, slotIndex is 9 and
                        // the loop stops even if more rows remain.
                        do {
                            nameColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                            contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                            name = cursor.getString(nameColumnIndex);
                            // HAS_PHONE_NUMBER is read as a string and parsed, so "0" skips the
                            // contact and "1" takes a slot.
                            int hasPhoneNum = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                            if (DebugFlags.debugEnabled) { Log.d("CallTimer", name + " - Times contacted: " + cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED))); }
                            if (hasPhoneNum > 0) {
                                // Query and loop for every phone number of the contact
                                Cursor phoneCursor = context.getContentResolver().query(
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                        new String[]{contactId},
                                        null
                                );
                                if (phoneCursor != null) {
                                    if (phoneCursor.getCount() == 1) {
                                        // A fresh cursor sits before its first row, so one
                                        // moveToNext reaches the only number.
                                        phoneCursor.moveToNext();
                                        String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                                        Uri numberUri = Uri.fromParts("tel", phoneNumber, null);
                                        // ACTION_CALL dials at once from the widget tap, with no
                                        // dialer screen in between.
                                        Intent callIntent = new Intent(Intent.ACTION_CALL, numberUri);

                                        updateViews.setTextViewText(phoneViewIds[slotIndex], name);

                                        // The request code is the millisecond clock cast to int,
                                        // keeping its low 32 bits. The tel: data already makes
                                        // each call intent distinct.
                                        PendingIntent pendingPhone = PendingIntent.getActivity(context,
                                                (int) System.currentTimeMillis(),
                                                callIntent,
                                                PendingIntent.FLAG_UPDATE_CURRENT);

                                        updateViews.setOnClickPendingIntent(phoneViewIds[slotIndex], pendingPhone);

                                    } else if (phoneCursor.getCount() > 1) {

                                        // With several numbers the slot opens PhoneChooserActivity
                                        // with the list, instead of calling directly.
                                        updateViews.setTextViewText(phoneViewIds[slotIndex], name);

                                        Intent numberListIntent = new Intent(context, PhoneChooserActivity.class);
                                        numberListIntent.addFlags(
                                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                                        Intent.FLAG_ACTIVITY_NO_HISTORY |
                                                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                                                        Intent.FLAG_FROM_BACKGROUND);

                                        ArrayList<String> phoneNumbers = new ArrayList<>();
                                        // The cursor is still before its first row here, so this
                                        // loop collects every number row of the contact.
                                        while (phoneCursor.moveToNext()) {

                                            String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                            if (DebugFlags.debugEnabled) { Log.d("CallTimer", "===Contact: " + name + ": " + phoneNumber); }
                                            phoneNumbers.add(phoneNumber);

                                        }
                                        //exclude dups of numbers
                                        Set<String> uniqueNumbers = new HashSet<>();
                                        // The HashSet drops repeated numbers but not their order.
                                        // Example: ["555", "777", "555"] becomes two entries in no
                                        // fixed order.
                                        uniqueNumbers.addAll(phoneNumbers);
                                        phoneNumbers.clear();
                                        phoneNumbers.addAll(uniqueNumbers);
                                        CharSequence[] phoneNumbersCharSequence =
                                                phoneNumbers.toArray(new CharSequence[phoneNumbers.size()]);
                                        // Index 0 exists because this branch needs more than one
                                        // row, and the set keeps at least one.
                                        if (DebugFlags.debugEnabled) { Log.d("CallTimer", "===First number: " + phoneNumbersCharSequence[0]); }
                                        numberListIntent.putExtra("phoneNumberList", phoneNumbersCharSequence);

                                        // Extras alone do not make PendingIntents distinct, so
                                        // each slot has its own code, and the extras of this
                                        // rebuild replace the ones kept from an earlier one.
                                        PendingIntent pendingPhoneList = PendingIntent.getActivity(context,
                                                slotIndex,
                                                numberListIntent,
                                                PendingIntent.FLAG_UPDATE_CURRENT);

                                        updateViews.setOnClickPendingIntent(phoneViewIds[slotIndex], pendingPhoneList);
                                    }
                                    phoneCursor.close();
                                }
                                // The slot counter advances for every contact flagged with a phone
                                // number, even when the phone query returned null or no rows and
                                // the slot was left unset.
                                slotIndex++;
                            }
                        } while (cursor.moveToNext() && (slotIndex < 9));
                    }
                    // Closed only inside the null check, since a null cursor has nothing to close.
                    cursor.close();
                }
            }

            return updateViews;
        }

    }

    public static class WidgetInterfaceService extends JobIntentService {
        // Toggles the call timer state and sends a state change broadcast to CallTimerWidget.

        static void enqueue (Context context, Intent work) {
            enqueueWork(context, WidgetInterfaceService.class, 1003, work);
        }

        @Override
        protected void onHandleWork(Intent intent) {
            if (DebugFlags.debugEnabled) { Log.d("CallTimer", "===Change state service running"); }

            Log.i("CallTimer", "=== Widget button thread ID: " + Thread.currentThread().getId() + ", Priority:" + Process.getThreadPriority(Process.myTid()));

            //state change broadcast
            Intent stateChangeIntent = new Intent("zenlano.androidapps.calltimerop.action.changestate");

            //Check state
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            // "startstop" defaults to true as in buildRemoteViews. When incomingBeforeKey has
            // never been written, it falls back to the current incoming option.
            boolean callTimerIsRun = prefs.getBoolean("startstop", true);
            boolean prefIncoming = prefs.getBoolean("incomingcall", false);
            boolean prefIncomingBefore = prefs.getBoolean(PrefKeys.incomingBeforeKey, prefIncoming);


            ComponentName outgoingComponent = new ComponentName(getApplicationContext(), OutEventGen.class);
            ComponentName incomingComponent = new ComponentName(getApplicationContext(), IncomingReceiver.class);
            SharedPreferences.Editor editor = prefs.edit();
            // Stopping disables both call components, saves the current incoming option and forces
            // "incomingcall" to false. Example: running with incoming on gives stopped, saved true
            // and incoming false.
            if (callTimerIsRun == true) {
                //Disable receiver
                getPackageManager().setComponentEnabledSetting(outgoingComponent,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                getPackageManager().setComponentEnabledSetting(incomingComponent,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                //remember current incoming tracking option
                editor.putBoolean(PrefKeys.incomingBeforeKey, prefIncoming);

                editor.putBoolean("incomingcall", false);
                //ads
                AdManager.getInstance().setIncomingEnabled(false);
            } else {
                // Starting always enables the outgoing component. The incoming component and
                // "incomingcall" come back only if the saved option was true; otherwise both are
                // left as they are.
                getPackageManager().setComponentEnabledSetting(outgoingComponent,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                if (prefIncomingBefore) {
                    //set on
                    getPackageManager().setComponentEnabledSetting(incomingComponent,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    //set the value
                    editor.putBoolean("incomingcall", true);
                    //ads
                    AdManager.getInstance().setIncomingEnabled(true);
                }
            }
            // The new state is the inverse of the value read above, so each run of this job flips
            // the toggle once.
            editor.putBoolean("startstop", !callTimerIsRun);
            //ads
            AdManager.getInstance().setStartStop(!callTimerIsRun);
            // commit writes synchronously, so the rebuild started by the broadcast below reads the
            // new "startstop".
            editor.commit();
            //add data to intent to send

            stateChangeIntent.setComponent(new ComponentName(getApplicationContext(), CallTimerWidget.class));
            // The explicit component sends the broadcast only to CallTimerWidget. Its onReceive
            // enqueues a rebuild whatever the extra holds.
            stateChangeIntent.putExtra("newstatevalue", !callTimerIsRun);

            sendBroadcast(stateChangeIntent);
            Log.i("CallTimer", "===Sending local state change broadcast");
        }
    }

}

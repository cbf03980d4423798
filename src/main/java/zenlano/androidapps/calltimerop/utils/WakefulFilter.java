package zenlano.androidapps.calltimerop.utils;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import zenlano.androidapps.calltimerop.DebugFlags;
import zenlano.androidapps.calltimerop.db.AllowedNumbersTable;
import zenlano.androidapps.calltimerop.db.BlockedNumbersTable;
import zenlano.androidapps.calltimerop.db.ExcludePrefixDb;
import zenlano.androidapps.calltimerop.db.ExcludedNumbersDb;

import java.util.Collection;
import java.util.Iterator;

/**
 * Base class for services that hold a wake lock while handling an intent
 * and check phone numbers against the stored number lists.
 */
public abstract class WakefulFilter extends IntentService {


    /**
     * Reloaded from preferences on every onStartCommand. When true, numbers matching the
     * excluded-number patterns never pass the phone rules.
     */
    public boolean excludeNumber = false;
    public boolean specialCharContacts = false;

    public WakefulFilter(String name) {
        super(name);
        // Intents lost when the process is killed are not redelivered; this matches the
        // START_NOT_STICKY return below.
        setIntentRedelivery(false);
    }

    /**
     * This method is called when a new intent is received. Each intent received will generate
     * single call to {@link #processIntent(android.content.Intent)}.
     * Upon completion of that method (including returning or throwing), the
     * wake lock for this service is released.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Acquired on the main thread before the intent is queued, so the device stays awake until
        // onHandleIntent releases it. Each queued intent takes its own hold on the counted lock.
        PowerManager.WakeLock wl = WakeLockHolder.getWakeLock(getApplicationContext());

        wl.acquire();


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        specialCharContacts = prefs.getBoolean("speccontactwchar", false);
        excludeNumber = prefs.getBoolean("excludenumbernew", false);

        // This only ever turns debug logging on. It is never cleared here, so it stays on for the
        // rest of the process.
        if( prefs.getBoolean("enabledebug",false) ){
            DebugFlags.debugEnabled = true;
        }

        if(DebugFlags.debugEnabled) Log.d("CallTimer", "onStartCommand of WakefulFilter");

        // super queues the intent for onHandleIntent. Its return value is replaced so a killed
        // service is not restarted.
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    /**
     * Method {@link #processIntent(android.content.Intent)} will
     * be executed on a background thread for each received intent.
     *
     * @param intent the intent to process, as passed into onStartCommand.
     */
    @Override
    final protected void onHandleIntent(Intent intent) {
        // The finally block releases the wake lock even when processIntent throws.
        try {
            processIntent(intent);
        } finally {
            PowerManager.WakeLock wl = WakeLockHolder.getWakeLock(getApplicationContext());
            if (wl.isHeld()) {
                wl.release();
            }
        }
    }

    /**
     * Override this method to process the Intent in a background thread.
     */
    protected abstract void processIntent(Intent intent);

    /**
     * Returns false when excludeNumber is set and an excluded pattern matches. Otherwise returns
     * true if any stored number is a prefix of phoneNumber. Empty lists and empty numbers never
     * match.
     */
    private boolean matchesPhoneRules( String phoneNumber )
    {
        ExcludedNumbersDb enDb = new ExcludedNumbersDb(getApplicationContext());
        enDb.open();
        if( excludeNumber && matchesAnyPattern(enDb.getExcludedPrefixes(), phoneNumber) )
        {
            //Excluded phone numbers rules
            enDb.close();
            return false;
        }
        Collection<String> enumbers = enDb.getPrefixes();
        enDb.close();

        if ( enumbers.isEmpty() || TextUtils.isEmpty(phoneNumber) )
            return false;

        for ( String number : enumbers ) {
            //Escape special characters and add suffix
            number = number.replace("+", "\\+");
            number = number.replace("#", "\\#");
            number = number.replace("*", "\\*");
            // Dashes are removed only from the pattern. phoneNumber is compared as given, so it
            // must also be free of dashes to match.
            number = number.replace("-", "");

            // String.matches tests the whole string, so the ".*" suffix turns each entry into a
            // prefix test. For example, "+1-555" becomes "\+1555.*" and matches "+15551234".
            number = number.concat(".*");
            Log.d("CallTimer", "Phone pattern: " + number);
            if (phoneNumber.matches(number)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same prefix test as the loop in matchesPhoneRules, applied to any pattern list. An empty
     * list or an empty number gives false.
     */
    private boolean matchesAnyPattern( Collection<String> patterns, String phoneNumber )
    {
        if ( patterns.isEmpty() || TextUtils.isEmpty(phoneNumber) )
            return false;

        for ( String number : patterns ) {
            //Escape special characters and add suffix
            number = number.replace("+", "\\+");
            number = number.replace("#", "\\#");
            number = number.replace("*", "\\*");
            number = number.replace("-", "");

            number = number.concat(".*");
            Log.d("CallTimer", "Phone pattern: " + number);
            if (phoneNumber.matches(number)) {
                return true;
            }
        }

        return false;
    }

    private boolean checkAllowedTable(ContentValues contact) {
        AllowedNumbersTable anDb = new AllowedNumbersTable(getApplicationContext());
        anDb.open();
        boolean matchesAllowedContacts = anDb.contains(contact);
        anDb.close();

        return matchesAllowedContacts;
    }

    private boolean checkBlockedTable(ContentValues contact) {
        BlockedNumbersTable bnDb = new BlockedNumbersTable(getApplicationContext());
        bnDb.open();

        boolean matchesBlockedContacts = bnDb.contains(contact);

        bnDb.close();
        return matchesBlockedContacts;
    }

    /**
     * True when the number matches an ExcludePrefixDb prefix or its contact is in
     * AllowedNumbersTable. An empty number always gives false.
     */
    protected boolean isBlocked(String phoneNumber)
    {
        if( !TextUtils.isEmpty(phoneNumber)) {
            ContactLookup.setContext(getApplicationContext());
            ContentValues contact = null;
            if (!TextUtils.isEmpty(phoneNumber)) {
                // For numbers not in the contacts, contact carries _ID -1 and an empty lookupkey
                // rather than null.
                contact = ContactLookup.getContactByNumber(phoneNumber);
            }

            // Short-circuit: the allowed table is only opened when no prefix rule matches.
            if (matchesExcludePrefix(phoneNumber) || checkAllowedTable(contact)) {
                return true;
            }
        }

        return false;
    }

    /**
     * isBlocked passes a phone number here, so the entries are matched as number prefixes, as in
     * matchesPhoneRules.
     */
    private boolean matchesExcludePrefix( String phoneNumber )
    {
        ExcludePrefixDb epDb = new ExcludePrefixDb(getApplicationContext());
        epDb.open();
        Collection<String> eprefixes = epDb.getPrefixes();
        epDb.close();

        if ( eprefixes.isEmpty() || TextUtils.isEmpty(phoneNumber) )
            return false;

        for ( String prefix : eprefixes ) {
            //Escape special characters and add suffix
            prefix = prefix.replace("+", "\\+");
            prefix = prefix.replace("#", "\\#");
            prefix = prefix.replace("*", "\\*");
            prefix = prefix.replace("-", "");

            prefix = prefix.concat(".*");
            Log.d("CallTimer", "Phone pattern: " + prefix);
            if (phoneNumber.matches(prefix)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Defaults to true, so an empty or null number counts as allowed. A non-empty number stays
     * allowed only if its contact is in BlockedNumbersTable or it passes matchesPhoneRules.
     */
    protected boolean isAllowed(String phoneNumber)
    {
        boolean result = true;

        if( !TextUtils.isEmpty(phoneNumber)) {

            ContactLookup.setContext(getApplicationContext());
            ContentValues contact = null;
            if (!TextUtils.isEmpty(phoneNumber)) {
                contact = ContactLookup.getContactByNumber(phoneNumber);
                // The phone rules, and their database, are consulted only when the contact is not
                // in the blocked table.
                if( TextUtils.isEmpty(phoneNumber) || (!checkBlockedTable(contact) && !matchesPhoneRules(phoneNumber) ) )
                    result = false;
            }
        }

        return result;
    }


}

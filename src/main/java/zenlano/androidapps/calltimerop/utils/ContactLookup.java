/*
 * Looks up device contacts through the contacts provider, by row id or by phone number, and
 * returns the id, lookup key, display name or some of these. A caller must store a context with
 * setContext first. Every number lookup that reaches its query clears that context afterwards, so
 * setContext has to be called again before each such lookup, while getContactById leaves it in
 * place. When nothing matches, results fall back to an id of -1 and an empty lookup key, or to
 * null for the name lookup.
 */
package zenlano.androidapps.calltimerop.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import zenlano.androidapps.calltimerop.DebugFlags;

public class ContactLookup {

    /**
     * Shared by all static lookups; set by setContext and cleared by the number-based queries.
     */
    private static Context context;
    private static boolean initialized = true;

    public static void setContext(Context context)
    {
        ContactLookup.context = context;
    }

    /**
     * Returns a ContentValues with _ID, DISPLAY_NAME and "lookupkey". On a miss the same three
     * keys hold -1, an empty name and an empty key, so callers can read them without checking
     * whether they are present.
     */
    public static ContentValues getContactById( long contactId ) {

        Cursor cursor;

        ContentValues contact = new ContentValues();

        String[] projection = new String[]{
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.LOOKUP_KEY
        };

        // The numeric id is written straight into the clause, e.g. id 42 gives "_id = 42", so no
        // selection arguments are needed.
        String selection = ContactsContract.Contacts._ID + " = " + contactId;
        String[] selectArgs = null;

        cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectArgs, null);

        if (cursor.moveToFirst()) {
            String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

            contact.put(ContactsContract.Contacts._ID, contactId);
            contact.put(ContactsContract.Contacts.DISPLAY_NAME, contactName);
            contact.put("lookupkey", lookupKey);

            if(DebugFlags.debugEnabled) Log.d("CallTimer", "Contact name for mark is: " + contact);

            cursor.close();
            cursor = null;
        }
        else {
            Log.w("CallTimer", "Phone number is not in contact list");
            contact.put(ContactsContract.Contacts._ID, -1L);
            contact.put(ContactsContract.Contacts.DISPLAY_NAME,  "");
            contact.put("lookupkey", "");
            cursor.close();
        }

        return contact;
    }

    /**
     * Returns only _ID and "lookupkey", with no display name. A null or empty number and an
     * unmatched number both give _ID -1 with an empty key.
     */
    public static ContentValues getContactByNumber( String phoneNumber )
    {
        ContentValues contact = new ContentValues();
        if(TextUtils.isEmpty(phoneNumber) )
        {
            contact.put(ContactsContract.Contacts._ID, -1L);
            contact.put("lookupkey", "");
            Log.e("CallTimer", "Phone number string can't be null or empty in function isGrouped");
        }
        else
        {
            Cursor cursor;

            // The number is URI-encoded and appended to the phone-lookup filter URI, so the
            // provider does the number matching itself and no selection clause is used.
            Uri phoneContactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

            if(DebugFlags.debugEnabled) Log.d("CallTimer", "Contact URI: " + phoneContactUri.toString());

            String[] projection = new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.LOOKUP_KEY
            };

            String selection = null;
            String[] selectArgs = null;

            cursor = context.getContentResolver().query(phoneContactUri, projection, selection, selectArgs, null);
            context = null;
            if (cursor != null && cursor.getCount() > 0)
            {
                // When several contacts share the number, only the first row returned is used.
                cursor.moveToFirst();
                long contactID = cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));

                contact.put(ContactsContract.PhoneLookup._ID, contactID);
                contact.put("lookupkey", lookupKey);

                if(DebugFlags.debugEnabled) Log.d("CallTimer", "Contact name for mark is: " + cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)) + " ROW ID: " + cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID)) + " Lookupkey: " + contact.getAsString("lookupkey"));
                cursor.close();
                cursor = null;
            }
            else
            {
                Log.w("CallTimer", "Phone number is not in contact list");
                contact.put(ContactsContract.Contacts._ID, -1L);
                contact.put("lookupkey", "");
                if (cursor != null) cursor.close();
            }
        }

        return contact;
    }

    /**
     * Same lookup as getContactByNumber but returns just the contact id as a long, or -1 for an
     * empty number, no match or a null cursor.
     */
    public static long getContactIdByNumber( String phoneNumber )
    {
        long result = -1;
        if(TextUtils.isEmpty(phoneNumber) )
        {
            Log.e("CallTimer", "Phone number string can't be null or empty in function isGrouped");
        }
        else
        {
            Cursor cursor;

            Uri phoneContactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber));

            if(DebugFlags.debugEnabled) Log.d("CallTimer", "Contact URI: " + phoneContactUri.toString());

            String[] projection = new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID
            };

            String selection = null;
            String[] selectArgs = null;

            cursor = context.getContentResolver().query(phoneContactUri, projection, selection, selectArgs, null);
            context = null;
            // A null cursor is treated as no match; an empty cursor is still closed before -1 is
            // returned.
            if (cursor != null)
            {
                if(  cursor.getCount() > 0 ) {
                    cursor.moveToFirst();
                    result = cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                    if(DebugFlags.debugEnabled) Log.d("CallTimer", "Contact name for mark is: " + cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                }
                else
                    result = -1;

                cursor.close();
                cursor = null;
            }
            else
            {
                Log.w("CallTimer", "Phone number is not in contact list");
                result = -1;
            }
        }

        return result;
    }

    /**
     * Returns the display name of the first matching contact. It returns null for an empty number,
     * no match or a null cursor, and an empty string when READ_CONTACTS is not granted, so callers
     * can tell a missing permission from a missing contact.
     */
    public static String getContactNameByNumber( String phoneNumber )
    {
        String result = null;
        if(TextUtils.isEmpty(phoneNumber) )
        {
            Log.e("CallTimer", "Phone number string can't be null or empty");
        }
        else {
            Cursor cursor;

            Uri phoneContactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber));

            if (DebugFlags.debugEnabled)
                Log.d("CallTimer", "Contact URI: " + phoneContactUri.toString());

            String[] projection = new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID
            };

            String selection = null;
            String[] selectArgs = null;

            // Checked before querying because the contacts provider throws a SecurityException
            // without this permission; when it is denied the stored context is not cleared.
            if( PermissionChecker.hasReadContactsPermission(context) )
            {
                cursor = context.getContentResolver().query(phoneContactUri, projection, selection, selectArgs, null);
                context = null;
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        result = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

                        if (DebugFlags.debugEnabled)
                            Log.d("CallTimer", "Contact name is: " + result);
                    }

                    cursor.close();
                    cursor = null;
                } else {
                    Log.w("CallTimer", "Phone number is not in contact list");
                }
            }
            else
                result = "";
        }

        return result;
    }
}

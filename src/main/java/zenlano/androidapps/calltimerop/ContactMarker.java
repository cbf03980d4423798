/*
 * A Runnable that sets the LAST_TIME_CONTACTED of the contact matching a phone number to the
 * current time. setContext and setNumber must both be called before run, which also points
 * ContactLookup's static context at this context.
 */
package zenlano.androidapps.calltimerop;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import zenlano.androidapps.calltimerop.utils.ContactLookup;

public class ContactMarker implements Runnable {

	private Context context = null;
	private String number = null;
	
	public ContactMarker() {
	}
	
	public void setContext(final Context ctx) {
		context = ctx;
	}
	
	public void setNumber(final String n) {
		number = n;
	}
	
	@Override
	public void run() {
		
		ContactLookup.setContext(context);
		
		final long contactId = ContactLookup.getContactIdByNumber(number);
		
		// only numbers that belong to a contact are marked
		if (contactId > 0) {
			
			try {
				
				markAsContacted(context.getContentResolver(), contactId);

			} catch (RuntimeException e) {
				Log.e("CallTimer", "Error on markAsContacted");
			} finally {
				// The context is cleared only when a contact matched; when no contact matched, it
				// is kept.
				context = null;
			}
		
		}
	
	}
	
	/**
	 * Updates the single contact row by id, with no selection arguments.
	 */
	private void markAsContacted(ContentResolver resolver, long id) {

		Uri updateUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, id);

		final ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.LAST_TIME_CONTACTED, System.currentTimeMillis());

		resolver.update(updateUri, values, null, null);
	}

}

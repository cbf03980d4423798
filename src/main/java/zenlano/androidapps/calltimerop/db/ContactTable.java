/*
 * Base for the two contact tables. A contact counts as present when some row's lookupkey equals
 * the one in its ContentValues.
 */
package zenlano.androidapps.calltimerop.db;

import android.content.ContentValues;
import android.content.Context;

/**
 * A table of contacts, matched on the "lookupkey" that ContactLookup puts in its ContentValues.
 */
abstract class ContactTable extends Table {

	ContactTable(Context context, String table) {
		super(context, table);
	}

	public boolean contains(ContentValues contact) {
		// The contact must carry a lookupkey. A null value cannot be bound as a query argument.
		return has("lookupkey", contact.getAsString("lookupkey"));
	}
}

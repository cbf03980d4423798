package zenlano.androidapps.calltimerop.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * A table of contacts, matched on the "lookupkey" that ContactLookup puts in its ContentValues.
 */
abstract class ContactTable {

	private final DbHelper helper;
	private final String table;
	private SQLiteDatabase db;

	ContactTable(Context context, String table) {
		helper = new DbHelper(context);
		this.table = table;
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public boolean contains(ContentValues contact) {
		return DatabaseUtils.queryNumEntries(db, table, "lookupkey = ?",
				new String[] { contact.getAsString("lookupkey") }) > 0;
	}
}

/*
 * Base of every table class. Each instance owns its own helper for the shared file. open() fetches
 * a writable database into the db field that subclasses use, and close() closes the helper again.
 */
package zenlano.androidapps.calltimerop.db;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * One table of the app's database. Call open() before use and close() after.
 */
abstract class Table {

	private final DbHelper helper;
	final String table;
	SQLiteDatabase db;

	Table(Context context, String table) {
		// Each Table builds its own helper, so every open table holds its own connection to
		// calltimer.db.
		helper = new DbHelper(context);
		this.table = table;
	}

	public void open() {
		// The first call creates the file and its tables through DbHelper.onCreate.
		db = helper.getWritableDatabase();
	}

	public void close() {
		// The db field still points at the closed database afterwards, so any query fails until
		// open() runs again.
		helper.close();
	}

	boolean has(String column, String value) {
		// The value is bound as an argument. The column name is pasted into the SQL, so it must
		// come from code.
		return DatabaseUtils.queryNumEntries(db, table, column + " = ?", new String[] { value }) > 0;
	}
}

/*
 * A table of number prefixes in insertion order. Every method uses the db field, so open() must
 * come first. readPrefixes takes a table name so that a subclass can read a sibling list over the
 * same connection.
 */
package zenlano.androidapps.calltimerop.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of number prefixes in column "wild_char", with row ids in "_id".
 */
abstract class PrefixTable extends Table {

	PrefixTable(Context context, String table) {
		super(context, table);
	}

	public boolean contains(String prefix) {
		return has("wild_char", prefix);
	}

	public void insert(String prefix) {
		ContentValues values = new ContentValues();
		values.put("wild_char", prefix);
		// There is no uniqueness check and no unique constraint, so the same prefix can be stored
		// twice unless contains() is checked first.
		db.insert(table, null, values);
	}

	public void deleteAll() {
		db.delete(table, null, null);
	}

	public void delete(Collection<Long> ids) {
		// Each id is deleted separately with no transaction, so a failure part way leaves the
		// earlier deletes in place.
		for (Long id : ids)
			db.delete(table, "_id = ?", new String[] { String.valueOf(id) });
	}

	public Collection<String> getPrefixes() {
		return readPrefixes(table);
	}

	Collection<String> readPrefixes(String from) {
		Collection<String> prefixes = new ArrayList<String>();
		// Ordering by _id returns prefixes in the order they were inserted.
		Cursor c = db.query(from, new String[] { "wild_char" }, null, null, null, null, "_id");
		while (c.moveToNext())
			prefixes.add(c.getString(0));
		c.close();
		return prefixes;
	}

	Cursor query() {
		return db.query(table, new String[] { "_id", "wild_char" }, null, null, null, null, "_id");
	}
}

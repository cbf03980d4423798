/*
 * Opens the single SQLite file calltimer.db at schema version 1. On first use it creates four
 * tables: two prefix lists that keep text in wild_char, and two contact lists that keep lookupkey.
 * Every Table subclass reaches this file through its own helper.
 */
package zenlano.androidapps.calltimerop.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one database file behind the prefix lists and the contact tables.
 */
class DbHelper extends SQLiteOpenHelper {

	// The list IncludePrefixActivity edits (ExcludedNumbersDb)
	static final String INCLUDE_PREFIX = "include_prefix";
	// The list ExcludePrefixActivity edits (ExcludePrefixDb)
	static final String EXCLUDE_PREFIX = "exclude_prefix";
	static final String BLOCKED_NUMBERS = "blocked_numbers";
	static final String ALLOWED_NUMBERS = "allowed_numbers";

	DbHelper(Context context) {
		// If this version is raised, onUpgrade runs, and it currently changes nothing.
		super(context, "calltimer.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps ids of deleted prefixes from being reused, so ids also follow
		// insertion order.
		db.execSQL("CREATE TABLE " + INCLUDE_PREFIX + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, wild_char TEXT NOT NULL)");
		db.execSQL("CREATE TABLE " + EXCLUDE_PREFIX + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, wild_char TEXT NOT NULL)");
		// A plain INTEGER PRIMARY KEY may reuse the largest deleted id.
		db.execSQL("CREATE TABLE " + BLOCKED_NUMBERS + " (_id INTEGER PRIMARY KEY, lookupkey TEXT)");
		db.execSQL("CREATE TABLE " + ALLOWED_NUMBERS + " (_id INTEGER PRIMARY KEY, lookupkey TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

/*
 * PrefixLoader bound to an ExcludePrefixDb, feeding exclude_prefix rows to a cursor.
 */
package zenlano.androidapps.calltimerop.db;

import android.content.Context;

/**
 * Loads the ExcludePrefixDb list for ExcludePrefixActivity.
 */
public class ExcludePrefixLoader extends PrefixLoader {

	public ExcludePrefixLoader(Context context, ExcludePrefixDb db) {
		super(context, db);
	}
}

/*
 * PrefixLoader bound to an ExcludedNumbersDb, feeding include_prefix rows to a cursor.
 */
package zenlano.androidapps.calltimerop.db;

import android.content.Context;

/**
 * Loads the ExcludedNumbersDb list for IncludePrefixActivity.
 */
public class IncludePrefixLoader extends PrefixLoader {

	public IncludePrefixLoader(Context context, ExcludedNumbersDb db) {
		super(context, db);
	}
}

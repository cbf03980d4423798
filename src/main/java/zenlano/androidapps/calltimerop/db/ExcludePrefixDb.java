/*
 * Prefix table stored in exclude_prefix; all reads and edits come from PrefixTable.
 */
package zenlano.androidapps.calltimerop.db;

import android.content.Context;

/**
 * The prefixes ExcludePrefixActivity edits; numbers that start with one of them are let through.
 */
public class ExcludePrefixDb extends PrefixTable {

	public ExcludePrefixDb(Context context) {
		super(context, DbHelper.EXCLUDE_PREFIX);
	}
}

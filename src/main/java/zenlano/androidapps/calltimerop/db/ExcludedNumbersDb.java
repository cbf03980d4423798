/*
 * Prefix table stored in include_prefix. It can also read the exclude_prefix list through its own
 * connection, so one open() serves both lists.
 */
package zenlano.androidapps.calltimerop.db;

import android.content.Context;

import java.util.Collection;

/**
 * The prefixes IncludePrefixActivity edits; ContactFilterService and WakefulFilter block numbers
 * that start with one of them.
 */
public class ExcludedNumbersDb extends PrefixTable {

	public ExcludedNumbersDb(Context context) {
		super(context, DbHelper.INCLUDE_PREFIX);
	}

	/**
	 * The ExcludePrefixDb list, read through this connection.
	 */
	public Collection<String> getExcludedPrefixes() {
		// Like every read, this needs open() to have been called on this object first.
		return readPrefixes(DbHelper.EXCLUDE_PREFIX);
	}
}

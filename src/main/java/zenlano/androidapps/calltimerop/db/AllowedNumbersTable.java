/*
 * Contact table stored in allowed_numbers; membership is tested through ContactTable.contains.
 */
package zenlano.androidapps.calltimerop.db;

import android.content.Context;

/**
 * Contacts whose calls are let through (ExcludeFilterService, WakefulFilter.isBlocked).
 */
public class AllowedNumbersTable extends ContactTable {

	public AllowedNumbersTable(Context context) {
		super(context, DbHelper.ALLOWED_NUMBERS);
	}
}

/*
 * Contact table stored in blocked_numbers; membership is tested through ContactTable.contains.
 */
package zenlano.androidapps.calltimerop.db;

import android.content.Context;

/**
 * Contacts whose calls are blocked (ContactFilterService, WakefulFilter.isAllowed).
 */
public class BlockedNumbersTable extends ContactTable {

	public BlockedNumbersTable(Context context) {
		super(context, DbHelper.BLOCKED_NUMBERS);
	}
}

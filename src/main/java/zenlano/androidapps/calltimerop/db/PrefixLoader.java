/*
 * Background loader for one PrefixTable. Each load opens the table, queries it in _id order and
 * closes it again. The last cursor is kept so a restarted loader can hand it over at once, and
 * every cursor it replaces or drops is closed.
 */
package zenlano.androidapps.calltimerop.db;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

/**
 * Loads a prefix list as a cursor with "_id" and "wild_char"; onContentChanged() loads it again.
 */
class PrefixLoader extends AsyncTaskLoader<Cursor> {

	private final PrefixTable table;
	/**
	 * The cursor most recently delivered. The loader owns it and closes it when it is replaced or
	 * when the loader is reset.
	 */
	private Cursor cursor;

	PrefixLoader(Context context, PrefixTable table) {
		super(context);
		this.table = table;
	}

	@Override
	public Cursor loadInBackground() {
		table.open();
		Cursor c = table.query();
		// Fills the cursor window, so the rows stay readable once the database is closed.
		c.getCount();
		table.close();
		return c;
	}

	@Override
	public void deliverResult(Cursor c) {
		// A result that arrives after reset has no reader, so it is closed at once.
		if (isReset()) {
			c.close();
			return;
		}
		Cursor old = cursor;
		cursor = c;
		// While stopped, the loader keeps the cursor without delivering it.
		if (isStarted())
			super.deliverResult(c);
		// The old cursor is closed only after its replacement is delivered, so a reader never
		// holds a closed cursor.
		if (old != null && old != c)
			old.close();
	}

	@Override
	protected void onStartLoading() {
		if (cursor != null)
			deliverResult(cursor);
		// A reload runs only if content changed while the loader was stopped, or if nothing has
		// been loaded yet.
		if (takeContentChanged() || cursor == null)
			forceLoad();
	}

	@Override
	public void onCanceled(Cursor c) {
		// A load that was cancelled still produced a cursor, and it must be closed here.
		if (c != null)
			c.close();
	}

	@Override
	protected void onReset() {
		// Cancelling first stops a running load from delivering to the reset loader.
		cancelLoad();
		if (cursor != null)
			cursor.close();
		cursor = null;
	}
}

/*
 * Runs the same add, duplicate, delete and clear sequence on both prefix list screens, each opened
 * from its entry in PrefsFragment. AsyncTasks run inline and each tap idles the main looper, so
 * the list and the toasts are current when checked.
 */
package zenlano.androidapps.calltimerop;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zenlano.androidapps.calltimerop.SettingsScreenTest.fragment;
import static zenlano.androidapps.calltimerop.SettingsScreenTest.openedFrom;
import static zenlano.androidapps.calltimerop.SettingsScreenTest.start;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrefixScreensTest {

	private Activity screen;

	@Before
	public void loadAtOnce() {
		// Runs AsyncTask work on the calling thread, so list reloads finish within the tap that
		// started them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void includeScreenEditsItsList() throws Exception {
		edit("maintainwildchar", IncludePrefixActivity.class);
	}

	@Test
	public void excludeScreenEditsItsList() throws Exception {
		edit("maintainspecificcontact", ExcludePrefixActivity.class);
	}

	private void edit(String entry, Class<? extends Activity> expected) throws Exception {
		screen = openedFrom(fragment(start(null), PrefsFragment.class), entry);
		assertTrue(expected.isInstance(screen));

		add("123");
		assertEquals("123 was added to the list", ShadowToast.getTextOfLatestToast());
		// An empty prefix adds nothing and shows no toast; the count of 2 below confirms this, one
		// toast for the first add and one for the duplicate.
		add("");
		add("123");
		assertEquals("123 is already in the list", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ShadowToast.shownToastCount());
		add("456");
		assertEquals(asList("123", "456"), rows());

		// Selecting row 0 (123) before pressing delete removes that row only.
		list().performItemClick(null, 0, list().getAdapter().getItemId(0));
		tap(R.id.deleteWildcharEntry);
		assertEquals(asList("456"), rows());

		tap(R.id.removeAllWC);
		assertEquals(asList(), rows());
	}

	private void add(String prefix) {
		((EditText) screen.findViewById(R.id.wildCharTxt)).setText(prefix);
		tap(R.id.addWCbtn);
	}

	private void tap(int button) {
		screen.findViewById(button).performClick();
		// Click handlers may post work, and idling runs it before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView list() {
		return (ListView) screen.findViewById(android.R.id.list);
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		ListAdapter a = list().getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			rows.add(((Cursor) a.getItem(i)).getString(1));
		return rows;
	}
}

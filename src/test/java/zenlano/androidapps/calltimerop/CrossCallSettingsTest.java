/*
 * Opens the balance settings screen by clicking through PrefsFragment, then checks the
 * remaining-balance title and the manual reset action against a used time stored before each test.
 * Because the screen reads preferences as it opens, every preference a test depends on must be
 * written before open() is called.
 */
package zenlano.androidapps.calltimerop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zenlano.androidapps.calltimerop.FlowSupport.fast;
import static zenlano.androidapps.calltimerop.FlowSupport.prefs;
import static zenlano.androidapps.calltimerop.SettingsScreenTest.click;
import static zenlano.androidapps.calltimerop.SettingsScreenTest.fragment;
import static zenlano.androidapps.calltimerop.SettingsScreenTest.start;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zenlano.androidapps.calltimerop.utils.InfoDialog;

@RunWith(RobolectricTestRunner.class)
public class CrossCallSettingsTest {

	private SharedPreferences fast;

	@Before
	public void usedTime() {
		fast = fast();
		// commit writes synchronously, so the used time is stored before any screen reads it.
		fast.edit().putLong("crossused", 90500).commit();
	}

	private CrossCallSettings open() throws Exception {
		PrefsFragment settings = fragment(start(null), PrefsFragment.class);
		click(settings, "Balance settings");
		return fragment(settings.getActivity(), CrossCallSettings.class);
	}

	@Test
	public void showsTheRemainingBalance() throws Exception {
		prefs().edit().putString("beginbalance", "10").commit();
		// The asserted title fits crossused in milliseconds and beginbalance in minutes: 10 min
		// less 90.5 s leaves 8 min 29.5 s, shown as 8 : 29.
		assertEquals("Balance: 8 : 29", open().findPreference("crossremaining").getTitle().toString());
	}

	@Test
	public void manualResetZeroesTheUsedTimeOnlyForManualResetType() throws Exception {
		CrossCallSettings screen = open();
		click(screen, "resetmanually");
		// With no resettype stored, the click only shows the InfoDialog and leaves the used time
		// at 90500; the -1 default would show up if the key were missing.
		assertTrue(fragment(screen.getActivity(), InfoDialog.class).getDialog().isShowing());
		assertEquals(90500, fast.getLong("crossused", -1));

		prefs().edit().putString("resettype", "4").commit();
		click(screen, "resetmanually");
		// With resettype "4" stored, the same click zeroes the stored used time.
		assertEquals(0, fast.getLong("crossused", -1));
	}
}

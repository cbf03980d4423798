/*
 * Drives the settings screen as a user would and checks what each tap changes. start builds the
 * launcher or a named activity through Robolectric, and fragment finds the PrefsFragment in it.
 * click taps list entries by key or title and then idles the main looper, so work posted by the
 * tap has run before any assert. openedFrom follows a tap into the activity it started. The tests
 * then read the shared preferences through FlowSupport.prefs, component enabled states from the
 * package manager, and the intents the app started.
 */
package zenlano.androidapps.calltimerop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zenlano.androidapps.calltimerop.FlowSupport.app;
import static zenlano.androidapps.calltimerop.FlowSupport.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.telecom.TelecomManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import zenlano.androidapps.calltimerop.utils.FirstHelpDl;
import zenlano.androidapps.calltimerop.utils.TransitDLActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	/** Starts an Activity the way the intent names it; null starts the launcher. */
	static Activity start(Intent intent) throws Exception {
		// A null intent resolves the launcher from the manifest, so start(null) opens the app's
		// entry point.
		if (intent == null)
			intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// asSubclass throws ClassCastException if the named class is not an Activity, and an
		// intent without a component throws NullPointerException here.
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start, postCreate, resume and visible, so the fragments are
		// attached before the caller looks them up.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	static <T extends Fragment> T fragment(Activity a, Class<T> type) {
		for (Fragment f : a.getFragmentManager().getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		// Null means no attached fragment has the given type; callers use the result without
		// checking for this.
		return null;
	}

	/** Taps the entry with this key or title, as the list does. */
	static void click(PreferenceFragment f, String keyOrTitle) {
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		ListAdapter a = list.getAdapter();
		// Every matching entry is clicked, not only the first, but an entry whose key and title
		// both match is clicked once.
		for (int i = 0; i < a.getCount(); i++) {
			Preference p = (Preference) a.getItem(i);
			// String.valueOf turns a null title into "null", so entries without a title don't
			// throw.
			if (keyOrTitle.equals(p.getKey()) || keyOrTitle.contentEquals(String.valueOf(p.getTitle())))
				list.performItemClick(null, i, a.getItemId(i));
		}
		// Runs the work the click posted to the main looper, such as showing a dialog or saving a
		// value, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Activity openedFrom(PreferenceFragment f, String keyOrTitle) throws Exception {
		click(f, keyOrTitle);
		// If the tap started nothing, getNextStartedActivity gives null and start opens the
		// launcher instead.
		return start(shadowOf(f.getActivity()).getNextStartedActivity());
	}

	@Test
	public void opensAndShowsAChangedSetting() throws Exception {
		PrefsFragment f = fragment(start(null), PrefsFragment.class);
		EditTextPreference minutes = (EditTextPreference) f.findPreference("minutes");
		// The summary mirrors the stored value, so before any edit it reads 5.
		assertEquals("5", minutes.getSummary());

		click(f, "minutes");
		// Types into the preference's own EditText, which the dialog opened by the tap shows;
		// pressing OK must save 7 and refresh the summary.
		minutes.getEditText().setText("7");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("7", prefs().getString("minutes", null));
		assertEquals("7", minutes.getSummary());
	}

	@Test
	public void startStopSwitchesTheCallReceivers() throws Exception {
		// Incoming starts switched on, so the test can see the stop turning it off.
		prefs().edit().putBoolean("incomingcall", true).commit();
		PrefsFragment f = fragment(start(null), PrefsFragment.class);
		PackageManager pm = app().getPackageManager();
		ComponentName out = new ComponentName(app(), OutEventGen.class);
		ComponentName in = new ComponentName(app(), IncomingReceiver.class);

		click(f, "startstop");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(out));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(in));
		assertFalse(prefs().getBoolean("incomingcall", true));

		// The second tap restarts timing and turns incoming back on, although the stop left it
		// false.
		click(f, "startstop");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(out));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(in));
		assertTrue(prefs().getBoolean("incomingcall", false));

		// Stopped with incoming already off, the next tap on incoming still switches it on.
		click(f, "incomingcall");
		click(f, "startstop");
		click(f, "incomingcall");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(in));
	}

	@Test
	public void preciseModeAsksToBecomeTheDefaultDialer() throws Exception {
		PrefsFragment f = fragment(start(null), PrefsFragment.class);
		Activity transit = openedFrom(f, "precisemode");

		assertTrue(transit instanceof TransitDLActivity);
		// FirstHelpDl is looked up on the settings activity, not on the transit activity.
		assertTrue(fragment(f.getActivity(), FirstHelpDl.class).getDialog().isShowing());
		assertTrue(prefs().getBoolean("precisemode", false));
		Intent ask = shadowOf(app()).getNextStartedActivity();
		// The request for the default dialer role must name this app's own package.
		assertEquals(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER, ask.getAction());
		assertEquals(app().getPackageName(), ask.getStringExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME));
	}
}

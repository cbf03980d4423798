/*
 * Exercises the home screen widgets through Robolectric's AppWidgetManager shadow, with
 * FlowSupport.Widgets as an extra shadow. setUp resets the jobs, installs the contacts provider
 * and grants READ_CONTACTS. Each test then seeds contacts with FlowSupport.Contacts.add and
 * creates a widget. After each click or broadcast, the test calls FlowSupport.runJob for the
 * widget's job services and reads the refreshed views, the started intents and the receiver
 * states.
 */
package zenlano.androidapps.calltimerop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.Date;

import zenlano.androidapps.calltimerop.ads.AdManager;
import zenlano.androidapps.calltimerop.utils.PhoneChooserActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlowSupport.Widgets.class)
public class WidgetFlowTest {

	private final ShadowApplication host = shadowOf(FlowSupport.app());
	private ShadowAppWidgetManager widgets;
	/**
	 * The shadow reapplies later updates to this same view, so it stays current after toggle runs
	 * the jobs again.
	 */
	private View widget;

	@Before
	public void setUp() throws Exception {
		FlowSupport.freshJobs();
		FlowSupport.Contacts.install();
		host.grantPermissions(Manifest.permission.READ_CONTACTS);
		widgets = shadowOf(AppWidgetManager.getInstance(FlowSupport.app()));
	}

	private void place() throws Exception {
		// The view is read only after the update job, so it already holds the filled slots and the
		// date.
		int id = widgets.createWidget(CallTimerWidget.class, R.layout.widget);
		FlowSupport.runJob(1002, CallTimerWidget.UpdatePhoneService.class, new Intent());
		widget = widgets.getViewFor(id);
	}

	/**
	 * Slots are the views phoneNumber1 to phoneNumber9, looked up by name. An unknown name gives 0
	 * from getIdentifier, and findViewById then returns null.
	 */
	private TextView slot(int n) {
		return widget.findViewById(FlowSupport.app().getResources().getIdentifier(
				"phoneNumber" + n, "id", FlowSupport.app().getPackageName()));
	}

	/**
	 * The returned resource id is the drawable the button background was made from, which tells
	 * the on state from the off state.
	 */
	private int toggle() throws Exception {
		widget.findViewById(R.id.imageButton1).performClick();
		FlowSupport.runJob(1003, CallTimerWidget.WidgetInterfaceService.class, new Intent());
		FlowSupport.runJob(1002, CallTimerWidget.UpdatePhoneService.class, new Intent());
		return shadowOf(widget.findViewById(R.id.imageButton1).getBackground()).getCreatedFromResId();
	}

	private int state(Class<?> receiver) {
		return FlowSupport.app().getPackageManager().getComponentEnabledSetting(
				new ComponentName(FlowSupport.app(), receiver));
	}

	@Test
	public void slotsCallAndTheToggleFlipsTheTimer() throws Exception {
		// The second argument orders the slots, highest first. Bob, with 9, gets slot 1 and Ann,
		// with 5, slot 2.
		FlowSupport.Contacts.add("Ann", 5, "111");
		FlowSupport.Contacts.add("Bob", 9, "222", "333");
		FlowSupport.prefs().edit().putBoolean("incomingcall", true).commit();
		AdManager.getInstance().setIncomingEnabled(true);
		place();
		assertEquals(DateFormat.format("dd/MM/yyyy", new Date()).toString(),
				((TextView) widget.findViewById(R.id.widDateText)).getText().toString());
		assertEquals("Bob", slot(1).getText().toString());
		assertEquals("Ann", slot(2).getText().toString());
		// A contact with one number is called directly. One with two numbers opens
		// PhoneChooserActivity instead.
		slot(2).performClick();
		assertEquals("tel:111", host.getNextStartedActivity().getDataString());
		slot(1).performClick();
		assertEquals(PhoneChooserActivity.class.getName(),
				host.getNextStartedActivity().getComponent().getClassName());

		// The first toggle stops the timer, which also switches off incoming, set true above, in
		// the preferences and in AdManager.
		assertEquals(R.drawable.btn_check_on_disabled_holo_light, toggle());
		assertFalse(FlowSupport.prefs().getBoolean("startstop", true));
		assertFalse(FlowSupport.prefs().getBoolean("incomingcall", true));
		assertFalse(AdManager.getInstance().isIncomingEnabled());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(OutEventGen.class));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(IncomingReceiver.class));

		// The second toggle turns incoming back on, although the stop cleared it.
		assertEquals(R.drawable.btn_check_on_holo_light, toggle());
		assertTrue(FlowSupport.prefs().getBoolean("incomingcall", false));
		assertTrue(AdManager.getInstance().isIncomingEnabled());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(IncomingReceiver.class));
	}

	@Test
	public void theNineMostContactedWithANumberTakeTheSlots() throws Exception {
		// NoNumber has the highest count, 100, but no number, so it gets no slot.
		FlowSupport.Contacts.add("NoNumber", 100);
		// Eleven contacts counted 1 to 11 compete for nine slots. Slot n gets C(12 - n), so C11 is
		// first and C3 last, and C1 and C2 are left out.
		for (int i = 1; i <= 11; i++) {
			FlowSupport.Contacts.add("C" + i, i, "10" + i);
		}
		place();
		for (int n = 1; n <= 9; n++) {
			assertEquals("C" + (12 - n), slot(n).getText().toString());
		}
	}

	@Test
	@Config(instrumentedPackages = CallJobsTest.APP_CLOCK)
	public void severalNumbersOpenThePickerWhichCallsTheOnePicked() throws Exception {
		// Bob lists 222 twice, yet the chooser gets exactly two numbers, so duplicates are
		// dropped.
		FlowSupport.Contacts.add("Bob", 9, "222", "333", "222");
		FlowSupport.Contacts.add("Ann", 5, "444", "555");
		place();
		slot(2).performClick();
		// The order of the numbers is not fixed, so either order passes.
		assertTrue(Arrays.asList("[444, 555]", "[555, 444]").contains(Arrays.toString(
				host.getNextStartedActivity().getCharSequenceArrayExtra("phoneNumberList"))));
		slot(1).performClick();
		Intent chooser = host.getNextStartedActivity();
		CharSequence[] numbers = chooser.getCharSequenceArrayExtra("phoneNumberList");
		assertTrue(Arrays.asList("[222, 333]", "[333, 222]").contains(Arrays.toString(numbers)));

		PhoneChooserActivity picker = Robolectric.buildActivity(PhoneChooserActivity.class, chooser).setup().get();
		// Picking item 1 must call exactly numbers[1] and finish the picker.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		Intent call = host.getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + numbers[1], call.getDataString());
		assertTrue(picker.isFinishing());
	}

	@Test
	public void usedTimeWidgetShowsWholeMinutesOrTheRawValueWithCrossround() throws Exception {
		int id = widgets.createWidget(UsedTimeWidget.class, R.layout.ut_widget);
		// Each case gives crossround, the stored crossused and the expected text. 90000 ms and
		// 120000 ms both show 2, so milliseconds are rounded up to whole minutes; with crossround
		// the stored 3 is shown as is.
		for (Object[] c : new Object[][] {{false, 90000L, "2"}, {false, 120000L, "2"}, {true, 3L, "3"}}) {
			FlowSupport.prefs().edit().putBoolean("crossround", (Boolean) c[0]).commit();
			FlowSupport.fast().edit().putLong("crossused", (Long) c[1]).commit();
			FlowSupport.app().sendBroadcast(new Intent("zenlano.androidapps.calltimerop.action.usedtimechanged")
					.setClass(FlowSupport.app(), UsedTimeWidget.class));
			FlowSupport.runJob(1005, UsedTimeWidget.UpdateUsedTimeService.class, new Intent());
			assertEquals(c[2], ((TextView) widgets.getViewFor(id).findViewById(R.id.usedTime)).getText().toString());
		}
	}
}

/*
 * Tests how ended calls add billable time to the stored usage and how the balance notification
 * shows it. A call is simulated through EndCallService commands: ACTION_NAME 2 with the start time
 * and number, then 3 to end it. Billable milliseconds accumulate in "crossused" in
 * FlowSupport.fast(), and the settings read come from FlowSupport.prefs(). setUp enables counting,
 * sets a beginning balance of 10 and 125000 ms already used, and turns the used-time widget on.
 */
package zenlano.androidapps.calltimerop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;


import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BalanceFlowTest {

	@Before
	public void setUp() throws Exception {
		FlowSupport.freshJobs();
		// "crosscalls" turns counting on and "beginbalance" 10 is the balance the notification
		// subtracts from.
		FlowSupport.prefs().edit().putBoolean("crosscalls", true).putString("beginbalance", "10").commit();
		// Each test starts from 125000 ms of used time.
		FlowSupport.fast().edit().putLong("crossused", 125000).putBoolean("ut_widget_is_enable", true).commit();
	}

	/** One outgoing call dialed at start and ended now through EndCallService's commands. */
	private long call(long start) {
		ServiceController<EndCallService> c = Robolectric.buildService(EndCallService.class).create();
		// START_TIME fixes the call's start; the end is taken when the end command runs, so the
		// duration is measured against the real clock.
		c.withIntent(new Intent().putExtra("ACTION_NAME", 2).putExtra("START_TIME", start)
				.putExtra("sendPhoneNumber", "555")).startCommand(0, 1);
		c.withIntent(new Intent().putExtra("ACTION_NAME", 3)).startCommand(0, 2);
		c.destroy();
		// Returns the usage after the call, or -1 if nothing was stored.
		return FlowSupport.fast().getLong("crossused", -1);
	}

	@Test
	public void endedCallAddsItsBillableTimeAndTheNotificationShowsUsedAndBalance() throws Exception {
		ServiceController<EndCallService> c = Robolectric.buildService(EndCallService.class).create();
		NotificationManager nm = (NotificationManager) FlowSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		// 125000 ms (2 min 5 s) is shown as 3 used, and the balance is 10 - 3 = 7.
		assertEquals("Used time: 3, balance: 7",
				shown.get(shown.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		c.destroy();

		// A call of 61001 ms adds 62000, the next whole second above it.
		assertEquals(125000 + 62000, call(System.currentTimeMillis() - 61001));
		// Runs the used-time widget update as job 1005 after the call; the test passes if the job
		// completes without throwing.
		FlowSupport.runJob(1005, UsedTimeWidget.UpdateUsedTimeService.class, new Intent());
	}

	@Test
	public void usedTimeIsRoundedUpToTheSecondOrWholeMinutesWithCrossround() {
		// 1001 ms adds 2000.
		assertEquals(125000 + 2000, call(System.currentTimeMillis() - 1001));
		FlowSupport.prefs().edit().putBoolean("crossround", true).commit();
		// With "crossround" on, usage is reset to 3 and the next call of 61250 ms adds 2, whole
		// minutes rounded up.
		FlowSupport.fast().edit().putLong("crossused", 3).commit();
		assertEquals(3 + 2, call(System.currentTimeMillis() - 61250));
	}

	@Test
	public void withFreeHoursOnlyThePartInsideThemCounts() {
		long now = System.currentTimeMillis();
		// ZONE_OFFSET gives local wall time without daylight saving, and hour is its hour of day.
		long local = now + Calendar.getInstance().get(Calendar.ZONE_OFFSET);
		int hour = (int) (local % 86400000L / 3600000L);
		// Free from the last hour until this one began; the call began 30 s before that end.
		FlowSupport.prefs().edit().putString("crossfreefrom", "" + (hour + 23) % 24)
				.putString("crossfreeto", "" + (hour == 0 ? 24 : hour)).commit();
		// The call began 30 s before the free period ended, and its counted time is 31000 ms.
		assertEquals(125000 + 31000, call(now - local % 3600000L - 30000L));
		// The free period is moved two to three hours ahead, so a 30 s call made now lies outside
		// it and also adds 31000 ms.
		FlowSupport.prefs().edit().putString("crossfreefrom", "" + (hour + 2) % 24)
				.putString("crossfreeto", "" + (hour + 3) % 24).commit();
		assertEquals(125000 + 31000, call(now - 30000L));
	}
}

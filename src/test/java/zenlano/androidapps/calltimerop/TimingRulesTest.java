/*
 * Pins down the time arithmetic of EndCallService, the alert windows of CallNotificationScheduler
 * and prefix exclusion in NewContactFilter. The private EndCallService methods are called through
 * ReflectionHelpers. All times are epoch milliseconds. setUp forces the default zone to UTC, so
 * DAY0 plus whole hours gives local clock times. tearDown restores the earlier zone and calls
 * CallHost.destroyAll. timer writes its preferences before the service is built, and the DST test
 * changes the zone before calling timer.
 */
package zenlano.androidapps.calltimerop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.TimeZone;

import zenlano.androidapps.calltimerop.db.ExcludePrefixDb;

/** The rules the call jobs rest on: billing, allowed time, alert windows, prefix matching. */
@RunWith(RobolectricTestRunner.class)
public class TimingRulesTest {
	/**
	 * 86400000L makes the product a long; in int arithmetic 19000 days of milliseconds would
	 * overflow.
	 */
	static final long HOUR = 3600000L, MIN = 60000L, DAY0 = 19000 * 86400000L; // a UTC midnight
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Captured when the test instance is made, before setUp changes it, so tearDown can restore
	 * it.
	 */
	TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		CallHost.destroyAll();
	}

	/** A timer with a 30 minute balance, 12 minutes of it used, billed between the given hours. */
	private EndCallService timer(String from, String to) {
		// A 30 minute balance with 12 used leaves 18 minutes, the figure most allowed values below
		// start from.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("beginbalance", "30")
				.putString("crossfreefrom", from).putString("crossfreeto", to).commit();
		// crossused sits in the separate fastsavedprefs file and is in milliseconds unless
		// crossround is set.
		app.getSharedPreferences("fastsavedprefs", Context.MODE_PRIVATE).edit().putLong("crossused", 12 * MIN).commit();
		return CallHost.start(Robolectric.buildService(EndCallService.class).create()).get();
	}

	/**
	 * The call goes by reflection because the method is private. A rename of calculateCallDuration
	 * or adjustDuration fails only when the test runs, not at compile time.
	 */
	private long billed(EndCallService s, long begin, long end) {
		return ReflectionHelpers.callInstanceMethod(s, "calculateCallDuration",
				ClassParameter.from(long.class, begin), ClassParameter.from(long.class, end));
	}

	private long allowed(EndCallService s, long start) {
		return ReflectionHelpers.callInstanceMethod(s, "adjustDuration", ClassParameter.from(long.class, start));
	}

	@Test
	public void durationsOverTheWholeDay() {
		EndCallService s = timer("0", "24");
		// Billing keeps whole seconds and adds one: 61250 ms and 61000 ms both bill 62000.
		assertEquals(62000, billed(s, DAY0 + 1000, DAY0 + 62250));
		assertEquals(62000, billed(s, DAY0, DAY0 + 61000));
		// A span from the epoch to DAY0 bills nothing rather than its length.
		assertEquals(0, billed(s, 0, DAY0));
		// At 3:00 with the whole day billed, the allowed time is the 18 minutes left, 30 - 12.
		assertEquals(18 * MIN, allowed(s, DAY0 + 3 * HOUR));
	}

	@Test
	public void durationsWithFreeHours() {
		EndCallService s = timer("8", "18");
		// Only the part inside 8 to 18 is billed; a call after 18 falls in tomorrow's range.
		assertEquals(61000, billed(s, DAY0 + 17 * HOUR + 59 * MIN, DAY0 + 18 * HOUR + MIN));
		assertEquals(0, billed(s, DAY0 + 19 * HOUR, DAY0 + 19 * HOUR + 5 * MIN));
		// At 17:50 the result is the 10 minutes left to 18:00. At 7:00 it is the unbilled hour to
		// 8:00 plus the 18 minutes of balance.
		assertEquals(10 * MIN, allowed(s, DAY0 + 17 * HOUR + 50 * MIN));
		assertEquals(18 * MIN + HOUR, allowed(s, DAY0 + 7 * HOUR));

		EndCallService night = timer("22", "6");
		// A range of 22 to 6 wraps midnight. The call from 5:59:30 to 6:00:30 has 30 s inside the
		// range, billed as 30 + 1 = 31 s.
		assertEquals(31000, billed(night, DAY0 + 5 * HOUR + 59 * MIN + 30000, DAY0 + 6 * HOUR + 30000));
		// At 5:00 the range still runs an hour, so the 18 minutes of balance limit the call. At
		// 5:55 only 5 minutes remain before 6:00.
		assertEquals(18 * MIN, allowed(night, DAY0 + 5 * HOUR));
		assertEquals(5 * MIN, allowed(night, DAY0 + 5 * HOUR + 55 * MIN));
	}

	@Test
	public void freeHoursInDaylightSavingTime() {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		EndCallService s = timer("8", "18");
		long july = DAY0 + 182 * 24 * HOUR - 2 * HOUR; // a local midnight in summer time, UTC+2
		// Free hours follow local time, so the Berlin summer values match the UTC ones: 10 minutes
		// at 17:50, and 61000 for the call across 18:00.
		assertEquals(10 * MIN, allowed(s, july + 17 * HOUR + 50 * MIN));
		assertEquals(61000, billed(s, july + 17 * HOUR + 59 * MIN, july + 18 * HOUR + MIN));
	}

	@Test
	public void roundedUsedTimeIsInMinutes() {
		// With crossround the used time is saved in whole minutes.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("crossround", true)
				.putString("beginbalance", "30").commit();
		// With crossround, 12 means 12 minutes, so 30 - 12 again leaves 18 minutes.
		app.getSharedPreferences("fastsavedprefs", Context.MODE_PRIVATE).edit().putLong("crossused", 12).commit();
		EndCallService s = CallHost.start(Robolectric.buildService(EndCallService.class).create()).get();
		assertEquals(18 * MIN, allowed(s, DAY0));
	}

	/**
	 * Registers one counting observer, feeds each time left in milliseconds to dispatch in order,
	 * and returns how many alerts fired. The count sits in an array so the anonymous class can
	 * change it.
	 */
	private int alerts(CallNotificationScheduler hub, long... timeLeft) {
		final int[] count = { 0 };
		hub.register(new NotificationObserver() {
			public void onNotify(long elapsed) { count[0]++; }
			public int getSlot() { return 0; }
		});
		for (long t : timeLeft)
			hub.dispatch(t);
		return count[0];
	}

	@Test
	public void alertWindows() {
		// Traced: of 10001, 10000, 9001, 9000 and 51000 ms, only 10000 and 9001 lie in (9, 10]
		// seconds, giving 2 alerts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notificationwhen", "10").commit();
		// Once: while the time left is in (9, 10] seconds.
		assertEquals(2, alerts(new CallNotificationScheduler(), 10001, 10000, 9001, 9000, 51000));

		// Traced: 10000 and 130000 hit 10 and 10 + 120 seconds exactly. Of 69600 and 70600, only
		// one rounds to 70. 51000 and 111000 miss, so there are 3 alerts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("periodicnotification", true)
				.putString("notificationinterval", "60").putBoolean("autohangup", false).commit();
		// Periodic: when the rounded time left is when plus a multiple of the interval.
		assertEquals(3, alerts(new CallNotificationScheduler(), 10000, 51000, 69600, 70600, 111000, 130000));
	}

	private boolean timed(String number) {
		// Clearing the started services first keeps an earlier start from counting. A started
		// service afterwards is read as the number being timed.
		shadowOf(app).clearStartedServices();
		CallHost.start(Robolectric.buildService(NewContactFilter.class, new Intent().putExtra("sendPhoneNumber", number))
				.create().startCommand(0, 1));
		return shadowOf(app).getNextStartedService() != null;
	}

	@Test
	public void prefixMatching() {
		// The prefixes are written and the database is closed before any filter runs.
		ExcludePrefixDb excluded = new ExcludePrefixDb(app);
		excluded.open();
		excluded.insert("+44-20");
		excluded.insert("*31#");
		excluded.close();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("excludenumbernew", true).commit();
		// + * # are literal, - is dropped, and each entry is a prefix.
		assertFalse(timed("+442071234"));
		// Without the leading +, the entry +44-20 no longer matches, so the number is timed.
		assertTrue(timed("442071234"));
		assertFalse(timed("*31#5551234"));
		// The first character differs from *31#, so the prefix does not match.
		assertTrue(timed("131#5551234"));
		// A *...# code is never timed.
		assertFalse(timed("*100#"));
	}
}

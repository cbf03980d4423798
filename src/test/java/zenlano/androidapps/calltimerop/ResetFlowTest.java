/*
 * Drives the used-time reset through its entry points: boot and package-replace handling that
 * schedule a daily alarm, the update job queued by TotalUpdateJobIntent, and the older
 * TotalUpdateService. Each test starts with cross calls on, reset type 3 and 125000 of used time,
 * and with JobIntentService's cached enqueuers cleared so jobs land in this test's scheduler. A
 * reset is judged only by whether crossused ends at 0 or stays at 125000.
 */
package zenlano.androidapps.calltimerop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Calendar;

import zenlano.androidapps.calltimerop.utils.WakeLockHolder;

@RunWith(RobolectricTestRunner.class)
public class ResetFlowTest {

	/**
	 * Shadow of this test's AlarmManager, used to find and fire the alarm that boot handling
	 * scheduled.
	 */
	private final ShadowAlarmManager alarms = shadowOf(
			(AlarmManager) FlowSupport.app().getSystemService(Context.ALARM_SERVICE));

	@Before
	public void setUp() throws Exception {
		// Must come before any enqueue, or jobs would go to an earlier test's JobScheduler.
		FlowSupport.freshJobs();
		FlowSupport.prefs().edit().putBoolean("crosscalls", true).putString("resettype", "3").commit();
		FlowSupport.fast().edit().putLong("crossused", 125000).commit();
	}

	/** The daily alarm, fired as the host fires it, reaches TotalUpdateJobIntent through its receiver. */
	private void fireDailyAlarm() throws Exception {
		// Takes the earliest scheduled alarm, which must repeat once a day.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		alarms.fireAlarm(alarm);
		// TotalUpdateJobIntent must have been queued under job id 1000; runJob fails otherwise.
		FlowSupport.runJob(1000, TotalUpdateJobIntent.class, new Intent());
	}

	private long resetWith(String type, String day) throws Exception {
		FlowSupport.prefs().edit().putString("resettype", type).putString("resettimerday", day).commit();
		TotalUpdateJobIntent.startUpdate(FlowSupport.app(), new Intent());
		FlowSupport.runJob(1000, TotalUpdateJobIntent.class, new Intent());
		// Read before 125000 is restored, so each call in resetTypesAndDays starts from the same
		// used time.
		long used = FlowSupport.fast().getLong("crossused", -1);
		FlowSupport.fast().edit().putLong("crossused", 125000).commit();
		return used;
	}

	@Test
	public void afterBootAndPackageReplaceTheDailyAlarmResetsUsedTime() throws Exception {
		FlowSupport.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling delivers the broadcast to its receiver, which must have started BootService.
		shadowOf(Looper.getMainLooper()).idle();
		FlowSupport.runStarted(BootService.class);
		assertTrue(FlowSupport.fast().getBoolean("bootrunned", false));
		fireDailyAlarm();
		assertEquals(0, FlowSupport.fast().getLong("crossused", -1));

		FlowSupport.fast().edit().putLong("crossused", 125000).putBoolean("bootrunned", false).commit();
		FlowSupport.app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		// No idle is needed here because runJob idles the main looper itself; the package-replaced
		// path goes through BootJobIntent under job id 1001.
		FlowSupport.runJob(1001, BootJobIntent.class, new Intent());
		assertTrue(FlowSupport.fast().getBoolean("bootrunned", false));
		fireDailyAlarm();
		assertEquals(0, FlowSupport.fast().getLong("crossused", -1));
	}

	@Test
	public void resetTypesAndDays() throws Exception {
		Calendar today = Calendar.getInstance();
		String day = "" + today.get(Calendar.DAY_OF_MONTH);
		// day % 28 + 1 never equals day and stays within 1..28, so it is valid in every month: day
		// 5 gives 6, day 28 gives 1, day 31 gives 4.
		String otherDay = "" + (today.get(Calendar.DAY_OF_MONTH) % 28 + 1);
		assertEquals(0, resetWith("3", "1"));
		// Type 3 resets whatever the day; type 1 resets only when resettimerday is today's day of
		// month; type 2 only on a Sunday; type 4 never through the job.
		assertEquals(0, resetWith("1", day));
		assertEquals(125000, resetWith("1", otherDay));
		assertEquals(today.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 0 : 125000, resetWith("2", "1"));
		assertEquals(125000, resetWith("4", day));
		FlowSupport.prefs().edit().putBoolean("crosscalls", false).putBoolean("countsummary", true).commit();
		// With cross calls off, the count summary alone still makes the job reset; with both off,
		// the used time is left alone.
		assertEquals(0, resetWith("3", "1"));
		FlowSupport.prefs().edit().putBoolean("countsummary", false).commit();
		assertEquals(125000, resetWith("3", "1"));
	}

	/** Two intents queued at once: the wake lock is held until the second one is done. */
	private static void holdsTheWakeLockForEachQueuedIntent(IntentService service) throws Exception {
		Field f = IntentService.class.getDeclaredField("mServiceLooper");
		f.setAccessible(true);
		Looper worker = (Looper) f.get(service);
		// Pausing the IntentService worker looper lets both start commands queue before either is
		// handled.
		shadowOf(worker).pause();
		service.onStartCommand(new Intent(), 0, 1);
		service.onStartCommand(new Intent(), 0, 2);
		PowerManager.WakeLock lock = WakeLockHolder.getWakeLock(service);
		// After the first intent is handled the second is still waiting, so the lock stays held.
		shadowOf(worker).runOneTask();
		assertTrue(lock.isHeld());
		shadowOf(worker).runOneTask();
		assertFalse(lock.isHeld());
	}

	@Test
	public void queuedIntentsKeepTheWakeLock() throws Exception {
		holdsTheWakeLockForEachQueuedIntent(Robolectric.buildService(BootService.class).create().get());
		holdsTheWakeLockForEachQueuedIntent(Robolectric.buildService(NewContactFilter.class).create().get());
	}

	@Test
	public void theOlderServiceResetsTheSameWayWhenStarted() throws Exception {
		// Started directly rather than queued, yet it must give the same zero as the job.
		FlowSupport.app().startService(new Intent(FlowSupport.app(), TotalUpdateService.class));
		FlowSupport.runStarted(TotalUpdateService.class);
		assertEquals(0, FlowSupport.fast().getLong("crossused", -1));
	}
}

/*
 * Checks the call summary screen and the two ways it is reached: a direct AdPresenter.show, or a
 * phone state broadcast to MonitorStateReceiver. Both must start SumMedActivity, which shows the
 * contact, the balance and the cached ad if there is one. The tests share process-wide singletons,
 * namely AdCacheRegistry's cached ad and AdManager's summary flag. clear therefore resets both
 * before and after each test and stops the local HTTP server. summary() consumes one started
 * intent, checks that it names SumMedActivity and builds the activity from it, so started intents
 * are read in order.
 */
package zenlano.androidapps.calltimerop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;

import zenlano.androidapps.calltimerop.ads.AdCacheRegistry;
import zenlano.androidapps.calltimerop.ads.AdHolder;
import zenlano.androidapps.calltimerop.ads.AdManager;
import zenlano.androidapps.calltimerop.ads.AdPresenter;
import zenlano.androidapps.calltimerop.ads.MonitorStateReceiver;
import zenlano.androidapps.calltimerop.config.ConfigManager;

@RunWith(RobolectricTestRunner.class)
public class SummaryAdsFlowTest {

	/**
	 * The application shadow queues every started intent, and getNextStartedActivity takes them
	 * off one at a time, giving null when none is left.
	 */
	private final ShadowApplication host = shadowOf(FlowSupport.app());
	private HttpServer server;

	@Before
	@After
	public void clear() {
		// Only the remote config test sets server; stop(0) ends it without waiting for open
		// exchanges.
		if (server != null) server.stop(0);
		// Without these resets, a cached ad or summary flag left by one test would change the
		// layout of the next test's summary.
		AdCacheRegistry.getInstance().setCachedAd(null);
		AdManager.getInstance().setSummaryVisible(false);
	}

	private SumMedActivity summary() {
		Intent started = host.getNextStartedActivity();
		assertEquals(SumMedActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(SumMedActivity.class, started).setup().get();
	}

	private String text(SumMedActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The layout's buttons: 0 is Balance (onConfigClick), 1 is Dial (onDialClick). */
	private void press(SumMedActivity a, int button) {
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.tViewBL).getParent()).getChildAt(2)).getChildAt(button).performClick();
	}

	/**
	 * The first idle lets the balance dialog show before getLatestDialog reads it. The second lets
	 * the confirmed value be saved and displayed.
	 */
	private void setBalance(SumMedActivity a, String typed) {
		press(a, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editBeginBalance)).setText(typed);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void summaryShowsBalanceAndContactTakesABalanceAndRedials() {
		// The summary for Ann at 555 shows 7 as the balance and 10 as the begin balance, which
		// means 3 are used.
		new AdPresenter().show("555", "Ann", 7, 10, false);
		SumMedActivity a = summary();
		assertEquals("Ann\n555", text(a, R.id.tViewContact));
		assertEquals("Balance: 7\nBegin balance: 10", text(a, R.id.tViewBL));
		// With no ad cached, the ad container stays empty.
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.lLayoutAd)).getChildCount());

		// A begin balance of 25 keeps the 3 already used, so the balance reads 25 - 3 = 22; it
		// also switches countsummary on.
		setBalance(a, "25");
		assertEquals("25", FlowSupport.prefs().getString("beginbalance", null));
		assertTrue(FlowSupport.prefs().getBoolean("countsummary", false));
		assertEquals("Balance: 22\nBegin balance: 25", text(a, R.id.tViewBL));
		// A negative begin balance is rejected, and the saved value stays 25.
		setBalance(a, "-5");
		assertEquals("25", FlowSupport.prefs().getString("beginbalance", null));

		// Without CALL_PHONE the dial button starts nothing. Once the permission is granted, it
		// places ACTION_CALL to the contact's number.
		press(a, 1);
		assertNull(host.getNextStartedActivity());
		host.grantPermissions(Manifest.permission.CALL_PHONE);
		press(a, 1);
		Intent call = host.getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:555", call.getDataString());
	}

	private void phoneState(String state) {
		// The explicit class delivers the broadcast straight to MonitorStateReceiver. Idling the
		// main looper for six seconds of its clock then runs any delayed work the receiver posted.
		FlowSupport.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.setClass(FlowSupport.app(), MonitorStateReceiver.class)
				.putExtra(TelephonyManager.EXTRA_STATE, state));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
	}

	@Test
	public void phoneStateRunsTheAdPathWithTheRemoteConfig() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the config
		// URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/rc.json", ex -> {
			// The body sets callTypeInt to 2, the value the test waits for after the idle
			// broadcast.
			byte[] body = "{\"optionInt\":3,\"callTypeInt\":2}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// Resets ConfigManager's private initialized flag by reflection, so the singleton counts
		// as not loaded and reads the URL set next.
		Field initialized = ConfigManager.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.set(ConfigManager.getInstance(), false);
		// configUrl is static, so this value stays set for any later test in the same process.
		AdController.configUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/rc.json";
		AdView ad = new AdView(FlowSupport.app());
		// The ad is cached before any summary opens, so the summary can take this exact AdView.
		AdCacheRegistry.getInstance().setCachedAd(new AdHolder(ad, 4));

		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(SumMedActivity.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
		// The config arrives asynchronously, so this polls up to 100 times 50 ms, about five
		// seconds, for callTypeInt to reach 2. If it never does, the loop simply ends and the
		// asserts below fail.
		for (int i = 0; i < 100 && ConfigManager.getInstance().getInt("callTypeInt") != 2; i++) {
			Thread.sleep(50);
		}
		// With the config loaded, OFFHOOK must leave MonitorStateReceiver enabled and start a
		// summary whose first ad child is the cached AdView itself.
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, FlowSupport.app().getPackageManager()
				.getComponentEnabledSetting(new ComponentName(FlowSupport.app(), MonitorStateReceiver.class)));
		SumMedActivity a = summary();
		assertSame(ad, ((ViewGroup) a.findViewById(R.id.lLayoutAd)).getChildAt(0));
	}
}

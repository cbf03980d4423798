/*
 * Exercises each job of the call timer from the broadcast, service or screen that starts it to
 * what the user sees: notifications, vibration, hang-ups, redials and summaries. Calls are
 * simulated with shadow telephony state and broadcasts, and CallHost.startNext starts each service
 * the app queued, in order, as Android would. Every test uses a 30 s limit and counts hang-ups
 * through CallHost.EndingTelecom. The static counter and the DialerState singleton are reset in
 * setUp, and every started service is destroyed in tearDown.
 */
package zenlano.androidapps.calltimerop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Process;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

import zenlano.androidapps.calltimerop.db.BlockedNumbersTable;
import zenlano.androidapps.calltimerop.db.ExcludedNumbersDb;
import zenlano.androidapps.calltimerop.intermod.DefaultDLChangedReceiver;
import zenlano.androidapps.calltimerop.intermod.DialerState;
import zenlano.androidapps.calltimerop.utils.NotificationHelper;
import zenlano.androidapps.calltimerop.utils.NutiService;

/** Each job of the call timer, from the entry point the manifest declares to its result. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallHost.EndingTelecom.class)
public class CallJobsTest {
	/** Makes the app's System.currentTimeMillis() follow the looper clock. */
	static final String APP_CLOCK = "zenlano.androidapps.calltimerop";

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

	@Before
	public void setUp() {
		// The counter is static, so it would otherwise carry hang-ups over from the previous test.
		CallHost.EndingTelecom.ended = 0;
		// DialerState is a singleton that outlives each test, so its speaker and support flags are
		// set back here.
		DialerState.getInstance().setSpeakerOn(false);
		DialerState.getInstance().setSupported(false); // incoming calls untimed, as by default
		// Granted up front; the hang-up tests count endCall through CallHost.EndingTelecom.
		shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
		// The time limit for every timed call is 0 min 30 s.
		prefs.edit().putString("minutes", "0").putString("seconds", "30").commit();
	}

	@After
	public void tearDown() {
		// Destroys every service started through CallHost so none keeps a timer running into the
		// next test.
		CallHost.destroyAll();
	}

	/** An outgoing call as Android 9+ reports it: NEW_OUTGOING_CALL, then off-hook with the number (READ_CALL_LOG). */
	private ServiceController<EndCallService> dial(String number) {
		CallHost.broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
		phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, number);
		// The app must start NewContactFilter first and then EndCallService; startNext fails the
		// test if it starts anything else.
		CallHost.startNext(NewContactFilter.class);
		return CallHost.startNext(EndCallService.class);
	}

	private String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private String helperText() {
		// Reads the text of the notification NotificationHelper posted under id
		// R.anim.abc_fade_out.
		return text(shadowOf(NotificationHelper.getNotificationManager()).getNotification(R.anim.abc_fade_out));
	}

	@Test
	public void outgoingCallIsTimedAlertedHungUpAndStopsOnIdle() throws Exception {
		prefs.edit().putString("notification_type", "vibration").commit();
		ServiceController<EndCallService> call = dial("5551234");
		// EndCallService starts nothing further while timing an outgoing call.
		assertNull(shadowOf(app).getNextStartedService());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Right after dialing, 30 s shows as "0 : 29", counted from dialing because precise mode
		// is off.
		assertEquals("Time left - 0 : 29 from dialing", text(shadowOf(nm).getAllNotifications().get(0)));

		// After 21 s, with 9 s left, the vibration alert fires; the wait covers a vibration
		// started off the main looper.
		CallHost.advance(21);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		CallHost.await(() -> shadowOf(vibrator).getMilliseconds() > 0);
		// The alert vibrates once for 1000 ms, and the warning text replaces the countdown; no
		// hang-up yet.
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());
		assertEquals("The call will be ended soon", helperText());
		assertEquals(0, CallHost.EndingTelecom.ended);

		CallHost.advance(10);
		// By 31 s the call has been ended exactly once.
		assertEquals(1, CallHost.EndingTelecom.ended);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// The idle call state reaches the service, which stops itself.
		assertTrue(shadowOf(call.get()).isStoppedBySelf());
	}

	@Test
	@Config(instrumentedPackages = APP_CLOCK)
	public void preciseModeCountsFromTheAnswer() {
		prefs.edit().putBoolean("precisemode", true).commit();
		ServiceController<EndCallService> call = dial("5551234");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Time left - 0 : 29 from answer", text(shadowOf(nm).getAllNotifications().get(0)));
		CallHost.advance(10);
		CallHost.broadcast(new Intent("android.intent.action.PRECISE_CALL_STATE").putExtra("foreground_state", 1));
		// The precise-state broadcast starts PhoneStateService, which queues a command for
		// EndCallService; that command is delivered to the running timer.
		CallHost.startNext(PhoneStateService.class);
		call.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// The hang-up comes 29 s after the answer, 39 s after dialing, not at 28 s.
		CallHost.advance(28);
		assertEquals(0, CallHost.EndingTelecom.ended);
		CallHost.advance(1);
		assertEquals(1, CallHost.EndingTelecom.ended);
	}

	@Test
	@Config(instrumentedPackages = APP_CLOCK)
	public void endedCallOpensTheSummaryWithNumberAndBalance() {
		// Contact 7 with lookup key lk7 in group 0; READ_CONTACTS lets the summary show the
		// contact name.
		CallHost.contacts().add("5551234", 7, "lk7", 0);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		// The summary screen is on and the beginning balance is 30.
		prefs.edit().putString("beginbalance", "30").putBoolean("countsummary", true).commit();
		dial("5551234");
		CallHost.advance(5);
		phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
		// Destroying the service after the idle state is what opens the summary activity.
		CallHost.destroyAll();
		Intent shown = shadowOf(app).getNextStartedActivity();
		SumMedActivity summary = Robolectric.buildActivity(SumMedActivity.class, shown).setup().get();
		assertEquals("Contact 7\n5551234", ((TextView) summary.findViewById(R.id.tViewContact)).getText().toString());
		// The 5 s call costs 1, so the balance shows 29 against a beginning balance of 30.
		assertEquals("Balance: 29\nBegin balance: 30", ((TextView) summary.findViewById(R.id.tViewBL)).getText().toString());
	}

	@Test
	public void tappingTheNotificationCancelsTheTiming() {
		ServiceController<EndCallService> call = dial("5551234");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent tap = shadowOf(nm).getAllNotifications().get(0).contentIntent;
		// Delivers the notification's tap intent to the running service as its next command.
		call.withIntent(shadowOf(tap).getSavedIntent()).startCommand(0, 2);
		assertTrue(shadowOf(call.get()).isStoppedBySelf());
		assertEquals("Timer canceled for this call", helperText());
		CallHost.advance(31);
		// Cancelled timing never hangs up, even past the 30 s limit.
		assertEquals(0, CallHost.EndingTelecom.ended);
	}

	@Test
	public void hangUpAtTheLimitRedialsTheNumber() {
		// CALL_PHONE is needed for the redial, which is started as an ACTION_CALL activity.
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		// With the "three" setting, at least 3000 ms pass between the start of the call and the
		// redial.
		prefs.edit().putString("redial_setting", "three").commit();
		ServiceController<EndCallService> call = dial("5551234");
		long start = System.currentTimeMillis();
		CallHost.advance(30);
		assertEquals(1, CallHost.EndingTelecom.ended);
		Intent redial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, redial.getAction());
		assertEquals("tel:5551234", redial.getDataString());
		assertTrue(System.currentTimeMillis() - start >= 3000);
		// After redialing, the service is still running.
		assertFalse(shadowOf(call.get()).isStoppedBySelf());
	}

	private void phoneState(int state, String extra, String number) {
		// The shadow state is set before the broadcast, so code reading getCallState while
		// handling it sees the new state.
		shadowOf(phone).setCallState(state);
		CallHost.broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, extra).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
	}

	/** An incoming call with incoming timing on, rung and answered. */
	private ServiceController<EndCallService> answerIncoming() {
		// Incoming timing is on; setUp left DialerState unsupported, which the reset below makes
		// the app re-read.
		prefs.edit().putBoolean("incomingcall", true).commit();
		// As in a fresh process: the gates read the settings again.
		ReflectionHelpers.setField(DialerState.getInstance(), "supportChecked", false);
		ReflectionHelpers.setField(DialerState.getInstance(), "precisionChecked", false);

		phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "5559876");
		// A ringing call starts IncomingContactFilter and then EndCallService.
		CallHost.startNext(IncomingContactFilter.class);
		ServiceController<EndCallService> call = CallHost.startNext(EndCallService.class);
		phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		// Going off-hook queues command 7 for the timer; it is handed to the running
		// EndCallService, which starts timing from the answer.
		Intent offhook = shadowOf(app).getNextStartedService();
		assertEquals(7, offhook.getIntExtra("ACTION_NAME", 0));
		call.withIntent(offhook).startCommand(0, 2);
		CallHost.idle();
		return call;
	}

	@Test
	public void answeredIncomingCallIsTimedAndHungUp() {
		ServiceController<EndCallService> call = answerIncoming();
		// The hang-up falls 29 s after the answer, not at 28 s.
		CallHost.advance(28);
		assertEquals(0, CallHost.EndingTelecom.ended);
		CallHost.advance(1);
		assertEquals(1, CallHost.EndingTelecom.ended);

		phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
		// The idle state queues command 3, the same end command BalanceFlowTest sends, and the
		// service stops itself.
		assertEquals(3, shadowOf(app).getNextStartedService().getIntExtra("ACTION_NAME", 0));
		assertTrue(shadowOf(call.get()).isStoppedBySelf());
	}

	@Test
	public void incomingCallIsNotHungUpWithAutoHangUpOff() {
		// With auto hang-up off, the notification text says the call won't be ended and no hang-up
		// happens even after 40 s.
		prefs.edit().putBoolean("autohangup", false).commit();
		answerIncoming();
		assertEquals(app.getString(R.string.notification_not_hangup), text(shadowOf(
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0)));
		CallHost.advance(40);
		assertEquals(0, CallHost.EndingTelecom.ended);
	}

	@Test
	public void idleAndPreciseStateReachTheServicesFromTheBackground() {
		// As Android 8+ does for an app in the background, a plain service start is refused.
		Context background = new ContextWrapper(app) {
			@Override
			public ComponentName startService(Intent service) {
				throw new IllegalStateException("Not allowed to start service " + service);
			}
		};
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		new PhoneStateReceiver().onReceive(background, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		// The idle state still reaches EndCallService with end command 3.
		assertEquals(3, shadowOf(app).getNextStartedService().getIntExtra("ACTION_NAME", 0));
		new PhoneSateReceiver5().onReceive(background, new Intent("android.intent.action.PRECISE_CALL_STATE"));
		// PhoneStateService is started and has posted a foreground notification.
		assertNotNull(shadowOf(CallHost.startNext(PhoneStateService.class).get()).getLastForegroundNotification());
	}

	@Test
	public void callToAnExcludedGroupMemberIsNotTimed() throws Exception {
		// Contact 7 is in group 42, the group the settings exclude.
		CallHost.contacts().add("5551234", 7, "lk7", 42);
		prefs.edit().putBoolean("excludegroup", true).putLong("excludedGroupId", 42).commit();
		ServiceController<EndCallService> call = dial("5551234");
		// Advances one second per round until the service stops itself, since the group lookup may
		// finish off the main looper.
		CallHost.await(() -> { CallHost.advance(1); return shadowOf(call.get()).isStoppedBySelf(); });
		assertTrue(shadowOf(call.get()).isStoppedBySelf());
		assertEquals("Timer canceled for this call", helperText());
		// An excluded call shows the cancelled text and is never hung up.
		assertEquals(0, CallHost.EndingTelecom.ended);
	}

	@Test
	public void preciseCallStateAndDialerHangUpActionReachTheTimer() {
		prefs.edit().putBoolean("precisemode", true).commit();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		CallHost.broadcast(new Intent("android.intent.action.PRECISE_CALL_STATE").putExtra("foreground_state", 1));
		CallHost.startNext(PhoneStateService.class);
		// Off-hook with foreground state 1 in precise mode makes PhoneStateService send command 11
		// to the timer.
		assertEquals(11, shadowOf(app).getNextStartedService().getIntExtra("ACTION_NAME", 0));

		Locale locale = Locale.getDefault();
		// The default locale is English only while the dialer notification is posted and is
		// restored in finally, so later tests keep theirs.
		Locale.setDefault(Locale.ENGLISH);
		try {
			// com.dialer is the default dialer, the package the notification below is posted from.
			shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE)).setDefaultDialerPackage("com.dialer");
			PendingIntent hangUp = PendingIntent.getBroadcast(app, 0, new Intent("hang.up"), PendingIntent.FLAG_IMMUTABLE);
			Notification n = new Notification.Builder(app, "default")
					.addAction(new Notification.Action.Builder(null, "Hang up", hangUp).build()).build();
			// A notification from the default dialer with a "Hang up" action is posted to
			// NutiService.
			CallHost.start(Robolectric.buildService(NutiService.class).create()).get().onNotificationPosted(new StatusBarNotification(
					"com.dialer", "com.dialer", 1, null, 0, 0, n, Process.myUserHandle(), null, 0));
		} finally {
			Locale.setDefault(locale);
		}
		Intent handed = shadowOf(app).getNextStartedService();
		assertEquals(11, handed.getIntExtra("ACTION_NAME", 0));
		// Command 11 carries the dialer's pending intent in the "callbundleextra" bundle under
		// "parcelpending".
		Bundle b = handed.getBundleExtra("callbundleextra");
		assertNotNull(b.getParcelable("parcelpending"));

		CallHost.broadcast(new Intent(TelecomManager.ACTION_DEFAULT_DIALER_CHANGED)
				.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, app.getPackageName()));
		// When this app becomes the default dialer, DialerState is muted and precise mode stays
		// on.
		assertTrue(ReflectionHelpers.<Boolean>getField(DialerState.getInstance(), "muted"));
		assertTrue(prefs.getBoolean("precisemode", false));
		CallHost.broadcast(new Intent(TelecomManager.ACTION_DEFAULT_DIALER_CHANGED)
				.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, "com.dialer"));
		// The default of true means only a stored false passes: precise mode is turned off when
		// another dialer takes over.
		assertFalse(prefs.getBoolean("precisemode", true));
	}

	@Test
	public void olderFilterServicesAskTheTimer() {
		CallHost.contacts().add("5551234", 7, "lk7", 0);
		BlockedNumbersTable blocked = new BlockedNumbersTable(app);
		// The table helper is opened and closed before the row is written straight into
		// calltimer.db.
		blocked.open();
		blocked.close();
		ContentValues row = new ContentValues();
		row.put("_id", 7);
		// Id 7 and lookup key lk7 match the contact added above.
		row.put("lookupkey", "lk7");
		app.openOrCreateDatabase("calltimer.db", 0, null).insert("blocked_numbers", null, row);

		Intent number = new Intent().putExtra("sendPhoneNumber", "5551234");
		// ContactFilterService asks EndCallService to time the number with command 2, the same
		// start command BalanceFlowTest sends.
		CallHost.start(Robolectric.buildService(ContactFilterService.class, number).create().startCommand(0, 1));
		Intent asked = shadowOf(app).getNextStartedService();
		assertEquals(EndCallService.class.getName(), asked.getComponent().getClassName());
		assertEquals(2, asked.getIntExtra("ACTION_NAME", 0));

		// ExcludeFilterService answers the same number with the same command 2.
		CallHost.start(Robolectric.buildService(ExcludeFilterService.class, number).create().startCommand(0, 1));
		assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra("ACTION_NAME", 0));
	}

	@Test
	public void cantHangUpNoticeReachesItsReceiver() throws Exception {
		// CallEnder posts it on Android 8.1 and older, when the telephony service refuses.
		ReflectionHelpers.callInstanceMethod(new CallEnder(), "notifyCantHangUp");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(4);
		// Sending the notice's first action removes it and stops EndCallService.
		n.actions[0].actionIntent.send();
		CallHost.idle();
		assertNull(shadowOf(nm).getNotification(4));
		assertEquals(EndCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void prefixAddedOnItsScreenSelectsTheTimedNumbers() {
		// The provider is registered before the screen starts, so the screen's contact queries
		// reach it.
		CallHost.contacts();
		IncludePrefixActivity screen = Robolectric.buildActivity(IncludePrefixActivity.class).setup().get();
		// Idles so the screen's loading work finishes before typing.
		CallHost.idle();
		((EditText) screen.findViewById(R.id.wildCharTxt)).setText("+1-555");
		// Adding the prefix "+1-555" stores it in ExcludedNumbersDb.
		screen.findViewById(R.id.addWCbtn).performClick();
		ExcludedNumbersDb db = new ExcludedNumbersDb(app);
		db.open();
		assertTrue(db.contains("+1-555"));
		db.close();

		// With this setting on, only numbers matching a stored prefix are timed; dial asserts that
		// +15551234 reaches EndCallService.
		prefs.edit().putBoolean("speccontactwchar", true).commit();
		dial("+15551234");
		// The first call ends.
		phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
		// Drops the end command queued by the idle state, so the next checks see only what the
		// second call starts.
		shadowOf(app).clearStartedServices();
		phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, "+15561234");
		CallHost.startNext(NewContactFilter.class);
		// +15561234 matches no stored prefix, so no timer is started.
		assertNull(shadowOf(app).getNextStartedService());
		// The lookup that found no contact closed its cursor.
		assertTrue(CallHost.Contacts.lastLookup.isClosed());
	}
}

/*
 * Exercises the actions behind the main settings screen of CallTimerActivity: the share and
 * debug-mail intents, the privacy and battery dialogs, the count summary, the excluded contacts
 * group, and the volume and vibration sliders. setUp installs the contacts provider, stores 125000
 * of used time, grants CALL_PHONE and builds the activity, whose PrefsFragment sits in the content
 * container. click() and slide() drive preferences as a user would, and the main looper is idled
 * so posted work, dialogs and started activities can be checked.
 */
package zenlano.androidapps.calltimerop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import zenlano.androidapps.calltimerop.preference.SeekBarPreference;

@RunWith(RobolectricTestRunner.class)
public class SettingsActionsTest {

	private final ShadowApplication host = shadowOf(FlowSupport.app());
	private ActivityController<CallTimerActivity> screen;
	private PrefsFragment settings;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Installed before the activity starts, so any contact query the screen makes reaches the
		// in-memory provider.
		FlowSupport.Contacts.install();
		FlowSupport.fast().edit().putLong("crossused", 125000).commit();
		host.grantPermissions(Manifest.permission.CALL_PHONE);
		screen = Robolectric.buildActivity(CallTimerActivity.class).setup();
		// The settings must be the fragment in android.R.id.content, or the cast fails.
		settings = (PrefsFragment) screen.get().getFragmentManager().findFragmentById(android.R.id.content);
	}

	private Preference click(String key) {
		Preference p = settings.findPreference(key);
		// performClick needs the owning PreferenceScreen; idling afterwards lets dialogs and
		// started activities appear.
		p.performClick(settings.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		return p;
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static SeekBar seekBar(View v) {
		// Depth-first: children are searched in order before the view itself, and null comes back
		// when no SeekBar is found.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			SeekBar s = seekBar(((ViewGroup) v).getChildAt(i));
			if (s != null) return s;
		}
		return v instanceof SeekBar ? (SeekBar) v : null;
	}

	/** Moves the slider of the preference's dialog as a touch does. */
	private static void slide(SeekBarPreference p, int to) {
		// Calls the listener directly with fromUser true, as a touch would report it.
		p.onProgressChanged(seekBar(p.getDialog().getWindow().getDecorView()), to, true);
	}

	@Test
	public void shareDebugInfoPrivacyAndBatteryDialogs() {
		// The first launch sets firstapprun and schedules an alarm whose PendingIntent targets
		// TotalUpdateReceiver.
		assertTrue(FlowSupport.fast().getBoolean("firstapprun", false));
		AlarmManager am = (AlarmManager) FlowSupport.app().getSystemService(Context.ALARM_SERVICE);
		assertEquals(TotalUpdateReceiver.class.getName(), shadowOf(shadowOf(am).peekNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());

		click(PrefKeys.sendSmsKey);
		Intent sms = host.getNextStartedActivity();
		// The share entry opens an sms: intent whose body names the app package.
		assertEquals("sms:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("zenlano.androidapps.calltimerop"));

		click("senddebug");
		Intent chooser = host.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		// The debug mail goes through a chooser that wraps a message/rfc822 intent with the client
		// info block in its text.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("===== BEGIN OF CLIENT INFO"));

		click("privacypolicy");
		assertTrue(dialog().isShowing());
		assertEquals(settings.getString(R.string.app_name), shadowOf(dialog()).getTitle().toString());

		// Request code 6 with empty results makes the fragment show the keep-standby dialog; its
		// negative button then opens the battery optimisation request for this package.
		settings.onRequestPermissionsResult(6, new String[0], new int[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(settings.getString(R.string.keep_standby_title), shadowOf(dialog()).getTitle().toString());
		dialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent battery = host.getNextStartedActivity();
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
		assertEquals("package:zenlano.androidapps.calltimerop", battery.getDataString());
	}

	@Test
	public void countSummaryAsksTheBeginBalanceAndShowsUsedAndBalance() {
		click("countsummary");
		((EditText) dialog().findViewById(R.id.editBeginBalance)).setText("15");
		dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("15", FlowSupport.prefs().getString("beginbalance", null));
		// The summary fits crossused in milliseconds and the balance in minutes: 125000 ms is 2
		// min 5 s, and 15 min less that is 12 min 55 s; seconds are not zero-padded.
		assertEquals("Used time: 2 : 5\nBalance: 12 : 55", settings.findPreference("countsummary").getSummary().toString());
	}

	@Test
	public void excludeGroupIsFoundOrCreatedInTheContacts() {
		click("excludegroup");
		// The first click creates the group through the contacts provider and stores its row id,
		// which is above 0.
		long id = FlowSupport.prefs().getLong("excludedGroupId", 0);
		assertTrue(id > 0);
		click("excludegroup");
		// Pausing and resuming must not recheck the box that the second click cleared.
		screen.pause().resume();
		assertFalse(((CheckBoxPreference) settings.findPreference("excludegroup")).isChecked());
		click("excludegroup");
		// The third click finds the existing group instead of inserting another, so the stored id
		// is unchanged.
		assertEquals(id, FlowSupport.prefs().getLong("excludedGroupId", 0));
	}

	@Test
	public void debugInfoReadyAfterTheScreenIsGoneIsDropped() {
		settings.findPreference("senddebug").performClick(settings.getPreferenceScreen());
		// The screen is destroyed before the looper runs, so the collected debug info arrives
		// after the screen is gone and no mail activity is started.
		screen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, host.getNextStartedActivity());
	}

	@Test
	public void seekBarsPreviewVolumeAndVibration() {
		AudioManager audio = (AudioManager) FlowSupport.app().getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		// Gives the default notification sound a length of 1000 ms, so its preview can end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FlowSupport.app(),
				Uri.parse("content://settings/system/notification_sound")), new ShadowMediaPlayer.MediaInfo(1000, 0));
		SeekBarPreference volume = (SeekBarPreference) click("soundvolume");
		slide(volume, 4);
		// During a preview, STREAM_MUSIC is raised from the stored 1 to its maximum.
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The next position stops the first preview, so its end can't give the volume back early.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		slide(volume, 3);
		// 600 ms later the first preview's 1000 ms have passed, yet the volume stays raised
		// because the second preview is still playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Another 1000 ms ends the second preview, and the volume goes back to 1.
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// A sound that can't be played gives the volume back at once.
		FlowSupport.prefs().edit().putString("soundconfig", "content://media/missing").commit();
		slide(volume, 5);
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		slide((SeekBarPreference) click("viberationduration"), 7);
		// Slider position 7 gives a vibration of 1400 ms.
		assertEquals(1400, shadowOf((Vibrator) FlowSupport.app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}
}

/*
 * Builds the app's settings screen from an XML resource, wires click handlers onto several
 * entries, and reacts to stored preference changes by switching broadcast-receiver components on
 * or off through PackageManager and passing the new state to the AdManager and DialerState
 * singletons. onCreate reads cached values from the default preferences and from a second file,
 * "fastsavedprefs", registers a daily repeating alarm once per install, and starts a chain of
 * runtime permission requests. onResume refreshes checkboxes and summaries before registering the
 * change listener, and onPause removes it. The fields incomingCallEnabled and incomingBefore carry
 * the incoming-call choice across start/stop toggles, and suppressIncomingToggle lets
 * applyStartStop write the incoming key without applyIncoming acting on it. Two AsyncTasks do
 * background work: one gathers debug logs for an email share, the other finds or creates a
 * contacts group and stores its id.
 */
package zenlano.androidapps.calltimerop;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.util.Log;

import zenlano.androidapps.calltimerop.ads.AdManager;
import zenlano.androidapps.calltimerop.ads.MonitorStateReceiver;
import zenlano.androidapps.calltimerop.intermod.DialerState;
import zenlano.androidapps.calltimerop.utils.BeginBalanceDialog;
import zenlano.androidapps.calltimerop.utils.DebugInfoCollector;
import zenlano.androidapps.calltimerop.utils.FirstHelpDl;
import zenlano.androidapps.calltimerop.utils.IgnoreOptDl;
import zenlano.androidapps.calltimerop.utils.InfoDialog;
import zenlano.androidapps.calltimerop.utils.PermissionChecker;
import zenlano.androidapps.calltimerop.utils.PrivacyDialog;
import zenlano.androidapps.calltimerop.utils.TransitDLActivity;

import java.util.Calendar;
import java.util.Date;

/**
 * Listens to the default SharedPreferences only while resumed; the listener is registered in
 * onResume and unregistered in onPause.
 */
public class PrefsFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * updatePreference switches on the position in this array, not on the key: 1 is
	 * redial_setting, 3, 4, 9 and 11 are text fields, 7 is precisemode, 10 is startstop and 12 is
	 * excludegroup. Inserting or reordering a key shifts those cases.
	 */
	private static String[] preferenceKeys = { "autohangup", "redial_setting",
			"periodicnotification", "minutes", "seconds", "incomingcall",
			"secondsimcall", "precisemode", "notification_type",
			"notificationinterval", "startstop", "notificationwhen",
			"excludegroup" };

	/**
	 * Mirrors the stored incoming-call value; set false when startstop is unchecked and restored
	 * from incomingBefore when it is checked again.
	 */
	private boolean incomingCallEnabled;
	/**
	 * Remembers whether incoming handling was on before the last stop, so re-checking startstop
	 * can restore it; persisted under PrefKeys.incomingBeforeKey.
	 */
	private boolean incomingBefore;
	/**
	 * Application context used for ComponentNames, permission checks and the debug task; set to
	 * null in onDestroy.
	 */
	private Context appContext = null;

	/**
	 * Start of onCreate, used only for the debug timing log.
	 */
	long startTimeMillis = 0;

	private SharedPreferences defaultPrefs = null;
	/**
	 * Separate preferences file holding "crossused" and "firstapprun".
	 */
	private SharedPreferences fastPrefs = null;
	private boolean widgetEnabled = false;

	/**
	 * Read once in onCreate; registerDailyAlarm persists true but leaves this field alone, so on
	 * the very first creation both the alarm and the battery dialog still run, and on later
	 * creations both are skipped.
	 */
	private boolean firstAppRun = false;
	/**
	 * Used time in milliseconds; it is only read in this class, so onResume re-reads it each time.
	 */
	private long crossUsed = 0;
	/**
	 * Starting balance in minutes, stored as a string preference and parsed with Long.parseLong.
	 */
	private long beginBalance = 0;
	/**
	 * When true, the usage summary shows raw numbers instead of "minutes : seconds".
	 */
	private boolean crossRound = false;

	Preference sharePref = null;
	Preference countSummaryPref = null;
	Preference precisePref = null;
	Preference sendDebugPref = null;
	Preference unusedPref = null;
	Preference privacyPolicyPref = null;

	// Precise Preference Instance
	Preference precisePrefSecond = null;

	// State variable to control incoming receiver toggle
	private boolean suppressIncomingToggle = false;

	/**
	 * Order matters: preferences are read before the screen is inflated, every findPreference
	 * lookup follows addPreferencesFromResource, and listeners are attached only after the
	 * lookups.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		startTimeMillis = System.currentTimeMillis();
		super.onCreate(savedInstanceState);
		appContext = getActivity().getApplicationContext();
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		widgetEnabled = defaultPrefs.getBoolean("widget_is_enable", false);
		incomingCallEnabled = defaultPrefs.getBoolean(PrefKeys.incomingCallKey, false);
		// When no value was ever saved, the remembered state defaults to the current incoming-call
		// setting.
		incomingBefore = defaultPrefs.getBoolean(PrefKeys.incomingBeforeKey, incomingCallEnabled);
		//Init another preferences file for caching last statuses
		fastPrefs = getActivity().getSharedPreferences("fastsavedprefs", 0);
		widgetEnabled = defaultPrefs.getBoolean("widget_is_enable", false);

		//Read preference variables
		beginBalance = Long.parseLong(defaultPrefs.getString("beginbalance", "0"));
		crossRound = defaultPrefs.getBoolean("crossround", false);
		crossUsed = fastPrefs.getLong("crossused", 0);
		//Get firstAppRun property
		firstAppRun = fastPrefs.getBoolean("firstapprun", false);
		//Read debug flag from preferences
		boolean enableDebug = defaultPrefs.getBoolean("enabledebug", false);

		// DialerState receives the debug flag before the screen is built; the global DebugFlags
		// switch is set further down.
		DialerState.getInstance().setEnabled(enableDebug);
		// Setting the default preferences from XML
		PreferenceManager.setDefaultValues(appContext, R.xml.settings, false);

		// Must come before the findPreference calls below, which would otherwise return null and
		// fail when the listeners are attached.
		addPreferencesFromResource(R.xml.settings);
		if (DebugFlags.debugEnabled) {
			Log.d("CallTimer", "===onCreate was called, Creating resource time: "
					+ (System.currentTimeMillis() - startTimeMillis));
		}
		// precisePref and precisePrefSecond both look up the "precisemode" entry.
		this.precisePref = this.findPreference("precisemode");

		// ====Start block related to summary usage and modification
		countSummaryPref = this.findPreference("countsummary");
		// ====End block related to summary usage and modification

		sharePref = findPreference(PrefKeys.sendSmsKey);
		sendDebugPref = findPreference("senddebug");
		privacyPolicyPref = findPreference("privacypolicy");

		//Initialize precise preference instance
		precisePrefSecond = this.findPreference("precisemode");

		// The click starts log collection off the main thread; returning true marks the click as
		// handled.
		sendDebugPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						new SendDebugInfoTask().execute(appContext);
						return true;
					}
				});

		// Opens an SMS composer with a link to the app's store page in the body; the NEW_TASK flag
		// is set on the intent.
		sharePref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent smsIntent = new Intent(Intent.ACTION_VIEW);
						smsIntent.setData(Uri.parse("sms:"));
						smsIntent
								.putExtra(
										"sms_body",
										"https://play.google.com/"
												+ "store/apps/details?id=zenlano.androidapps.calltimerop");
						smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						PrefsFragment.this.startActivity(smsIntent);
						return true;
					}
				});

		// The checkbox has already toggled when this listener runs, so the dialog opens only when
		// the box has just been checked and no begin balance has ever been stored.
		countSummaryPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (((CheckBoxPreference) preference).isChecked()
								&& !defaultPrefs.contains("beginbalance")) {
							showBeginBalanceDialog();
						}
						return true;
					}
				});

		privacyPolicyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showPrivacyDialog();
				return true;
			}
		});

		// When the box is checked, a help dialog is shown and TransitDLActivity is started on top
		// of it; unchecking does nothing here.
		if(precisePrefSecond != null){
			precisePrefSecond.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Checking the box asks to become the default dialer, with the help behind it.
					if (((CheckBoxPreference) preference).isChecked()) {
						new FirstHelpDl().show(getFragmentManager(), "Call Timer Help");
						startActivity(new Intent(getActivity(), TransitDLActivity.class));
					}
					return true;
				}
			});
		}
		//Enable debug globally
		if(enableDebug){
			DebugFlags.debugEnabled = true;
		}

		// Returns early after the first install run, because firstAppRun was read from fastPrefs
		// above.
		registerDailyAlarm();

		// Runtime permissions exist only from Android M, so older versions skip the whole request
		// chain and never reach the battery dialog from it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestRuntimePermissions();
		}
	}

	/**
	 * Title and message reach the dialog through the "dialogtitle" and "dialogmessage" argument
	 * keys.
	 */
	private void showPrivacyDialog() {
		InfoDialog privacyDialog = new PrivacyDialog();
		Bundle arguments = new Bundle();
		arguments.putString("dialogtitle", (String)getActivity().getText(R.string.app_name));
		arguments.putString("dialogmessage", getActivity().getText(R.string.privacy_content).toString());
		privacyDialog.setArguments(arguments);
		privacyDialog.show(getFragmentManager(), "Call Timer");

	}

	/**
	 * Runs after the last step of the permission chain and after a result for request code 2; it
	 * does nothing once firstAppRun was true at onCreate.
	 */
	private void showBatteryOptDialog() {
		if(firstAppRun) return;
		PowerManager powerManager = null;
		try{
			powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		}catch (Exception e){
			e.printStackTrace();
		}
		// If getting the service failed, the exception is only logged and the dialog is skipped.
		if(powerManager == null) return;

		// isIgnoringBatteryOptimizations needs API 23, so older versions never show the dialog.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if(!powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName())){
				IgnoreOptDl ignoreOptDl = new IgnoreOptDl();
				try{
					// Any failure while showing the dialog is logged rather than thrown, so the
					// permission flow carries on.
					ignoreOptDl.show(getFragmentManager(), "Call Timer Ignore opt");
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Schedules a daily broadcast to TotalUpdateReceiver, then marks the first run so later
	 * creations skip this.
	 */
	private void registerDailyAlarm() {
		if(firstAppRun) return;
		//Register alarm to get total information updated daily
		Intent intent = new Intent(appContext, TotalUpdateReceiver.class);
		intent.putExtra(TotalUpdateReceiver.totalUpdateAction, TotalUpdateReceiver.totalUpdateAction);
		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent for the same
		// intent, so registering again replaces the alarm rather than adding a second one.
		PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		//Getting alarm manager instance for registering alarm
		AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		// The trigger time is today's midnight plus the current seconds: at 14:37:20, subtracting
		// 14 hours and 37 minutes gives 00:00:20 of the same day.
		long currentTime = System.currentTimeMillis();
		//Define Calendar instance for setting midnight time
		Calendar calendar = Calendar.getInstance();
		//Detract current hour-of-day from calendar
		calendar.add(Calendar.HOUR, 0 - calendar.get(Calendar.HOUR_OF_DAY));
		//Detract current minute
		calendar.add(Calendar.MINUTE, 0 - calendar.get(Calendar.MINUTE));
		Date currentDate = new Date();
		currentDate.setTime(currentTime);
		try{
			Log.i("CallTimer", "===Register alarm at: " + currentDate.toString());
		}catch (Exception e){
			e.printStackTrace();
		}
		currentDate.setTime(calendar.getTimeInMillis());
		try{
			Log.i("CallTimer", "===Time of alarm  at: " + currentDate.toString());
		}catch (Exception e){
			e.printStackTrace();
		}
		// The repeat interval is one day; inexact repeating lets the system shift delivery.
		try{
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmPendingIntent);
		}catch (Exception e){
			e.printStackTrace();
		}
		//Update first run property
		SharedPreferences.Editor editor = fastPrefs.edit();
		editor.putBoolean("firstapprun", true);
		editor.commit();
	}

	/**
	 * Brings every listed preference in line with stored values; called from onResume before the
	 * listener is registered.
	 */
	private void refreshPreferenceStates() {
		for (int i = 0; i < preferenceKeys.length; i++) {
			updatePreference(i);
		}
	}

	private void updatePreference(int preferenceKeyIndex) {
		String key = preferenceKeys[preferenceKeyIndex];
		boolean value;
		Preference preference = findPreference(key);

		// Checkbox cases 7 and 10 sync from storage with defaults false and true; case 12 is
		// checked only when a positive group id was saved; indexes 0, 2, 5, 6 and 8 change
		// nothing.
		switch (preferenceKeyIndex) {
		case 7: // Preference key precisemode
			value = defaultPrefs.getBoolean("precisemode", false);
			((CheckBoxPreference) preference).setChecked(value);
			break;
		case 10: // Preference key startstop
			value = defaultPrefs.getBoolean(key, true);
			((CheckBoxPreference) preference).setChecked(value);
			break;
		case 12:
			long groupId = defaultPrefs.getLong("excludedGroupId", 0L);
			if (groupId > 0) {
			    ((CheckBoxPreference)preference).setChecked(true);
			} else {
			    ((CheckBoxPreference)preference).setChecked(false);
			}
			break;
		// The summary shows the text of the currently selected list entry.
		case 1: // Preference key redial_setting
			ListPreference lp = (ListPreference) preference;
			lp.setSummary(lp.getEntry());
			break;
		case 3: // minutes
		case 4: // seconds
		case 9: // notificationinterval
		case 11: // Preference key notificationwhen
			EditTextPreference etp = (EditTextPreference) preference;
			// A null text is left alone; an empty text is replaced by "0", and that value becomes
			// the summary.
			if (etp.getText() == null) {

			} else {
				if (etp.getText().equalsIgnoreCase("")) {
					etp.setText("0");
				}
				etp.setSummary(etp.getText());
			}
			break;
		case 0:
		case 2:
		case 5:
		case 6:
		case 8:
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		if (DebugFlags.debugEnabled) {
			Log.d("CallTimer", "OnPause was called");
		}
		// Changes made while the screen is paused are not handled here; onResume refreshes the
		// display from storage instead.
		defaultPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		long startResumeTime = System.currentTimeMillis();
		
		super.onResume();
		//Getting settings for counter application
		widgetEnabled = defaultPrefs.getBoolean("widget_is_enable", false);
		crossRound = defaultPrefs.getBoolean("crossround", false);
		beginBalance = Long.parseLong(defaultPrefs.getString("beginbalance", "0"));
		crossUsed = fastPrefs.getLong("crossused", 0);
		//======Updating preferences in OnResume=====
		refreshPreferenceStates();
		// countSummaryPref is cast to CheckBoxPreference; the summary is cleared to null when the
		// box is unchecked.
		if(((CheckBoxPreference) countSummaryPref).isChecked()){
			updateUsageSummary();
		}else{
			countSummaryPref.setSummary(null);
		}
		//====End of Updating preferences====
		//Reload for secondary listener incoming preference state
		((CheckBoxPreference)findPreference("incomingcall")).setChecked(defaultPrefs.getBoolean("incomingcall", false));

		// Registered last, so the setChecked and setText calls made while refreshing are not
		// dispatched to the handlers.
		defaultPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void requestRuntimePermissions() {
		// The chain starts only when CALL_PHONE is missing; if it is already held, none of the
		// later requests or the battery dialog follow from here.
		if (!PermissionChecker.hasCallPhonePermission(appContext)) {
			this.requestPermissions( new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE}, 5);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.i("CallTimer", "===onRequestPermissionResult");

		// Each result asks for the next group in turn: request 5 leads to contacts (4), 4 leads to
		// storage (3), 3 leads to answer-calls on O and later (6), and 6 leads to the battery
		// dialog. A step whose permission is already held ends the chain there; for example, if
		// contacts are already granted, storage is not asked for in this session.
		if(requestCode == 5){
			if(!PermissionChecker.hasReadContactsPermission(appContext)){
				this.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS,
						Manifest.permission.WRITE_CONTACTS}, 4);
			}
		}
		if(requestCode == 4){
			if(!PermissionChecker.hasReadStoragePermission(appContext)){
				this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
			}
		}
		if( requestCode == 3 ){
			// Below O there is no answer-calls permission, so request 3 goes straight to the
			// battery dialog.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if(!PermissionChecker.hasAnswerCallsPermission(appContext)) {
					this.requestPermissions(new String[]{Manifest.permission.ANSWER_PHONE_CALLS}, 6);
				}
			}else {
				//Show Battery optimization dialog
				showBatteryOptDialog();
			}
		}
		if(requestCode == 6){
			//Show Battery optimization dialog
			showBatteryOptDialog();
		}
	}

	/**
	 * Public entry point that re-parses the stored begin balance and redraws the usage summary.
	 */
	public void reloadBeginBalance() {
		beginBalance = Long.parseLong(defaultPrefs.getString("beginbalance", "0"));
		updateUsageSummary();
	}

	/**
	 * Builds the two-line summary, used time and then remaining balance, from crossUsed
	 * (milliseconds) and beginBalance (minutes).
	 */
	private void updateUsageSummary() {

		final String usedLabel = getText(R.string.notification_used_time) + " ";

		long crossUsedMinutes = 0;
		// Counts minutes started: 125000 ms gives (125000 - 5000) / 60000 + 1 = 3, and exactly
		// 120000 also gives 3; zero stays 0.
		if (crossUsed != 0) {
			crossUsedMinutes = (crossUsed - (crossUsed % 60000L))
					/ 60000L + 1;
		}

		// crossUsed is in milliseconds. 125000 gives usedSeconds 5 and usedMinutes (125000 - 5000) /
		// 60000 = 2, shown as "2 : 5". Seconds are not zero-padded.
		long usedSeconds = (crossUsed / 1000) % 60;
		long usedMinutes = (crossUsed - usedSeconds * 1000) / 60000L;
		String usedString = usedLabel + String.valueOf(usedMinutes) + " : " + String.valueOf(usedSeconds) ;

		// With crossRound set, the raw crossUsed value replaces the "minutes : seconds" text.
		if (crossRound) {
			usedString = usedLabel + String.valueOf(crossUsed);
		}
		//Get begin balance info
		String balanceString = "";
		// The balance line appears only when a begin balance is stored and non-zero. With
		// beginBalance 10 and crossUsed 125000, 600000 - 125000 = 475000 ms gives "7 : 55"; when
		// more was used than the balance, Java's signed division gives negatives, for example
		// -65000 ms shows "-1 : -5".
		if(defaultPrefs.contains("beginbalance") && beginBalance != 0){
			long balanceSeconds = ((beginBalance * 60000L) - crossUsed) / 1000 % 60;
			long balanceMinutes = ((beginBalance * 60000L) - crossUsed) / 60000L;
			String balanceLabel = getText(R.string.pref_cross_balance) + " ";
			String balanceValue = balanceLabel + String.valueOf(balanceMinutes) + " : " + String.valueOf(balanceSeconds);

			if (crossRound){
				// The raw-number form subtracts crossUsed directly from beginBalance.
				balanceValue = getText(R.string.pref_cross_balance) + " " + String.valueOf(beginBalance - crossUsed);
			}
			balanceString = "\n" + balanceValue;
		}

		countSummaryPref.setSummary( usedString + balanceString);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// findPreference returns null for stored keys with no screen entry; those keys match no
		// branch, and the instanceof test fails on null, so nothing happens for them.
		Preference preference = findPreference(key);
		Log.d("CallTimer", "onSharedPreferenceChanged, key: " + key);

		if(key.equals("startstop")){
			applyStartStop((CheckBoxPreference) preference);
		}else if(key.equals("countsummary")){
			// Unchecking clears the summary to an empty string, while onResume clears it to null.
			if (((CheckBoxPreference) preference).isChecked() == true) {
				// Updating Summary
				updateUsageSummary();
			} else {
				preference.setSummary("");
			}
		}else if(key.equals("incomingcall")){
			applyIncoming((CheckBoxPreference) preference);
		}else if(key.equals("notification_type") || key.equals("redial_setting")){
			ListPreference lp = (ListPreference) preference;
			lp.setSummary(lp.getEntry());
		} else if (key.equals("excludegroup")) {
			// Checking starts the group lookup off the main thread; the saved id is what onResume
			// uses to decide whether the box shows checked.
			if (((CheckBoxPreference)preference).isChecked()) {
			    String groupTitle = getString(R.string.group_call_timer_excluded);
			    new ExcludeGroupTask().execute(groupTitle);
    
			} else {
				// Unchecked, the saved group id is cleared so onResume leaves the box unchecked.
				defaultPrefs.edit().putLong("excludedGroupId", 0L).commit();
			}
		} else if(key.equals("precisemode")){
			applyPrecise((CheckBoxPreference)preference);
		} else if (key.equals("enabledebug")) {
			// Debug output follows the box both ways here, and DialerState receives the same
			// value.
			if(((CheckBoxPreference)preference).isChecked()){
				DebugFlags.debugEnabled = true;
			}else{
				DebugFlags.debugEnabled = false;
			}
			DialerState.getInstance().setEnabled(DebugFlags.debugEnabled);
		}
		else if (preference instanceof EditTextPreference) {
			EditTextPreference etp = (EditTextPreference) preference;
			if (etp.getText() == null) {

			} else {
				if (etp.getText().equalsIgnoreCase("")) {
					etp.setText("0");
				}
				etp.setSummary(etp.getText());
			}
		}
	}

	/**
	 * Checked: enables OutEventGen and, if incoming was on before the last stop, re-enables
	 * IncomingReceiver, disables MonitorStateReceiver and re-checks the incoming box. Unchecked:
	 * disables OutEventGen, remembers the incoming state, and forces incoming off.
	 */
	private void applyStartStop(CheckBoxPreference preference) {
		if(preference == null) return;
		// preference returns true if checked, otherwise false
		int setToEnabled = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		int setToDisabled = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		int dontKillApp = PackageManager.DONT_KILL_APP;
		boolean startStopChecked = preference.isChecked();
		// The singletons get the new state before any component change, so they are updated even
		// if a PackageManager call later throws.
		AdManager.getInstance().setStartStop(startStopChecked);
		DialerState.getInstance().setPrecise(startStopChecked);
		ComponentName componentName = new ComponentName(appContext, OutEventGen.class);
		ComponentName incomingCallsComponent = new ComponentName(appContext, IncomingReceiver.class);
		ComponentName monitorStateComponent = new ComponentName(appContext, MonitorStateReceiver.class);
		try {
			if (startStopChecked == true) {
				getActivity().getPackageManager().setComponentEnabledSetting(
						componentName, setToEnabled, dontKillApp);

				if(incomingBefore){
					//Update States for Incoming receivers list
					suppressIncomingToggle = true;
					getActivity().getPackageManager().setComponentEnabledSetting(
							incomingCallsComponent, setToEnabled, dontKillApp);
					getActivity().getPackageManager().setComponentEnabledSetting(
							monitorStateComponent, setToDisabled, dontKillApp);
					//Updating UI accordingly
					SharedPreferences.Editor editor = defaultPrefs.edit();
					this.incomingCallEnabled = true;
					editor.putBoolean(PrefKeys.incomingCallKey, true);
					editor.commit();
					suppressIncomingToggle = false;
					CheckBoxPreference incomingPref = (CheckBoxPreference) findPreference(PrefKeys.incomingCallKey);
					if(incomingPref != null){
						incomingPref.setChecked(true);
					}
					AdManager.getInstance().setIncomingEnabled(true);
					DialerState.getInstance().setSupported(true);
				}
			} else {
				suppressIncomingToggle = true;
				getActivity().getPackageManager().setComponentEnabledSetting(
						componentName, setToDisabled, dontKillApp);
				//Starting to update UI accordingly
				SharedPreferences.Editor editor = defaultPrefs.edit();
				// The save must read incomingCallEnabled before the next lines clear it; for
				// example, with incoming on, stopping stores true, and starting again turns
				// incoming back on.
				editor.putBoolean(PrefKeys.incomingBeforeKey, incomingCallEnabled);
				this.incomingBefore = this.incomingCallEnabled;
				this.incomingCallEnabled = false;
				editor.putBoolean(PrefKeys.incomingCallKey, false);
				editor.commit();
				suppressIncomingToggle = false;
				CheckBoxPreference incomingPref = (CheckBoxPreference) findPreference(PrefKeys.incomingCallKey);
				if(incomingPref != null){
					incomingPref.setChecked(false);
				}

				Log.d("CallTimer", "===Disabling incoming===");

				// A failure to disable the incoming receiver is caught here, so the AdManager and
				// DialerState updates below still run.
				try {
					getActivity().getPackageManager().setComponentEnabledSetting(
							incomingCallsComponent, setToDisabled, dontKillApp);
				} catch (Exception e) {
					e.printStackTrace();
				}

				AdManager.getInstance().setIncomingEnabled(false);
				DialerState.getInstance().setSupported(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Updating widget UI
		if (widgetEnabled) {
			Intent changeStateIntent = new Intent(
					"zenlano.androidapps.calltimerop.action.changestate");
			changeStateIntent.setComponent(new ComponentName(appContext,
					CallTimerWidget.class));
			getActivity().sendBroadcast(changeStateIntent);
		}
	}

	/**
	 * Passes the checkbox state on to AdManager as precise mode and to DialerState as muted.
	 */
	private void applyPrecise(CheckBoxPreference preference) {
		if(preference == null) return;
		AdManager.getInstance().setPreciseMode(preference.isChecked());
		DialerState.getInstance().setMuted(preference.isChecked());
	}

	/**
	 * Handles the user's own toggle: incomingBefore follows the new value, so a later restart of
	 * startstop restores the user's last choice.
	 */
	private void applyIncoming(CheckBoxPreference preference) {
		if(preference == null) return;
		// The flag is set only around applyStartStop's own write, whose change it skips; it is
		// cleared after that write even when the value did not change.
		if (suppressIncomingToggle) {
			suppressIncomingToggle = false;
			return;
		}
		// preference returns true if checked, otherwise false
		int setToEnabled = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		int setToDisabled = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		int dontKillApp = PackageManager.DONT_KILL_APP;

		boolean incomingChecked = preference.isChecked();

		this.incomingCallEnabled = incomingChecked;
		SharedPreferences.Editor editor = defaultPrefs.edit();
		editor.putBoolean(PrefKeys.incomingBeforeKey, incomingChecked);
		editor.commit();
		incomingBefore = incomingChecked;

		ComponentName componentName = new ComponentName(appContext, IncomingReceiver.class);
		ComponentName monitorStateComponent = new ComponentName(appContext, MonitorStateReceiver.class);
		try {
			// Enabling switches IncomingReceiver on and MonitorStateReceiver off; disabling
			// switches only IncomingReceiver off and leaves MonitorStateReceiver unchanged.
			if (incomingChecked == true) {
				getActivity().getPackageManager().setComponentEnabledSetting(
						componentName, setToEnabled, dontKillApp);
				//Disable monitor state receiver while the incoming receiver is enabled
				getActivity().getPackageManager().setComponentEnabledSetting(
						monitorStateComponent, setToDisabled, dontKillApp);
				AdManager.getInstance().setIncomingEnabled(true);
				DialerState.getInstance().setSupported(true);
			} else {
				getActivity().getPackageManager().setComponentEnabledSetting(
						componentName, setToDisabled, dontKillApp);
				AdManager.getInstance().setIncomingEnabled(false);
				DialerState.getInstance().setSupported(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

//================Start Async Task Related Block===========================


	private final class SendDebugInfoTask extends AsyncTask<Context, Void, String> {

		/**
		 * Runs on a worker thread with the application context passed to execute; onPostExecute
		 * then runs on the main thread.
		 */
		@Override
		protected String doInBackground(Context... params) {
			return buildDebugInfo(params);
		}

		@Override
		protected void onPostExecute(String debugInfo) {
			sendDebugEmail(debugInfo);
		}

		/**
		 * Only the first context argument is used.
		 */
		protected String buildDebugInfo(Context... appContext) {
			return new DebugInfoCollector(appContext[0]).collectLogs();
		}

		protected void sendDebugEmail(String debugInfo) {
			super.onPostExecute(debugInfo);
			if(DebugFlags.debugEnabled){
				Log.d("CallTimer", "===== BEGIN OF DEBUG INFO =====\n" + debugInfo);
				Log.d("CallTimer", "===== END OF DEBUG INFO =====\n");
			}
			// The collected logs go in the body of a send intent, and a chooser lets the user pick
			// a mail app.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent
					.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { "support@app.example" })
					.putExtra(android.content.Intent.EXTRA_SUBJECT, "DEBUG INFO")
					.putExtra(android.content.Intent.EXTRA_TEXT, debugInfo)
					.setType("message/rfc822")
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(Intent.createChooser(emailIntent,
						"Choose email client"));
			} catch (ActivityNotFoundException | IllegalStateException ex) {
				// IllegalStateException: the screen was left before the logs were collected.
				Log.e("CallTimer", "Error: " + ex.getMessage());
			}
		}
	}


	/*
	 * We want to get group id for specific group name. If Group does not exist,
	 * automatically create it and save its id in preferences.
	 */
	private final class ExcludeGroupTask extends AsyncTask<String, Void, Long> {
		// Taken when the task is made, as onDestroy clears defaultPrefs.
		private final SharedPreferences prefs = defaultPrefs;

		/**
		 * Takes the group title passed to execute; the id found goes to onPostExecute, which saves
		 * it.
		 */
		@Override
		protected Long doInBackground(String... title) {
			return queryGroupId(title);
		}

		@Override
		protected void onPostExecute(Long groupId) {
			saveGroupId(groupId);
		}

		/*
		 * Main function which returns group id for specified group.
		 */
		protected Long queryGroupId(String... title) {
			// A failure in the lookup leaves groupId at 0, which is then saved, so onResume shows
			// the exclude box unchecked.
			String groupTitle = title[0];
			Long groupId = 0L;
			try {
				groupId = findOrCreateGroup(groupTitle);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return groupId;

		}

		/**
		 * Uses the prefs captured when the task was made, so saving still works after onDestroy.
		 */
		protected void saveGroupId(Long groupId) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("excludedGroupId", groupId);
			editor.commit();


		}

		/**
		 * Returns group id which was: find in contact list as title; for
		 * existing group, or; created to find it later.
		 */
		private Long findOrCreateGroup(String groupName) {
			// Looks up Groups rows by exact title; when several match, the first row's id is used.
			// Any exception here, such as from a null cursor, is caught in queryGroupId, which
			// then returns 0.
			long groupId;
			ContentResolver contentResolver = getActivity().getContentResolver();
			Uri uri = Groups.CONTENT_URI;
			String[] projection = { Groups._ID };
			String selection = Groups.TITLE + " = ?";
			Cursor cursor = contentResolver.query(uri, projection, selection,
					new String[] { groupName }, null);
			// When no group has this title, one is inserted and the new row's URI is queried to
			// read its _ID.
			if (cursor.getCount() < 1) {
				cursor.close();
				ContentValues data = new ContentValues();
				data.put(Groups.TITLE, groupName);
				Uri newGroupUri = contentResolver.insert(Groups.CONTENT_URI,
						data);
				cursor = contentResolver.query(newGroupUri, projection, null,
						null, null);
				try {
					cursor.moveToFirst();
					groupId = cursor.getLong(cursor
							.getColumnIndex(ContactsContract.Groups._ID));
					if(DebugFlags.debugEnabled){
						Log.d("CallTimer", "Created Group ID is: " + groupId);
					}
				} finally {
					cursor.close();
				}
			} else {
				try {
					cursor.moveToFirst();
					groupId = cursor.getLong(cursor
							.getColumnIndex(ContactsContract.Groups._ID));
					if(DebugFlags.debugEnabled){
						Log.d("CallTimer", "Group ID " + groupId + " Exists");
					}
				} finally {
					cursor.close();
				}
			}
			return groupId;
		}

	}


//----------------------End Async Task related block-------------------------------------------------

	@Override
	public void onDestroy() {
		// Clears references; onActivityResult checks defaultPrefs for null before using it.
		defaultPrefs = null;
		sharePref = null;
		appContext = null;
		super.onDestroy();
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("CallTimer", "===Fragment onActivityResult Request code: " + requestCode);
        // Only request code 2 is handled: OK stores precisemode as true; any other result unchecks
        // the box. The battery dialog follows in both cases.
        if(requestCode == 2){
            if (resultCode == Activity.RESULT_OK) {
                if(defaultPrefs != null) {
                    SharedPreferences.Editor editor = defaultPrefs.edit();
                    editor.putBoolean("precisemode", true);
                    editor.commit();
                }
            } else {
				//We got cancellation or any canceling request
				((CheckBoxPreference)precisePrefSecond).setChecked(false);
			}
            //Ask to ignore battery optimization
            showBatteryOptDialog();
        }
        // The superclass is called after the handling above, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //======Begin Balance dialog block====================
	public void showBeginBalanceDialog() {
		// Create an instance of the dialog fragment and show it
		BeginBalanceDialog dialog = new BeginBalanceDialog();
		// The tag "BeginBalanceDialog" names the dialog in the fragment manager.
		dialog.show(getFragmentManager(), "BeginBalanceDialog");
	}

    //=======End Balance dialog block===================
}

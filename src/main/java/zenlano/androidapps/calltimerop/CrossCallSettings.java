/*
 * Settings screen for a cross-call minute balance. onCreate loads the cross_calls preferences and
 * reads the starting balance in minutes from the default preferences and the used time in
 * milliseconds from "fastsavedprefs". updateRemainingSummary turns both into the remaining-balance
 * title. Between onResume and onPause the fragment listens to the default preferences, refreshing
 * summaries and the balance and checking the reset day as values change. The manual-reset entry
 * zeroes the used time only when the stored reset type is "4"; otherwise it shows an info dialog.
 */
package zenlano.androidapps.calltimerop;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import zenlano.androidapps.calltimerop.utils.InfoDialog;

import java.util.Locale;

public class CrossCallSettings extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
     
	private Context context=null;
	long startTime=0;
	private SharedPreferences defaultPrefs=null;
	private SharedPreferences prefs=null;
	/**
	 * crossUsed is in milliseconds and beginBalance is in minutes; updateRemainingSummary converts
	 * between them.
	 */
	private long crossUsed=0,beginBalance=0;
	private boolean firstDayRun=false;
	private boolean crossRound=false;
	
	// Store resetType as integer: 1 - monthly, 2 - weekly, 3 - daily, 4 -manually
	private int resetType;
	private final int manualResetType=4;
	/**
	 * Both fields are updated from the reset-type label in onSharedPreferenceChanged. resetCycle
	 * is also overwritten from the stored resettype whenever a reset day is validated.
	 */
	private int resetDays=30;
	private int resetCycle=1;
	
	Preference remainingPref=null;
	Preference resetManuallyPref=null;
	EditTextPreference beginBalancePref=null;
	Preference crossRoundPref=null;
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
			startTime=System.currentTimeMillis();
			super.onCreate(savedInstanceState);
		    context = getActivity().getApplicationContext();
		    
		    // Passing false keeps values that are already saved; only missing keys get their XML
		    // defaults, so the reads below find values.
		    PreferenceManager.setDefaultValues(context, R.xml.cross_calls, false);
			addPreferencesFromResource(R.xml.cross_calls);
			defaultPrefs=PreferenceManager.getDefaultSharedPreferences(context);
		
			prefs=getActivity().getSharedPreferences("fastsavedprefs", Context.MODE_PRIVATE);
			
			// The EditTextPreference stores this as a string, so it is parsed here; a non-numeric
			// value would make parseLong throw.
			beginBalance=Long.parseLong(defaultPrefs.getString("beginbalance", "0"));
			crossRound=defaultPrefs.getBoolean("crossround", false);
			crossUsed=prefs.getLong("crossused", 0);
			firstDayRun=prefs.getBoolean("firstdayrun", false);
			
			remainingPref=findPreference("crossremaining");
			resetManuallyPref=findPreference("resetmanually");
			beginBalancePref=(EditTextPreference) findPreference("beginbalance");
			
			crossRoundPref=findPreference("crossround");
			
			// enable cross round option only for these languages
			String lang=Locale.getDefault().getLanguage();
			
			// Other languages leave the option in whatever enabled state the XML gives it; nothing
			// here disables it.
			if (lang!=null&&(lang.equals("ru")||lang.equals("uk")||lang.equals("en")||lang.equals("es")))
				crossRoundPref.setEnabled(true);
			
			// process manual reset immediately
            resetManuallyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// Read at click time so that a type chosen since onCreate counts. "4" is the
				// manual type, and the default "1" denies the reset.
				resetType=Integer.parseInt(defaultPrefs.getString("resettype", "1"));
				if(resetType==manualResetType){
				performManualReset(defaultPrefs, prefs);
				updateRemainingSummary();}
				else{
					InfoDialog dialog = new InfoDialog();
					Bundle args = new Bundle();
					args.putString("dialogtitle",(String) getActivity().getText(R.string.app_name));
					args.putString("dialogmessage",(String) getActivity().getText(R.string.info_manual_reset_first));
					dialog.setArguments(args);
					dialog.show(getFragmentManager(), "Call Timer");
				}
				return true;
			}});
		}

		@Override
		public void onResume() {
			super.onResume();
			updateSummaries();
			// Read after updateSummaries, which first turns an empty balance into "0" so parseLong
			// does not fail on it. The listener is registered last, so those writes do not reach
			// onSharedPreferenceChanged.
			beginBalance=Long.parseLong(defaultPrefs.getString("beginbalance", "0"));
			crossRound=defaultPrefs.getBoolean("crossround", false);
			crossUsed=prefs.getLong("crossused", 0);
			updateRemainingSummary();
			defaultPrefs.registerOnSharedPreferenceChangeListener(this);
			
		}

		/**
		 * Example: beginBalance 10 and crossUsed 90500 give 600000 - 90500 = 509500 ms, which is 8
		 * minutes and 509 % 60 = 29 seconds, shown as "8 : 29". With crossRound set, the title is
		 * instead beginBalance - crossUsed as stored. A zero balance leaves the title untouched.
		 */
		private void updateRemainingSummary() {
			
			if(beginBalance!=0){
				long remainingSeconds=(beginBalance*60*1000-crossUsed)/1000%60;
				long remainingMinutes=(beginBalance*60*1000-crossUsed)/(60*1000);
				String restDesc=getText(R.string.pref_cross_balance)+" "+String.valueOf(remainingMinutes)+" : "+String.valueOf(remainingSeconds);
				if(crossRound) restDesc=getText(R.string.pref_cross_balance)+" "+String.valueOf(beginBalance-crossUsed);
				remainingPref.setTitle(restDesc);
			}
		}

		private static String[] balanceKeys={"beginbalance","crossfreefrom","crossfreeto"}; 
		
		/**
		 * Each balance field that has text shows its value as its summary, with empty text
		 * becoming "0"; a field with null text keeps its XML summary. The reset-type list shows
		 * its chosen label.
		 */
		private void updateSummaries(){
			EditTextPreference etPref;
			for(int i=0;i<balanceKeys.length;i++){
				etPref=(EditTextPreference) findPreference(balanceKeys[i]);
				if(etPref.getText()!=null)
				{
					if (etPref.getText().equalsIgnoreCase("")) {
						etPref.setText("0");
					}
					etPref.setSummary(etPref.getText());
				}
			}
			
			ListPreference resetTypePref=(ListPreference) findPreference("resettype");
 		    resetTypePref.setSummary((resetTypePref.getEntry()));
		}
		
		/**
		 * commit writes synchronously, so "crossused" reads 0 as soon as this returns.
		 * beginBalance is rewritten only when it is non-zero.
		 */
		private void performManualReset(SharedPreferences defaultPrefs, SharedPreferences prefs) {
			
			crossUsed=0;
			firstDayRun=true;
			SharedPreferences.Editor editorDefaultPrefs=defaultPrefs.edit();
			SharedPreferences.Editor editorPrefs=prefs.edit();
			
			editorPrefs.putLong("crossused",crossUsed);
			if(beginBalance!=0) editorDefaultPrefs.putString("beginbalance",Long.toString(beginBalance));
			editorPrefs.putBoolean("firstdayrun", firstDayRun);
			
			editorDefaultPrefs.commit();
			editorPrefs.commit();		
			
			
			if(DebugFlags.debugEnabled)
			Log.d("CallTimer","Running manually reset timer");
		}

		@Override
		public void onPause() {
			super.onPause();
			if(DebugFlags.debugEnabled)
			Log.d("CallTimer", "OnPause was called");
			// Pairs with the register in onResume so that no callbacks arrive while paused.
			defaultPrefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onDestroy() {
			defaultPrefs=null;
			prefs=null;
			context=null;
			super.onDestroy();
		}

		@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Preference pref = findPreference(key);
		
		if(DebugFlags.debugEnabled)
		Log.d("CallTimer", "onSharedPreferenceChanged, key: "+key);
		
		// The label is compared with English entry text, so a label matching none leaves
		// resetCycle and resetDays as they were. Daily and manual change resetCycle but keep
		// resetDays.
		if(key.equals("resettype")){
			ListPreference lp = (ListPreference) pref;
            String resetTypeLabel=(String) lp.getEntry();
            lp.setSummary(resetTypeLabel);
			
            if(resetTypeLabel.equals("Monthly")) resetCycle=1;
            else if(resetTypeLabel.equals("Weekly")) resetCycle=2;
            else if(resetTypeLabel.equals("Daily")) resetCycle=3;
            else if(resetTypeLabel.equals("Manual Reset")) resetCycle=4;
            
            if(DebugFlags.debugEnabled)
            Log.d("CallTimer", "Choosed type: "+resetCycle);
            
            switch(resetCycle){
            case 1: resetDays=30;break;
            case 2: resetDays=7;break;
            default: ;
            };
		}
		else if (pref instanceof EditTextPreference) {
			EditTextPreference etp = (EditTextPreference) pref;
			if (etp.getText() != null) {
				// setText persists "0", which fires this listener once more for the same key, this
				// time with the non-empty value.
				if (etp.getText().equalsIgnoreCase("")) {
					etp.setText("0");
				}
				String text = etp.getText();
				etp.setSummary(text);
			
				if (key.equals("beginbalance")) {
					
					if(DebugFlags.debugEnabled)
					Log.d("CallTimer", "BEGIN BALANCE after changed: " + text);
					
					// The text is non-empty here, because empty text was just replaced with "0".
					beginBalance = Long.parseLong(text);
					updateRemainingSummary();
				}
			}
			// The stored reset type picks the range; daily or manual cycles are not checked at
			// all. Setting "1" fires this listener again, and that pass is accepted.
			if (key.equals("resettimerday")) {
				String day = etp.getText();
				resetCycle = Integer.parseInt(defaultPrefs.getString("resettype", "1"));
				// Example: with type 1, a day of "31", or "0" left by clearing the field, fails
				// the range, shows the toast and stores "1". The weekly type accepts 1 to 7.
				if (resetCycle == 1) {
					if (Integer.parseInt(day) > 30 || Integer.parseInt(day) < 1) {
						Toast.makeText(context,
								"Number should be in range 1-30. Reset to 1.",
								Toast.LENGTH_SHORT).show();
						etp.setText("1");
					}
				} else if (resetCycle == 2) {
					if (Integer.parseInt(day) > 7 || Integer.parseInt(day) < 1) {
						Toast.makeText(context,
								"Number should be in range 1-7. Reset to 1.",
								Toast.LENGTH_SHORT).show();
						etp.setText("1");
					}
				}
			}
			}
		}	
	}

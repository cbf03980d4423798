/*
 * Decides whether an incoming call's number is blocked and, if so, starts EndCallService with that
 * call's data. onStartCommand stores the "isexcluded" extra in a field. isNumberBlocked then tests
 * the looked-up contact against BlockedNumbersTable and, failing that, tests the number against
 * the ExcludedNumbersDb prefixes. When the flag is set, a match among the excluded prefixes
 * overrides a prefix match. Each database is opened and closed inside a single check.
 */
package zenlano.androidapps.calltimerop;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import zenlano.androidapps.calltimerop.db.ExcludedNumbersDb;
import zenlano.androidapps.calltimerop.db.BlockedNumbersTable;
import zenlano.androidapps.calltimerop.utils.ContactLookup;

import java.util.Collection;

public class ContactFilterService extends Service {
	
	
	SharedPreferences prefs=null;
	/**
	 * Written on every start command and read later in that same command by matchesIncludePrefix.
	 */
	boolean isExcluded=false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		
		// pass values from incoming call intent
		String sendPhoneNumber=intent.getStringExtra("sendPhoneNumber");
		long startTime=intent.getLongExtra("START_TIME",System.currentTimeMillis()); 		// set default in case don't arrive for any reason
		long currentTime=SystemClock.elapsedRealtime();
		// Defaults to currentTime, so without the extra the test below is false and action 2 is
		// sent. The extra must use the elapsedRealtime clock to compare meaningfully.
		long ringTime=intent.getLongExtra("START_INCOMING_CALL", currentTime);
		isExcluded=intent.getBooleanExtra("isexcluded", false);
			
		if(DebugFlags.debugEnabled)
		Log.d("CallTimer","Current time: "+currentTime+" Begin ring time:"+ringTime);
			
		if(isNumberBlocked(sendPhoneNumber)){
			
			Intent stopCallIntent=new Intent(getApplicationContext(),EndCallService.class);
			
			// The else pairs with this if. A ringTime at or after now sends action 2. Past
			// ringTime, action 6 is sent only when specificIncoming is set; otherwise no
			// ACTION_NAME extra is added.
			if (currentTime > ringTime) {
			prefs = getSharedPreferences("fastsavedprefs", 0);
			Boolean specificIncoming=prefs.getBoolean(PrefKeys.specificIncomingKey, false);
			if(specificIncoming) stopCallIntent.putExtra("ACTION_NAME", 6);}
			
			else
			stopCallIntent.putExtra("ACTION_NAME", 2);
			stopCallIntent.putExtra("sendPhoneNumber", sendPhoneNumber).putExtra("START_TIME",startTime).putExtra("START_INCOMING_CALL", ringTime);
			getApplicationContext().startService(stopCallIntent);
		}
				
		if(DebugFlags.debugEnabled)
		Log.d("CallTimer","Contact filter excecution time : "+(SystemClock.elapsedRealtime()-currentTime));
		return START_NOT_STICKY;
	}

	private boolean isNumberBlocked(String phoneNumber) {
		ContactLookup.setContext(getApplicationContext());
		
		if (TextUtils.isEmpty(phoneNumber))
			return false;
		
		ContentValues contact = ContactLookup.getContactByNumber(phoneNumber);
		
		// The contact is checked first, and a contact match returns true without opening the
		// prefix database, so the excluded-prefix override cannot cancel it.
		if(matchesIncludeContact(contact) || matchesIncludePrefix(phoneNumber))
			return true;

		return false;
	}

	private boolean matchesIncludePrefix(String phoneNumber) {
		
		ExcludedNumbersDb prefixDb=new ExcludedNumbersDb(this.getApplicationContext());
		prefixDb.open();
		
		// excluded numbers matching one of these prefixes are never blocked
		if(isExcluded && matchesPrefix(prefixDb.getExcludedPrefixes(), phoneNumber)){
		// Closed here too, since this early return skips the close further down.
		prefixDb.close();	
		return false;
		}
		
		Collection<String> includePrefix = prefixDb.getPrefixes();
		prefixDb.close();

		if (includePrefix.isEmpty() || TextUtils.isEmpty(phoneNumber))
			return false;

		for (String prefix : includePrefix) {
			// Escape +, # and *, drop hyphens, then append ".*". Because matches() must cover the
			// whole number, this is a starts-with test. For example "+7-495" becomes "\+7495.*",
			// which matches "+74951234567" but not "74951234567".
			prefix=prefix.replace("+", "\\+");
			prefix=prefix.replace("#", "\\#");
			prefix=prefix.replace("*", "\\*");
			prefix=prefix.replace("-", "");
					
			String strPattern = prefix + ".*";
			Log.d("CallTimer", "Phone pattern: "+strPattern); 
			boolean match=phoneNumber.matches(strPattern);
			if (match) 
				return true; // match -> consider first
		}
	
		return false;
	}

	private boolean matchesIncludeContact(ContentValues contact) {
		BlockedNumbersTable filter = new BlockedNumbersTable(this.getApplicationContext());
		filter.open();
		boolean found = filter.contains(contact);
		filter.close();
		return found;
	}
	
	
	/**
	 * Same starts-with regex test as matchesIncludePrefix, run over a supplied collection; it
	 * returns false for an empty collection or an empty number.
	 */
	private boolean matchesPrefix(Collection<String> prefixes, String phoneNumber){
		
		if (prefixes.isEmpty() || TextUtils.isEmpty(phoneNumber))
			return false;

		for (String prefix : prefixes) {
			prefix=prefix.replace("+", "\\+");
			prefix=prefix.replace("#", "\\#");
			prefix=prefix.replace("*", "\\*");
			prefix=prefix.replace("-", "");
					
			String strPattern = prefix + ".*";
			Log.d("CallTimer", "Phone pattern: "+strPattern); 
			boolean match=phoneNumber.matches(strPattern);
			if (match) 
				return true;
		}
		return false;
	}
	
	
}

/*
 * Ends incoming calls from numbers that are not on the allow side. Unless the number matches a
 * prefix in ExcludePrefixDb or its contact is in AllowedNumbersTable, onStartCommand starts
 * EndCallService with action 2, the number and the start time. Each store is opened and closed
 * within its own check.
 */
package zenlano.androidapps.calltimerop;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import zenlano.androidapps.calltimerop.db.ExcludePrefixDb;
import zenlano.androidapps.calltimerop.db.AllowedNumbersTable;
import zenlano.androidapps.calltimerop.utils.ContactLookup;

import java.util.Collection;

public class ExcludeFilterService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// pass values from incoming call intent
		String sendPhoneNumber=intent.getStringExtra("sendPhoneNumber");
		long startTime=intent.getLongExtra("START_TIME",System.currentTimeMillis()); 		// set default in case don't arrive for any reason
			
		// An empty or missing number makes isExcluded return false, so such calls also reach
		// EndCallService.
		if(!isExcluded(sendPhoneNumber)){
			
			Intent stopCallIntent=new Intent(getApplicationContext(),EndCallService.class);
			stopCallIntent.putExtra("ACTION_NAME", 2).putExtra("sendPhoneNumber", sendPhoneNumber).putExtra("START_TIME",startTime);
			getApplicationContext().startService(stopCallIntent);
		}
		return START_NOT_STICKY;
	}

	private boolean isExcluded(String phoneNumber) {
		ContactLookup.setContext(getApplicationContext());
		boolean isFound=false;
		if (TextUtils.isEmpty(phoneNumber))
			return false;
		
		ContentValues contact = ContactLookup.getContactByNumber(phoneNumber);
		
		// The prefix is checked first, and a prefix match skips opening AllowedNumbersTable. The
		// contact is looked up before either test runs.
		if(matchesExcludePrefix(phoneNumber) || matchesExcludeContact(contact))
			isFound= true;
	
		return isFound;
	}

	private boolean matchesExcludePrefix(String phoneNumber) {
		
		ExcludePrefixDb prefixDb=new ExcludePrefixDb(this.getApplicationContext());
		prefixDb.open(); // open connection
		Collection<String> excludePrefix = prefixDb.getPrefixes();
		prefixDb.close();

		if (excludePrefix.isEmpty() || TextUtils.isEmpty(phoneNumber))
			return false;

		// Each prefix becomes a starts-with regex: "+", "#" and "*" are escaped, hyphens are
		// dropped and ".*" is appended, and matches() covers the whole number. For example "44-20"
		// gives "4420.*", which matches "442071234567".
		for (String prefix : excludePrefix) {
			prefix=prefix.replace("+", "\\+"); // plus symbol not handled properly by regex
			prefix=prefix.replace("#", "\\#");
			prefix=prefix.replace("*", "\\*");
			prefix=prefix.replace("-", ""); // remove '-' false number char before launching regex query
					
			String strPattern = prefix + ".*";
			Log.d("CallTimer", "Phone pattern: "+strPattern); 
			boolean match=phoneNumber.matches(strPattern);
			if (match) 
				return true; // match -> consider first
		}
	
		return false;
	}

	/**
	 * Opens and closes the table around one contains check on the looked-up contact.
	 */
	private boolean matchesExcludeContact(ContentValues contact) {
		AllowedNumbersTable filter = new AllowedNumbersTable(this.getApplicationContext());
		filter.open();
		boolean found = filter.contains(contact);
		filter.close();
		return found;
	}
	
}

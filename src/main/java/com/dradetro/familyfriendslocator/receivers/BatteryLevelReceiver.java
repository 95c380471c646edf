/*
 * Reacts to a battery broadcast by reloading, from the default shared preferences, the contacts
 * flagged for low-battery alerts. It hands them to callMissedService in a LowBatteryContactList
 * extra. A static timestamp limits this to one dispatch per 60 seconds across receiver instances
 * in the process. The timestamp advances only when at least one flagged contact exists, so an
 * empty list never uses up the window.
 */
package com.dradetro.familyfriendslocator.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dradetro.familyfriendslocator.MainActivity;
import com.dradetro.familyfriendslocator.model.ImportentCaller;
import com.dradetro.familyfriendslocator.model.LowBatteryContactList;
import com.dradetro.familyfriendslocator.service.callMissedService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatteryLevelReceiver extends BroadcastReceiver {
	private static long mLastEventTime = 0;	
	 List<ImportentCaller> mImportantCallers = new ArrayList<ImportentCaller>();
	 private JSONArray mSelectedContacts = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	long lNowTime= System.currentTimeMillis();	
	// Example: after a dispatch at 0 ms, an event at 30000 ms is skipped, and the next one is
	// accepted at 60000 ms or later.
	if((lNowTime-mLastEventTime)>=(60000))	// once a min at most
		{		
		recalcContactList(context);
		if(mImportantCallers.size()==0) return;
		mLastEventTime= lNowTime;
		Intent i = new Intent(context, callMissedService.class);
		LowBatteryContactList lbcl = new LowBatteryContactList();
		lbcl.setImportantCallers(mImportantCallers);
		
        i.putExtra("batterLevel",lbcl);
        context.startService(i);
		}
	}
	

private void  recalcContactList(Context mContext) {
   SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	final String jsonString =sharedPrefs.getString(MainActivity.SELECTED_CONTACTS, null);
   try
	{	
   if(jsonString!=null)
	{
	  // The list is cleared only once a stored JSON string exists. A parse error, or a missing key
	  // that makes getBoolean or getString throw, ends the loop in the silent catch and keeps the
	  // callers added before it.
	  mImportantCallers.clear();
	  mSelectedContacts= new JSONArray(jsonString);
	  for (int i = 0; i < mSelectedContacts.length(); i++)
       {
        JSONObject c = mSelectedContacts.getJSONObject(i);
        Boolean lowBatteyAlert =c.getBoolean(MainActivity.LOW_BATTERY_ALERT);
        if(lowBatteyAlert == true)
        	{
        	String phoneNumber = c.getString(MainActivity.PHONE_NUMBER);
            String displayName = c.getString(MainActivity.DISPLAY_NAME);
            ImportentCaller importantCaller = new ImportentCaller();
    		importantCaller.setDisplayName(displayName);
    		importantCaller.setPhoneNumber(phoneNumber);
    		mImportantCallers.add(importantCaller);
        	}
		
		
      }
	 }
	 
	}
	catch(Exception e)
	  {
	  }// nothing to do. 

}


}

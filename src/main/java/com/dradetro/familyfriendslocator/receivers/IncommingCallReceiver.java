/*
 * Detects a missed call from the sequence of phone-state broadcasts. For each stored contact with
 * missed-call alerts on whose number matches the caller, it starts CallMissedActivity with that
 * contact in a missedCall extra. The ringing flag, answered flag and caller number are static so
 * they carry over between the separate ringing, off-hook and idle broadcasts. At idle the contact
 * list is reloaded from the default shared preferences and checked, and the state is reset for the
 * next call.
 */
package com.dradetro.familyfriendslocator.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.dradetro.familyfriendslocator.CallMissedActivity;
import com.dradetro.familyfriendslocator.MainActivity;
import com.dradetro.familyfriendslocator.model.ImportantCallerMissedCall;
import com.dradetro.familyfriendslocator.model.ImportentCaller;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncommingCallReceiver extends BroadcastReceiver 
{
 /**
  * Example: RINGING then IDLE leaves ring true and callReceived false, which counts as a missed
  * call. RINGING, OFFHOOK, IDLE sets callReceived and is ignored, and an outgoing call reaches
  * OFFHOOK without RINGING and is ignored too.
  */
 static boolean ring=false;
 static boolean callReceived=false;
 static String callerPhoneNumber="";
 private JSONArray mSelectedContacts =new JSONArray();
 List<ImportentCaller> mImportantCallers = new ArrayList<ImportentCaller>();
 private String mLastContactJsonString="";
 
 
 
 @Override
 public void onReceive( Context mContext, Intent intent ) 
 {
  String state = intent.getStringExtra( TelephonyManager.EXTRA_STATE );
  if(state == null)		return;
  if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
  {
   ring=true;
   callerPhoneNumber = intent.getExtras().getString("incoming_number");
   callReceived=false;
   if(callerPhoneNumber==null)
	   ring=false; // a ring without a number is ignored
  }
  if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
  {
   callReceived=true;
  }
  if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
  {
	  recalcContactList(mContext);
   if(ring==true && callReceived==false)
   {
	  //We need to make a new intent.
	   for(ImportentCaller ic : mImportantCallers)
 	    {
 		 // The loop has no break, so every matching entry, exact or loose through
 		 // PhoneNumberUtils.compare, starts its own activity. FLAG_ACTIVITY_NEW_TASK is required
 		 // to start an activity from a receiver's context.
 		 if(callerPhoneNumber.compareTo(ic.getPhoneNumber())==0)
 			{
 		  	ImportantCallerMissedCall icmc = new ImportantCallerMissedCall();
 		  	icmc.setImportentCaller(ic);
 		  	// call CallMissedActivity .
 		  	Intent i = new Intent(mContext, CallMissedActivity.class);
 		  	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 		     i.putExtra("missedCall",icmc);
 		     mContext.startActivity(i);
 		  
 			}
 	     else
 	     if(PhoneNumberUtils.compare(callerPhoneNumber,ic.getPhoneNumber()))
 	     {
 	    	ImportantCallerMissedCall icmc = new ImportantCallerMissedCall();
		  	icmc.setImportentCaller(ic);
		  	// call CallMissedActivity .
		  	Intent i = new Intent(mContext, CallMissedActivity.class);
		  	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		     i.putExtra("missedCall",icmc);
		     mContext.startActivity(i);
 	 			
 	     	}
 	 	}
   }
   ring=false;
   callReceived=false;
   callerPhoneNumber="";
  }
 }
 
/**
 * Rebuilds the cache when the stored string changes and keeps only contacts whose
 * MISSED_CALL_ALERT is true. A missing flag makes getBoolean throw, which ends the scan in the
 * silent catch with the contacts already added.
 */
private void  recalcContactList(Context mContext) {
	//re-calc only when the source changes.
   SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	final String jsonString =sharedPrefs.getString(MainActivity.SELECTED_CONTACTS, "");
  if(mLastContactJsonString.compareTo(jsonString) != 0  && jsonString !=null)
  	{
	mLastContactJsonString=jsonString;
   try
	{
  mImportantCallers.clear();
  mSelectedContacts= new JSONArray(jsonString);
  for (int i = 0; i < mSelectedContacts.length(); i++)
       {
	  String imagePath="";
        JSONObject c = mSelectedContacts.getJSONObject(i);
        String phoneNumber = c.getString(MainActivity.PHONE_NUMBER);
        String displayName = c.getString(MainActivity.DISPLAY_NAME);
        if(c.has(MainActivity.IMAGE_URI)) 
        	imagePath = c.getString(MainActivity.IMAGE_URI);
        Boolean missedCall =c.getBoolean(MainActivity.MISSED_CALL_ALERT);	
        if(missedCall!=false)
        {
          ImportentCaller importantCaller = new ImportentCaller();
    	  importantCaller.setDisplayName(displayName);
    	  importantCaller.setPhoneNumber(phoneNumber);
    	  importantCaller.setImagePath(imagePath);
    	  mImportantCallers.add(importantCaller);
        }
      }
	 
	}
	catch(Exception e)
	  {
	  }// nothing to do. 
	}

}
}

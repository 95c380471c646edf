/*
 * Static helpers with three jobs. They send an SMS split into parts with sent and delivered
 * receivers. They build the fixed-format text messages the app sends. They keep a per-phone
 * activity log, stored as a JSON array string in default shared preferences under a key derived
 * from the phone number and capped by dropping the oldest entry.
 */
package com.dradetro.familyfriendslocator;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper {
	/**
	 * Keys of each activity-log JSON object.
	 */
	public final static String ENTRY_DATE = "entry_date";
	public final static String ENTRY_TYPE = "entry_type";
	public final static String ENTRY_TEXT = "entry_text";

	/**
	 * Splits the text with divideMessage and sends all parts in one multipart call, with one sent
	 * and one delivered PendingIntent per part. Errors are printed and swallowed, so callers never
	 * learn whether sending failed.
	 */
	public static void sendSMS(Context context, String phone_Num, String send_msg) {
		try {
	    	String SENT = "SMS_SENT";
	    	String DELIVERED = "SMS_DELIVERED";
	    	ArrayList<PendingIntent> sendPIs = new ArrayList<PendingIntent>();
	    	ArrayList<PendingIntent> deliveredPIs = new ArrayList<PendingIntent>();
	    	// Each call registers two receivers on the application context, as a receiver's own
	    	// context may register none; each unregisters itself when its report arrives.
	    	final Context appContext = context.getApplicationContext();
	    	appContext.registerReceiver(new BroadcastReceiver()
	            {
	                @Override
	                public void onReceive(Context arg0, Intent arg1)
	                {
	                	appContext.unregisterReceiver(this);
	                }
	            }, new IntentFilter(SENT));
	        
	        //---when the SMS has been delivered---
	    	appContext.registerReceiver(new BroadcastReceiver(){
	                @Override
	                public void onReceive(Context arg0, Intent arg1)
	                {
	                	appContext.unregisterReceiver(this);
	                }
	            }, new IntentFilter(DELIVERED));  
	    PendingIntent sentPI;
	    PendingIntent deliveredPI;
	    SmsManager sms = SmsManager.getDefault();
	    ArrayList<String> parts = sms.divideMessage(send_msg);
	    for (int i = 0; i < parts.size(); i++) {
	        // Every part uses the same action and request code 0, so getBroadcast returns the same
	        // PendingIntent for each part.
	        sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT), 0);
	        deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent(DELIVERED), 0);
	        sendPIs.add(sentPI);
	        deliveredPIs.add(deliveredPI);
	    }
	    sms.sendMultipartTextMessage(phone_Num, null, parts, sendPIs, deliveredPIs);
		} catch (Exception e){
			e.printStackTrace();
		}
	  }
	public static String RemoveMsg(Context context)
	{
		// Each message builder below follows one shape: the app name, a "---" separator, a body
		// string, and a numeric tag in parentheses at the end.
		String szMsg = context.getString(R.string.app_name_sms) + "\n---\n";
		szMsg += context.getString(R.string.removed_from_list) + "\n---\n";
		szMsg += "(1003)";
		return szMsg;
	}
 	public static String AddMsg(Context context) {
		String szMsg = context.getString(R.string.app_name_sms) + "\n---\n";
		szMsg += context.getString(R.string.added_from_list) + "\n\n";
		// Adds a store link built from this app's package name between the body and the tag.
		szMsg += "https://play.google.com/store/apps/details?id=" + context.getPackageName() + "\n---\n";							
		szMsg += "(1002)";
		return szMsg;
 	}
	public static String RequestMsg(Context context) {
		String szMsg = context.getString(R.string.app_name_sms) + "\n---\n";
		szMsg += context.getString(R.string.request_to_be_added) + "\n\n";
		szMsg += "https://play.google.com/store/apps/details?id=" + context.getPackageName() + "\n---\n";							
		szMsg += "(1004)";
		return szMsg;
 	}
 	public static String PendingMsg(Context context) {
		String szMsg = context.getString(R.string.app_name_sms) + "\n---\n";
		// The string resource takes one format argument, which is filled with "me".
		szMsg += context.getString(R.string.pending_msg, "me") + "\n---\n";
		szMsg += "(1005)";
		return szMsg;
 	}
 	public static String DeclineMsg(Context context) {
		String szMsg = context.getString(R.string.app_name_sms) + "\n---\n";
		szMsg += context.getString(R.string.sms_i_am_fine) + "\n---\n";
		szMsg += "(1006)";
		return szMsg;
 	}
 	/**
 	 * Appends one entry stamped with the current date and time in the default locale's medium
 	 * format, then writes the whole array back.
 	 */
 	public static void AddToActivityLog(Context context, String phoneNumber, String newLogEntryType, String newLogEntryText)
 	{
 		try{
			DateFormat f = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
			String entryDateTime= f.format(Calendar.getInstance().getTime());		
			// One key per phone number via String.hashCode. Example: "123" hashes to 48690, giving
			// ACTIVITY_LOG + "_48690". The same number written differently, for instance with a
			// country prefix, gets a separate log.
			String entriesKey = MainActivity.ACTIVITY_LOG + "_" + phoneNumber.hashCode();
			String jsonString = PreferenceManager.getDefaultSharedPreferences(context).getString(entriesKey, null);
			JSONArray logEntries = new JSONArray();
			if(jsonString != null)
				logEntries = new JSONArray(jsonString);
			JSONObject jo = new JSONObject();
			jo.put(ENTRY_DATE, entryDateTime);
			jo.put(ENTRY_TYPE, newLogEntryType);
			jo.put(ENTRY_TEXT, newLogEntryText);
			logEntries.put(jo);
			// Keep at most 100 entries, dropping the oldest
			if(logEntries.length() > 100)
				logEntries = RemoveFromJSONArray(logEntries,0);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putString(entriesKey, logEntries.toString());
			// commit writes synchronously. If the stored string fails to parse, the write is
			// skipped and the new entry is lost.
			editor.commit();
 		}catch(Exception e) {
    		e.printStackTrace();
		}
 	}
 	/**
 	 * Returns an empty array when nothing is stored or when the stored string does not parse.
 	 */
 	public static JSONArray getActivityLog(Context context, String phoneNumber) {
 		 		
		String entriesKey = MainActivity.ACTIVITY_LOG + "_" + phoneNumber.hashCode();
		String jsonString = PreferenceManager.getDefaultSharedPreferences(context).getString(entriesKey, null);
		JSONArray logEntries = new JSONArray();
		try {
			if(jsonString != null)
				logEntries = new JSONArray(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return logEntries;
 	}
 	/**
 	 * Returns a new array holding every element except the one at pos. An out-of-range pos gives a
 	 * full copy, and the input array is never changed.
 	 */
 	public static JSONArray RemoveFromJSONArray(JSONArray jarray, int pos)
 	{
 		JSONArray Njarray=new JSONArray();
 		try{
 			for(int i=0;i<jarray.length();i++){ 
 				if(i!=pos)
 				{
 					Njarray.put(jarray.get(i));
 				}                   
 			}
 		}catch (Exception e) {
 			e.printStackTrace();
 		}
		return Njarray;	 		
 	}
}

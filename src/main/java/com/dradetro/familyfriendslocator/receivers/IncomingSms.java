/*
 * Handles incoming SMS whose joined body begins with the app's SMS prefix, splitting it on "---".
 * Three parts carry a command id that calcMsg handles silently. Two, or more than three, parts are
 * a location report: it is saved into the sender's stored contact entry, logged and shown as a
 * notification that opens the map. The contact list is kept as a JSON string in the default shared
 * preferences; recalcContactList mirrors it into mSelectedContacts and the mImportantCallers
 * cache, and each change is written back through MainActivity.SaveContactList. Unknown senders are
 * added as entries with every alert off on the paths that ask for it, and processed messages are
 * aborted so lower-priority receivers of the ordered broadcast do not get them.
 */
package com.dradetro.familyfriendslocator.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.dradetro.familyfriendslocator.Helper;
import com.dradetro.familyfriendslocator.MainActivity;
import com.dradetro.familyfriendslocator.R;
import com.dradetro.familyfriendslocator.ShowLocationMap;
import com.dradetro.familyfriendslocator.model.ImportantCallerMissedCall;
import com.dradetro.familyfriendslocator.model.ImportentCaller;
import com.dradetro.familyfriendslocator.service.callMissedService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomingSms extends BroadcastReceiver 
{
	    final SmsManager sms = SmsManager.getDefault();
	    private NotificationManager notificationManager;
	    private JSONArray mSelectedContacts =new JSONArray();
	    private List<ImportentCaller> mImportantCallers = new ArrayList<ImportentCaller>();
	    /**
	     * Holds the last preferences string parsed. Its empty start value matches the default read
	     * in recalcContactList, so an absent stored list is never parsed.
	     */
	    private String mLastContactJsonString="";
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // Retrieves a map of extended data from the intent.
	        final Bundle bundle = intent.getExtras();
	        if(bundle == null)		return;
	        String phoneNumber = "";
	        // Runs before parsing so the caller lookups and index searches below see the current
	        // stored list.
	        recalcContactList(context);
	        try 
	        {
	            if (bundle != null) 
	            {
	                final Object[] pdusObj = (Object[]) bundle.get("pdus");
	                String szTotalMessage="";
	                // A long SMS arrives as several PDUs: their bodies are joined in order, and
	                // the first non-null originating address is kept as the sender.
	                for (int i = 0; i < pdusObj.length; i++) 
	                {
	                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
	                    if(phoneNumber.compareTo("")==0 &&  currentMessage.getDisplayOriginatingAddress()!=null)
	                    	phoneNumber = currentMessage.getDisplayOriginatingAddress();
	                    String message = currentMessage.getDisplayMessageBody();
	                    if(message !=null)
	                    	szTotalMessage +=message;		                   
	                }
	                // The notification manager fetched next is stored in the field because
	                // ShowNotificationMsg, reached through calcMsg, reads it.
	                if(szTotalMessage.startsWith(context.getString(R.string.app_name_sms)))
	                	{
	            		// Get the notification manager service.
	            		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	            		// Example: "<prefix>---A---B" gives three parts and goes to calcMsg,
	            		// "<prefix>---A" gives two and is a location report, and a body with no
	            		// "---" gives one part and is ignored.
	            		String[] msgParts = szTotalMessage.split("---");
	            		if(msgParts.length>=2)
	            		{
	            			if(msgParts.length==3)
	            				{
	            				//silently process commands
	            				abortBroadcast();
	            				calcMsg(context,phoneNumber,msgParts);
	            				return;
	            				}
	            			DateFormat f = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
	                		String szNow = f.format(Calendar.getInstance().getTime());
	                		boolean  save_required = false;
	                		// With true, an unknown sender is added to the stored list before the
	                		// lookup. If the result is still null, the report is dropped and the
	                		// broadcast is not aborted.
	                		ImportentCaller callerObject = getImportantCallerfromPhone( context,  phoneNumber,true);
	                		if(callerObject!=null)
	                			{
			                		for (int i = 0; i < mSelectedContacts.length(); i++)
			                	    {
			                	     JSONObject c = mSelectedContacts.getJSONObject(i);
			                	     String pn = c.getString(MainActivity.PHONE_NUMBER);
			                	     // A number matches exactly or loosely through
			                	     // PhoneNumberUtils.compare. The stored form then replaces the
			                	     // sender number, so the activity log uses the same number as
			                	     // the list.
			                	     if(phoneNumber.compareTo(pn)==0  || PhoneNumberUtils.compare(phoneNumber,pn))
			                	     {// found the caller lets save the location and date .
			                	    	 phoneNumber = pn;
			                	    	 // The whole message, prefix included, is stored as the
			                	    	 // last known location, and the date uses the short
			                	    	 // date-time style of the default locale.
			                	    	 c.put(MainActivity.LAST_KNOWN_LOCATION, szTotalMessage);
			                	    	 c.put(MainActivity.CAN_VIEW_USER_LOCATION, true);
			                	    	 c.put(MainActivity.SEND_DATE, szNow);
			                	    	 save_required=true;
			                	    	 break;
			                	     }
			                		}
			                	    if(save_required == true)
			                	    	MainActivity.SaveContactList(context,mSelectedContacts);
			                		Helper.AddToActivityLog( context,  phoneNumber, "0001",  szTotalMessage);
			                		NotificationCompat.Builder mBuilder =
			            			        new NotificationCompat.Builder(context);
			            			mBuilder.setContentTitle(context.getString(R.string.sms_location_recieved_title))
			                        .setTicker(context.getString(R.string.sms_location_recieved_title))
			                        .setSmallIcon(R.drawable.logo_green_small)
			                        .setContentText(context.getString(R.string.sms_location_recieved_msg,callerObject.getDisplyName()));

			                        Intent notificationIntent = new Intent(context, ShowLocationMap.class);
			                        ShowLocationMap.addLocationDataToIntent(notificationIntent, szTotalMessage,callerObject.getDisplyName(),callerObject.getImagePath(),szNow);

			            			// The display name's hash is both the request code and the
			            			// notification id. Each sender therefore keeps one pending
			            			// intent and one notification that a newer report replaces,
			            			// and FLAG_UPDATE_CURRENT refreshes the extras of the existing
			            			// intent.
			            			PendingIntent contentIntent = PendingIntent.getActivity(context, callerObject.getDisplyName().hashCode(),
			            			        notificationIntent,
			            			        PendingIntent.FLAG_UPDATE_CURRENT);

			            			mBuilder.setContentIntent(contentIntent);
			            	        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			            	        mBuilder.setSound(alarmSound);
			            	        Notification notification= mBuilder.build();
			            	        notification.flags|=Notification.FLAG_AUTO_CANCEL;
			            	        try
			            	        {
			            	        notificationManager.cancel(callerObject.getDisplyName().hashCode());
			            	        }
			            	        catch(Exception e){
			            	        	
			            	        }
			            	        notificationManager.notify(callerObject.getDisplyName().hashCode(),notification);							
			            	        abortBroadcast();  
	                			}
	            		

	                	}
	            	}	
	            }
	        } 
	        catch(Exception e)
	        {
	        	
	        }
	        
	    }
	    
	   
	    /**
	     * Returns the first cached caller whose number equals phoneNumber or loosely matches it.
	     * When none matches and addIfNotThere is true, it looks the number up in the phone's
	     * contacts for a name, contact id and stored number, keeping the raw number and id -1 if
	     * nothing is found. It then appends an entry with all alerts off, saves, reloads the cache
	     * and searches again. It returns null when nothing matches.
	     */
	    private ImportentCaller getImportantCallerfromPhone(Context context, String phoneNumber,boolean addIfNotThere)
	 	   {
	    	 ImportentCaller callerObject =null;  //see if we have it.
	       	 for(ImportentCaller ic : mImportantCallers)
	       	    {
	       		 if(phoneNumber.compareTo(ic.getPhoneNumber())==0)
	       			{
	       			callerObject=ic;
	       			break;
	       			}
	       	     if(PhoneNumberUtils.compare(phoneNumber,ic.getPhoneNumber()))
	       	     {
	    	 			callerObject=ic;
	    	 			break;
	       	     }
	       	 	}
	     if(callerObject ==null && addIfNotThere==true)
	    	 {
	    	 //is it a contact in the phone?
	    	 String name=phoneNumber;
	    	 int id=-1;
	    	 
	    	 try
		 		{
		 			ContentResolver resolver =context.getContentResolver();
		 			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		 			Cursor c = resolver.query(uri, new String[] {
		 					PhoneLookup.DISPLAY_NAME, PhoneLookup._ID, PhoneLookup.NUMBER },
		 					null, null, null);
		 			if (c != null)
		 			{
		 				if (c.moveToFirst())
		 				{
		 					name = c.getString(c.getColumnIndex(PhoneLookup.DISPLAY_NAME));
		 					id = c.getInt(c.getColumnIndex(PhoneLookup._ID));
		 					// The contact's stored number replaces the incoming one, so the new
		 					// entry and the second search use the phone book's form.
		 					phoneNumber= c.getString(c.getColumnIndex(PhoneLookup.NUMBER));
		 				}
		 				c.close();
		 			}
		 		} 
		 		catch (Exception e)
		 		{
		 			if (e != null)
		 			{
		 				e.printStackTrace();
		 			}
		 		}
	    	 try
	    	 		{ 
	    	 			if(mSelectedContacts==null)
	    	 				mSelectedContacts =new JSONArray();
		    				JSONObject jo = new JSONObject();
		    				jo.put(MainActivity.PHONE_NUMBER, phoneNumber);
		    				jo.put(MainActivity.DISPLAY_NAME, name);
		    				jo.put(MainActivity.LOW_BATTERY_ALERT, false);
		    				jo.put(MainActivity.MISSED_CALL_ALERT, false);
		    				jo.put(MainActivity.LOCATION_REQUEST_ALERT, false);
		    				jo.put(MainActivity.CAN_VIEW_USER_LOCATION, false);
		    				jo.put(MainActivity.CONTACT_ID, id);
		    				mSelectedContacts.put(jo);
	    	 			}
	    	 			catch(Exception e)
	    	 				{
	    	 			//woops we tried
	    	 				}
	    	 	// The reload below rebuilds mImportantCallers only if the stored string changed,
	    	 	// so the new entry is found only when this save reached the preferences.
	    	 	MainActivity.SaveContactList(context,mSelectedContacts);
	    	 	recalcContactList(context);
	    	 	for(ImportentCaller ic : mImportantCallers)
	      	    {
	      		 if(phoneNumber.compareTo(ic.getPhoneNumber())==0)
	      			{
	      			callerObject=ic;
	      			break;
	      			}
	      	     if(PhoneNumberUtils.compare(phoneNumber,ic.getPhoneNumber()))
	      	     {
	   	 			callerObject=ic;
	   	 			break;
	      	     	}
	      	 	}
	    	 	return callerObject;
	    	 }
	     
       return callerObject;
	 	   }      
	      
	    /**
	     * Posts a notification that opens MainActivity, using the hash of the message text as its
	     * id, so an identical message replaces the earlier one. The fixed request code 0 with
	     * FLAG_UPDATE_CURRENT makes all these notifications share one pending intent, and
	     * notificationManager must already be set by onReceive.
	     */
	    private void ShowNotificationMsg(Context context,String szTitle, String szMsg)
	    {
	     NotificationCompat.Builder mBuilder =
   			        new NotificationCompat.Builder(context);
   			mBuilder.setContentTitle(szTitle)
            .setTicker(szTitle)
            .setSmallIcon(R.drawable.logo_green_small)
            .setContentText(szMsg);
   			Intent notificationIntent = new Intent(context, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
			        notificationIntent,
			        PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(contentIntent);
		    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		    mBuilder.setSound(alarmSound);
		    Notification notification= mBuilder.build();
		    notification.flags|=Notification.FLAG_AUTO_CANCEL;
		    try
		    {
		    notificationManager.cancel(szMsg.hashCode());
		    }
		    catch(Exception e){
		    	
		    }
		    notificationManager.notify(szMsg.hashCode(),notification);
	    }

	    
		/**
		 * The last part is matched by substring, testing the ids in order, so only the first id it
		 * contains runs; a last part "x1004", for example, runs the location-request branch. Only
		 * 1002 and 1004 add an unknown sender, and the index is taken after that call so a freshly
		 * added entry is found. JSONExceptions are printed here, while other exceptions reach the
		 * catch in onReceive.
		 */
		private void calcMsg(Context context, String phoneNumber,String[] msgParts) 
		{
		// the last part carries the command id (1002..1006)
			if(msgParts.length>=1)
			{
				String MsgId= msgParts[msgParts.length-1];	  
				if(MsgId.indexOf("1002") >=0)
				{
					//your added
					ImportentCaller callerObject = getImportantCallerfromPhone( context,  phoneNumber,true);
                	int contactIndex = getSelectedContactIndex(phoneNumber);
					try {
						addMember(context,callerObject,contactIndex);
						Helper.AddToActivityLog( context,  callerObject.getPhoneNumber(), "1002",context.getString(R.string.you_were_added_title));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else
				if(MsgId.indexOf("1003") >=0)
				{
					//you were removed from user
					ImportentCaller callerObject = getImportantCallerfromPhone( context,  phoneNumber,false);
					int contactIndex = getSelectedContactIndex(phoneNumber);
					try {
						removeUser(context,callerObject,contactIndex);
						Helper.AddToActivityLog( context,  callerObject.getPhoneNumber(), "1003",context.getString(R.string.removal_title));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else
				if(MsgId.indexOf("1004") >=0)
				{
					//send your location to user
					ImportentCaller callerObject = getImportantCallerfromPhone( context,  phoneNumber,true);
					int contactIndex = getSelectedContactIndex(phoneNumber);
					try {
						sendMyLocation(context,callerObject,contactIndex);
						Helper.AddToActivityLog( context, callerObject.getPhoneNumber(), "1004",context.getString(R.string.location_request_msg,callerObject.getDisplyName()));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else
				if(MsgId.indexOf("1005") >=0)
				{
					//sent your request to user
					ImportentCaller callerObject = getImportantCallerfromPhone( context,  phoneNumber,false);
					// Because of this null check, an unknown sender produces neither a
					// notification nor a log entry.
					if(callerObject!=null)
					{
					String title =context.getString(R.string.location_request_title);
					String szMsg=context.getString(R.string.pending_msg,callerObject.getDisplyName());
					ShowNotificationMsg( context,  title,  szMsg);
					Helper.AddToActivityLog( context,  callerObject.getPhoneNumber(), "1005",context.getString(R.string.pending_msg,callerObject.getDisplyName()));
					}
				}
				else
				if(MsgId.indexOf("1006") >=0)
				{
				//your request was declined
					ImportentCaller callerObject = getImportantCallerfromPhone( context,  phoneNumber,false);
					ShowNotificationMsg( context,  context.getString(R.string.request_declined_title),  context.getString(R.string.request_declined_msg,callerObject.getDisplyName()));
					Helper.AddToActivityLog( context,  callerObject.getPhoneNumber(), "1006",context.getString(R.string.request_declined_title));
					
				}
			}
		}
		/**
		 * Only notifies the user; the stored list is left unchanged.
		 */
		private void addMember(Context context,ImportentCaller callerObject, int contactIndex) throws JSONException 
		{
        	String szMsg =context.getString(R.string.you_were_added_msg,callerObject.getDisplyName());
			ShowNotificationMsg(context, context.getString(R.string.you_were_added_title), szMsg);
		}
		
		/**
		 * When the sender is in the list, its permission to view the user's location is cleared
		 * and saved. The notification is shown in both cases.
		 */
		private void removeUser(Context context,ImportentCaller ic, int contactIndex) throws JSONException
		{
			if(contactIndex>=0)
			{
			 	JSONObject c = mSelectedContacts.getJSONObject(contactIndex);
			 	c.put(MainActivity.CAN_VIEW_USER_LOCATION, false);
			 	MainActivity.SaveContactList(context,mSelectedContacts);
			}
			String szMsg =context.getString(R.string.removal_msg,ic.getDisplyName());
			ShowNotificationMsg(context, context.getString(R.string.removal_title), szMsg);
		}

		/**
		 * Decides whether to answer a location request automatically: MISSED_CALL_ALERT sets the
		 * default, so missed=true with request=false gives no automatic reply. A yes starts
		 * callMissedService with the caller in a missedCall extra. A no marks the contact as
		 * having asked to be added, saves, notifies the user and texts the pending message back to
		 * the sender. An index of -1 makes getJSONObject throw a JSONException, which calcMsg
		 * catches.
		 */
		private void sendMyLocation(Context context,ImportentCaller ic, int contactIndex) throws JSONException
		{
			boolean sendMyLocation =false;
			if(mSelectedContacts.getJSONObject(contactIndex).getBoolean(MainActivity.MISSED_CALL_ALERT)==true)
				sendMyLocation =true;
			// the location request setting, when present, decides
			if(mSelectedContacts.getJSONObject(contactIndex).has(MainActivity.LOCATION_REQUEST_ALERT))
			{
			if(mSelectedContacts.getJSONObject(contactIndex).getBoolean(MainActivity.LOCATION_REQUEST_ALERT)==true)
				sendMyLocation =true;
			else
				sendMyLocation =false;
			}
			if(sendMyLocation==true)
				{
				 	ImportantCallerMissedCall icmc = new ImportantCallerMissedCall();
			 		icmc.setImportentCaller(ic);
			 		// call callMissedService .
			 		Intent i = new Intent(context, callMissedService.class);
			        i.putExtra("missedCall",icmc);
			        context.startService(i);
				}
			else
			{
			 	JSONObject c = mSelectedContacts.getJSONObject(contactIndex);
			 	c.put(MainActivity.REQUESTED_TO_BE_ADDED, true);
			 	MainActivity.SaveContactList(context,mSelectedContacts);
				String szMsg =context.getString(R.string.location_request_msg,ic.getDisplyName());
				ShowNotificationMsg(context, context.getString(R.string.location_request_title), szMsg);
				String send_msg =Helper.PendingMsg(context);
				Helper.sendSMS(context,ic.getPhoneNumber(),send_msg);
			}
		}

		
		/**
		 * Returns the index of the first stored entry whose number equals phoneNumber or loosely
		 * matches it, or -1 if none does. Entries whose number cannot be read are skipped.
		 */
		private int getSelectedContactIndex(String phoneNumber) 
		{
			int retValue=-1;
			String pn ="";
			for (int i = 0; i < mSelectedContacts.length(); i++)
			{
			try 
				{
			     JSONObject c;
				 c = mSelectedContacts.getJSONObject(i);
			     pn = c.getString(MainActivity.PHONE_NUMBER);
			     if(pn.compareTo(phoneNumber)==0)
			     {
			    	 retValue=i;
			    	 break;
			     }
			     if(PhoneNumberUtils.compare(phoneNumber,pn))		//if the phone numbers are almost the same
			     {
			    	 retValue=i;
			    	 break;
			     }
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return retValue;
		}

		/**
		 * Rebuilds both caches from the stored JSON only when the string differs from the last one
		 * parsed. Every entry becomes a caller whatever its alert flags, with an empty image path
		 * when none is stored. Because the new string is recorded first, a parse error keeps the
		 * callers added so far and is not retried for the same string.
		 */
		private void  recalcContactList(Context mContext) {
			//re-calc only when the source changes.
		   SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			final String jsonString =sharedPrefs.getString(MainActivity.SELECTED_CONTACTS, "");
		if(	(	mLastContactJsonString==null 	||	mLastContactJsonString.compareTo(jsonString) != 0	) && jsonString !=null)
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
	          ImportentCaller importantCaller = new ImportentCaller();
	    	  importantCaller.setDisplayName(displayName);
	    	  importantCaller.setPhoneNumber(phoneNumber);
	    	  importantCaller.setImagePath(imagePath);
	    	  mImportantCallers.add(importantCaller);
	      }
		 
		}
		catch(Exception e)
		  {
		  }// nothing to do. 
		}
	

	}
	    
	}

/*
 * Backs the contact list with a JSONArray of the user's chosen contacts. calcList turns each entry
 * into a map of strings and adds a final "add contact" row. getView builds each row, shows alert
 * icons from the stored flags, and on a click either opens a dialog that MainActivity fills in or
 * starts a contact picker. Adds, edits, removals and the answer to an add-request all change the
 * JSONArray, save it through MainActivity.SaveContactList and refresh the list. removeContact and
 * editContact depend on contactList and the JSONArray sharing the same indexes.
 */
package com.dradetro.familyfriendslocator;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomContactsAdapter extends BaseAdapter {
	/**
	 * Display rows, matching mSelectedContacts index for index, plus one trailing add row. Every
	 * value is a String, so flags are stored as "true" or "false" and getView parses them back.
	 */
	ArrayList<HashMap<String, String>> contactList = new ArrayList<HashMap<String,String>>();
	private Context mContext;

	/**
	 * Static, so all adapters share it, and each constructor overwrites it with the inflater from
	 * its own context.
	 */
	private static LayoutInflater inflater = null;
	private Dialog mContextMenuDialog;

	private JSONArray mSelectedContacts;
	/**
	 * Index into mSelectedContacts of a contact waiting for an add-request answer, or -1 for none.
	 * calcList sets it and resetLocationRequest clears it.
	 */
	private int mLocationRequestIndex = -1;
	private MainActivity mMainActivity;

	/**
	 * Builds the rows at once. A JSONException is printed and leaves contactList holding only the
	 * entries read before the bad one, without the add row.
	 */
	public CustomContactsAdapter(MainActivity mainActivity, JSONArray selectedContacts) {
		mSelectedContacts = selectedContacts;
		mContext = mainActivity;
		mMainActivity = mainActivity;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		try {
			calcList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Replaces the backing array and rebuilds every row, but does not call notifyDataSetChanged,
	 * so the caller must do that for the list to redraw.
	 */
	public void UpdateContacts(JSONArray selectedContacts)
	{
		mSelectedContacts = selectedContacts;
		try {
			calcList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public int getLocationRequestIndex()
	{
		return mLocationRequestIndex;
	}
	/**
	 * No range check here; resetLocationRequest ignores values outside the array.
	 */
	public void setLocationRequestIndex(int locationRequestIndex)
	{
		mLocationRequestIndex = locationRequestIndex;
	}
	/**
	 * Clears the pending add-request at the stored index and copies the user's answer into the
	 * location-request flag; approval also turns on the battery and missed-call alerts.
	 * Out-of-range or -1 indexes are ignored.
	 */
	public void resetLocationRequest(boolean userApproved) {
		if(mLocationRequestIndex < 0 || mLocationRequestIndex >= mSelectedContacts.length())
			return;
		try {
			mSelectedContacts.getJSONObject(mLocationRequestIndex).put(MainActivity.REQUESTED_TO_BE_ADDED, false);
			mSelectedContacts.getJSONObject(mLocationRequestIndex).put(MainActivity.LOCATION_REQUEST_ALERT, userApproved);
			if(userApproved)
			{
				mSelectedContacts.getJSONObject(mLocationRequestIndex).put(MainActivity.LOW_BATTERY_ALERT, userApproved);
				mSelectedContacts.getJSONObject(mLocationRequestIndex).put(MainActivity.MISSED_CALL_ALERT, userApproved);
			}
			// Reset before saving, so a later call does nothing until calcList or the setter
			// stores a new index.
			mLocationRequestIndex = -1;
			MainActivity.SaveContactList(mContext, mSelectedContacts);	
			notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Rebuilds contactList from scratch. The phone, name, id and three alert keys are required:
	 * getString, getInt and getBoolean throw JSONException if any is missing, which ends the loop
	 * early. Optional keys fall back to false or "". Example: three saved contacts give four rows,
	 * with the add row at index 3.
	 */
	public void calcList() throws JSONException
	{
		contactList.clear();
		for(int i = 0 ; i < mSelectedContacts.length() ; i++)
		{
    		JSONObject c = mSelectedContacts.getJSONObject(i);
    		String phoneNumber = c.getString(MainActivity.PHONE_NUMBER);
    		String displayName = c.getString(MainActivity.DISPLAY_NAME);
    		int contact_id = c.getInt(MainActivity.CONTACT_ID);
    		Boolean lowBattery = c.getBoolean(MainActivity.LOW_BATTERY_ALERT);
    		Boolean missedCall = c.getBoolean(MainActivity.MISSED_CALL_ALERT);
    		Boolean locationRequest = c.getBoolean(MainActivity.LOCATION_REQUEST_ALERT);
    		Boolean canViewUserLocation = false;
    		if(c.has(MainActivity.CAN_VIEW_USER_LOCATION))
    			canViewUserLocation = c.getBoolean(MainActivity.CAN_VIEW_USER_LOCATION);
    		String lastKnownLocation = "";
    		if(c.has(MainActivity.LAST_KNOWN_LOCATION))
    			lastKnownLocation = c.getString(MainActivity.LAST_KNOWN_LOCATION);
    		String sendDate = "";
    		if(c.has(MainActivity.SEND_DATE))
    			sendDate = c.getString(MainActivity.SEND_DATE);
    		// If several entries are flagged, the last one wins because later indexes overwrite
    		// earlier ones. A list with no flagged entry leaves the previous value as it was.
    		if(c.has(MainActivity.REQUESTED_TO_BE_ADDED) && c.getBoolean(MainActivity.REQUESTED_TO_BE_ADDED) == true)
    			mLocationRequestIndex = i;
    		// Runs one content-provider query per contact on the calling thread, on every rebuild.
    		Uri photoUri = getPhotoUri(contact_id);	
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(MainActivity.PHONE_NUMBER, phoneNumber);
			map.put(MainActivity.DISPLAY_NAME, displayName);
			map.put(MainActivity.LOW_BATTERY_ALERT, lowBattery == true ? "true" : "false");
			map.put(MainActivity.MISSED_CALL_ALERT, missedCall == true ? "true" : "false");
			map.put(MainActivity.LOCATION_REQUEST_ALERT, locationRequest == true ? "true" : "false");
			map.put(MainActivity.CAN_VIEW_USER_LOCATION, canViewUserLocation == true ? "true" : "false");
			map.put(MainActivity.LAST_KNOWN_LOCATION, lastKnownLocation);
			map.put(MainActivity.SEND_DATE, sendDate);
			if (photoUri != null)
				map.put(MainActivity.IMAGE_URI, photoUri.toString());
			else
				map.put(MainActivity.IMAGE_URI, "");
			contactList.add(map);
		}
		// Last row is the entry for adding a new contact to the list
		HashMap<String, String> map = new HashMap<String, String>();
		// Sentinel number that getView checks to hide the menu button and to start the contact
		// picker.
		map.put(MainActivity.PHONE_NUMBER, "add_user");
		map.put(MainActivity.DISPLAY_NAME, mContext.getString(R.string.add_contact));
		// Resource URI for the bundled drawable, so getView can load it the same way as contact
		// photos.
		Uri photoUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.drawable.add_contact);
		map.put(MainActivity.IMAGE_URI, photoUri.toString());
		contactList.add(map);
	}
	/**
	 * Only checks that a photo Data row exists for the contact, then returns the contact's photo
	 * directory URI. Example: id 42 gives Contacts.CONTENT_URI with "/42" and then the photo
	 * directory appended. Returns null when no row matches, when the cursor is null or when the
	 * query throws.
	 */
	public Uri getPhotoUri(int id) {
		try {
	        Cursor cur = mContext.getContentResolver().query(
	                ContactsContract.Data.CONTENT_URI, null,
	                ContactsContract.Data.CONTACT_ID
	                        + "="
	                        + id
	                        + " AND "
	                        + ContactsContract.Data.MIMETYPE
	                        + "='"
	                        + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
	                        + "'", null, null);
	        if (cur != null) {
	            boolean hasPhoto = cur.moveToFirst();
	            // Closed right after the existence check, since no column is read.
	            cur.close();
	            if (!hasPhoto) {
	                return null; // no photo
	            }
	        } else {
	            return null; // error in cursor process
	        }
	
	        return Uri.withAppendedPath(
	                ContentUris
	                        .withAppendedId(ContactsContract.Contacts.CONTENT_URI, id),
	                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}	    
	/**
	 * View references for one row; getView fills a new one on each call and does not attach it to
	 * the view.
	 */
	public class Holder {
		TextView tvName;
		TextView tvNumber;
		ImageView img; 
		ImageView missedCallImg;
		ImageView batteryImg;
		ImageView userLocationImg;

	}
	@Override
	public int getCount() {
		return contactList.size();
	}
	@Override
	public Object getItem(int position) {
		return contactList.get(position);  
	}
	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids shift when a row above is removed.
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row and ignores convertView.
		Holder holder = new Holder();
		
		View rowView = inflater.inflate(R.layout.contact_line, null);
		// The row click handler reads this tag back as the position it passes to prepareRowDialog.
		rowView.setTag(position);
		holder.tvName = (TextView) rowView.findViewById(R.id.display_name);
		holder.tvNumber = (TextView) rowView.findViewById(R.id.phone_number);
		holder.img = (ImageView) rowView.findViewById(R.id.conatctImage);
		holder.missedCallImg = (ImageView) rowView.findViewById(R.id.phone_img);
		holder.batteryImg = (ImageView) rowView.findViewById(R.id.battery_img);
		holder.userLocationImg = (ImageView) rowView.findViewById(R.id.user_location_img);
		holder.tvName.setText(contactList.get(position).get(MainActivity.DISPLAY_NAME));
		holder.tvNumber.setText(contactList.get(position).get(MainActivity.PHONE_NUMBER));
		String imageString = contactList.get(position).get(MainActivity.IMAGE_URI);
		// An empty string keeps the layout's own image. If the URI cannot be loaded, the ImageView
		// has no drawable afterwards and the generic user icon is shown instead.
		if (imageString.compareTo("") != 0) {
		    Uri imgUri = Uri.parse(imageString);
		    holder.img.setImageURI(imgUri);
		    if (holder.img.getDrawable() == null)
		    	holder.img.setImageResource(R.drawable.user); // user doesnt have image
		}
		Boolean lowBattery = Boolean.parseBoolean(contactList.get(position).get(MainActivity.LOW_BATTERY_ALERT));
		// INVISIBLE keeps the icon's space in the layout, unlike GONE.
		holder.batteryImg.setVisibility(lowBattery? View.VISIBLE: View.INVISIBLE);
		Boolean missedCall = Boolean.parseBoolean(contactList.get(position).get(MainActivity.MISSED_CALL_ALERT));
		holder.missedCallImg.setVisibility(missedCall? View.VISIBLE: View.INVISIBLE);
		Boolean userLocation = Boolean.parseBoolean(contactList.get(position).get(MainActivity.LOCATION_REQUEST_ALERT));
		holder.userLocationImg.setVisibility(userLocation? View.VISIBLE: View.INVISIBLE);
		ImageView btnMenu = (ImageView)rowView.findViewById(R.id.btnMenu);
		btnMenu.setTag(position);
		btnMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					// Each click creates a new dialog and overwrites mContextMenuDialog, so
					// getContextMenuDialog returns the one opened last. Any exception is dropped
					// silently.
					mContextMenuDialog = new Dialog(v.getContext());
					mContextMenuDialog.setContentView(R.layout.row_item_menu_dialog);
					mContextMenuDialog.setTitle(R.string.contact_actions);
					mContextMenuDialog.getWindow().getAttributes().windowAnimations = R.style.Animations_PopUpMenu_Right;
					mMainActivity.prepareRowDialog((Integer)v.getTag(), mContextMenuDialog);
					mContextMenuDialog.show();
				} catch (Exception e){}
			}
		});
		// Compares the displayed number text with the sentinel, so the add row never shows a menu
		// button.
		if("add_user".equals(holder.tvNumber.getText())) {
			btnMenu.setVisibility(View.GONE);
		}
		rowView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Checks the row's data rather than its text; the add row opens a picker over
				// phone contacts.
				if("add_user".equals(contactList.get(position).get(MainActivity.PHONE_NUMBER))) {
					try {
			            Intent intent = new Intent(Intent.ACTION_PICK);
			            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
			            // The picked contact is delivered to mMainActivity with request code 1.
			            mMainActivity.startActivityForResult(intent, 1);
					} catch (Exception e) {}
				}
				else
				{
					// Same dialog setup as the menu button, but exceptions are not caught here.
					mContextMenuDialog = new Dialog(v.getContext());
					mContextMenuDialog.setContentView(R.layout.row_item_menu_dialog);
					mContextMenuDialog.setTitle(R.string.contact_actions);
					mContextMenuDialog.getWindow().getAttributes().windowAnimations = R.style.Animations_PopUpMenu_Right;
					mMainActivity.prepareRowDialog((Integer)v.getTag(), mContextMenuDialog);				
					mContextMenuDialog.show();
				}
			}
		});
		return rowView;
	}
	/**
	 * Returns null until a row click or menu click has opened a dialog.
	 */
	public Dialog getContextMenuDialog()
	{
		return mContextMenuDialog;
	}

	/**
	 * Appends to the end of the JSON array and saves it. contactList is rebuilt only by calcList.
	 */
	public void addContact(JSONObject jo) {
		mSelectedContacts.put(jo);
		MainActivity.SaveContactList(mContext, mSelectedContacts);	
		notifyDataSetChanged();
	}
	public void removeContact(int position) {
		// Copies every entry except the one at position into a new array. Example: removing
		// position 1 from [A, B, C] gives [A, C].
		JSONArray list = new JSONArray();
		int len = mSelectedContacts.length();
		if (mSelectedContacts != null) { 
   		   for (int i = 0; i < len; i++){ 
   		      if (i != position) {//Excluding the item at position
   		    	  try {
					list.put(mSelectedContacts.get(i)); 
   		    	  } catch (JSONException e) {
					e.printStackTrace();
   		    	  }
   		      } 
   		   } 
   		   mSelectedContacts = list; 
   		   // Removing the same index from contactList keeps both lists aligned without a full
   		   // rebuild.
   		   contactList.remove(position);
   		   MainActivity.SaveContactList(mContext, mSelectedContacts);	
   		   notifyDataSetChanged();	
  		} 
	}
	/**
	 * Updates the entry in both the JSON array and contactList, saves it, and may text the contact
	 * when their alerts are switched on or off.
	 */
	public void editContact(int position, String newName, boolean lowBattery, boolean missedCall, boolean locationRequest) {
		// Edit contact in the JSON Array
		try {
			// Old flags default to false when the key is absent.
			boolean prevMissedCall = false, prevLocationRequest = false;
			if(mSelectedContacts.getJSONObject(position).has(MainActivity.MISSED_CALL_ALERT))
				prevMissedCall = mSelectedContacts.getJSONObject(position).getBoolean(MainActivity.MISSED_CALL_ALERT);
			if(mSelectedContacts.getJSONObject(position).has(MainActivity.LOCATION_REQUEST_ALERT))
				prevLocationRequest = mSelectedContacts.getJSONObject(position).getBoolean(MainActivity.LOCATION_REQUEST_ALERT);
			mSelectedContacts.getJSONObject(position).put(MainActivity.DISPLAY_NAME, newName);
			mSelectedContacts.getJSONObject(position).put(MainActivity.LOW_BATTERY_ALERT, lowBattery);
			mSelectedContacts.getJSONObject(position).put(MainActivity.MISSED_CALL_ALERT, missedCall);
			mSelectedContacts.getJSONObject(position).put(MainActivity.LOCATION_REQUEST_ALERT, locationRequest);
			contactList.get(position).put(MainActivity.DISPLAY_NAME, newName);
			contactList.get(position).put(MainActivity.LOW_BATTERY_ALERT, lowBattery? "true" : "false");
			contactList.get(position).put(MainActivity.MISSED_CALL_ALERT, missedCall? "true" : "false");
			contactList.get(position).put(MainActivity.LOCATION_REQUEST_ALERT, locationRequest? "true" : "false");

			MainActivity.SaveContactList(mContext, mSelectedContacts);	
			// Only the missed-call and location flags decide whether an SMS is sent. Example:
			// (false,false) to (true,false) sends the add message; (true,false) to (false,false)
			// sends the remove message; (true,false) to (false,true) sends nothing, because one
			// flag stays on.
			if(prevMissedCall != missedCall || prevLocationRequest != locationRequest) {
				if(!missedCall && !locationRequest) {
					String phone_Num = mSelectedContacts.getJSONObject(position).getString(MainActivity.PHONE_NUMBER);
					String smsMsg = Helper.RemoveMsg(mMainActivity);							
					Helper.sendSMS(mContext, phone_Num, smsMsg);
				}else if (!prevMissedCall && !prevLocationRequest) {
					String phone_Num = mSelectedContacts.getJSONObject(position).getString(MainActivity.PHONE_NUMBER);
					String smsMsg = Helper.AddMsg(mMainActivity);							
					Helper.sendSMS(mContext, phone_Num, smsMsg);
				}
			}
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Shows the user's saved contacts, kept as one JSON array string in default SharedPreferences, and
 * handles every action on them. A handler loop re-reads that string every second, rebuilds the
 * list through CustomContactsAdapter only when the text has changed, and opens an allow/decline
 * dialog when the adapter reports a pending location request. Contacts are added from a picker
 * result, or once on first launch from the app's own messages in the SMS inbox. Each addition,
 * removal, request or decline also sends an SMS through Helper. Row actions go through one shared
 * click listener, which reads the row position that prepareRowDialog tags onto each menu button.
 */
package com.dradetro.familyfriendslocator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.dradetro.familyfriendslocator.model.ImportantCallerMissedCall;
import com.dradetro.familyfriendslocator.model.ImportentCaller;
import com.dradetro.familyfriendslocator.service.callMissedService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	/**
	 * Preference key holding the contact list as a JSON array string; most keys after it name
	 * fields inside each contact entry.
	 */
	public static String SELECTED_CONTACTS = "selected_contacts";
	public static String PHONE_NUMBER = "phone_number";
	public static String DISPLAY_NAME = "display_name";
	public static String IMAGE_URI = "image_uri";
	public static String LOW_BATTERY_ALERT = "low_battery_alert";
	public static String MISSED_CALL_ALERT = "missed_call_alert";
	public static String LOCATION_REQUEST_ALERT = "location_request_alert";
	public static String CAN_VIEW_USER_LOCATION = "can_view_user_location";
	public static String LAST_KNOWN_LOCATION = "last_known_location";
	public static String REQUESTED_TO_BE_ADDED = "requested_to_be_added";
	public static String CONTACT_ID = "contact_id";
	public static String SEND_DATE = "send_date";
	/**
	 * Prefix for per-contact activity-log preference keys, completed with the phone number's
	 * hashCode in prepareRowDialog.
	 */
	public static String ACTIVITY_LOG = "activity_log";

	/**
	 * Preference flag that is set once the request explanation dialog has been shown.
	 */
	public static String REQUEST_EXPLAINED = "request_explained";
	
	/**
	 * Preference flag, true when absent, that lets the SMS import run on the first launch only.
	 */
	public static String FIRST_TIME_LOAD = "first_time_load";
	
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	private AdView adView;
	private CustomContactsAdapter mCustomContactsAdapter;
	/**
	 * Last preference JSON text applied to the list; redrawContactList skips rebuilding while the
	 * stored text equals it.
	 */
	private String mLastStringData = "";

	/**
	 * Drives the once-per-second refresh loop; onDestroy removes every callback posted to it.
	 */
	Handler mHandler;
	private Context mContext;
	protected static final long TIME_DELAY = 5000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);		
		// Must run before addFirstTimeFromSMSIfNeeded, which reads the adapter this call creates.
		redrawContactList();
		mHandler = new Handler();
		mContext = this;
				
		// ==== ADD SHARE IMAGE VIEW BUTTON ====
		ImageView shareApp = (ImageView)findViewById(R.id.shareAppImageView);
		shareApp.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	    		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	    		sharingIntent.setType("text/plain");
	    		sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
	    		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject));
	    		
	    		startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_app_options)));			    		    		
	        }
	    });
		
		
		// ==== ADD RATE THIS APP IMAGE VIEW ====
		ImageView imgRate = (ImageView)findViewById(R.id.rateAppImageView);
		imgRate.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            Uri uri = Uri.parse("market://details?id=" + getPackageName());
	            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	            // The market scheme needs an installed store app to resolve; if starting it
	            // throws, the web store page is opened instead.
	            try {
	                    startActivity(goToMarket);
	            } catch (Exception e) {
	            	startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
	            }
	        }
	    });
		
		int delay = 1000; // delay in milliseconds

		// Re-posts itself every second until onDestroy removes it, so preference changes made
		// elsewhere (for example by services) show up in the list. Exceptions are swallowed so one
		// bad read never stops the loop.
		Runnable runable = new Runnable() {
		   @Override
		   public void run() {
			   try {
				   redrawContactList();
		      } catch (Exception e) {
		      }
		      //also call the same runnable to call it at regular interval
		      mHandler.postDelayed(this, 1000);
		   }
		};
		
		mHandler.postDelayed(runable, delay);
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.AdLayout);
		addGoogleAdView(adLayout);
		
		addFirstTimeFromSMSIfNeeded();



	}
	
	private void addFirstTimeFromSMSIfNeeded() {
		// The flag is cleared before any other check, so the import is tried at most once, even
		// when it returns early or fails.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(FIRST_TIME_LOAD, true)) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putBoolean(FIRST_TIME_LOAD, false);
			editor.commit();
			// Skips the import when more than one contact is already saved; with zero or one, it
			// goes ahead.
			if (this.mCustomContactsAdapter.getCount() > 1)
				return;
			// Numbers already handled, each wrapped in question marks, so a lookup matches whole
			// numbers only: after adding 555 and 777 the text is "?555?777?", and "?55?" is not
			// found.
			String addedNumbers = "?";
			Cursor c = null;
			try {
				// The sort clause also caps the scan at the newest 100 inbox messages.
				c = getContentResolver().query(Uri.parse("content://sms/inbox"), new String[]{"address", "body"}, null, null, "date desc limit 100");
				c.moveToFirst();
		        do {
		        	String phoneNumber = c.getString(c.getColumnIndex("address"));
		        	String szTotalMessage = c.getString(c.getColumnIndex("body"));
		        	// Only messages that begin with the app's SMS name are handled; all others are
		        	// passed over.
		        	if (szTotalMessage.startsWith(getString(R.string.app_name_sms))) {
		        		// This is our message
		        		String[] msgParts = szTotalMessage.split("---");
		        		// An app message without the separator ends the whole scan, not just this
		        		// message.
		        		if (msgParts.length < 2)
		        			return;
		        		Cursor cur = null;
		        		String display_name = phoneNumber;
		        		String phone_number = phoneNumber;
		        		int contact_id = -1;
		        		int type = -1;
		        		try {
		        		    ContentResolver cr = getContentResolver();
		        		    // Looks up the sender in the address book; if it is found, the
		        		    // contact's name, id and stored number replace the raw SMS address.
		        		    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		        		    cur = cr.query(uri, 
		        		    		new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER}, null, null, null);
		        		    if (cur != null) {
		        		      if (cur.moveToFirst()) {
		        		    	  display_name = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		        		    	  contact_id = cur.getInt(cur.getColumnIndex(ContactsContract.PhoneLookup._ID));
		        		    	  phone_number = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.NUMBER));
		        		       }
		        		      cur.close();
		        		    }
		        		} catch(Exception ex) { 
		        			ex.printStackTrace(); 
		        		}
		        			        		
		        		// Senders that are not in the address book are skipped.
		        		if (contact_id != -1) {
			        		// It's from a contact - start parsing
			        		boolean askForLocation = szTotalMessage.indexOf("1004") > 0 ? true : false;
			        		// New senders are added with every alert off; addSelectedNumber also
			        		// sends each of them the add SMS.
			        		if (addedNumbers.indexOf("?" + phone_number + "?") < 0) {
			        			// Add number to our list
			        			this.addSelectedNumber(type, display_name, phone_number, contact_id, false, false, false, false);
			        		}
							if (askForLocation) {
								Helper.AddToActivityLog(this, phone_number, "1004", this.getString(R.string.location_request_msg, display_name));
							}
							// Appended even when the number was already listed, which is harmless
							// because only membership is checked.
							addedNumbers += phone_number + "?";
		        		}
		        	}
		        } while (c.moveToNext());
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (c != null)
					c.close();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the pending refresh runnable so the loop stops touching this activity's views
		// after it is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Adds a banner ad to the given layout and starts loading it; emulator and listed test devices
	 * get test ads.
	 */
	private void addGoogleAdView(LinearLayout layout) {
	    // Create an ad.
	    adView = new AdView(this);
	    adView.setAdSize(AdSize.BANNER);
	    adView.setAdUnitId(AD_UNIT_ID);
	    
	    // Add the AdView to the view hierarchy. The view will have no size
	    // until the ad is loaded.
	    layout.addView(adView);

	    // Create an ad request. Check logcat output for the hashed device ID to
	    // get test ads on a physical device.
	    AdRequest adRequest = new AdRequest.Builder()
	        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	        .addTestDevice("EM_TEST1")
	        .build();

	    // Start loading the ad in the background.
	    adView.loadAd(adRequest);
	}


	/**
	 * Syncs the list with the stored JSON. A null preference empties the adapter. Changed text is
	 * parsed and pushed to the adapter, and a pending location request then opens a dialog. Parse
	 * errors are swallowed.
	 */
	private void redrawContactList() {
		String jsonString = PreferenceManager.getDefaultSharedPreferences(this).getString(SELECTED_CONTACTS, null);
		ListView list = (ListView)findViewById(R.id.list);
		if (jsonString != null) {
			if (jsonString.compareTo(mLastStringData) != 0) {
				// Recorded before parsing, so text that fails to parse is not tried again until
				// the stored value changes.
				mLastStringData = jsonString;
				try {
					JSONArray mSelectedContacts = new JSONArray(jsonString);
					// The adapter is created once and then only given new data, so the list keeps
					// the same adapter across refreshes.
					list.removeAllViewsInLayout();
					if (mCustomContactsAdapter == null) {
						mCustomContactsAdapter = new CustomContactsAdapter(this, mSelectedContacts);
						list.setAdapter(mCustomContactsAdapter);
					} else {
						mCustomContactsAdapter.UpdateContacts(mSelectedContacts);
					}
					mCustomContactsAdapter.notifyDataSetChanged();
					
					// Row of a contact with a pending location request, or a negative value when
					// there is none.
					final int locationIndex = mCustomContactsAdapter.getLocationRequestIndex();
					if (locationIndex >= 0) {
						mCustomContactsAdapter.resetLocationRequest(false);
						// The dialog's only view is a checkbox, whose state Allow passes on as the
						// "allow always" choice.
						final View checkBoxView = View.inflate(this, R.layout.checkbox_layout, null);
						final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
						checkBox.setText(R.string.allow_always);
						// Captured so the Decline handler and the message use this row's number
						// and name.
						final HashMap<String, String> requestingMember = (HashMap<String, String>) mCustomContactsAdapter.getItem(locationIndex);
						AlertDialog dialog = new AlertDialog.Builder(getDialogTheme(true))
						.setView(checkBoxView)
						.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								sendMyLocation(locationIndex);
								// The request was cleared when the dialog opened; pointing the
								// adapter back at it saves the "allow always" checkbox state.
								mCustomContactsAdapter.setLocationRequestIndex(locationIndex);
								mCustomContactsAdapter.resetLocationRequest(checkBox.isChecked());
								dialog.cancel();
							}
						})
						.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Declining only texts the decline message to the requester; the
								// contact list is left as it is.
								String send_msg = Helper.DeclineMsg(MainActivity.this);
								Helper.sendSMS(MainActivity.this, requestingMember.get(PHONE_NUMBER), send_msg);								
								dialog.cancel();
							}
						})
						.create();
						dialog.setTitle(R.string.location_request_title);
						// Not cancelable, so the dialog closes only through Allow or Decline.
						dialog.setCancelable(false);
						dialog.setMessage(getString(R.string.location_request_msg, requestingMember.get(DISPLAY_NAME)));
					    dialog.show();					     
					}				
					  
					
				} catch (Exception e) {
					
				}
			}
		} else {
			// No stored list yet: the list shows an empty adapter.
			if (mCustomContactsAdapter == null) {
				mCustomContactsAdapter = new CustomContactsAdapter(this, new JSONArray());
				list.setAdapter(mCustomContactsAdapter);
			} else {
				mCustomContactsAdapter.UpdateContacts(new JSONArray());
			}		
		}		
	}

	/**
	 * Shared by every context-menu button; the button id picks the action, and the tag gives the
	 * row.
	 */
	private View.OnClickListener mContextMenuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Position stored on the button by prepareRowDialog.
			Integer position = (Integer) v.getTag();
			switch (v.getId()) {
				case R.id.request_location_row_menu_button:
					requestLocation(position);
					break;
				case R.id.view_location_row_menu_button:
					showLocationMap(position);
					break;
				case R.id.send_location_row_menu_button:
					sendMyLocation(position);
					break;
				case R.id.edit_row_menu_button:
					showEditDialog(position);
					break;
				case R.id.activity_log_row_menu_button:
					showActivityLog(position);
					break;
				case R.id.phone_call_row_menu_button:
					HashMap<String, String> hMap = (HashMap<String, String>) mCustomContactsAdapter.getItem(position);
					String phoneNumber = hMap.get(PHONE_NUMBER);
					// ACTION_CALL dials straight away instead of opening the dialer, which needs
					// the call-phone permission.
					Intent intent = new Intent(Intent.ACTION_CALL);  
					intent.setData(Uri.parse("tel:" + phoneNumber));  
					startActivity(intent);  
					break;
				case R.id.delete_row_menu_button:
					// The map is read before removal, so the removal SMS and the toast still have
					// the number and name.
					hMap = (HashMap<String, String>) mCustomContactsAdapter.getItem(position);
					String phone_Num = hMap.get(PHONE_NUMBER);
					String send_msg = Helper.RemoveMsg(MainActivity.this);
					Helper.sendSMS(MainActivity.this, phone_Num, send_msg);

					mCustomContactsAdapter.removeContact(position);					
					String nameClicked = hMap.get(DISPLAY_NAME);
					Toast.makeText(mContext, getString(R.string.was_removed, nameClicked), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;	
			}
			// The context menu closes after any button, including unknown ids.
			if (mCustomContactsAdapter.getContextMenuDialog() != null) {
				mCustomContactsAdapter.getContextMenuDialog().dismiss();
			}

		}
	};
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
	 
	      // Neither the request code nor the result code is checked: any result carrying a data
	      // URI is read as a picked phone row.
	      if (data != null) {
	         Uri uri = data.getData();
	          
	         Cursor c = null;
	         if (uri != null) {
	        	 try {	                  
	                  // Columns are read by index below, so their order here must match: number 0,
	                  // name 1, type 2, contact id 3.
	                  c = getContentResolver().query(uri, new String[]{ 
		                        ContactsContract.CommonDataKinds.Phone.NUMBER, 
		                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
		                        ContactsContract.CommonDataKinds.Phone.TYPE,
		                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID }, 
		                        null, null, null);

		                if (c != null && c.moveToFirst()) {
		                    String number = c.getString(0);
		                    String name = c.getString(1);
		                    int type = c.getInt(2);
		                    int contact_id = c.getInt(3);
		                    boolean addNew = true;
		                    // Duplicates are found by exact string match, so "+1 555 0100" and
		                    // "5550100" count as different numbers.
		                    for (int i=0; i<mCustomContactsAdapter.getCount();i++) {
		                    	HashMap<String, String> hMap = (HashMap<String, String>) mCustomContactsAdapter.getItem(i);
		                    	if (hMap.get(PHONE_NUMBER).equals(number)) {
		                    		addNew = false;
		                    		String alreadyAdded = getString(R.string.already_added, name);
		                    		Toast.makeText(this, alreadyAdded, Toast.LENGTH_SHORT).show();
		                    		break;
		                    	}
		                    }
		                    if (addNew) {
		                    	ShowAddDialog(type, name, number, contact_id);
		                    }
		                }		                
	        	} finally {
	        		if (c != null) {
	                	c.close();
	                }
	        	}	                         
	         }
	         
	      }
	}
	
	/**
	 * Asks whether to turn on alerts for a newly picked contact; both answers add the contact.
	 */
	private void ShowAddDialog(final int type, final String name, final String number, final int contact_id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getDialogTheme(true));
		
		builder.setTitle(R.string.add_contact);
		
		builder.setMessage(getString(R.string.add_new_user_allow, name));
		
		builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				// Yes turns on the low-battery, missed-call and location-request alerts; the
				// requested-to-be-added flag stays false.
				addSelectedNumber(type, name, number, contact_id, true, true, true, false);
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				// No still adds the contact and sends the add SMS, with all alerts off.
				addSelectedNumber(type, name, number, contact_id, false, false, false, false);
				dialog.dismiss();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	private DialogInterface.OnClickListener OnClickListener() {
		return null;
	}

	/**
	 * Adds one contact entry unless its number is already listed, then refreshes the list and
	 * texts the add message to the number.
	 */
	private void addSelectedNumber(int type, String name, String number, int contact_id, boolean lowBattery, 
			boolean missedCall, boolean locationRequest, boolean requestToBeAdded) {
		// Check if already added
		for (int i=0;i<mCustomContactsAdapter.getCount();i++) {
			HashMap<String, String> hMap = (HashMap<String, String>) mCustomContactsAdapter.getItem(i);
			if (hMap.get(PHONE_NUMBER).equals(number)) {
				String alreadyAdded = getString(R.string.already_added, name);
				Toast.makeText(this, alreadyAdded, Toast.LENGTH_SHORT).show();
				return;
			}
		}		
		// New entries start unable to view the user's location and with an empty last known
		// location.
		try {
			JSONObject jo = new JSONObject();
			jo.put(PHONE_NUMBER, number);
			jo.put(DISPLAY_NAME, name);
			jo.put(LOW_BATTERY_ALERT, lowBattery);
			jo.put(MISSED_CALL_ALERT, missedCall);
			jo.put(LOCATION_REQUEST_ALERT, locationRequest);
			jo.put(CAN_VIEW_USER_LOCATION, false);
			jo.put(LAST_KNOWN_LOCATION, "");
			jo.put(REQUESTED_TO_BE_ADDED, requestToBeAdded);
			jo.put(CONTACT_ID, contact_id);
			mCustomContactsAdapter.addContact(jo);
			redrawContactList();			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached after a JSONException as well, so the add SMS goes out even when no entry was
		// stored; only the duplicate path returns without sending.
		String send_msg = Helper.AddMsg(this);
		Helper.sendSMS(this, number, send_msg);
	}

	/**
	 * Static and given a Context, so the list can be saved without an activity instance; commit
	 * writes synchronously before returning.
	 */
	public static void SaveContactList(Context context, JSONArray mSelectedContacts) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(SELECTED_CONTACTS, mSelectedContacts.toString());
		editor.commit();			
	}

	/**
	 * Wires a row's context-menu dialog: every button is tagged with the row position and given
	 * the shared listener, and buttons with nothing to show are hidden.
	 */
	public void prepareRowDialog(Integer position, Dialog contextMenuDialog) {
		LinearLayout sendLocationLayout = (LinearLayout)contextMenuDialog.findViewById(R.id.send_location_row_menu_button);		
		LinearLayout editLayout = (LinearLayout)contextMenuDialog.findViewById(R.id.edit_row_menu_button);		
		LinearLayout deleteLayout = (LinearLayout)contextMenuDialog.findViewById(R.id.delete_row_menu_button);	
		LinearLayout viewLastLocationLayout = (LinearLayout)contextMenuDialog.findViewById(R.id.view_location_row_menu_button);
		LinearLayout requestLocationLayout = (LinearLayout)contextMenuDialog.findViewById(R.id.request_location_row_menu_button);
		LinearLayout activityLogLayout = (LinearLayout)contextMenuDialog.findViewById(R.id.activity_log_row_menu_button);
		LinearLayout phoneCallLayout = (LinearLayout)contextMenuDialog.findViewById(R.id.phone_call_row_menu_button);
		sendLocationLayout.setTag(position);		
		editLayout.setTag(position);	
		deleteLayout.setTag(position);
		viewLastLocationLayout.setTag(position);
		requestLocationLayout.setTag(position);
		activityLogLayout.setTag(position);
		phoneCallLayout.setTag(position);
		sendLocationLayout.setOnClickListener(mContextMenuClickListener);		
		editLayout.setOnClickListener(mContextMenuClickListener);
		deleteLayout.setOnClickListener(mContextMenuClickListener);
		viewLastLocationLayout.setOnClickListener(mContextMenuClickListener);
		requestLocationLayout.setOnClickListener(mContextMenuClickListener);
		activityLogLayout.setOnClickListener(mContextMenuClickListener);
		phoneCallLayout.setOnClickListener(mContextMenuClickListener);
		HashMap<String, String> hMap = (HashMap<String, String>) mCustomContactsAdapter.getItem(position);
		String lkl = hMap.get(MainActivity.LAST_KNOWN_LOCATION);
		// "View location" is hidden when no last known location is stored.
		if (lkl == null || lkl.compareTo("") == 0) {
			viewLastLocationLayout.setVisibility(View.GONE);
		}
		String phone_number = hMap.get(PHONE_NUMBER);
		// Log key for a number whose hashCode is 12345 is "activity_log_12345"; when nothing is
		// stored under it, the log button is hidden.
		String entriesKey = ACTIVITY_LOG + "_" + phone_number.hashCode();
		String jsonString = PreferenceManager.getDefaultSharedPreferences(this).getString(entriesKey, null);
		if (jsonString == null){
			activityLogLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Texts a location request, explains it the first time only, and records it in the contact's
	 * activity log.
	 */
	private void requestLocation(int position) {
		HashMap<String, String> hMap = (HashMap<String, String>) mCustomContactsAdapter.getItem(position);
		String phone_Num = hMap.get(PHONE_NUMBER);
		String send_msg = Helper.RequestMsg(this);
		Helper.sendSMS(this, phone_Num, send_msg);
		String nameClicked = hMap.get(DISPLAY_NAME);
		// The explanation dialog is shown once per install; the flag is saved right after it is
		// shown.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(REQUEST_EXPLAINED, false)){
			showRequestExplanationDialog(nameClicked);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putBoolean(REQUEST_EXPLAINED, true);
			editor.commit();
		} 
		Toast.makeText(mContext, getString(R.string.request_toast_msg, nameClicked), Toast.LENGTH_SHORT).show();
		// Logged under the code "2002", with the same text as the toast.
		Helper.AddToActivityLog(this, phone_Num, "2002", this.getString(R.string.request_toast_msg, nameClicked));
	}

	/**
	 * Shows an explanation dialog that closes itself after 8 seconds unless the user dismisses it
	 * first.
	 */
	private void showRequestExplanationDialog(String nameClicked) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getDialogTheme(true))
										.setTitle(R.string.request_location_explained_title)
										.setMessage(getString(R.string.request_location_explained, nameClicked));
		final AlertDialog alert = dialog.create();
		alert.show();
		final Handler handler = new Handler();
		final Runnable runnable = new Runnable() {
		        @Override
		        public void run() {
		            if (alert.isShowing()) {
		                alert.dismiss();
		            }
		        }
		};
		// Dismissing by hand removes the pending timer, so it does not run later against a closed
		// dialog.
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
		    @Override
		    public void onDismiss(DialogInterface dialog) {
		        handler.removeCallbacks(runnable);
		    }
		});
		handler.postDelayed(runnable, 8000);
	}
	/**
	 * Opens the activity log screen for a row, passing its number, name and image.
	 */
	protected void showActivityLog(Integer position) {
		HashMap<String, String> hMap = (HashMap<String, String>) mCustomContactsAdapter.getItem(position);
		String phone_Num = hMap.get(PHONE_NUMBER);
		String nameClicked = hMap.get(DISPLAY_NAME);
		String szImagePath = hMap.get(IMAGE_URI);
		Intent i = new Intent(this, ActivityLogActivity.class);
		i.putExtra(PHONE_NUMBER, phone_Num);
		i.putExtra(DISPLAY_NAME, nameClicked);
		// A missing image is sent as an empty string, so the extra is never null.
		i.putExtra(IMAGE_URI, szImagePath != null ? szImagePath : "");
		startActivity(i);		
	}

	/**
	 * Hands the contact to callMissedService to send the user's location; negative positions are
	 * ignored.
	 */
	private void sendMyLocation(int position) {
		if (position >= 0 ) {
			HashMap<String, String> callerMap = (HashMap<String, String>) mCustomContactsAdapter.getItem(position);
			String phoneNumber = callerMap.get(PHONE_NUMBER);
			String displayName = callerMap.get(DISPLAY_NAME);
			String imagePath = callerMap.get(IMAGE_URI);

			ImportentCaller ic = new ImportentCaller();
			ic.setDisplayName(displayName);
			ic.setPhoneNumber(phoneNumber);
			ic.setImagePath(imagePath);

			ImportantCallerMissedCall icmc = new ImportantCallerMissedCall();
			icmc.setImportentCaller(ic);
			// The contact is wrapped in a missed-call model and sent under the "missedCall" extra;
			// the service does the actual sending.
			Intent i = new Intent(this, callMissedService.class);
			i.putExtra("missedCall", icmc);
			startService(i);

			Toast.makeText(mContext, getString(R.string.location_sent, displayName), Toast.LENGTH_SHORT).show();
		}
	}	

    @SuppressLint("InlinedApi")
	private ContextThemeWrapper getDialogTheme(boolean hasTitle) {
    	ContextThemeWrapper themedContext = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		themedContext = new ContextThemeWrapper(this, hasTitle ? android.R.style.Theme_Holo_Light_Dialog : android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    	} else {
    		themedContext = new ContextThemeWrapper(this, hasTitle ? android.R.style.Theme_Light : android.R.style.Theme_Light_NoTitleBar);
    	}
    	
    	return themedContext;
    }
    /**
     * Edits one contact's name and alert flags in a dialog. The changes are saved only when the
     * dialog is cancelled, for example with Back.
     */
    private void showEditDialog(final Integer position) {
		final Dialog dialog = new Dialog(getDialogTheme(true));
		dialog.setContentView(R.layout.edit_user_dialog);
		dialog.setTitle(R.string.edit);
		HashMap<String, String> hMap = (HashMap<String, String>) mCustomContactsAdapter.getItem(position);
		final EditText displayName = ((EditText)dialog.findViewById(R.id.contact_name));
		displayName.setText(hMap.get(DISPLAY_NAME));
		ImageView image = ((ImageView)dialog.findViewById(R.id.conatctImage));
		image.setImageResource(R.drawable.user);
		String imageString = hMap.get(IMAGE_URI);
		// Flags are stored as strings; parseBoolean reads a missing value as false.
		boolean bLowBattery = Boolean.parseBoolean(hMap.get(LOW_BATTERY_ALERT)) == Boolean.TRUE;
		((CheckBox)dialog.findViewById(R.id.chk_low_battery)).setChecked(bLowBattery);
		boolean bMissedCall = Boolean.parseBoolean(hMap.get(MISSED_CALL_ALERT)) == Boolean.TRUE;
		// An entry with no location-request key takes its checkbox state from the missed-call
		// setting.
		boolean bLocationRequest = bMissedCall;
		if (hMap.containsKey(LOCATION_REQUEST_ALERT))
			bLocationRequest = Boolean.parseBoolean(hMap.get(LOCATION_REQUEST_ALERT)) == Boolean.TRUE;
		((CheckBox)dialog.findViewById(R.id.chk_missed_call)).setChecked(bMissedCall);
		((CheckBox)dialog.findViewById(R.id.chk_location_request)).setChecked(bLocationRequest);
		if (!imageString.equals("")) {
			Uri imgUri = Uri.parse(imageString);
			image.setImageURI(imgUri);
			// Falls back to the default picture when the URI gives no drawable.
			if (image.getDrawable() == null) {
				image.setImageResource(R.drawable.user);
			}
		}
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				String szDisplayName = displayName.getText().toString().trim();
				CheckBox cbLowBattery = (CheckBox) dialog.findViewById(R.id.chk_low_battery);
				CheckBox cbMissedCall = (CheckBox) dialog.findViewById(R.id.chk_missed_call);
				CheckBox requestLocationCheckbox = (CheckBox) dialog.findViewById(R.id.chk_location_request);
				// A blank name discards the whole edit, checkbox changes included.
				if (!szDisplayName.equals(""))
					mCustomContactsAdapter.editContact(position, szDisplayName, cbLowBattery.isChecked(), cbMissedCall.isChecked(), requestLocationCheckbox.isChecked());
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	/**
	 * Opens the map screen with the contact's name, image and parsed last known location.
	 */
	private void showLocationMap(int position) {
		HashMap<String, String> hMap = (HashMap<String, String>) mCustomContactsAdapter.getItem(position);
		String nameClicked = hMap.get(DISPLAY_NAME);
		Intent intent = new Intent(mContext, ShowLocationMap.class);
		intent.putExtra(ShowLocationMap.LOCATION_NAME, nameClicked);
		String imageString = hMap.get(IMAGE_URI);
		intent.putExtra(ShowLocationMap.LOCATION_IMAGE, imageString);
		String data = hMap.get(LAST_KNOWN_LOCATION);

		String szSendDate = hMap.get(SEND_DATE);

		addLocationDataToIntent(intent, data, szSendDate);

		mContext.startActivity(intent);
	}

	/**
	 * Splits the stored location on "---". For "X---Main St---loc=1.5,2.5---Accuracy 20m" it adds
	 * address "Main St", lat "1.5", lng "2.5" and accuracy "20"; an empty string yields one part,
	 * so only the send date is added.
	 */
	private void addLocationDataToIntent(Intent intent, String data, String szSendDate) {

		String splittedData[] = data.split("---");
		if (splittedData.length>1)
			intent.putExtra(ShowLocationMap.LOCATION_ADDRESS, splittedData[1]);
		if (splittedData.length>2){
			String lat_lng [] = splittedData[2].split("=");
			// Takes the text after the first "=", then splits it on the comma into latitude and
			// longitude.
			lat_lng = lat_lng[1].split(",");
			intent.putExtra(ShowLocationMap.LOCATION_LAT, lat_lng[0]);
			intent.putExtra(ShowLocationMap.LOCATION_LNG, lat_lng[1]);
		}			
		if (splittedData.length>3){
			// The second replace removes every "m" in the text, not only the unit suffix.
			String accuracy = splittedData[3].replace("Accuracy ", "");
			accuracy = accuracy.replace("m", "");
			intent.putExtra(ShowLocationMap.LOCATION_ACCURACY, accuracy);
		}
		// Always added, even when the entry has no send date and the value is null.
		intent.putExtra(ShowLocationMap.LOCATION_SEND_DATE, szSendDate);
	}
}

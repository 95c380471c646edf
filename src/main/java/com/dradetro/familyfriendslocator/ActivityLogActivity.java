/*
 * Shows one contact's stored activity log as a list, under a title with the contact's name and
 * above a banner ad. onCreate reads the phone number, display name and image path from the
 * launching Intent, and closes the screen if the number or the name is missing. DrawActivityLog
 * then loads the JSON log from the default shared preferences and passes it, with the name and
 * image path, to ActivityLogAdapter. The phone number is used only to build the preferences key.
 */
package com.dradetro.familyfriendslocator;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.json.JSONArray;

public class ActivityLogActivity extends ActionBarActivity {

	private String mPhoneNumber;			// Used as a key to the saved activity log
	private String mDisplayName;			// Full name for display purposes
	private String mImagePath;
	private ActivityLogAdapter mActivityLogAdapter;
	// Google AdView data
	private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private AdView adView;

    @SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before any content is set, so this call comes before
    	// setContentView.
    	getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activities_log_layout);
		
		// The up arrow and the bar colour are set only on Honeycomb and later; older devices keep
		// the default bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar ab = getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#11779C")));
		}

		if(getIntent().hasExtra(MainActivity.PHONE_NUMBER)) {
			mPhoneNumber = getIntent().getStringExtra(MainActivity.PHONE_NUMBER);
		}
		if(getIntent().hasExtra(MainActivity.DISPLAY_NAME)) {
			mDisplayName = getIntent().getStringExtra(MainActivity.DISPLAY_NAME);
		}
		if(getIntent().hasExtra(MainActivity.IMAGE_URI)) {
			mImagePath = getIntent().getStringExtra(MainActivity.IMAGE_URI);
			// If the image extra is present but null, it becomes an empty string. If the extra is
			// absent, the path stays null and goes to the adapter as null.
			if(mImagePath == null)
				mImagePath = "";
		}
		
		// Both values are needed below: the number builds the preferences key, and the name is
		// used in the title and in the row texts.
		if(mPhoneNumber == null || mDisplayName == null) {
			finish();
			return;
		}
		
		TextView tvActivityLogTitle = (TextView) findViewById(R.id.activities_log_title); 
		tvActivityLogTitle.setText(getString(R.string.activity_log) + " - " + mDisplayName);
		
		DrawActivityLog();
        
        addGoogleAdView((LinearLayout) findViewById(R.id.AdLayout));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen. Every item is reported as handled, whatever its id.
        if (item.getItemId() == android.R.id.home)
        	finish();
        return true;
    }
    
    private void DrawActivityLog()  {
    	// The key joins the log constant with the number's integer hash, so the same string always
    	// reaches the same log. The same number written differently, for example with and without
    	// a country prefix, hashes to another key and so to a separate log.
    	String ACTIVITY_LOG_KEY = MainActivity.ACTIVITY_LOG + "_" + mPhoneNumber.hashCode();
        
		SharedPreferences spSavedLocations = PreferenceManager.getDefaultSharedPreferences(this);
        String szActivityLog = spSavedLocations.getString(ACTIVITY_LOG_KEY, null);
        
        JSONArray jsonArray = new JSONArray();
        // If the stored value is missing or cannot be parsed, the array stays empty and the list
        // shows no rows.
        if(szActivityLog != null)
        	try {
				jsonArray = new JSONArray(szActivityLog);
			} catch (Exception e) {
			}
        
		ListView list = (ListView) findViewById(R.id.activities_list);
		
		mActivityLogAdapter = new ActivityLogAdapter(this, jsonArray, mDisplayName, mImagePath);
        list.setAdapter(mActivityLogAdapter);
    }
    
	private void addGoogleAdView(LinearLayout adLayout) {
		// Create an ad.
	    adView = new AdView(this);
	    adView.setAdSize(AdSize.BANNER);
	    adView.setAdUnitId(AD_UNIT_ID);

	    // Add the AdView to the view hierarchy.
	    adLayout.addView(adView);

	    // Create an ad request.
	    AdRequest adRequest = new AdRequest.Builder()
	        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	        .addTestDevice("EM_TEST1")
	        .build();

	    // Start loading the ad in the background.
	    adView.loadAd(adRequest);
	}

}

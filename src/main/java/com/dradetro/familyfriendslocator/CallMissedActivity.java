/*
 * Shows a missed call from an important caller, with a ten-second countdown. onCreate reads the
 * call from the "missedCall" extra, fills in the name, number, time and picture, writes a "2001"
 * entry to the activity log and starts the countdown. callMissedService is started with the same
 * call object when the countdown ends, when the send button finishes the screen, or when the user
 * leaves the screen. The decline button instead texts a decline message. The shared flag
 * mWasMsgSet makes sure the service starts at most once and never after a decline.
 */
package com.dradetro.familyfriendslocator;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.dradetro.familyfriendslocator.model.ImportantCallerMissedCall;
import com.dradetro.familyfriendslocator.service.callMissedService;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CallMissedActivity extends Activity {

	private TextView tvTimerSeconds;
	/**
	 * Counts down from 10; the tick that finds 0 is the one that starts the service.
	 */
	private int mSecondsLeft = 10;
	private Handler mHandler;
	private boolean mWasMsgSet = false;
	private ImportantCallerMissedCall icmc = null;
	
	// Google AdView data
	private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private AdView adView;

	@Override
	protected void onPause() {
		super.onPause();
		// make sure a message was set!
		if(mWasMsgSet == false && icmc != null) {
			// Runs when the screen is paused before the timer ends or a button decides, including
			// right after the send button's finish, so the missed call still reaches the service.
			hideCounter();
			// start the service for the missed call
			Intent i = new Intent(this, callMissedService.class);
	        i.putExtra("missedCall", icmc);
	        startService(i);
	        mWasMsgSet = true;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.call_missed);
        
        if(getIntent().hasExtra("missedCall"))
        	icmc = (ImportantCallerMissedCall) getIntent().getSerializableExtra("missedCall");
        
        // Without a call object there is nothing to show or send, so the screen closes at once.
        if(icmc == null) {
        	finish();
        	return;
        }
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        TextView tvName = (TextView) findViewById(R.id.missed_call_name);
        TextView tvNumber = (TextView) findViewById(R.id.missed_call_number);
        TextView tvTime = (TextView) findViewById(R.id.missed_call_time);

        tvTimerSeconds = (TextView) findViewById(R.id.missed_call_timer_seconds);
        
        // contact image
        ImageView conatctImage = (ImageView)findViewById(R.id.conatctImage);
        
        ImageView btnDoNotSendLocation = (ImageView) findViewById(R.id.missed_call_do_not_send_my_location_btn);
        ImageView btnSendLocation = (ImageView) findViewById(R.id.missed_call_send_my_location_btn);
        
        tvName.setText(icmc.getImportentCaller().getDisplyName());
        tvNumber.setText(icmc.getImportentCaller().getPhoneNumber());
        
        // Format Date and Time fields
        String myFormat = "dd/MM/yyyy HH:mm:ss";
        SimpleDateFormat formatter = new SimpleDateFormat(myFormat);
        // getTimeFromMissedCall is read as milliseconds since the epoch. It is shown day first, on
        // a 24-hour clock with seconds, in the device's default time zone.
        String dateString = formatter.format(new Date(icmc.getTimeFromMissedCall()));
        
        tvTime.setText(dateString);
        
        Helper.AddToActivityLog
        	(this, icmc.getImportentCaller().getPhoneNumber(), "2001", 
	        	getString(R.string.missed_call, icmc.getImportentCaller().getDisplyName()));
        
        // set image if available, fall back to the default image if it can't be loaded
        String imageString = icmc.getImportentCaller().getImagePath();
        // Only a non-empty path is tried. If the URI gives no drawable, the default user picture
        // is set. With no path, the layout's own image stays.
        if(imageString != null && imageString.compareTo("") != 0) {
    		Uri imgUri = Uri.parse(imageString);
    		conatctImage.setImageURI(imgUri);
    		if(conatctImage.getDrawable() == null)
				conatctImage.setImageResource(R.drawable.user);
        }
        
        // click on button do not send
        btnDoNotSendLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String send_msg = Helper.DeclineMsg(CallMissedActivity.this);
            	Helper.sendSMS(getApplicationContext(), icmc.getImportentCaller().getPhoneNumber(), send_msg);
            	mWasMsgSet = true;
				// The flag is set before finish, so the onPause that follows does not start the
				// service after a decline.
				finish();
			}
		});

        // click on button send
        btnSendLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This only finishes the screen; onPause then finds the flag still false and
				// starts the service.
				finish();
			}
		});
        
        // start handler for timer
        mHandler = new Handler();
        // The first tick runs after 10 ms, so "10" appears almost at once; each later tick follows
        // one second after the previous one.
        mHandler.postDelayed(mUpdateTimeTask, 10);
        
        addGoogleAdView((LinearLayout) findViewById(R.id.AdLayout));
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

    
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
           	// if finished
        	if(mSecondsLeft == 0) {
        		// Skips the start when onPause or a button already handled the call. The runnable
        		// is not posted again from this branch, so the countdown stops here.
        		if(!mWasMsgSet) {
        			hideCounter();
		        	mWasMsgSet = true;
		        	// start the service for the missed call
		        	Intent i = new Intent(CallMissedActivity.this, callMissedService.class);
			        i.putExtra("missedCall", icmc);
			        startService(i);
        		}
        		
        	// if not finished set timer
        	} else {
	        	// Pads single digits, for example 9 shows as "09". Because the decrement comes
	        	// after the display, the screen shows 10 down to 01, and the tick one second after
	        	// "01" lands in the zero branch.
	        	if(mSecondsLeft < 10)
		    		tvTimerSeconds.setText("0"+String.valueOf(mSecondsLeft));
		    	else
		    		tvTimerSeconds.setText(String.valueOf(mSecondsLeft));
	        	
	    		mSecondsLeft--;
	    		// check again after a second
	            mHandler.postDelayed(this, 1000);
        	}
        }
     };
     
     /**
      * Replaces the timer and both buttons with the ended message, so no choice can be made once
      * the service has been started.
      */
     private void hideCounter() {
	     	// adjust screen look
	     	LinearLayout mct = (LinearLayout) findViewById(R.id.missed_call_timer);
	     	TextView mcte = (TextView) findViewById(R.id.missed_call_timer_ended);
	     	LinearLayout llBtns = (LinearLayout) findViewById(R.id.missed_call_btns);
	     	mct.setVisibility(View.GONE);
	     	llBtns.setVisibility(View.GONE);
	     	mcte.setVisibility(View.VISIBLE);
     }

}

/*
 * Shows the splash layout with the app version, then opens MainActivity either 2.5 seconds after
 * creation or on the first touch, whichever comes first.
 */
package com.dradetro.familyfriendslocator;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.TextView;

public class SplashScreen extends Activity {

	/**
	 * Set once MainActivity has been started, so the timer and a touch cannot both launch it.
	 */
	boolean wasMainRun = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		String versionName = "";
		try {
			// The version gets a "v" prefix; if the package lookup fails it stays empty.
			versionName = "v" + getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		TextView llbapps = (TextView)findViewById(R.id.company);
		llbapps.setText(getString(R.string.company, versionName));
		
    	int delay = 2500; //milliseconds
    	Handler handler = new Handler();
    	Runnable runable = new Runnable(){
    		public void run() {
    	        runMain();
    	    }        	
    	};
    	handler.postDelayed(runable, delay);
	}
	
	private void runMain() {
		if (!wasMainRun) {
			try {
				GifView gifView = (GifView)findViewById(R.id.SplashImageView); 
				// Stops the GIF animation before leaving; if anything here throws, the launch is
				// skipped and wasMainRun stays false.
				gifView.StopAnimation();
				
				Intent intent = new Intent();
				intent.setClass(SplashScreen.this, MainActivity.class);
				startActivity(intent);
				wasMainRun = true;
				finish();
			} catch (Exception e) {
				
			}
		}
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent evt) {
	    if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			runMain();
	    }
	    // Returning true consumes every touch event.
	    return true;
	} 
}

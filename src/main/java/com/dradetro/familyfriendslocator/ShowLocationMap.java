/*
 * Shows one shared location on a Google Map with a marker, a translucent accuracy circle and an
 * info window that links to Waze navigation, with a banner ad above or below it. A caller fills an
 * Intent through addLocationDataToIntent, which splits a location message into string extras.
 * onCreate reads those extras into fields, and addGoogleMap uses them to build the map. The map
 * may not be ready at first, so onResume calls addGoogleMap again and then retries every second
 * until googleMap is set. The info window adapter and click listener read the same fields later,
 * when the marker's window is drawn or tapped.
 */
package com.dradetro.familyfriendslocator;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi") public class ShowLocationMap extends ActionBarActivity {

	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	
	/**
	 * Extra keys shared by addLocationDataToIntent, which writes them, and onCreate, which reads
	 * them; every value stored under them is a string.
	 */
	public static String LOCATION_ADDRESS = "location_address"; 
	public static String LOCATION_LAT = "location_lat"; 
	public static String LOCATION_LNG = "location_lng"; 
	public static String LOCATION_ACCURACY = "location_accuracy";
	public static String LOCATION_NAME = "location_name";
	public static String LOCATION_IMAGE = "location_image";
	public static String LOCATION_SEND_DATE = "location_send_date";
	
	/**
	 * Null until the map fragment returns a map; addGoogleMap and the retry in onResume use that
	 * null as their sign that the map is not built yet.
	 */
	private GoogleMap googleMap;
	private AdView adView;
	/**
	 * Applied after the marker is placed; nothing in this class assigns another type, so it stays
	 * normal.
	 */
	private int mapType = GoogleMap.MAP_TYPE_NORMAL;
	
	private String mName = "";
	private String mAddress = "";
	private String mLocationImage = "";
	
    /**
     * Coordinates are kept as the text from the extras; they are parsed for the marker and pasted
     * unchanged into the Waze link.
     */
    String lat = "";
    String lng = "";
    String mSendDate = "";
    
    boolean mSawAd = false;
    
    /**
     * Accuracy text such as "30"; parseIntsAndFloats takes its first number as the circle radius.
     */
    String accuracy = "";
	
	@Override
	public void onResume() {
	    super.onResume();
	    
	    addGoogleMap();
	    
        //if map is still null in 1 second check again...
	    if (googleMap == null) {
	    	int delay = 1000; //milliseconds
	    	// The runnable re-posts itself on the same handler every second while the map is still
	    	// null, so it stops only once addGoogleMap has set googleMap. Errors are ignored so
	    	// that one failed try does not end the retries.
	    	final Handler handler = new Handler();
	    	Runnable runable = new Runnable(){
	    		public void run() {
	    	        try {
	    	        	addGoogleMap();
	    	        } catch (Exception e) {
	    	        	
	    	        }
	    	        if (googleMap == null)
	    	        	handler.postDelayed(this, 1000);
	    	    }
	    	};
	    	handler.postDelayed(runable, delay);
	    }
	}
	
	/**
	 * Builds the whole map in one pass, guarded by googleMap being null, so later calls from
	 * onCreate, onResume and the retry add no second marker or circle once a map has been
	 * obtained. Any exception, such as the fragment not yet giving a map or bad coordinates, is
	 * caught and printed, and a still-null googleMap lets the next call try again.
	 */
	private void addGoogleMap() {
		if (googleMap == null) {
	    	try {
				// Getting reference to the SupportMapFragment of location_map.xml
		        SupportMapFragment mapFragment =
		                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		        googleMap = mapFragment.getMap();

		        // lat and lng must be decimal strings; a missing extra leaves null and parseDouble
		        // throws, which the catch below swallows.
		        final LatLng sfLatLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
		        
		        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		        
		        Marker marker = googleMap.addMarker(new MarkerOptions()
		                .position(sfLatLng)
		                .title(mName)
		                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
		        
		        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
					
					@Override
					public View getInfoWindow(Marker arg0) {
						return null;
					}
					
					@Override
					public View getInfoContents(Marker marker) {
						// A new view is inflated on each call and filled from the fields set in
						// onCreate.
						View v = getLayoutInflater().inflate(R.layout.info_window_layout, null);

		                TextView tvDisplayName = (TextView) v.findViewById(R.id.display_name);
		                TextView tvAddress = (TextView) v.findViewById(R.id.address);
		                TextView tvWazeLink = (TextView) v.findViewById(R.id.waze_link);
		                TextView tvSendDate = (TextView) v.findViewById(R.id.send_date);
		                
		                tvDisplayName.setText(mName);
		                tvAddress.setText(mAddress);
		                
		                // The image view is filled and made visible only when an image path was
		                // passed.
		                if (!mLocationImage.equals("")) {
		                	ImageView ivImage = (ImageView)v.findViewById(R.id.conatctImage);
		                	Uri imgUri = Uri.parse(mLocationImage);
		                	ivImage.setImageURI(imgUri);
		                	ivImage.setVisibility(View.VISIBLE);
		                }
		                
		                // For example, lat "1.5" and lng "2.5" give an ll parameter of 1.5,2.5,
		                // with navigate set to yes.
		                String szWazeLnk = "http://waze.to/?ll=" + lat + "," + lng + "&navigate=yes";
		                
		                // The text is HTML so that LinkMovementMethod can treat it as a tappable
		                // anchor.
		                tvWazeLink.setText(Html.fromHtml("<a href=\"" + szWazeLnk + "\">" + getString(R.string.waze_link) + "</a>"));
		                tvWazeLink.setClickable(true);
		                tvWazeLink.setMovementMethod(LinkMovementMethod.getInstance());
		                
		                tvSendDate.setText(mSendDate);

		                return v;
					}
				});
		        
		        // Tapping the window opens the Waze link in whatever app handles ACTION_VIEW for
		        // it.
		        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

					@Override
					public void onInfoWindowClick(Marker marker) {
		                LatLng latLng = marker.getPosition();
		                // Uses the marker position instead of the strings, so the numbers come
		                // from the parsed values.
		                String szWazeLnk = "http://waze.to/?ll=" + latLng.latitude + "," + latLng.longitude + "&navigate=yes";
		                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(szWazeLnk));
		                startActivity(browserIntent);
					}
		        });
		        
		        // Opens the info window at once, so the details show without a tap on the marker.
		        marker.showInfoWindow();
		        
		        //get the accuracy
                ArrayList<String> acc = parseIntsAndFloats(accuracy);
                // The radius falls back to 30 when the accuracy text holds no number, for example
                // the empty string left by a missing extra; with "25.5" the first match gives
                // 25.5.
                String rad = "30";
                if (acc.size() > 0)
                	rad = acc.get(0);
		        
                // The radius is in meters; the stroke is transparent and the fill is translucent,
                // so the area shows without hiding the map.
                Circle circle = googleMap.addCircle(new CircleOptions()
                    .center(sfLatLng)
                    .radius(Float.parseFloat(rad))
                    .strokeColor(Color.TRANSPARENT)
                    .fillColor(0x33000099));
                
                UiSettings mapSettings;
                mapSettings = googleMap.getUiSettings();
                mapSettings.setCompassEnabled(true);
                mapSettings.setZoomControlsEnabled(true);
                mapSettings.setMyLocationButtonEnabled(true);
                
                // The camera first animates to zoom 14 (16 - 2), then animates in to 16 over 6000
                // ms.
                final float fZoom = 16;
                // Move camera.
                googleMap.setMapType(mapType);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(sfLatLng, fZoom - 2));
                // Zoom in
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(sfLatLng, fZoom), 6000, null);
                
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
        }
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before any content is set, so this comes before
		// super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_map);
        
    	LinearLayout AdLayout = (LinearLayout)findViewById(R.id.AdLayout);
 	   	addGoogleAdView(AdLayout);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {//update the actionbar to show the up carat/affordance
        	ActionBar actionBar = getSupportActionBar();
        	actionBar.setDisplayHomeAsUpEnabled(true);
        	actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#11779C")));
        }
        
        // Every extra but the accuracy is read without defaults, so missing keys give null fields;
        // a missing accuracy gives the default radius. getExtras itself is null if the intent
        // carries no extras.
        Bundle extras = getIntent().getExtras();
    	
    	// addGoogleMap and later the info window adapter read these fields, so they must be set
    	// before addGoogleMap runs below.
    	mName = extras.getString(LOCATION_NAME);
    	mAddress = extras.getString(LOCATION_ADDRESS);
        lat = extras.getString(LOCATION_LAT);
        lng = extras.getString(LOCATION_LNG);
        accuracy = extras.getString(LOCATION_ACCURACY, "");
        mLocationImage = extras.getString(LOCATION_IMAGE);
        mSendDate = extras.getString(LOCATION_SEND_DATE);
        
        // First attempt at building the map; onResume tries again and starts the retry loop if
        // googleMap is still null.
        addGoogleMap();
    }
	
	/**
	 * Returns every run of digits, with at most one decimal point before the final digits, in
	 * order of appearance. For example, "Accuracy 12.5m / 3" gives ["12.5", "3"], and text with no
	 * digits gives an empty list.
	 */
	private ArrayList<String> parseIntsAndFloats(String input) {
    	ArrayList<String> listBuffer = new ArrayList<String>();

    	Pattern p = Pattern.compile("[0-9]*\\.?[0-9]+");
    	Matcher m = p.matcher(input);

    	while( m.find()){
    	  listBuffer.add(m.group());
    	}
    	
    	return listBuffer;
	}
	
	private void addGoogleAdView(LinearLayout AdLayout) {
		// Create an ad.
	    adView = new AdView(this);
	    adView.setAdSize(AdSize.BANNER);
	    adView.setAdUnitId(AD_UNIT_ID);

	    // Add the AdView to the view hierarchy. The view will have no size
	    // until the ad is loaded.
	    AdLayout.addView(adView);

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
	 * Splits a location message on "---": the second part is the address, the third a key=lat,lng
	 * pair, and the fourth the accuracy with "Accuracy " and every "m" removed; the first part is
	 * not used. For example, "X---Main St---ll=1.5,2.5---Accuracy 20m" gives address "Main St",
	 * lat "1.5", lng "2.5" and accuracy "20". Name, image path and send date are always added.
	 */
	public static void addLocationDataToIntent(Intent intent, String data, String szName, String szImagePath, String szSendDate) {
    	String[] splittedData = data.split("---");
    	if (splittedData.length > 1)
    		intent.putExtra(ShowLocationMap.LOCATION_ADDRESS, splittedData[1]);
    	if (splittedData.length > 2){
    		// The third part must hold an "=" followed by a comma-separated pair, or the array
    		// lookups throw ArrayIndexOutOfBoundsException.
    		String[] lat_lng = splittedData[2].split("=")[1].split(",");
    		intent.putExtra(ShowLocationMap.LOCATION_LAT, lat_lng[0]);
    		intent.putExtra(ShowLocationMap.LOCATION_LNG, lat_lng[1]);
    	}
    	if (splittedData.length > 3){
    		String accuracy = splittedData[3].replace("Accuracy ", "").replace("m", "");
    		intent.putExtra(ShowLocationMap.LOCATION_ACCURACY, accuracy);
    	}

		intent.putExtra(ShowLocationMap.LOCATION_NAME, szName);

		intent.putExtra(ShowLocationMap.LOCATION_IMAGE, szImagePath);
		
		intent.putExtra(ShowLocationMap.LOCATION_SEND_DATE, szSendDate);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int menuItem = item.getItemId();
		// Home falls through to default, and every item returns true as handled.
		switch(menuItem) {
      	case android.R.id.home:
	        // Up navigation closes this screen
      		finish();
        default:
	        break; 
		}
		return true;
	}
}

/*
 * Gets a location fix from the network or GPS provider and texts it, logging each message, either
 * to one caller or to a battery-alert list. onStartCommand prefers the newest last known fix; if
 * no fix exists but a provider is enabled, it asks for a single update and sends from that
 * callback. sendLocation chooses the recipients from the intent's extras, and locationMsg builds
 * the text, reverse-geocoding the address through the Geocoder made in onCreate. Each start stops
 * itself by its own startId, either after sending or straight away when no provider is enabled.
 */
package com.dradetro.familyfriendslocator.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;

import com.dradetro.familyfriendslocator.Helper;
import com.dradetro.familyfriendslocator.R;
import com.dradetro.familyfriendslocator.model.ImportantCallerMissedCall;
import com.dradetro.familyfriendslocator.model.ImportentCaller;
import com.dradetro.familyfriendslocator.model.LowBatteryContactList;

import java.util.List;

/**
 * Sends this phone's location by SMS, to the caller of a "missedCall" extra or, with the battery
 * level, to every contact of a "batterLevel" extra, then stops itself. The message is the one that
 * IncomingSms reads: app name, address, "label=lat,lng" and "Accuracy Nm" joined by "---".
 */
public class callMissedService extends Service {

	private Geocoder mGeocoder;

	@Override
	public void onCreate() {
		super.onCreate();
		mGeocoder = new Geocoder(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// The newest last known fix of the enabled providers; without one, one update is asked for.
		String provider = null;
		Location location = null;
		// Providers are checked in this order and provider keeps the last enabled one, so GPS is
		// used for the single update when both are on.
		for (String p : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
			if (locationManager.isProviderEnabled(p)) {
				provider = p;
				Location last = locationManager.getLastKnownLocation(p);
				// Keeps the fix with the later timestamp. For example, a network fix at time 1000
				// beats a GPS fix at 900.
				if (last != null && (location == null || last.getTime() > location.getTime()))
					location = last;
			}
		}
		if (location != null) {
			sendLocation(intent, location);
		} else if (provider != null) {
			// With a null Looper the callback comes on the calling thread's looper, which here is
			// the main thread.
			locationManager.requestSingleUpdate(provider, new LocationListener() {
				public void onLocationChanged(Location newLocation) {
					sendLocation(intent, newLocation);
					stopSelf(startId);
				}
				public void onStatusChanged(String p, int status, Bundle extras) {}
				public void onProviderEnabled(String p) {}
				public void onProviderDisabled(String p) {}
			}, null);
			// The service must not stop yet; the listener calls stopSelf(startId) once its one
			// update has been sent.
			return START_NOT_STICKY;
		}
		// Reached after an immediate send, or when no provider is enabled, in which case nothing
		// is sent.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void sendLocation(Intent intent, Location location) {
		if (intent.hasExtra("missedCall")) {
			ImportantCallerMissedCall icmc = (ImportantCallerMissedCall) intent.getSerializableExtra("missedCall");
			// Nothing is sent if the caller object already has wasSent set; it is set after the
			// SMS goes out.
			if (!icmc.getWasSent()) {
				sendTo(icmc.getImportentCaller().getPhoneNumber(), locationMsg(location, ""));
				icmc.setWasSent(true);
			}
		} else if (intent.hasExtra("batterLevel")) {
			LowBatteryContactList lbcl = (LowBatteryContactList) intent.getSerializableExtra("batterLevel");
			// Registering a null receiver only returns the sticky ACTION_BATTERY_CHANGED intent
			// and registers nothing.
			Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			// Percentage is level × 100 / scale. Level 7 on scale 50 gives 14.0, which the
			// low-battery test expects as "14%".
			lbcl.setBatteryLevel(battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100f
					/ battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
			// The battery line and a newline come before the address, so both sit in the second
			// "---" section.
			String msg = locationMsg(location, getString(R.string.low_battery_level, lbcl.getBatteryLevel()) + "\n");
			for (ImportentCaller ic : lbcl.getImportantCallers())
				sendTo(ic.getPhoneNumber(), msg);
			lbcl.setWasSent(true);
		}
	}

	private void sendTo(String phoneNumber, String msg) {
		Helper.sendSMS(this, phoneNumber, msg);
		// Each SMS is also written to the activity log under type "0002", which the tests read
		// back.
		Helper.AddToActivityLog(this, phoneNumber, "0002", msg);
	}

	private String locationMsg(Location location, String addressPrefix) {
		String address = "";
		// Any geocoder failure leaves the address empty, but the message still goes out with its
		// coordinates and accuracy.
		try {
			List<Address> addresses = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address a = addresses.get(0);
				// Only the first result is used, and all of its address lines are joined with ",
				// ".
				for (int i = 0; i <= a.getMaxAddressLineIndex(); i++)
					address += (i > 0 ? ", " : "") + a.getAddressLine(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String szMsg = getString(R.string.app_name_sms) + "---";
		szMsg += addressPrefix + address + "---";
		szMsg += "https://maps.google.com/maps?q=" + location.getLatitude() + "," + location.getLongitude() + "---";
		// Accuracy is rounded to whole metres, so 19.6 becomes "20".
		szMsg += "Accuracy " + Math.round(location.getAccuracy()) + "m";
		return szMsg;
	}
}

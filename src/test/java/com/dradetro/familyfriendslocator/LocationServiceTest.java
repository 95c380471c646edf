/*
 * Robolectric tests that run callMissedService end to end, started from the row menu's send
 * action, from the low-battery broadcast, and with no fix yet. The SMS the service writes is
 * compared with LOCATION and, in the first test, fed back through receiveSms. That way the
 * sender's format and the receiver's parsing are checked against the same text.
 */
package com.dradetro.familyfriendslocator;

import static com.dradetro.familyfriendslocator.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;

import com.dradetro.familyfriendslocator.model.ImportantCallerMissedCall;
import com.dradetro.familyfriendslocator.model.ImportentCaller;
import com.dradetro.familyfriendslocator.model.LowBatteryContactList;
import com.dradetro.familyfriendslocator.service.callMissedService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	@Before
	public void setUp() throws Exception {
		install();
	}

	@Test
	public void sendMyLocationTextsItAndTheReceiverSavesItAndMapsIt() throws Exception {
		// With the fix at 32.08, 34.78, the text the service sends must equal LOCATION exactly.
		setLocation(32.08, 34.78);
		save(contact("5551234", "Dana", false, false, false));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivityTest.menu(main, 0, R.id.send_location_row_menu_button).performClick();
		// The started service is run here, so the SMS and the log entry exist for the checks that
		// follow.
		assertEquals(callMissedService.class.getName(), runNextService().getComponent().getClassName());
		assertEquals(LOCATION, lastSms("5551234"));
		assertEquals("0002", lastLog("5551234").getString(Helper.ENTRY_TYPE));
		assertEquals(LOCATION, lastLog("5551234").getString(Helper.ENTRY_TEXT));

		// The same message, received back from Dana
		receiveSms("5551234", LOCATION);
		assertEquals(LOCATION, saved().getJSONObject(0).getString(MainActivity.LAST_KNOWN_LOCATION));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		Intent map = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(ShowLocationMap.class.getName(), map.getComponent().getClassName());
		// Receiving the text back splits it into address, latitude, longitude and accuracy extras
		// for the map screen.
		assertEquals("HaYarkon 1, Tel Aviv", map.getStringExtra(ShowLocationMap.LOCATION_ADDRESS));
		assertEquals("32.08", map.getStringExtra(ShowLocationMap.LOCATION_LAT));
		assertEquals("34.78", map.getStringExtra(ShowLocationMap.LOCATION_LNG));
		assertEquals("20", map.getStringExtra(ShowLocationMap.LOCATION_ACCURACY));
	}

	@Test
	public void lowBatterySendsLevelAndLocationToBatteryContactsOnceAMinute() throws Exception {
		setLocation(32.08, 34.78);
		// Only Dana is expected on the battery list, which the single-entry check below confirms.
		save(contact("5551234", "Dana", true, false, false), contact("5559876", "Eli", false, true, true));
		// The sticky battery state the service reads: 7 × 100 / 50 = 14, hence "Low battery: 14%".
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 7).putExtra(BatteryManager.EXTRA_SCALE, 50));
		idle(60000);
		app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		idle(0);
		LowBatteryContactList list = (LowBatteryContactList) runNextService().getSerializableExtra("batterLevel");
		assertEquals(1, list.getImportantCallers().size());
		// Only the second section differs from LOCATION: the battery line is put before the
		// address.
		assertEquals(LOCATION.replace("---HaYarkon", "---Low battery: 14%\nHaYarkon"), lastSms("5551234"));
		assertEquals("0002", lastLog("5551234").getString(Helper.ENTRY_TYPE));

		// A second low-battery broadcast straight after starts no service.
		app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		idle(0);
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void withoutAFixTheServiceWaitsForOneUpdate() throws Exception {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Only GPS is enabled and there is no last known fix, so the service has to wait for a
		// single update.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ImportentCaller dana = new ImportentCaller();
		dana.setPhoneNumber("5551234");
		ImportantCallerMissedCall call = new ImportantCallerMissedCall();
		call.setImportentCaller(dana);
		runService(new Intent().putExtra("missedCall", call));
		// Nothing is sent until a fix arrives; once setLocation supplies one, the pending listener
		// sends LOCATION.
		assertNull(lastSms("5551234"));
		setLocation(32.08, 34.78);
		assertEquals(LOCATION, lastSms("5551234"));
	}
}

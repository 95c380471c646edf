/*
 * Builds the simulated phone that the app's Robolectric tests run against. install() must come
 * first in each test: it clears the static contact and inbox lists, grants the manifest's
 * permissions, registers an SMS service and mounts this class as the provider for both contacts
 * and SMS, so query() answers from whatever rows the test then adds. Tests drive the app with
 * receiveSms, setLocation and runService, drain the main looper with idle, and read results back
 * through saved, lastLog and lastSms.
 */
package com.dradetro.familyfriendslocator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.dradetro.familyfriendslocator.service.callMissedService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helpers: the phone around the app, as Robolectric gives it. As a content provider it answers
 * for the phone's contacts and SMS inbox from the lists below.
 */
public class Phone extends ContentProvider {

	/**
	 * Sections are split by ---: a tag, the street address, a maps link whose q parameter holds
	 * latitude 32.08 and longitude 34.78, and the accuracy; ScreensTest expects that address and
	 * latitude back from the screens.
	 */
	static final String LOCATION = "[Locator]---HaYarkon 1, Tel Aviv---"
			+ "https://maps.google.com/maps?q=32.08,34.78---Accuracy 20m";

	/** Phone contacts as {number, name, id}. */
	static final List<Object[]> contacts = new ArrayList<Object[]>();
	/** Inbox SMS as {address, body}, newest first. */
	static final List<String[]> inbox = new ArrayList<String[]>();

	/** The SIM's SMS service: SmsManager asks it for the subscription before it sends. */
	public static class Sim {
		private final IBinder binder = new Binder();

		public IBinder asBinder() {
			return binder;
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Grants the manifest's permissions as the installer does, gives the phone a SIM for SMS and
	 * registers the providers.
	 */
	static void install() throws Exception {
		ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, new Sim()));
		// The lists are static and outlive a test, so rows left by an earlier test would otherwise
		// still answer queries.
		contacts.clear();
		inbox.clear();
		PackageManager pm = app().getPackageManager();
		// Grants exactly the permissions the app's manifest requests, so the app's permission
		// checks pass.
		shadowOf(app()).grantPermissions(pm.getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(Phone.class, "sms");
		// Clears the record of the last multipart send so lastSms cannot report a message from an
		// earlier test.
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
	}

	/**
	 * Every contact built here gets CONTACT_ID 1, cannot view the user's location, has no last
	 * known location and has not asked to be added; only number, name and the three alert flags
	 * vary.
	 */
	static JSONObject contact(String number, String name, boolean lowBattery, boolean missedCall, boolean locationRequest) throws Exception {
		return new JSONObject().put(MainActivity.PHONE_NUMBER, number).put(MainActivity.DISPLAY_NAME, name)
				.put(MainActivity.LOW_BATTERY_ALERT, lowBattery).put(MainActivity.MISSED_CALL_ALERT, missedCall)
				.put(MainActivity.LOCATION_REQUEST_ALERT, locationRequest).put(MainActivity.CAN_VIEW_USER_LOCATION, false)
				.put(MainActivity.LAST_KNOWN_LOCATION, "").put(MainActivity.REQUESTED_TO_BE_ADDED, false)
				.put(MainActivity.CONTACT_ID, 1);
	}

	/** Saves the contact list, with the first run's inbox scan marked as done. */
	static void save(JSONObject... list) {
		MainActivity.SaveContactList(app(), new JSONArray(java.util.Arrays.asList(list)));
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(MainActivity.FIRST_TIME_LOAD, false).commit();
	}

	static JSONArray saved() throws Exception {
		return new JSONArray(PreferenceManager.getDefaultSharedPreferences(app()).getString(MainActivity.SELECTED_CONTACTS, "[]"));
	}

	static JSONObject lastLog(String number) throws Exception {
		JSONArray log = Helper.getActivityLog(app(), number);
		// The stored log runs oldest first, so this is the most recently added entry; an empty log
		// has no index -1 and getJSONObject throws.
		return log.getJSONObject(log.length() - 1);
	}

	/** The text of the last SMS sent to the number, or null if the last one went elsewhere. */
	static String lastSms(String number) {
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		// Only the multipart send path is recorded here; parts are joined in order, so parts "abc"
		// and "def" come back as "abcdef".
		return sms == null || !number.equals(sms.getDestinationAddress()) ? null : String.join("", sms.getParts());
	}

	/** Delivers an SMS as the radio does: an ordered SMS_RECEIVED broadcast of GSM deliver pdus. */
	static void receiveSms(String from, String body) {
		List<byte[]> pdus = new ArrayList<byte[]>();
		// Cuts the body into 70-character chunks, one pdu each, since UCS-2 takes two bytes a
		// character: a 150-character body gives chunks of 70, 70 and 10, and an empty body gives
		// an empty pdus array.
		for (int i = 0; i < body.length(); i += 70)
			pdus.add(pdu(from, body.substring(i, Math.min(body.length(), i + 70))));
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", pdus.toArray(new byte[0][]));
		app().sendOrderedBroadcast(sms, null);
		idle(0);
	}

	private static byte[] pdu(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0); // no service centre
		pdu.write(0x04); // SMS-DELIVER
		pdu.write(from.length());
		pdu.write(0x81);
		// Packs the digits two to a byte with the second in the high nibble, padding an odd count
		// with F: 5551234 becomes 5551234F, then bytes 55, 15, 32, F4. Only hex digits parse, so a
		// number with + or spaces throws.
		String digits = from.length() % 2 == 1 ? from + "F" : from;
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		pdu.write(0); // protocol
		pdu.write(0x08); // UCS-2
		pdu.write(new byte[] {0x42, 0x10, 0x10, 0, 0, 0, 0}, 0, 7); // 2024-01-01 00:00:00
		byte[] data = text.getBytes(StandardCharsets.UTF_16BE);
		// The length here is a byte count, two per character, so a 70-character chunk writes 140.
		pdu.write(data.length);
		pdu.write(data, 0, data.length);
		return pdu.toByteArray();
	}

	/** Gives the phone a GPS fix. */
	static void setLocation(double latitude, double longitude) {
		LocationManager lm = (LocationManager) app().getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		// GPS is turned on before the fix is simulated, and idle then runs the deliveries queued
		// on the main looper.
		shadowOf(lm).simulateLocation(fix);
		idle(0);
	}

	/** Runs the service as Android would, with a geocoder that knows one address. */
	static callMissedService runService(Intent intent) {
		ServiceController<callMissedService> service = Robolectric.buildService(callMissedService.class, intent).create();
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "HaYarkon 1, Tel Aviv");
		// The geocoder exists only after create() and is read from the private mGeocoder field, so
		// this must sit between create() and startCommand(); every lookup then yields the one
		// address.
		shadowOf((Geocoder) ReflectionHelpers.getField(service.get(), "mGeocoder")).setFromLocation(Collections.singletonList(address));
		return service.startCommand(0, 1).get();
	}

	/** Runs the service that the app asked for last. */
	static Intent runNextService() {
		// Takes the next queued start request off Robolectric's list, so each call runs a
		// different request.
		Intent intent = shadowOf(app()).getNextStartedService();
		runService(intent);
		return intent;
	}

	static void idle(long millis) {
		// idleFor moves the main looper's clock on by the given time and runs every task due by
		// then; idle(0) runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[0]);
		boolean sms = "sms".equals(uri.getAuthority());
		// The sms authority returns every inbox row whatever the path; contact rows match only
		// under /phone_lookup/ by loose number comparison, so 555-1234 finds 5551234, or under
		// /data/phones/ by id. Selection and sort order are ignored.
		for (Object[] row : sms ? inbox : contacts) {
			String key = uri.getLastPathSegment();
			if (sms || (uri.getPath().startsWith("/phone_lookup/") && PhoneNumberUtils.compare(key, (String) row[0]))
					|| (uri.getPath().startsWith("/data/phones/") && key.equals(String.valueOf(row[2])))) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					values[i] = column(projection[i], row);
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	/**
	 * Maps a column name onto a row slot; inbox rows have only two slots, so inbox queries may ask
	 * only for address and body.
	 */
	private static Object column(String name, Object[] row) {
		switch (name) {
			case "address":
			case "number":
			case "data1":
				return row[0];
			case "body":
			case "display_name":
				return row[1];
			case "data2":
				return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
			default:
				return row[2];
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * The provider is read-only: inserts give no URI and deletes and updates report zero rows.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

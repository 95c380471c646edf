/*
 * Robolectric tests for incoming SMS handling. Messages with the "[Locator]" header and a trailing
 * code act as commands, and location messages update the sender's saved entry. Each test passes a
 * message to receiveSms, then checks the saved list, the notifications posted, the activity log,
 * and any reply SMS or started service.
 */
package com.dradetro.familyfriendslocator;

import static com.dradetro.familyfriendslocator.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.dradetro.familyfriendslocator.model.ImportantCallerMissedCall;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {

	@Before
	public void setUp() throws Exception {
		install();
	}

	/**
	 * Builds a command with the header, newline-wrapped "---" separators and the code in
	 * parentheses last; command("1002") ends with "(1002)".
	 */
	private static String command(String code) {
		return "[Locator]\n---\nsome words\n---\n(" + code + ")";
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Title of the newest notification. It fails with an index error if none has been posted.
	 */
	private static String lastTitle() {
		List<Notification> shown = notifications();
		return shown.get(shown.size() - 1).extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void addedAndRemovedCommandsChangeTheListNotifyAndLog() throws Exception {
		// Dana is only in the phone's contacts, not the saved list, so her saved name can only
		// come from that lookup when 1002 arrives.
		contacts.add(new Object[] {"5551234", "Dana", 7});
		receiveSms("5551234", command("1002"));
		assertEquals("Dana", saved().getJSONObject(0).getString(MainActivity.DISPLAY_NAME));
		assertEquals("You were added", lastTitle());
		assertEquals("1002", lastLog("5551234").getString(Helper.ENTRY_TYPE));

		save(contact("5551234", "Dana", false, false, false).put(MainActivity.CAN_VIEW_USER_LOCATION, true));
		// The same command with no newlines and no parentheses round the code is still recognised.
		receiveSms("5551234", "[Locator]---some words---1003");
		// 1003 clears the flag that was set just before.
		assertFalse(saved().getJSONObject(0).getBoolean(MainActivity.CAN_VIEW_USER_LOCATION));
		assertEquals("You were removed", lastTitle());
		assertEquals("1003", lastLog("5551234").getString(Helper.ENTRY_TYPE));
	}

	@Test
	public void pendingAndDeclinedCommandsNotifyAndLog() throws Exception {
		save(contact("5551234", "Dana", false, false, false));
		receiveSms("5551234", command("1005"));
		assertEquals("Location request", lastTitle());
		assertEquals("1005", lastLog("5551234").getString(Helper.ENTRY_TYPE));
		receiveSms("5551234", command("1006"));
		assertEquals("Request declined", lastTitle());
		assertEquals("1006", lastLog("5551234").getString(Helper.ENTRY_TYPE));
	}

	@Test
	public void locationRequestFromAnAllowedContactSendsMyLocation() throws Exception {
		save(contact("5551234", "Dana", false, false, true));
		// Dana's saved flags allow location requests, so the request starts the location service
		// and no SMS goes back.
		receiveSms("5551234", Helper.RequestMsg(app()));
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals("5551234", ((ImportantCallerMissedCall) service.getSerializableExtra("missedCall")).getImportentCaller().getPhoneNumber());
		assertEquals("1004", lastLog("5551234").getString(Helper.ENTRY_TYPE));
		assertNull(lastSms("5551234"));
	}

	@Test
	public void locationRequestFromAContactNotAllowedFlagsItAndAnswers1005() throws Exception {
		// Dana's flags do not allow requests here, so the request is marked on her entry,
		// notified, and answered with "(1005)".
		save(contact("5551234", "Dana", false, true, false));
		receiveSms("5551234", Helper.RequestMsg(app()));
		assertNull(shadowOf(app()).getNextStartedService());
		assertTrue(saved().getJSONObject(0).getBoolean(MainActivity.REQUESTED_TO_BE_ADDED));
		assertEquals("Location request", lastTitle());
		assertTrue(lastSms("5551234").endsWith("(1005)"));
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		// Firing the sent and delivery PendingIntents runs the SMS_SENT and SMS_DELIVERED
		// receivers; the checks below require both to be unregistered afterwards.
		sms.getSentIntents().get(0).send();
		sms.getDeliveryIntents().get(0).send();
		idle(0);
		assertTrue(shadowOf(app()).getReceiversForIntent(new Intent("SMS_SENT")).isEmpty());
		assertTrue(shadowOf(app()).getReceiversForIntent(new Intent("SMS_DELIVERED")).isEmpty());
	}

	@Test
	public void locationFromAContactIsSavedLoggedAndNotifiedWithTheMap() throws Exception {
		// A second saved contact lets the later part check that two senders get separate
		// notifications.
		save(contact("5551234", "Dana", false, false, false), contact("5556789", "Noa", false, false, false));
		receiveSms("5551234", LOCATION);
		JSONObject dana = saved().getJSONObject(0);
		assertEquals(LOCATION, dana.getString(MainActivity.LAST_KNOWN_LOCATION));
		assertTrue(dana.getBoolean(MainActivity.CAN_VIEW_USER_LOCATION));
		assertFalse(dana.getString(MainActivity.SEND_DATE).isEmpty());
		assertEquals("0001", lastLog("5551234").getString(Helper.ENTRY_TYPE));
		assertEquals("Location received", lastTitle());
		// Tapping the notification opens the map for Dana at the received latitude.
		Intent map = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals("Dana", map.getStringExtra(ShowLocationMap.LOCATION_NAME));
		assertEquals("32.08", map.getStringExtra(ShowLocationMap.LOCATION_LAT));

		receiveSms("5556789", LOCATION);
		// Two notifications mean the second did not replace the first, and each one's text names
		// the contact its map intent carries.
		assertEquals(2, notifications().size());
		for (Notification shown : notifications())
			assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).contains(
					shadowOf(shown.contentIntent).getSavedIntent().getStringExtra(ShowLocationMap.LOCATION_NAME)));
	}

	@Test
	public void locationFromAnUnknownNumberAddsItsSender() throws Exception {
		// A location from a number not on the saved list creates an entry whose display name is
		// the number itself.
		receiveSms("5559876", LOCATION);
		JSONObject sender = saved().getJSONObject(0);
		assertEquals("5559876", sender.getString(MainActivity.DISPLAY_NAME));
		assertEquals(LOCATION, sender.getString(MainActivity.LAST_KNOWN_LOCATION));
	}

	@Test
	public void otherMessagesAreNeitherCommandsNorLocations() throws Exception {
		save(contact("5551234", "Dana", false, false, true));
		// Both are ignored: plain text with a code in it, and a headed message whose last section
		// holds no code. No service starts, nothing is notified, and the saved location stays
		// empty.
		receiveSms("5551234", "Dinner at eight? 1004");
		receiveSms("5551234", "[Locator]\n---\nno code\n---\nhere");
		assertNull(shadowOf(app()).getNextStartedService());
		assertTrue(notifications().isEmpty());
		assertEquals("", saved().getJSONObject(0).getString(MainActivity.LAST_KNOWN_LOCATION));
	}
}

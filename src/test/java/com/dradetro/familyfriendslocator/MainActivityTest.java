/*
 * Robolectric tests for the main contact list and what is reached from it. They cover the add row
 * and contact picker, the first-run import from the SMS inbox, the share and rate links, and each
 * row's menu (request, map, log, call, edit, delete). They also cover the dialog shown for a
 * pending location request. main(), row() and menu() are package-visible so other tests, such as
 * LocationServiceTest, can open a row's menu the same way.
 */
package com.dradetro.familyfriendslocator;

import static com.dradetro.familyfriendslocator.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dradetro.familyfriendslocator.model.ImportantCallerMissedCall;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Store path shared by the https share text and the http fallback of the rate button.
	 */
	private static final String STORE = "play.google.com/store/apps/details?id=com.dradetro.familyfriendslocator";

	@Before
	public void setUp() throws Exception {
		install();
	}

	static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Builds the row from the adapter rather than from the laid-out children. The position just
	 * past the saved contacts is the add row.
	 */
	static View row(MainActivity main, int position) {
		ListView list = (ListView) main.findViewById(R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	/** Opens the row's menu with a tap on the row and gives its button. */
	static View menu(MainActivity main, int position, int button) {
		// Clicking the row itself opens the menu, and the button is taken from whichever dialog
		// was shown last.
		row(main, position).performClick();
		return ShadowDialog.getLatestDialog().findViewById(button);
	}

	/**
	 * Idles after the click so work posted by the button's handler runs before the assertions.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle(0);
	}

	@Test
	public void listShowsContactsWithAlertsAndTheAddRowAndRedrawsWhenTheSavedListChanges() throws Exception {
		save(contact("5551234", "Dana", false, true, true));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		ListView list = (ListView) main.findViewById(R.id.list);
		// A non-zero height means the list was really laid out, so the child count covers drawn
		// rows: Dana plus the add row.
		assertTrue(list.getHeight() > 0);
		assertEquals(2, list.getChildCount());
		assertEquals("Dana", text(list.getChildAt(0), R.id.display_name));
		View dana = row(main, 0);
		assertEquals("Dana", text(dana, R.id.display_name));
		// Dana's flags (false, true, true) hide the battery image but show the phone and location
		// images.
		assertEquals(View.INVISIBLE, dana.findViewById(R.id.battery_img).getVisibility());
		assertEquals(View.VISIBLE, dana.findViewById(R.id.phone_img).getVisibility());
		assertEquals(View.VISIBLE, dana.findViewById(R.id.user_location_img).getVisibility());
		View add = row(main, 1);
		assertEquals("Add contact", text(add, R.id.display_name));
		assertEquals(View.GONE, add.findViewById(R.id.btnMenu).getVisibility());
		assertEquals(R.drawable.add_contact, shadowOf(((ImageView) add.findViewById(R.id.conatctImage)).getDrawable()).getCreatedFromResId());
		// The ad container on the main screen holds exactly one child.
		assertEquals(1, ((android.view.ViewGroup) main.findViewById(R.id.AdLayout)).getChildCount());

		save(contact("5551234", "Dana", false, true, true), contact("5559876", "Eli", true, false, false));
		// A list saved while the activity is alive shows up after idle(1000), without any call on
		// the activity.
		idle(1000);
		assertEquals("Eli", text(row(main, 1), R.id.display_name));

		// Before destroy the adapter held Dana, Eli and the add row. Saving only Dana afterwards
		// leaves the count at 3, so updates stop with the activity.
		controller.destroy();
		save(contact("5551234", "Dana", false, true, true));
		idle(1000);
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void addRowPicksAPhoneContactAddsItWithAlertsOnOrOffAndSends1002() throws Exception {
		// Phone contacts with ids 7 and 8; the picker results below point at .../phones/7 and
		// .../phones/8.
		contacts.add(new Object[] {"5551234", "Dana", 7});
		contacts.add(new Object[] {"5559876", "Eli", 8});
		MainActivity main = main();
		// With nothing saved, position 0 is the add row, and its click starts ACTION_PICK for a
		// contact.
		row(main, 0).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Intent dana = new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/7"));
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, dana);
		// The positive answer of the follow-up dialog turns all three alert flags on and texts
		// "(1002)".
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		JSONObject saved = saved().getJSONObject(0);
		assertEquals("Dana", saved.getString(MainActivity.DISPLAY_NAME));
		assertTrue(saved.getBoolean(MainActivity.LOW_BATTERY_ALERT) && saved.getBoolean(MainActivity.MISSED_CALL_ALERT)
				&& saved.getBoolean(MainActivity.LOCATION_REQUEST_ALERT));
		assertTrue(lastSms("5551234").endsWith("(1002)"));

		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/8")));
		// The negative answer saves Eli with all three alert flags off.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		saved = saved().getJSONObject(1);
		assertFalse(saved.getBoolean(MainActivity.LOW_BATTERY_ALERT) || saved.getBoolean(MainActivity.MISSED_CALL_ALERT)
				|| saved.getBoolean(MainActivity.LOCATION_REQUEST_ALERT));

		// Picking Dana again is refused with a toast and no third entry.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, dana);
		assertEquals("Dana is already on your list.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, saved().length());
	}

	@Test
	public void firstRunAddsContactsWhoSentAppMessagesAndLogsTheirRequests() throws Exception {
		contacts.add(new Object[] {"5551234", "Dana", 7});
		// The inbox holds a request from a known contact, an add message from a number not in the
		// phone's contacts, and an ordinary text. Only Dana ends up saved, with her request logged
		// as "1004".
		inbox.add(new String[] {"5551234", Helper.RequestMsg(app())});
		inbox.add(new String[] {"5550000", Helper.AddMsg(app())});
		inbox.add(new String[] {"5551234", "See you at eight"});
		main();
		assertEquals(1, saved().length());
		assertEquals("Dana", saved().getJSONObject(0).getString(MainActivity.DISPLAY_NAME));
		assertEquals("1004", lastLog("5551234").getString(Helper.ENTRY_TYPE));
	}

	@Test
	public void shareOffersTheStoreLinkAndRateOpensTheStoreElseTheWebPage() {
		MainActivity main = main();
		main.findViewById(R.id.shareAppImageView).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent, whose text is the https store link.
		assertEquals("https://" + STORE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		main.findViewById(R.id.rateAppImageView).performClick();
		assertEquals("market://details?id=com.dradetro.familyfriendslocator", shadowOf(main).getNextStartedActivity().getDataString());

		// No store app: only a browser takes the link
		shadowOf(app()).checkActivities(true);
		// With checkActivities on, an intent that nothing resolves cannot start, so the click
		// below passes only if the market attempt leads on to the http link.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + STORE)), browser);
		main.findViewById(R.id.rateAppImageView).performClick();
		assertEquals("http://" + STORE, shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void requestLocationSends1004ExplainsOnlyTheFirstTimeAndLogs() throws Exception {
		save(contact("5551234", "Dana", false, false, false));
		MainActivity main = main();
		// The first request texts "(1004)", shows an explanation dialog, shows a toast and logs
		// "2002".
		menu(main, 0, R.id.request_location_row_menu_button).performClick();
		assertTrue(lastSms("5551234").endsWith("(1004)"));
		AlertDialog explained = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Location request sent", shadowOf(explained).getTitle());
		assertEquals("Location request sent to Dana.", ShadowToast.getTextOfLatestToast());
		assertEquals("2002", lastLog("5551234").getString(Helper.ENTRY_TYPE));

		menu(main, 0, R.id.request_location_row_menu_button).performClick();
		// The second request shows no new dialog, so the latest dialog is still the first one.
		assertSame(explained, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void menuOpensTheMapTheLogAndTheCallAndHidesWhatIsMissing() throws Exception {
		// Only Dana has a stored location and a log entry; Eli has neither, so both buttons are
		// GONE in his menu.
		JSONObject dana = contact("5551234", "Dana", false, false, false).put(MainActivity.LAST_KNOWN_LOCATION, LOCATION);
		save(dana, contact("5559876", "Eli", false, false, false));
		Helper.AddToActivityLog(app(), "5551234", "2002", "asked");
		MainActivity main = main();
		assertEquals(View.GONE, menu(main, 1, R.id.view_location_row_menu_button).getVisibility());
		assertEquals(View.GONE, menu(main, 1, R.id.activity_log_row_menu_button).getVisibility());

		menu(main, 0, R.id.view_location_row_menu_button).performClick();
		Intent map = shadowOf(main).getNextStartedActivity();
		assertEquals(ShowLocationMap.class.getName(), map.getComponent().getClassName());
		assertEquals("Dana", map.getStringExtra(ShowLocationMap.LOCATION_NAME));
		assertEquals("32.08", map.getStringExtra(ShowLocationMap.LOCATION_LAT));
		// Latitude "32.08" and accuracy "20" are parsed from the LOCATION text stored on Dana.
		assertEquals("20", map.getStringExtra(ShowLocationMap.LOCATION_ACCURACY));

		menu(main, 0, R.id.activity_log_row_menu_button).performClick();
		Intent log = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityLogActivity.class.getName(), log.getComponent().getClassName());
		assertEquals("5551234", log.getStringExtra(MainActivity.PHONE_NUMBER));

		menu(main, 0, R.id.phone_call_row_menu_button).performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		// ACTION_CALL with a tel: URI places the call directly instead of opening the dialer.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5551234", call.getDataString());
	}

	@Test
	public void editSavesWhenCancelledAndSends1002Or1003WhenAlertsGoFromNoneToSomeOrBack() throws Exception {
		save(contact("5551234", "Dana", false, false, false));
		MainActivity main = main();
		menu(main, 0, R.id.edit_row_menu_button).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.contact_name)).setText("Dana R");
		((CheckBox) edit.findViewById(R.id.chk_missed_call)).setChecked(true);
		// Cancelling the edit dialog still saves its fields. Turning one alert on when none was on
		// texts "(1002)".
		edit.cancel();
		idle(0);
		assertEquals("Dana R", saved().getJSONObject(0).getString(MainActivity.DISPLAY_NAME));
		assertTrue(saved().getJSONObject(0).getBoolean(MainActivity.MISSED_CALL_ALERT));
		assertTrue(lastSms("5551234").endsWith("(1002)"));

		menu(main, 0, R.id.edit_row_menu_button).performClick();
		edit = ShadowDialog.getLatestDialog();
		((CheckBox) edit.findViewById(R.id.chk_missed_call)).setChecked(false);
		edit.cancel();
		idle(0);
		// Turning the only alert off again texts "(1003)".
		assertTrue(lastSms("5551234").endsWith("(1003)"));
	}

	@Test
	public void deleteSends1003AndRemovesTheContact() throws Exception {
		save(contact("5551234", "Dana", true, true, true));
		MainActivity main = main();
		// Delete acts at once: it texts "(1003)", removes Dana and shows a toast.
		menu(main, 0, R.id.delete_row_menu_button).performClick();
		assertTrue(lastSms("5551234").endsWith("(1003)"));
		assertEquals(0, saved().length());
		assertEquals("Dana was removed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void allowAlwaysSendsMyLocationAndKeepsTheContactAllowed() throws Exception {
		// A contact flagged REQUESTED_TO_BE_ADDED makes the activity show the request dialog as
		// soon as it opens.
		save(contact("5551234", "Dana", false, false, false).put(MainActivity.REQUESTED_TO_BE_ADDED, true));
		MainActivity main = main();
		AlertDialog request = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Dana asks for your location.", shadowOf(request).getMessage());
		((CheckBox) request.findViewById(R.id.checkbox)).setChecked(true);
		click(request, AlertDialog.BUTTON_POSITIVE);
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals("5551234", ((ImportantCallerMissedCall) service.getSerializableExtra("missedCall")).getImportentCaller().getPhoneNumber());
		JSONObject dana = saved().getJSONObject(0);
		assertTrue(dana.getBoolean(MainActivity.LOCATION_REQUEST_ALERT) && dana.getBoolean(MainActivity.MISSED_CALL_ALERT));
		assertFalse(dana.getBoolean(MainActivity.REQUESTED_TO_BE_ADDED));
	}

	@Test
	public void allowOnceLeavesTheContactAsItWasAndDeclineSends1006() throws Exception {
		save(contact("5551234", "Dana", false, false, false).put(MainActivity.REQUESTED_TO_BE_ADDED, true));
		MainActivity main = main();
		// Allowing without the box starts one send and leaves the request alert off.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertNotNull(shadowOf(app()).getNextStartedService());
		assertFalse(saved().getJSONObject(0).getBoolean(MainActivity.LOCATION_REQUEST_ALERT));

		save(contact("5551234", "Dana", false, false, false).put(MainActivity.REQUESTED_TO_BE_ADDED, true));
		// After the contact is flagged again, idle(1000) lets the running activity show the dialog
		// once more.
		idle(1000);
		// Declining texts "(1006)" and starts no service.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(lastSms("5551234").endsWith("(1006)"));
		assertNull(shadowOf(app()).getNextStartedService());
	}
}

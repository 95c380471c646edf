/*
 * Robolectric tests for the missed-call flow. The first test checks which phone-state broadcast
 * sequences open CallMissedActivity. The others open that screen directly and check its countdown,
 * send and don't-send paths. Whether a location send happened is read from the "missedCall" extra
 * of the next started service.
 */
package com.dradetro.familyfriendslocator;

import static com.dradetro.familyfriendslocator.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.dradetro.familyfriendslocator.model.ImportantCallerMissedCall;
import com.dradetro.familyfriendslocator.model.ImportentCaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallMissedTest {

	@Before
	public void setUp() throws Exception {
		install();
	}

	/**
	 * Broadcasts a phone-state change the way telephony does, with the number under
	 * "incoming_number", then idle(0) lets the receiver handle it before the test goes on.
	 */
	private static void phoneState(String state, String number) {
		app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra("incoming_number", number));
		idle(0);
	}

	/**
	 * Opens the screen with a "missedCall" extra for Dana, skipping the phone-state path; setup()
	 * drives it through create, start and resume.
	 */
	private static ActivityController<CallMissedActivity> screen() {
		ImportentCaller dana = new ImportentCaller();
		dana.setDisplayName("Dana");
		dana.setPhoneNumber("5551234");
		ImportantCallerMissedCall call = new ImportantCallerMissedCall();
		call.setImportentCaller(dana);
		Intent intent = new Intent(app(), CallMissedActivity.class).putExtra("missedCall", call);
		return Robolectric.buildActivity(CallMissedActivity.class, intent).setup();
	}

	/**
	 * Returns the phone number of the next started service, or null when none was started.
	 * Robolectric removes each intent as it returns it, so each call consumes one start.
	 */
	private static String nextService() {
		Intent service = shadowOf(app()).getNextStartedService();
		return service == null ? null : ((ImportantCallerMissedCall) service.getSerializableExtra("missedCall")).getImportentCaller().getPhoneNumber();
	}

	@Test
	public void aMissedCallFromAContactWithTheAlertOpensTheScreen() throws Exception {
		save(contact("5551234", "Dana", false, true, false), contact("5559876", "Eli", true, false, true));
		// Ringing followed by idle, with no offhook in between, is the sequence that counts as a
		// missed call.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		Intent screen = shadowOf(app()).getNextStartedActivity();
		assertEquals(CallMissedActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals("Dana", ((ImportantCallerMissedCall) screen.getSerializableExtra("missedCall")).getImportentCaller().getDisplyName());

		// An answered call, and a call from a contact without the alert, are not missed calls
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
		// Offhook between ringing and idle means the call was answered.
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5559876");
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		// The first activity intent was already taken, so one null check covers both later calls.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void theScreenShowsTheCallerLogsAndSendsWhenTheCountdownEnds() throws Exception {
		CallMissedActivity screen = screen().get();
		assertEquals("Dana", text(screen.getWindow().getDecorView(), R.id.missed_call_name));
		assertEquals("5551234", text(screen.getWindow().getDecorView(), R.id.missed_call_number));
		// Opening the screen logs a "2001" entry for the caller.
		assertEquals("2001", lastLog("5551234").getString(Helper.ENTRY_TYPE));
		assertEquals(1, ((ViewGroup) screen.findViewById(R.id.AdLayout)).getChildCount());
		idle(10);
		assertEquals("10", text(screen.getWindow().getDecorView(), R.id.missed_call_timer_seconds));
		// The timer reads 10 right after opening. Nothing is sent by 9 s, and by 11 s the service
		// has been started once.
		idle(9000);
		assertNull(nextService());
		idle(2000);
		assertEquals("5551234", nextService());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.missed_call_timer_ended).getVisibility());
		// Two more seconds start nothing, so the countdown sends only once.
		idle(2000);
		assertNull(nextService());
	}

	@Test
	public void sendOrLeavingTheScreenSendsOnce() {
		ActivityController<CallMissedActivity> screen = screen();
		screen.get().findViewById(R.id.missed_call_send_my_location_btn).performClick();
		// Whether the start comes from the click or the pause, exactly one service start is
		// expected, and none once the countdown time has passed.
		assertTrue(screen.get().isFinishing());
		screen.pause();
		assertEquals("5551234", nextService());
		idle(11000);
		assertNull(nextService());
	}

	@Test
	public void dontSendDeclinesWith1006AndSendsNoLocation() {
		ActivityController<CallMissedActivity> screen = screen();
		screen.get().findViewById(R.id.missed_call_do_not_send_my_location_btn).performClick();
		// Declining texts the caller a message ending in "(1006)" instead of starting the service.
		assertTrue(lastSms("5551234").endsWith("(1006)"));
		screen.pause();
		idle(11000);
		assertNull(nextService());
	}
}

package com.dradetro.familyfriendslocator;

import static com.dradetro.familyfriendslocator.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The splash, map and activity log screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() throws Exception {
		install();
	}

	private static ShowLocationMap map(String message) {
		Intent intent = new Intent(app(), ShowLocationMap.class);
		ShowLocationMap.addLocationDataToIntent(intent, message, "Dana", "", "12/12/26 10:00");
		// setup() runs the activity through create, start and resume, so the map fragment has its
		// view when a test reads it.
		return Robolectric.buildActivity(ShowLocationMap.class, intent).setup().get();
	}

	private static ViewGroup mapView(ShowLocationMap map) {
		return (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
	}

	@Test
	public void splashShowsTheVersionAndOpensTheMainScreenAfterTwoAndAHalfSeconds() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		assertEquals("Locator team v1.0", text(splash.getWindow().getDecorView(), R.id.company));
		// At 2400 ms nothing has started yet; 100 more reaches 2500 and the main screen starts.
		idle(2400);
		assertNull(shadowOf(splash).getNextStartedActivity());
		idle(100);
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void aTapOpensTheMainScreenOnlyOnce() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		long now = SystemClock.uptimeMillis();
		splash.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// Waiting out the full 2500 ms shows the timed start does not fire once the tap has
		// already opened the main screen.
		idle(2500);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void mapShowsTheInfoWindowWhoseClickOpensWazeAndUpCloses() {
		ShowLocationMap map = map(LOCATION);
		View window = mapView(map).getChildAt(0);
		assertEquals("Dana", text(window, R.id.display_name));
		assertEquals("HaYarkon 1, Tel Aviv", text(window, R.id.address));
		assertEquals("Navigate with Waze", text(window, R.id.waze_link));
		assertEquals("12/12/26 10:00", text(window, R.id.send_date));
		assertTrue(((ViewGroup) map.findViewById(R.id.AdLayout)).getChildAt(0) instanceof AdView);
		window.performClick();
		Intent waze = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, waze.getAction());
		// 32.08 is the latitude in LOCATION's maps link.
		assertTrue(waze.getDataString().startsWith("http://waze.to/?ll=32.08"));
		shadowOf(map).clickMenuItem(android.R.id.home);
		assertTrue(map.isFinishing());
	}

	@Test
	public void aLocationWithoutCoordinatesShowsNoMarker() {
		// Without the maps link there are no coordinates, so no info window is added and the frame
		// stays empty.
		assertEquals(0, mapView(map("[Locator]---HaYarkon 1, Tel Aviv")).getChildCount());
	}

	@Test
	public void activityLogListsNewestFirstAndLocationEntriesOpenTheMap() {
		Helper.AddToActivityLog(app(), "5551234", "0001", LOCATION);
		Helper.AddToActivityLog(app(), "5551234", "1004", "Dana asks for your location.");
		Intent intent = new Intent(app(), ActivityLogActivity.class).putExtra(MainActivity.PHONE_NUMBER, "5551234")
				.putExtra(MainActivity.DISPLAY_NAME, "Dana").putExtra(MainActivity.IMAGE_URI, "");
		ActivityLogActivity log = Robolectric.buildActivity(ActivityLogActivity.class, intent).setup().get();
		assertEquals("Activity log - Dana", text(log.getWindow().getDecorView(), R.id.activities_log_title));
		assertEquals(1, ((ViewGroup) log.findViewById(R.id.AdLayout)).getChildCount());
		ListView list = (ListView) log.findViewById(R.id.activities_list);
		// The request was added last, so newest first puts it at position 0 and the location entry
		// at 1.
		View request = list.getAdapter().getView(0, null, list);
		assertEquals("Dana asks for your location.", text(request, R.id.activity_title));
		// A plain request hides its more-info view.
		assertEquals(View.INVISIBLE, request.findViewById(R.id.more_info).getVisibility());
		View location = list.getAdapter().getView(1, null, list);
		assertEquals("Location received from Dana", text(location, R.id.activity_title));
		location.performClick();
		Intent map = shadowOf(log).getNextStartedActivity();
		assertEquals(ShowLocationMap.class.getName(), map.getComponent().getClassName());
		assertEquals("32.08", map.getStringExtra(ShowLocationMap.LOCATION_LAT));
		shadowOf(log).clickMenuItem(android.R.id.home);
		assertTrue(log.isFinishing());
	}

	@Test
	public void activityLogWithoutANumberCloses() {
		// No PHONE_NUMBER extra is given, so the screen finishes during setup.
		assertTrue(Robolectric.buildActivity(ActivityLogActivity.class).setup().get().isFinishing());
	}

	@Test
	public void theLogKeepsTheNewestHundredEntries() throws Exception {
		for (int i = 0; i < 101; i++)
			Helper.AddToActivityLog(app(), "5551234", "2002", "request " + i);
		assertEquals(100, Helper.getActivityLog(app(), "5551234").length());
		assertEquals("request 1", Helper.getActivityLog(app(), "5551234").getJSONObject(0).getString(Helper.ENTRY_TEXT));
	}
}

package com.dradetro.familyfriendslocator;

import static com.dradetro.familyfriendslocator.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		install();
	}

	static View row(MainActivity main, int position) {
		ListView list = (ListView) main.findViewById(R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	/** Opens the row's menu with a tap on the row and gives its button. */
	static View menu(MainActivity main, int position, int button) {
		row(main, position).performClick();
		return ShadowDialog.getLatestDialog().findViewById(button);
	}
}

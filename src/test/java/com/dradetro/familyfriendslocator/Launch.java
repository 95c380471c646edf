package com.dradetro.familyfriendslocator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a tap on its icon does, with Robolectric as the host: `mvn -q test -Dtest=Launch`.
 * Not a test: surefire's default names leave it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		// The installer grants what the manifest asks for.
		shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
		// The launcher activity is found through the package manager rather than named here.
		Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println(((TextView) splash.findViewById(R.id.company)).getText());
		// Gives the splash 2.5 s to start the next screen. Without that, `next` is null and the
		// line after it throws.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		ListAdapter rows = ((ListView) main.findViewById(R.id.list)).getAdapter();
		System.out.println(main.getClass().getSimpleName() + ": " + rows.getCount() + " row(s)");
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows are built straight from the adapter, with no parent view.
			View row = rows.getView(i, null, null);
			System.out.println("  " + ((TextView) row.findViewById(R.id.display_name)).getText()
					+ " | " + ((TextView) row.findViewById(R.id.phone_number)).getText());
		}
	}
}

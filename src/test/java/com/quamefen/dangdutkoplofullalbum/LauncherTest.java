/*
 * Checks that the launcher screen lists the eight albums and that tapping one starts the matching
 * album screen. launch() gets the launch intent from the package manager, loads its target class
 * by name and runs the full setup. LaunchApp uses it as well.
 */
package com.quamefen.dangdutkoplofullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	static Activity launch() throws Exception {
		// This returns null when the package has no launcher activity, and the next line then
		// throws NullPointerException.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so its list is filled
		// before it is read.
		return Robolectric.buildActivity(cls, launch).setup().get();
	}

	@Test
	public void launcherListsTheEightAlbumsAndOpensTheOneTapped() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
		Activity launcher = launch();
		ListView list = launcher.findViewById(R.id.list);
		assertEquals(8, list.getCount());
		assertEquals(launcher.getString(R.string.Audio218470_activity_title), list.getItemAtPosition(0));
		assertEquals(launcher.getString(R.string.Audio223457_activity_title), list.getItemAtPosition(7));

		// Position 4 is the fifth album; the shadow records the started intent instead of
		// launching it.
		shadowOf(list).performItemClick(4);
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		assertEquals(launcher.getPackageName() + ".Audio223453", opened.getComponent().getClassName());
	}
}

/*
 * Launches the app the way the launcher would, using LauncherTest.launch. show() then prints the
 * decor view tree through the recursive dump() and draws it into a bitmap saved as a PNG. When the
 * album property is set, the number chooses an entry in ALBUM_CLASSES; that screen is driven
 * through AlbumScreenTest and captured the same way. Native graphics mode is what makes drawing
 * produce real pixels.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher would, prints the screen's views and writes a PNG screenshot.
 * With -Dalbum=N it then opens the launcher's N-th album, taps its first track and lets it play
 * for a second and a half; the host's part (the bound playback service and the media players'
 * media info) is set up as in the screen tests.
 * Not in the default test run: mvn test -Dtest=LaunchApp [-Dalbum=N] [-Dscreenshot.dir=DIR]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Activity activity = LauncherTest.launch();
		System.out.println("LAUNCHER ACTIVITY: " + activity.getClass().getName());
		show(activity, "launch.png");
		String album = System.getProperty("album");
		if (album != null) {
			// The album number counts from 1, so -Dalbum=1 picks ALBUM_CLASSES[0]; text that is
			// not a number throws NumberFormatException.
			AlbumScreenTest screen = new AlbumScreenTest(Class.forName(activity.getPackageName() + "."
					+ MainActivity.ALBUM_CLASSES[Integer.parseInt(album) - 1]).asSubclass(Activity.class));
			screen.bindPlayer();
			screen.open();
			screen.tap(0);
			screen.play(1500);
			System.out.println("ALBUM ACTIVITY: " + screen.activity.getClass().getName());
			show(screen.activity, "album.png");
		}
	}

	static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		dump(root, "");
		// Defaults to target/screenshots; mkdirs leaves an existing directory as it is.
		File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
		dir.mkdirs();
		File png = new File(dir, name);
		// The bitmap takes the laid-out root size; createBitmap throws if the width or height is
		// zero, so the activity must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("SCREENSHOT: " + png.getAbsolutePath());
	}

	static void dump(View v, String indent) {
		String text = v instanceof TextView ? " text=\"" + ((TextView) v).getText() + "\"" : "";
		String id = "";
		// Views without an id have NO_ID (-1), so only real ids are named.
		if (v.getId() > 0) {
			try {
				id = " id=" + v.getResources().getResourceEntryName(v.getId());
			} catch (Exception e) {
				// Ids with no resource entry name are printed in hex instead.
				id = " id=" + Integer.toHexString(v.getId());
			}
		}
		System.out.println("VIEW " + indent + v.getClass().getSimpleName() + id
				+ " [" + v.getLeft() + "," + v.getTop() + "," + v.getRight() + "," + v.getBottom() + "]" + text
				+ (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), indent + "  ");
		}
	}
}

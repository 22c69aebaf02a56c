/*
 * Maps the calling screen to its position in MainActivity.ALBUM_CLASSES by simple class name, and
 * maps a position back to an album title.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.content.Context;

import java.util.Arrays;

/**
 * Names the screen for the share text when no track gives one: the screen's index among the
 * launcher's albums, and that album's title.
 */
public class AppColors {

	/** The index of the screen among the launcher's albums, -1 if it is not one of them. */
	public static int getThemeIndex(Context context) {
		// indexOf compares with equals, so only an entry equal to the bare simple name, with no
		// package, matches.
		return Arrays.asList(MainActivity.ALBUM_CLASSES).indexOf(context.getClass().getSimpleName());
	}

	/** The title of the album at index, or the app's name if there is none. */
	public static String getThemeName(Context context, int index) {
		if (index < 0 || index >= MainActivity.ALBUM_TITLES.length)
			return context.getString(R.string.app_name);
		return context.getString(MainActivity.ALBUM_TITLES[index]);
	}
}

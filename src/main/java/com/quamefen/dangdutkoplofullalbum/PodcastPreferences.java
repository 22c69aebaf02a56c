/*
 * Returns STREAM for any context, so no stored setting is read.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.content.Context;

/**
 * The player settings. The app offers one way of playing, so there is nothing to choose.
 */
public class PodcastPreferences {

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}

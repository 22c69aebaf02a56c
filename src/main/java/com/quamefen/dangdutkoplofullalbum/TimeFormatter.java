/*
 * Turns a millisecond time into minutes and seconds, dropping any fraction of a second. For
 * example, 61999 ms becomes 61 s and shows as "1:01". Minutes never roll over into hours, so
 * 3723000 ms shows as "62:03".
 */
package com.quamefen.dangdutkoplofullalbum;

import java.util.Locale;

/**
 * Formats a playback time for the time labels.
 */
public class TimeFormatter {

	/** Milliseconds as m:ss. */
	public static String format(int ms) {
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

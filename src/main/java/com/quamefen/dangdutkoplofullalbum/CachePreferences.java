package com.quamefen.dangdutkoplofullalbum;

/*
 *	The audio cache settings.
 * */
public class CachePreferences {
	/**
	 * The app has no setting that turns caching off, so it is always allowed.
	 */
	public static boolean isCacheEnabled() {
		return true;
	}
}

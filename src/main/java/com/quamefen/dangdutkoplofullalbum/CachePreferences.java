/*
 * Every answer is a fixed true. Nothing is read from stored settings, so the results never change
 * at run time.
 */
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

	/**
	 * Whether downloaded files are kept in the cache; there is no setting, so they are.
	 */
	public static boolean isKeepCacheEnabled() {
		return true;
	}

	/**
	 * Whether queued downloads are started on their own; there is no setting, so they are.
	 */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}

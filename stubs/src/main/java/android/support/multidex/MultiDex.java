package android.support.multidex;

import android.content.Context;

/**
 * Stand-in for the support library's MultiDex. The platforms this app runs on load every dex
 * file themselves, so there is nothing to install.
 */
public final class MultiDex {

	/**
	 * Empty here; the library loads secondary dex files itself on platforms before API 21.
	 */
	public static void install(Context context) {
	}
}

package com.quamefen.dangdutkoplofullalbum;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. Ads are not rebuilt: nothing is loaded or shown.
 */
public class AdLoader {

	public static void init() {
	}

	/** Would load an ad into the screen's ad layout. */
	public static void load(Activity activity, LinearLayout layout) {
	}

	/** Would refresh the screen's ad when it comes back. */
	public static void resume() {
	}
}

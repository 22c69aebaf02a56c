package com.quamefen.dangdutkoplofullalbum;

/**
 * Stand-in for the ad service. Ads are not rebuilt: nothing is loaded or shown.
 */
public class AdLoader {

	public static void init() {
	}
}

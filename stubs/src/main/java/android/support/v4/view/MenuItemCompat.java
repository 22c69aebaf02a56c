package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's MenuItemCompat, with the one-letter methods the screens call
 * to start and stop the refresh spinner: the menu item's action view (a ProgressBar set in the menu
 * XML) is expanded and collapsed by the framework's MenuItem.
 */
public class MenuItemCompat {

	/** expandActionView: shows the spinner. */
	public static boolean b(MenuItem item) {
		return item.expandActionView();
	}

	/** collapseActionView: hides the spinner. */
	public static boolean a(MenuItem item) {
		return item.collapseActionView();
	}
}

package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's MenuItemCompat, with the calls the screens make to start and
 * stop the refresh spinner: the menu item's action view (a ProgressBar set in the menu XML) is
 * expanded and collapsed by the framework's MenuItem.
 */
public class MenuItemCompat {

	/** Shows the spinner. */
	public static boolean expandActionView(MenuItem item) {
		return item.expandActionView();
	}

	/** Hides the spinner. */
	public static boolean collapseActionView(MenuItem item) {
		return item.collapseActionView();
	}
}

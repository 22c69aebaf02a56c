/*
 * Drives each screen's startup in a fixed order. onCreate calls the subclass's setContentView,
 * then turns on the action bar's Up arrow only when isToolbarEnabled and isParentReachable both
 * allow it. onPostCreate resolves the theme's colorPrimary before it calls onToolbarSwatchReady.
 * Subclasses change behaviour by overriding the hook methods, whose defaults here report no
 * parents. NavigationChecker and onOptionsItemSelected both use getParentClassNamesArray: the
 * first checks that some name resolves, the second launches the first name.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the subclass's content, sets up the action bar and Up navigation,
 * and hands the theme's primary colour to the subclass as its toolbar swatch.
 */
public abstract class AndromoActivity extends Activity {

	/**
	 * Tells whether a screen has a parent to go Up to: one of its parent class names that is
	 * declared in the app.
	 */
	public static class NavigationChecker {
		public boolean isReachable(Activity activity, String style) {
			// Only AndromoActivity subclasses carry parent names, so any other activity counts as
			// having no parent.
			if (!(activity instanceof AndromoActivity))
				return false;
			for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
				// Each name becomes an explicit intent inside this app. The first one the package
				// manager resolves gives true, and an empty array gives false.
				if (activity.getPackageManager().resolveActivity(new Intent().setClassName(activity, name), 0) != null)
					return true;
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs inside super.onCreate, so a subclass that calls super first already has its
		// layout when its own onCreate looks up views.
		setContentView();

		ActionBar actionBar = getActionBar();
		if (isToolbarEnabled() && actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
	}

	/** The swatch comes once the subclass has built its views in its onCreate. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TypedValue value = new TypedValue();
		// resolveAttribute returns false when the theme lacks the attribute, and -1 is then sent
		// as the colour.
		int color = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
		onToolbarSwatchReady(color, -1);
	}

	/** Sets the screen's content view. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isHome) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			String[] parents = getParentClassNamesArray();
			// CLEAR_TOP brings back an existing parent instance and drops the screens above it.
			// When reachability comes from NavigationChecker, true means the array has at least
			// one name.
			startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	protected String getActivityTitleForAnalytics() {
		return getTitle().toString();
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** toolbarColor is -1 when the theme gives no colour; swatchColor is -1 without a palette swatch. */
	protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
	}
}

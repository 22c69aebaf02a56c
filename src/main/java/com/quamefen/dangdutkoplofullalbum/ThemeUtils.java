/*
 * Each lookup reads an attribute of the given context's theme; passing the wrapper from
 * getThemedContext reads a style's values instead of the context's own theme.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for the screens' controls: the toolbar theme and the colours of its text.
 */
public class ThemeUtils {

	/** The resource id the theme attribute points at (such as a style), 0 if it has none. */
	public static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs true follows references, so an attribute pointing at another attribute gives
		// the final resource.
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	/** The context themed with the style. */
	public static Context getThemedContext(Context context, int styleRes) {
		return new ContextThemeWrapper(context, styleRes);
	}

	/** The theme's primary text colour, white if it has none. */
	public static int getColor(Context themed) {
		return getThemeColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/** The theme's secondary text colour, fallback if it has none. */
	public static int getSecondaryColor(Context themed, int fallback) {
		return getThemeColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	/** The colour of the theme attribute, 0 if it has none. */
	public static int getThemeColor(Context context, int attr) {
		return getThemeColor(context, attr, 0);
	}

	private static int getThemeColor(Context context, int attr, int fallback) {
		// A one-element attribute array, so the colour is read at index 0; a colour state list
		// gives its default colour.
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, fallback);
		// The colour is read before recycle, after which the TypedArray must not be used.
		values.recycle();
		return color;
	}
}

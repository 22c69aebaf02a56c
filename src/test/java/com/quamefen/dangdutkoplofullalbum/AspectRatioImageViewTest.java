/*
 * Measures AspectRatioImageView with a drawable of known size and checks that the missing side
 * follows the image's 320:54 ratio, optionally inside bounds taken as fractions of an ancestor's
 * size.
 */
package com.quamefen.dangdutkoplofullalbum;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	// The framework drawable bottom_bar is 320x54 here.
	static AspectRatioImageView inflate(Robolectric.AttributeSetBuilder attrs) {
		return new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				attrs.addAttribute(android.R.attr.src, "@android:drawable/bottom_bar").build());
	}

	@Test
	public void adjustWidthKeepsTheWidthAndDerivesTheHeight() {
		AspectRatioImageView view = inflate(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width"));
		// With the width fixed at 640, the height is 640 * 54 / 320 = 108.
		view.measure(MeasureSpec.makeMeasureSpec(640, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(640, view.getMeasuredWidth());
		assertEquals(108, view.getMeasuredHeight());
	}

	@Test
	public void targetAncestorRatiosShrinkTheBounds() {
		AspectRatioImageView view = inflate(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.targetViewId, "@android:id/list")
				.addAttribute(R.attr.targetViewWidthRatio, "0.5")
				.addAttribute(R.attr.targetViewHeightRatio, "0.05"));
		FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
		target.setId(android.R.id.list);
		// The ratios apply to this 400x400 size: 0.5 * 400 = 200 wide and 0.05 * 400 = 20 high.
		target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		target.addView(view);
		// Bounds 200x20 instead of 400x400: the height ratio binds.
		view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		// The width follows from the height: 20 * 320 / 54 = 118.5, which rounds to 119.
		assertEquals(119, view.getMeasuredWidth());
		assertEquals(20, view.getMeasuredHeight());
	}
}

/*
 * An ImageView that sizes itself to its drawable's intrinsic aspect ratio. The constructor reads
 * XML attributes once into final fields: which dimensions to adjust, an optional ancestor id, and
 * width and height ratios. onMeasure takes the content area from the measure specs minus padding
 * and may shrink it to a fraction of the matched ancestor's size. It then scales the drawable to
 * fit and passes EXACTLY specs for the adjusted dimensions to ImageView.onMeasure.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustHeight;
	private final boolean adjustWidth;
	
	/**
	 * Id of an ancestor whose size caps this view; -1 when the attribute is absent, which turns
	 * the cap off.
	 */
	private final int targetViewId;
	/**
	 * Fractions of the ancestor's size used as the cap; both default to 1.0, and when both are 1.0
	 * the ancestor is not looked up.
	 */
	private final double targetViewWidthRatio;
	private final double targetViewHeightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit mask: 0x01 adjusts width, 0x02 adjusts height, and 3 sets both. If
		// it is absent the value is 0, so neither is adjusted.
		this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
		this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
		this.targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, -1);
		this.targetViewWidthRatio = a.getFloat(R.styleable.AspectRatioImageView_targetViewWidthRatio, 1.0f);
		this.targetViewHeightRatio = a.getFloat(R.styleable.AspectRatioImageView_targetViewHeightRatio, 1.0f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
	    int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
	    int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
	    
	    int horizontalPadding = getPaddingLeft() + getPaddingRight();
	    int verticalPadding = getPaddingTop() + getPaddingBottom();
	    
	    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
	    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

	    if (targetViewId != -1 && (targetViewWidthRatio != 1.0 || targetViewHeightRatio != 1.0)) {
	    	View parentView = (View) getParent();
	    	// Walks up the parents; only the nearest view with the matching id is used, and if
	    	// none matches the maxima stay as they are.
	    	while (parentView != null) {
	    		if (parentView.getId() == targetViewId) {
	    			ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
	    			if (layoutParams == null) {
	    				break;
	    			}
	    			double targetViewWidth = -1.0;
	    			// A fixed layout size wins; otherwise (match_parent or wrap_content) the
	    			// ancestor's last measured size is used. Example: width 400, ratio 0.5,
	    			// padding 20 gives a cap of 180.
	    			if (layoutParams.width > 0) {
	    				targetViewWidth = layoutParams.width * targetViewWidthRatio - horizontalPadding;
	    			} else {
	    				targetViewWidth = parentView.getMeasuredWidth() * targetViewWidthRatio -horizontalPadding;
	    			}
	    			double targetViewHeight = -1.0;
	    			if (layoutParams.height > 0) {
	    				targetViewHeight = layoutParams.height * targetViewHeightRatio - verticalPadding;
	    			} else {
	    				targetViewHeight = parentView.getMeasuredHeight() * targetViewHeightRatio - verticalPadding;
	    			}
	    			// The cap only lowers the maxima, and only when positive, so an ancestor not
	    			// yet measured leaves them unchanged.
	    			if (targetViewHeight > 0.0 && maxHeight > targetViewHeight) {
	    				maxHeight = targetViewHeight;
	    			}
	    			if (targetViewWidth > 0.0 && maxWidth > targetViewWidth) {
	    				maxWidth = targetViewWidth;
	    			}
	    			break;
	    		}
	    		parentView = (View) parentView.getParent();
	    	}
	    }
	    
	    Drawable drawable = getDrawable();
	    if (drawable == null) {
	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    } else if (adjustWidth && adjustHeight) {
		    double dimensionWidth = drawable.getIntrinsicWidth();
		    double dimensionHeight = drawable.getIntrinsicHeight();
		    if (dimensionWidth > 0.0 && dimensionHeight > 0.0) {
		    	// The smaller scale keeps the drawable inside both limits. Example: drawable
		    	// 200x100, max 300x300 gives min(1.5, 3) = 1.5, so 300x150 plus padding, rounded
		    	// by +0.5.
		    	double ratio = Math.min(Math.abs(maxWidth / dimensionWidth), Math.abs(maxHeight / dimensionHeight));
		    	int adjustedWidth = (int)(dimensionWidth * ratio + 0.5) + horizontalPadding;
		    	int adjustedHeight = (int)(dimensionHeight * ratio + 0.5) + verticalPadding;
		    	super.onMeasure(MeasureSpec.makeMeasureSpec(adjustedWidth, MeasureSpec.EXACTLY),
		    			MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.EXACTLY));
		    } else {
		    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    }
	    } else if (adjustWidth) {
		    double dimensionWidth = drawable.getIntrinsicWidth();
	    	double dimensionHeight = drawable.getIntrinsicHeight();
	    	if (dimensionWidth > 0.0) {
	    		// Height follows the available width at the drawable's ratio while the width spec
	    		// is passed through. Example: max width 300, drawable 200x100 gives height 150
	    		// plus vertical padding.
	    		double adjustedHeight = (maxWidth * dimensionHeight) / dimensionWidth;
	    		super.onMeasure(widthMeasureSpec,
	    				MeasureSpec.makeMeasureSpec((int)(adjustedHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
	    	} else {
		    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    }
	    } else if (adjustHeight) {
		    double dimensionHeight = drawable.getIntrinsicHeight();
	    	double dimensionWidth = drawable.getIntrinsicWidth();
	    	// A drawable with no intrinsic height (such as -1) falls back to normal measuring.
	    	if (dimensionHeight > 0.0) {
		    	double adjustedWidth = (maxHeight * dimensionWidth) / dimensionHeight;
		    	super.onMeasure(MeasureSpec.makeMeasureSpec((int)(adjustedWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
		    			heightMeasureSpec);
		    } else {
		    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    }
	    } else {
	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	    
	}
    
}

/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio along the width, the height
 * or both, as chosen by the styled fit attribute. The constructor reads the fit flags, an optional
 * ancestor id and two ratios once. onMeasure first caps the content size to that fraction of the
 * ancestor's size, then scales the drawable's intrinsic size into what is left, and passes EXACTLY
 * specs to the ImageView measuring. With no drawable, no fit flag or no usable intrinsic size, it
 * measures as a plain ImageView.
 */
package com.pridetix.dj.kemarin.seventen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean fitWidth;
	private final boolean fitHeight;
	/**
	 * Id of an ancestor whose size bounds this view; View.NO_ID, the default, turns the bound off.
	 */
	private final int parentViewId;
	/**
	 * Fractions of the ancestor's width and height the content may use; both default to 1, and 1:1
	 * skips the ancestor lookup entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, 
			final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, 
				R.styleable.AspectRatioImageView, defStyle, 0);
		// The fit attribute is a bit set: 1 fits the width, 2 fits the height.
		fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1);
		fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2);
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();

	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, 
			final int heightMeasureSpec) {
		final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
		final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
		final int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
		// Content size inside the padding, taken from the spec size whatever its mode; the fit
		// branches below scale from these values.
		double measuredWidth = widthSize - horizontalPadding;
		double measuredHeight = heightSize - verticalPadding;
		// If an ancestor view and a ratio other than 1:1 are given, the available 
		// size is limited to that ratio of the ancestor's size.
		if (parentViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			// Store the next view up the chain; the walk ends at the window's root, whose parent
			// is not a view.
			View parentView = (this.getParent() instanceof View) ? (View) this.getParent() : null;
			// Walks up one parent at a time until it finds the matching id or runs out of view
			// parents.
			while (parentView != null) {
				// Check to see if this is the view we're looking for; 
				// otherwise, we'll go up another level and try again.
				if (parentView.getId() == parentViewId) {
					final ViewGroup.LayoutParams params = 
						parentView.getLayoutParams();
					if (params != null) {
						// An explicit layout size is preferred over the measured one.
						final double measuredX = 
							params.width > 0 ? params.width : parentView.getMeasuredWidth();
						final double measuredY = 
							params.height > 0 ? params.height : parentView.getMeasuredHeight();
						// Example: ancestor width 600, widthRatio 0.5 and padding 20 give maxWidth
						// 280, so a content width of 400 shrinks to 280 and one of 250 is kept.
						final double maxWidth = measuredX * widthRatio - horizontalPadding;
						final double maxHeight = measuredY * heightRatio - verticalPadding;
						// A non-positive maximum, as with an ancestor not yet measured, leaves the
						// size unchanged.
						if (maxWidth > 0 && measuredWidth > maxWidth) {
							measuredWidth = maxWidth;
						}
						if (maxHeight > 0 && measuredHeight > maxHeight) {
							measuredHeight = maxHeight;
						}
					}
					// Stops at the first matching ancestor even when it has no layout params, in
					// which case nothing is capped.
					break;
				}
				parentView = (parentView.getParent() instanceof View) ? (View) parentView.getParent() : null;
			}
		}
		final Drawable imageDrawable = this.getDrawable();
		if (imageDrawable != null) {
			double intrinsicWidth, intrinsicHeight;
			if (fitWidth && fitHeight) {
				intrinsicWidth = imageDrawable.getIntrinsicWidth();
				intrinsicHeight = imageDrawable.getIntrinsicHeight();
				// A drawable with no intrinsic size reports -1, so there is no ratio to keep.
				if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
					// Bail out and call the default measuring procedure.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {				
					final double widthScale = Math.abs(measuredWidth / intrinsicWidth);				
					final double heightScale = Math.abs(measuredHeight / intrinsicHeight);

					// The smaller scale makes both sides fit. Example: room 300x400 and intrinsic
					// 100x200 give scales 3 and 2, so ratio 2 yields 200x400.
					final double ratio = Math.min(widthScale, heightScale);

					// Round to the nearest integer.
					final int newMeasuredWidth = (int)(ratio * intrinsicWidth + 0.5);
					final int newMeasuredHeight = (int)(ratio * intrinsicHeight + 0.5);

					// Padding is added back because the specs describe the whole view, not just
					// its content.
					super.onMeasure(View.MeasureSpec.makeMeasureSpec(newMeasuredWidth + horizontalPadding, 
							View.MeasureSpec.EXACTLY), 
							View.MeasureSpec.makeMeasureSpec(newMeasuredHeight + verticalPadding, 
							View.MeasureSpec.EXACTLY));
				}
			} else if (fitWidth) {
				intrinsicWidth = imageDrawable.getIntrinsicWidth();
				if (intrinsicWidth <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					intrinsicHeight = imageDrawable.getIntrinsicHeight();
					// Height follows the width: content width 300 with an intrinsic 100x50 gives
					// (int)(150 + 0.5) = 150.
					final int newMeasuredHeight = (int)(measuredWidth * intrinsicHeight / intrinsicWidth 
						+ 0.5);
					// The incoming width spec is passed on unchanged; only the height is forced.
					super.onMeasure(widthMeasureSpec, 
							View.MeasureSpec.makeMeasureSpec(newMeasuredHeight + verticalPadding, 
							View.MeasureSpec.EXACTLY));
				}
			} else if (fitHeight) {
				intrinsicHeight = imageDrawable.getIntrinsicHeight();
				if (intrinsicHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// Mirror of the fitWidth branch: width follows the height, and the height spec
					// is passed on unchanged.
					final int newMeasuredWidth = (int)(measuredHeight * imageDrawable.getIntrinsicWidth() / intrinsicHeight 
						+ 0.5);
					super.onMeasure(
							View.MeasureSpec.makeMeasureSpec(newMeasuredWidth + horizontalPadding, 
									View.MeasureSpec.EXACTLY),
									heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

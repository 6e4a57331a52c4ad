/*
 * Measures an ImageView so its content box keeps the drawable's intrinsic aspect ratio, optionally
 * capped by an ancestor's size scaled by widthRatio and heightRatio. The constructor reads the
 * aspectScale bit flags, the reference view id and the ratios once from XML attributes. onMeasure
 * first computes the space left inside the padding. It shrinks that space to the reference
 * ancestor's scaled size when an ancestor is set and a ratio differs from 1, then branches on the
 * flags and hands EXACTLY specs for the derived sides to ImageView.onMeasure. With no drawable, no
 * usable intrinsic size or no flag set, the incoming specs pass through unchanged.
 */
package com.cyrevik.ayat_alkursi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Both true means the drawable is scaled uniformly to fit inside both available dimensions.
	 */
	private final boolean scaleHeightToWidth, scaleWidthToHeight;
	/**
	 * Holds -1 when no referenceView attribute is given, which turns off the ancestor cap.
	 */
	private final int referenceViewId;
	/**
	 * Multipliers for the reference ancestor's size, each defaulting to 1.
	 */
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// scale type flags: 1 = height follows width, 2 = width follows height
		this.scaleHeightToWidth = ((styledAttrs.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 1) == 1);
		// An aspectScale of 3 sets both flags, since 3 & 1 == 1 and 3 & 2 == 2; 0 sets neither.
		this.scaleWidthToHeight = ((styledAttrs.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 2) == 2);
		this.referenceViewId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		this.widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		// Every field is final and already read, so the TypedArray can be recycled here.
		styledAttrs.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

		final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

		// Spec size minus padding can go negative, e.g. a spec size of 0 with 10px of padding
		// gives -10.
		double scaleWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double scaleHeight = View.MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		if (this.referenceViewId != -1) {
			// With both ratios at exactly 1 the lookup is skipped, so a reference view only caps
			// the size when some ratio differs from 1.
			if (this.widthRatio != 1.0 || this.heightRatio != 1.0) {
				// walk up the ancestors until the reference view is found
				ViewParent ancestor = this.getParent();
				// The loop ends at the first ancestor with the matching id via break, or when the
				// chain reaches a parent that is not a View without a match.
				while (ancestor instanceof View) {
					View parent = (View) ancestor;
					if (parent.getId() == this.referenceViewId) {
						ViewGroup.LayoutParams lp = parent.getLayoutParams();
						if (lp != null) {

							double refWidth, refHeight;

							// reference view width
							if (lp.width > 0) {
								refWidth = lp.width;
							} else {
								refWidth = parent.getMeasuredWidth();
							}
							refWidth *= this.widthRatio;
							// Example: reference width 400, widthRatio 0.5 and 20px of horizontal
							// padding give a content cap of 180.
							refWidth -= paddingWidth;

							// reference view height
							if (lp.height > 0) {
								refHeight = lp.height;
							} else {
								refHeight = parent.getMeasuredHeight();
							}
							refHeight *= this.heightRatio;
							refHeight -= paddingHeight;

							// Only a positive cap smaller than the current space applies; a cap of
							// 0 or less leaves the spec-derived space as it was.
							if (refWidth > 0.0 && scaleWidth > refWidth) {
								scaleWidth = refWidth;
							}

							if (refHeight > 0.0 && scaleHeight > refHeight) {
								scaleHeight = refHeight;
							}

						}
						break;
					}
					ancestor = parent.getParent();
				}
			}
		}

		Drawable d = this.getDrawable();

		if (d != null) {

			if (this.scaleHeightToWidth && this.scaleWidthToHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
					// Example: space 300x300 with a 600x400 drawable gives min(0.5, 0.75) = 0.5,
					// so content 300x200; negative space clamps the factor to 0.
					double scaleFactor = Math.min(
							Math.max(0.0, scaleWidth / intrinsicWidth),
							Math.max(0.0, scaleHeight / intrinsicHeight));
					scaleWidth = intrinsicWidth * scaleFactor;
					scaleHeight = intrinsicHeight * scaleFactor;

					// Adding 0.5 before the int casts below rounds to nearest instead of
					// truncating.
					scaleWidth += 0.5;
					scaleHeight += 0.5;

					// Padding is added back because measure specs describe the whole view, not
					// just its content.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) scaleWidth
									+ paddingWidth,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) scaleHeight
									+ paddingHeight,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.scaleHeightToWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();

				if (intrinsicWidth > 0.0) {
					// Example: content width 200 and a 100x50 drawable give height 200 * 50 / 100
					// = 100; the width spec is passed on as received, so a reference cap only
					// affects the height computed here.
					double newScaleHeight = scaleWidth * d.getIntrinsicHeight()
							/ intrinsicWidth;
					newScaleHeight += 0.5;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int) newScaleHeight + paddingHeight,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.scaleWidthToHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicHeight > 0.0) {
					// Example: content height 100 and a 100x50 drawable give width 100 * 100 / 50
					// = 200; the height spec stays as received.
					double newScaleWidth = scaleHeight * d.getIntrinsicWidth()
							/ intrinsicHeight;
					newScaleWidth += 0.5;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) newScaleWidth
									+ paddingWidth,
									MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// No flag set, so it measures like a plain ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

}

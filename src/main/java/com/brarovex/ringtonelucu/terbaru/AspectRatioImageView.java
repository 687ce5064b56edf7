/*
 * An ImageView that measures itself so the drawable keeps its aspect ratio. The constructor reads
 * the XML attributes once into final fields. Then onMeasure finds the space left for content,
 * optionally narrows it to a fraction of a chosen ancestor's size, and passes super EXACTLY specs.
 * Those specs give the dimension or dimensions that the adjust bits select, scaled from the
 * drawable's intrinsic size.
 */
package com.brarovex.ringtonelucu.terbaru;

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
	 * Both ratios multiply the ancestor's size and default to 1.0. When both are 1.0 the ancestor
	 * lookup is skipped.
	 */
	private final double heightRatio;
	/**
	 * A value of -1 means no ancestor is used.
	 */
	private final int ratioViewId;
	private final double widthRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Attribute 0 is a bit set: 1 adjusts the height to the width, 2 the width to the height
		this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		this.ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray is returned to its pool, so it must not be read after this.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int leftPadding = getPaddingLeft();
		int topPadding = getPaddingTop();
		int horizontalPadding = leftPadding + getPaddingRight();
		int verticalPadding = topPadding + getPaddingBottom();
		// The content space is the spec size minus padding. It can be zero or negative, for
		// example when the spec is UNSPECIFIED with size 0.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		// Limit the size by the ancestor whose id is ratioViewId, scaled by the ratios
		if (!(this.ratioViewId == -1 || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
			// The walk ends at the window root, whose parent is no view.
			View p = getParent() instanceof View ? (View) getParent() : null;
			while (p != null) {
				if (p.getId() == this.ratioViewId) {
					ViewGroup.LayoutParams lp = p.getLayoutParams();
					if (lp != null) {
						double ratioWidth;
						// A positive layout width is a fixed pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is used
						// instead. Example: width 600, ratio 0.5, padding 20 gives 280.
						if (lp.width > 0) {
							ratioWidth = lp.width * this.widthRatio - horizontalPadding;
						} else {
							ratioWidth = p.getMeasuredWidth() * this.widthRatio - horizontalPadding;
						}
						double ratioHeight;
						if (lp.height > 0) {
							ratioHeight = lp.height * this.heightRatio - verticalPadding;
						} else {
							ratioHeight = p.getMeasuredHeight() * this.heightRatio - verticalPadding;
						}
						// The ancestor can only shrink the space, never enlarge it, and
						// non-positive results are ignored.
						if (ratioHeight > 0.0d && maxHeight > ratioHeight) {
							maxHeight = ratioHeight;
						}
						if (ratioWidth > 0.0d && maxWidth > ratioWidth) {
							maxWidth = ratioWidth;
						}
					}
					// The walk stops at the first ancestor with the id, even if it has no layout
					// params.
					break;
				}
				p = p.getParent() instanceof View ? (View) p.getParent() : null;
			}
		}
		Drawable d = getDrawable();
		// With no drawable there is no ratio to keep, so the default measuring applies.
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (this.adjustWidth && this.adjustHeight) {
			double intrDrawableWidth = d.getIntrinsicWidth();
			double intrDrawableHeight = d.getIntrinsicHeight();
			// Some drawables report -1 for intrinsic size. Those fall back to default measuring
			// rather than dividing by a non-positive value.
			if (intrDrawableWidth <= 0.0d || intrDrawableHeight <= 0.0d) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// The smaller factor makes the image fit both limits. Example: space 300x400 and
			// drawable 100x50 give factors 3 and 8, so the scale is 3 and the size is 300x150.
			double scale = Math.min(Math.abs(maxWidth / intrDrawableWidth), Math.abs(maxHeight / intrDrawableHeight));
			// Adding 0.5 rounds to the nearest pixel. With EXACTLY specs the
			// parent gets exactly these sizes.
			super.onMeasure(MeasureSpec.makeMeasureSpec((int) (intrDrawableWidth * scale + 0.5d) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (intrDrawableHeight * scale + 0.5d) + verticalPadding, MeasureSpec.EXACTLY));
		} else if (this.adjustWidth) {
			double intr = d.getIntrinsicWidth();
			if (intr > 0.0d) {
				// Height follows from the width. Example: width 300 and drawable 200x100 give
				// 300*100/200 = 150. The width spec passes through unchanged.
				int calculatedHeight = (int) (d.getIntrinsicHeight() * maxWidth / intr + 0.5d);
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(calculatedHeight + verticalPadding, MeasureSpec.EXACTLY));
				return;
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (this.adjustHeight) {
			double intr = d.getIntrinsicHeight();
			if (intr > 0.0d) {
				// The same as above with the axes swapped: width follows from the height, and the
				// height spec passes unchanged.
				super.onMeasure(MeasureSpec.makeMeasureSpec((int) (d.getIntrinsicWidth() * maxHeight / intr + 0.5d) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				return;
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// With neither adjust bit set, it behaves as a plain ImageView.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

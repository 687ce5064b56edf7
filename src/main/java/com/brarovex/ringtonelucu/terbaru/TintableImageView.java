/*
 * Tints an ImageView's drawable with a color state list from XML or from setTint, using a SRC_IN
 * color filter by default. The list is read at construction and reapplied when the drawable state
 * changes, so states such as pressed get their own color.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadAttributes(context, attrs, defStyleAttr);
	}

	private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		// A missing resource ends loading here and leaves the view untinted.
		try {
			if (context == null)
				return;
			TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

			// A resource id goes through AppCompatResources so color state list resources resolve;
			// otherwise the attribute is read as an inline color.
			int resId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
			if (resId != 0) {
				tintList = AppCompatResources.getColorStateList(context, resId);
			} else {
				tintList = typedArray.getColorStateList(R.styleable.TintableImageView_tint);
			}

			typedArray.recycle();

			applyTint();
		} catch (Resources.NotFoundException ignored) {
		}

	}

	private void applyTint() {
		if (tintList != null) {
			// Uses the color for the current drawable state, or 0 when no entry matches.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
		this.tintList = tint;
		this.tintMode = tintMode;

		if (tintList != null) {
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only a stateful list can change color, so other lists skip reapplying.
		if (tintList != null && tintList.isStateful())
			applyTint();
	}
}

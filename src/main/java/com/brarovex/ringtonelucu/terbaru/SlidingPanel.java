/*
 * Sets up a LinearLayout that reads its duration from XML attributes and loads a fade animation
 * when it is constructed. The listener hides the panel when an animation ends, and SavedState
 * carries one int through the saved-instance parcel.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int duration = 300;

	private boolean hidden = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(final Context context, final AttributeSet attrs) {

		super(context, attrs);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Falls back to 300 when the layout sets no duration.
		duration = typedArray.getInt(R.styleable.SlidingPanel_duration, 300);
		typedArray.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * Animation listener to set visibility to gone
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationStart(final Animation animation) {
		}

		@Override
		public final void onAnimationEnd(final Animation animation) {
			// GONE rather than INVISIBLE, so the hidden panel also gives up its space in the
			// parent's layout.
			setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(final Animation animation) {
		}
	};

	/**
	 * View state that carries a single int value
	 */
	static class SavedState extends BaseSavedState {

		int savedValue;

		/**
		 * Reads the superclass state first and then the int, the same order writeToParcel writes
		 * them; a mismatch would misread the parcel.
		 */
		private SavedState(final Parcel in) {
			super(in);
			savedValue = in.readInt();
		}

		@Override
		public void writeToParcel(final Parcel out, final int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedValue);
		}

		/**
		 * The framework rebuilds the state through this creator, so the constructor can stay
		 * private.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(final Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(final int size) {
				return new SavedState[size];
			}
		};

	}

}

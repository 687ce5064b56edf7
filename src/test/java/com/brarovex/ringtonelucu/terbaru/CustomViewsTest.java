/*
 * Builds the custom views from attribute sets made in code, without a layout file, and checks what
 * they derive from them. For the sliding panel that is the duration and its default. For the
 * tintable image it is the color filter as the enabled state changes. For the aspect-ratio image
 * it is the measured size from its drawable, its padding and a ratio ancestor found by id. The
 * last test adds the preferences fragment to the activity's content and checks that it is resumed.
 */
package com.brarovex.ringtonelucu.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The custom views built with their layout attributes, and the preferences fragment shown. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

	/**
	 * A set-up AppCompatActivity, built anew for each test, is the context of every view and the
	 * host of the fragment.
	 */
	private final Activity activity = Robolectric.setupActivity(AppCompatActivity.class);

	@Test
	public void slidingPanelTakesItsDuration() {
		final AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
		assertEquals(500, (int) ReflectionHelpers.getField(new SlidingPanel(activity, attrs), "duration"));
		// Without the attribute the duration falls back to 300.
		assertEquals(300, (int) ReflectionHelpers.getField(new SlidingPanel(activity, Robolectric.buildAttributeSet().build()), "duration"));
	}

	@Test
	public void tintableImageViewFollowsItsState() {
		final AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "@color/abc_primary_text_material_light").build();
		final TintableImageView view = new TintableImageView(activity, attrs);
		// The tint is applied as an SRC_IN filter of the state list's color for the current state;
		// disabling the view switches it to the disabled color.
		assertEquals(new PorterDuffColorFilter(activity.getResources().getColor(R.color.primary_text_default_material_light), PorterDuff.Mode.SRC_IN), view.getColorFilter());
		view.setEnabled(false);
		assertEquals(new PorterDuffColorFilter(activity.getResources().getColor(R.color.primary_text_disabled_material_light), PorterDuff.Mode.SRC_IN), view.getColorFilter());
	}

	/** A view with a 100x50 (or 200x100) drawable and 10 px padding, measured in 300x300. */
	private View measure(final String adjust, final String widthRatio, final int drawableWidth) {
		final FrameLayout ancestor = new FrameLayout(activity);
		// Carries the id that ratioViewId names, so the view finds it as its ratio source; its 400
		// px width is what widthRatio multiplies.
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
		final AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).addAttribute(R.attr.ratioViewId, "@android:id/content").addAttribute(R.attr.widthRatio, widthRatio).build());
		final ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(drawableWidth);
		// Height is half the width: a 2:1 drawable.
		drawable.setIntrinsicHeight(drawableWidth / 2);
		view.setImageDrawable(drawable);
		view.setPadding(10, 10, 10, 10);
		ancestor.addView(view);
		// Exactly 300 both ways, leaving a 280 x 280 content box inside the 10 px padding.
		final int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
		view.measure(spec, spec);
		return view;
	}

	@Test
	public void aspectRatioImageViewMeasuresToItsDrawable() {
		// both bounds: 100x50 in 280x280 scales by min(2.8, 5.6) to 280x140, plus padding
		final View both = measure("width|height", "1.0", 100);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(160, both.getMeasuredHeight());
		// the height follows the width: 200x100 at width 280 gives 140
		final View height = measure("width", "1.0", 200);
		assertEquals(300, height.getMeasuredWidth());
		assertEquals(160, height.getMeasuredHeight());
		// the width follows the height: 200x100 at height 280 gives 560
		assertEquals(580, measure("height", "1.0", 200).getMeasuredWidth());
	}

	@Test
	public void aspectRatioImageViewIsCappedByItsAncestor() {
		// 400 * 0.5 - 20 padding = 180 wide, so 100x50 scales to 180x90, plus padding
		final View view = measure("width|height", "0.5", 100);
		assertEquals(200, view.getMeasuredWidth());
		// 90 plus 20 padding is 110.
		assertEquals(110, view.getMeasuredHeight());
		// No ancestor has the id: the walk ends at the window's root, and the view measures as it is.
		final AspectRatioImageView alone = new AspectRatioImageView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.ratioViewId, "@android:id/list").addAttribute(R.attr.widthRatio, "0.5").build());
		// Set as content so the parent chain ends at the window root, where the id search stops.
		activity.setContentView(alone);
		final int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
		alone.measure(spec, spec);
		// With no ancestor found, no ratio applies and the exact spec gives 300.
		assertEquals(300, alone.getMeasuredWidth());
	}

	@Test
	public void preferencesFragmentIsShown() {
		final AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
		((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		assertTrue(fragment.isResumed());
		assertNotNull(fragment.getListView());
	}
}

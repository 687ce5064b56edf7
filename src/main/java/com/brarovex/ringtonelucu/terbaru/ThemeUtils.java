/*
 * Each reader pulls one attribute through obtainStyledAttributes, copies the value out and
 * recycles the TypedArray before returning, since a recycled array may not be read again.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

/** Reads colours and themes from the current theme for the screens' controls. */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource id that a theme attribute (such as R.attr.toolbar_theme) points at; 0 when unset. */
	static int resolveResourceId(final Context context, final int attr) {
		final TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		final int id = values.getResourceId(0, 0);
		values.recycle();
		return id;
	}

	/** The context with a theme (such as a toolbar theme) laid over its own. */
	static Context getThemedContext(final Context context, final int themeRes) {
		// The wrapper's theme starts from the context's theme with themeRes applied on top, so the
		// attributes of themeRes take precedence.
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The colour of the theme's primary text: the colour of what stands on its background. */
	static int getPrimaryTextColor(final Context themed) {
		return getColorAttr(themed, android.R.attr.textColorPrimary);
	}

	/** The colour dimmed as the theme dims what is off: its alpha times the theme's disabledAlpha. */
	static int getSecondaryColor(final Context themed, final int color) {
		final TypedArray values = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		// A theme without disabledAlpha dims the colour to half.
		final float alpha = values.getFloat(0, 0.5f);
		values.recycle();
		// Only alpha changes: opaque 0xFF with disabledAlpha 0.5 gives round(127.5) = 128, and
		// red, green and blue stay as given.
		return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
	}

	/** The colour of a theme attribute (such as R.attr.colorPrimary); 0 when unset. */
	static int getColorAttr(final Context context, final int attr) {
		final TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		final int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}
}

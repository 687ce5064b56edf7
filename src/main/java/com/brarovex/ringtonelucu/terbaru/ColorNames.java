/*
 * Reads the two parallel theme arrays: getDefaultIndex scans the colours for the primary colour
 * from ThemeUtils, and getName reads the name at the same index.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.content.Context;
import android.content.res.TypedArray;

/** The names of the theme colours (R.array.theme_colors and R.array.theme_color_names, in the same order). */
public final class ColorNames {
	private ColorNames() {
	}

	/** The index of the app theme's primary colour; 0 when it is none of them. */
	static int getDefaultIndex(final Context context) {
		final int primary = ThemeUtils.getColorAttr(context, R.attr.colorPrimary);
		final TypedArray colors = context.getResources().obtainTypedArray(R.array.theme_colors);
		int index = colors.length() - 1;
		// The scan runs from the end down to 1, so with no match the loop stops at 0; index 0
		// serves both for a match there and for no match.
		while (index > 0 && colors.getColor(index, 0) != primary) {
			index--;
		}
		colors.recycle();
		return index;
	}

	/** The colour's name; "" for an index with none. */
	static String getName(final Context context, final int index) {
		final String[] names = context.getResources().getStringArray(R.array.theme_color_names);
		return index >= 0 && index < names.length ? names[index] : "";
	}
}

/*
 * Ad hooks that the screens call: initialize, show into an ad layout and resume each return at
 * once and do nothing.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: ads are not rebuilt, so nothing is loaded and the ad layout stays
 * empty.
 */
public final class AdHelper {
	private AdHelper() {
	}

	public static void initialize() {
	}

	public static void show(final Activity activity, final LinearLayout adLayout) {
	}

	public static void resume() {
	}
}

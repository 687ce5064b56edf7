/*
 * Truncates to whole seconds, so 1999 ms shows "0:01". It formats with Locale.US so the digits
 * stay ASCII whatever the device locale.
 */
package com.brarovex.ringtonelucu.terbaru;

import java.util.Locale;

/** Writes a track time for the screens' time labels. */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Milliseconds as "m:ss": 61500 gives "1:01", 3600000 gives "60:00". */
	static String format(final int milliseconds) {
		final int seconds = milliseconds / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

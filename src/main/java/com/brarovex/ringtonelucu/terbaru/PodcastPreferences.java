/*
 * Answers with one fixed player type for every caller; the context argument is never read.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.content.Context;

/** The player settings that the screens and the audio service share. */
public final class PodcastPreferences {

	/** STREAM is the only player type: tracks play from their asset, file or URL as they are. */
	static PlayerType getPlayerType(final Context context) {
		return PlayerType.STREAM;
	}
}

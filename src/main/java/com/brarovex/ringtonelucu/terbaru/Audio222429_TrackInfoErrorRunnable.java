/*
 * Runs against Audio222429 as a Runnable. It removes dialog 3, then shows the long
 * unable-to-get-track-info toast with the activity as its context.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.widget.Toast;

final class Audio222429_TrackInfoErrorRunnable implements Runnable {

	final Audio222429 outer;

	Audio222429_TrackInfoErrorRunnable(Audio222429 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

/*
 * Runnable that dismisses dialog 3 on the given activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final AndromoActivity outer;

	TrackInfoErrorRunnable(AndromoActivity outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

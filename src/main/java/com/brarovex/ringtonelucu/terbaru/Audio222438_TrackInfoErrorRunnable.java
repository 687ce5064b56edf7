/*
 * Error path for Audio222438's track-info lookup, run as a Runnable. It takes dialog 3 down and
 * reports the failure in a toast.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.widget.Toast;

final class Audio222438_TrackInfoErrorRunnable implements Runnable {

	final Audio222438 owner;

	Audio222438_TrackInfoErrorRunnable(final Audio222438 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the long toast is shown.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

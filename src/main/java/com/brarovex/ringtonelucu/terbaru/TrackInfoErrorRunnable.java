package com.brarovex.ringtonelucu.terbaru;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio222337 outer;

	TrackInfoErrorRunnable(Audio222337 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}

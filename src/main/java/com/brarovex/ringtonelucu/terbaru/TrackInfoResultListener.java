package com.brarovex.ringtonelucu.terbaru;

/**
 * Passes results to the activity. Failures only record the message.
 */
final class TrackInfoResultListener implements TrackInfoLoader.ResultListener {
	final AudioItem item;
	final TrackInfoActivity outer;

	TrackInfoResultListener(TrackInfoActivity activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		this.outer.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -1 and -3 store the stream's URL, and every other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				this.outer.lastBadStreamUrl = url;
				return;
			default:
				return;
		}
	}
}

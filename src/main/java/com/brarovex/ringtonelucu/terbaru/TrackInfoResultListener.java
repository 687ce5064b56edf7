package com.brarovex.ringtonelucu.terbaru;

/**
 * Passes results to the activity. Failures only record the message.
 */
final class TrackInfoResultListener implements TrackInfoLoader.ResultListener {
	final AudioItem item;
	final TrackInfoActivity outer;

	TrackInfoResultListener(TrackInfoActivity audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo feed) {
		this.outer.showTrackInfo(this.item, feed);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -1 and -3 store the returned HTML, and every other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				this.outer.lastBadHtml = html;
				return;
			default:
				return;
		}
	}
}

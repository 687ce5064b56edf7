/*
 * Callback for one TrackInfoLoader request made for an AudioItem of Audio222429. A result goes
 * back to showTrackInfo together with that item, and an error may record the failing URL on the
 * activity.
 */
package com.brarovex.ringtonelucu.terbaru;

final class Audio222429_TrackInfoResultListener implements TrackInfoLoader.ResultListener {

	final AudioItem item;

	final Audio222429 outer;

	/**
	 * The item is held so that the result can go back with the track it was requested for.
	 */
	Audio222429_TrackInfoResultListener(Audio222429 outer, AudioItem item) {
		this.outer = outer;

		this.item = item;
	}

	@Override
	public final void onError(String url, int errCode) {
		// Only codes -3 and -1 keep the stream's URL in lastBadStreamUrl. Every other code is ignored.
		switch (errCode) {
		case -3:
		case -1:
			outer.lastBadStreamUrl = url;
			return;
		default:
			return;
		}
	}

	@Override
	public final void onResult(ShoutcastInfo trackInfo) {
		// Hands the lookup result for item back to Audio222429.
		outer.showTrackInfo(item, trackInfo);
	}
}

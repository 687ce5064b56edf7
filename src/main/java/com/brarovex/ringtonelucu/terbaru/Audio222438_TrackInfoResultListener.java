/*
 * Listener for one TrackInfoLoader request made by Audio222438. onResult passes the ShoutcastInfo
 * with its AudioItem to showTrackInfoDialog, and onError may record the failing URL on the owner.
 */
package com.brarovex.ringtonelucu.terbaru;

final class Audio222438_TrackInfoResultListener implements TrackInfoLoader.ResultListener {

	final Audio222438 owner;
	final AudioItem item;

	/**
	 * Both references are fixed here. The item is kept so that the result reaches the owner
	 * together with the track it was requested for.
	 */
	Audio222438_TrackInfoResultListener(final Audio222438 audio, final AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	/** @param info What the stream's server says about the stream. */
	@Override
	public final void onResult(final ShoutcastInfo info) {
		// Hands the result and this item back to the owner.
		owner.showTrackInfoDialog(item, info);
	}

	/** @param url The stream's URL. */
	@Override
	public final void onError(final String url, final int resCode) {
		// Only codes -3 and -1 keep the URL in owner.lastBadStreamUrl. All other codes are dropped.
		switch (resCode) {
			case -3:
			case -1: owner.lastBadStreamUrl = url; break;
			default: break;
		}
	}

}

/*
 * Runnable for Audio222438 that opens track-info dialog 2 from the AudioItem alone. It removes
 * dialog 3, stops the refresh animation and refreshes the adapter before it fills title and
 * description and blanks artist, album, year and shoutcast.
 */
package com.brarovex.ringtonelucu.terbaru;

/** Shows a live stream's track info from its item alone, as its server gave no status page before. */
final class Audio222438_TrackInfoPendingRunnable implements Runnable {

	final Audio222438 owner;
	final AudioItem item;

	Audio222438_TrackInfoPendingRunnable(final Audio222438 audio, final AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Same display as the TrackInfo path, but only title and description are filled from the
		// item.
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.refreshAdapter();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.applyTrackInfo();
		// Flag set before showDialog(2), as in the TrackInfo listener.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

/*
 * Takes the TrackInfo found for one AudioItem of Audio222438 and fills the owner's trackInfo*
 * fields, using empty strings when there is no info. It clears the shoutcast text, then applies
 * the fields, refreshes the adapter and opens dialog 2.
 */
package com.brarovex.ringtonelucu.terbaru;

final class Audio222438_TrackInfoLoadedListener implements TrackInfoListener {

	final Audio222438 owner;
	final AudioItem item;

	Audio222438_TrackInfoLoadedListener(final Audio222438 audio, final AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before the owner's fields are filled.
		owner.removeDialog(3);
		owner.stopRefreshAnimation();

		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty rather than null. Title and
		// description always come from the item.
		if (null != info) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// This path always clears the shoutcast text, so text left from an earlier lookup never
		// shows with this item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.applyTrackInfo();
		// Set before showDialog(2), which runs after the fields are filled.
		owner.showingTrackInfo = true;
		owner.refreshAdapter();
		owner.showDialog(2);
	}
}

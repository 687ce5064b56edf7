/*
 * Callback that fills the activity's track info fields, using the item for title and description
 * and the lookup result for the rest. It then dismisses dialog 3, stops the refresh animation,
 * applies the fields, refreshes the list and shows dialog 2.
 */
package com.brarovex.ringtonelucu.terbaru;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final AudioItem item;
	final TrackInfoActivity outer;

	TrackInfoLoadedListener(TrackInfoActivity activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		this.outer.stopRefreshAnimation();
		this.outer.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year as empty strings.
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// applyTrackInfo runs only after every field has been set.
		this.outer.applyTrackInfo();
		this.outer.showingTrackInfo = true;
		this.outer.refreshList();
		this.outer.showDialog(2);
	}
}

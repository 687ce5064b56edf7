/*
 * Takes the TrackInfo found for one AudioItem and copies it into Audio222429's trackInfo* fields,
 * with title and description taken from the item. It then has the activity apply those fields, set
 * showingTrackInfo, refresh its track list and open dialog 2.
 */
package com.brarovex.ringtonelucu.terbaru;

final class Audio222429_TrackInfoLoadedListener implements TrackInfoListener {

	final AudioItem item;

	final Audio222429 outer;

	Audio222429_TrackInfoLoadedListener(Audio222429 outer, AudioItem item) {
		this.outer = outer;

		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.stopRefreshAnimation();

		outer.trackInfoTitle = item.title;

		// A null info still opens the dialog. Artist, album and year become empty strings rather
		// than null.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.applyTrackInfo();

		outer.showingTrackInfo = true;

		outer.refreshTrackList();

		// Opened last, so the dialog only appears once the fields are filled and applyTrackInfo
		// has run.
		outer.showDialog(2);
	}
}

/*
 * Fills Audio222429's track-info fields from the AudioItem alone. Artist, album, year and
 * shoutcast are left empty, and dialog 2 then opens in the same way as on the TrackInfo path.
 */
package com.brarovex.ringtonelucu.terbaru;

final class Audio222429_TrackInfoPendingRunnable implements Runnable {

	final AudioItem item;

	final Audio222429 outer;

	Audio222429_TrackInfoPendingRunnable(Audio222429 outer, AudioItem item) {
		this.outer = outer;

		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopRefreshAnimation();
		// Unlike the TrackInfo listener, this path refreshes the track list before it sets the
		// fields.
		outer.refreshTrackList();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;

		outer.applyTrackInfo();

		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}
}

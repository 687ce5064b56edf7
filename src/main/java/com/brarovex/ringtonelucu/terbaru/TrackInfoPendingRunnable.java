/*
 * Runnable that shows dialog 2 with only the item's title and description, blanking the other
 * track info fields, after dismissing dialog 3 and stopping the refresh animation.
 */
package com.brarovex.ringtonelucu.terbaru;

final class TrackInfoPendingRunnable implements Runnable {
	final AudioItem item;
	final Audio222337 outer;

	TrackInfoPendingRunnable(Audio222337 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.stopRefreshAnimation();
		// Here the list refreshes before showingTrackInfo is set, so the refresh sees the flag's
		// earlier value.
		this.outer.refreshList();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.applyTrackInfo();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}

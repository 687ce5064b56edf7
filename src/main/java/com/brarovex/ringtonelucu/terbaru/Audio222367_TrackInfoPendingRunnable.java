/*
 * Runs when there is no lookup result to wait for. It removes dialog 3, stops the refresh
 * animation, refreshes the track list, fills the outer fields and shows dialog 2.
 */
package com.brarovex.ringtonelucu.terbaru;

/**
 * This shows the same track info dialog as the lookup listener, with only the item's title and
 * description filled in. Every other field is blank.
 */
final class Audio222367_TrackInfoPendingRunnable
implements Runnable {
    final Audio222367 outer;
    final AudioItem audioItem;

    Audio222367_TrackInfoPendingRunnable(Audio222367 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, so it is not left open under the track info dialog.
        this.outer.removeDialog(3);
        this.outer.stopRefreshAnimation();
        // Here the list is refreshed before the fields change; the loaded listener refreshes it
        // after.
        this.outer.refreshTrackList();
        this.outer.trackInfoTitle = this.audioItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        this.outer.applyTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}

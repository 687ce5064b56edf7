/*
 * Turns looked-up tags for one AudioItem into the outer screen's track info. It removes dialog 3,
 * stops the refresh animation, copies the item's title and description and the tags' artist, album
 * and year into the outer fields, calls applyTrackInfo, refreshes the list and shows dialog 2.
 */
package com.brarovex.ringtonelucu.terbaru;

final class Audio222367_TrackInfoLoadedListener
implements TrackInfoListener {
    final Audio222367 outer;
    final AudioItem audioItem;

    Audio222367_TrackInfoLoadedListener(Audio222367 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.stopRefreshAnimation();
        this.outer.trackInfoTitle = this.audioItem.title;
        // A null result blanks artist, album and year, so values from an earlier track never show;
        // the dialog still opens with the title and description.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast is always cleared here, and the description comes from the item rather than
        // the lookup.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        this.outer.applyTrackInfo();
        // This flag is set before showDialog(2) is called.
        this.outer.showingTrackInfo = true;
        this.outer.refreshTrackList();
        this.outer.showDialog(2);
    }
}

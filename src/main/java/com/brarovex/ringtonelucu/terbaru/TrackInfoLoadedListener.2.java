package com.brarovex.ringtonelucu.terbaru;

/**
 * Copies the loaded details into the activity's track-info fields, then removes dialog 3 and shows
 * dialog 2.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio222443 activity;
    final AudioItem item;
    
    TrackInfoLoadedListener(Audio222443 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        activity.removeDialog(3);                        
        activity.hideRefreshAction();
        
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Runs only after every field has been assigned.
        activity.applyTrackInfo();
        
        activity.showingTrackInfo = true;
        activity.refreshAdapter();
        activity.showDialog(2);
    }
}

/*
 * Shows information for one track in the Audio222443 activity: it closes dialog 3, stops the
 * refresh animation, refreshes the list, fills the track-info fields from the item, then opens
 * dialog 2.
 */
package com.brarovex.ringtonelucu.terbaru;

final class TrackInfoRunnable implements Runnable {
    final Audio222443 activity;
    final AudioItem item;
    
    TrackInfoRunnable(Audio222443 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);                        
        activity.stopRefreshAnimation();            
        
        activity.refreshList();
        
        activity.trackInfoTitle = item.title;
        // Only title and description come from the item; other fields are blanked so an earlier
        // track's values are not shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfo();
            
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

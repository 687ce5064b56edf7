/*
 * Turns looked-up tags for one AudioItem into the Audio222414 screen's track info. It removes
 * dialog 3, hides the refresh action, and writes the title, tags and description into the outer
 * fields. It then calls applyTrackInfo and refreshList and shows dialog 2. A null TrackInfo still
 * opens the dialog, with only the title and description.
 */
package com.brarovex.ringtonelucu.terbaru;

/** Shows the track info dialog once track information has arrived.
 */
/* package */ final class Audio222414_TrackInfoLoadedListener implements TrackInfoListener
{
    /**
     * The item is bound at construction, so the title and description come from the track that was
     * asked about, whatever is selected later.
     */
    Audio222414_TrackInfoLoadedListener(Audio222414 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        outer.removeDialog(3);
        outer.hideRefreshAction();
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared, since this path has no shoutcast data.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.applyTrackInfo();
        // Set before showDialog so the flag is already true when the dialog appears.
        outer.showingTrackInfo = true;
        outer.refreshList();
        outer.showDialog(2);
    }

    private final AudioItem item;
    final Audio222414 outer;
}

/*
 * Runs when there is no lookup result to wait for on the Audio222414 screen. It removes dialog 3,
 * hides the refresh action and refreshes the list. It then fills only the title and description,
 * blanks the other fields and shows dialog 2.
 */
package com.brarovex.ringtonelucu.terbaru;

/**
 * Shows the track info dialog with only the audio item's title
 * and description.
 */
/* package */ final class Audio222414_TrackInfoPendingRunnable implements Runnable
{
    Audio222414_TrackInfoPendingRunnable(Audio222414 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.hideRefreshAction();
        // The list is refreshed before the fields change, the reverse of the loaded listener's
        // order.
        outer.refreshList();
        outer.trackInfoTitle = item.title;
        // Every field other than title and description is cleared so values from an earlier track
        // are not shown.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final AudioItem item;
    final Audio222414 outer;
}

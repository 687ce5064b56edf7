package com.brarovex.ringtonelucu.terbaru;

/** Shows the track info dialog once track information has arrived.
 */
/* package */ final class Audio222414$17 implements TrackInfoListener
{
    Audio222414$17(Audio222414 audio2, AudioItem audioitem)
    {
        super();
        this$0 = audio2;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        this$0.removeDialog(3);
        this$0.hideRefreshAction();
        this$0.trackInfoTitle = val$item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, since this path has no shoutcast data.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.applyTrackInfo();
        // Set before showDialog so the flag is already true when the dialog appears.
        this$0.showingTrackInfo = true;
        this$0.refreshList();
        this$0.showDialog(2);
    }

    private final AudioItem val$item;
    final Audio222414 this$0;
}

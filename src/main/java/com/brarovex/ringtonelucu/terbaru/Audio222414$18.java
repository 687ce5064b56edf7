package com.brarovex.ringtonelucu.terbaru;

/**
 * Shows the track info dialog with only the audio item's title
 * and description.
 */
/* package */ final class Audio222414$18 implements Runnable
{
    Audio222414$18(Audio222414 audio2, AudioItem audioitem)
    {
        super();
        this$0 = audio2;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.hideRefreshAction();
        this$0.refreshList();
        this$0.trackInfoTitle = val$item.title;
        // Every field other than title and description is cleared so values from an earlier track
        // are not shown.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.applyTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    private final AudioItem val$item;
    final Audio222414 this$0;
}

/*
 * Callback bound to one AudioItem for a stream status lookup. A result is passed on, together with
 * that item, to the outer screen's showTrackInfo. An error stores the stream URL only for types -3
 * and -1.
 */
package com.brarovex.ringtonelucu.terbaru;

/**
 * Receives the track information result for an audio item and
 * remembers the stream URL for some error types.
 */
/* package */ final class Audio222414_TrackInfoResultListener implements TrackInfoLoader.ResultListener  {
    Audio222414_TrackInfoResultListener(Audio222414 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastTrackInfo)
    {
        // Passes the result on to the outer activity together with the item it was requested for.
        outer.showTrackInfo(item, shoutcastTrackInfo);
    }

    @Override
    public final void onError(String streamUrl, int errorType)
    {
        // Only error types -3 and -1 keep the stream URL in lastBadStreamUrl. All other types are
        // dropped.
        switch (errorType)
        {
        case -3: 
        case -1: 
            outer.lastBadStreamUrl = streamUrl;
            break;
        default:
            break;
        }
    }

    private final AudioItem item;
    final Audio222414 outer;
}

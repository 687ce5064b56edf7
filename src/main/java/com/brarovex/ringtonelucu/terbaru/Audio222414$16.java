package com.brarovex.ringtonelucu.terbaru;

/**
 * Receives the track information result for an audio item and
 * remembers the error description for some error types.
 */
/* package */ final class Audio222414$16 implements TrackInfoLoader.ResultListener  {
    Audio222414$16(Audio222414 audio2, AudioItem audioitem)
    {
        super();
        this$0 = audio2;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 shoutcastTrackInfo)
    {
        // Passes the result on to the outer activity together with the item it was requested for.
        this$0.showTrackInfo(val$item, shoutcastTrackInfo);
    }

    @Override
    public final void onError(String description, int errorType)
    {
        // Only error types -3 and -1 keep the description in lastErrorHtml. All other types are
        // dropped.
        switch (errorType)
        {
        case -3: 
        case -1: 
            this$0.lastErrorHtml = description;
            break;
        default:
            break;
        }
    }

    private final AudioItem val$item;
    final Audio222414 this$0;
}

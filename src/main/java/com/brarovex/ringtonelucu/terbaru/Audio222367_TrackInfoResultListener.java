/*
 * Passes the outcome of a stream status lookup to the outer screen. A ShoutcastInfo result goes to
 * showTrackInfo together with the bound item, and an error may record the returned text.
 */
package com.brarovex.ringtonelucu.terbaru;

/**
 * This result callback is bound to one AudioItem. It passes that item along with each result to
 * the outer screen.
 */
final class Audio222367_TrackInfoResultListener
implements TrackInfoLoader.ResultListener {
    final Audio222367 outer;
    final AudioItem audioItem;

    Audio222367_TrackInfoResultListener(Audio222367 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.outer.showTrackInfo(this.audioItem, info);
    }

    @Override
    public final void onError(String text, int code) {
        // Only codes -3 and -1 keep the returned text in lastBadStreamUrl. Other codes are ignored.
        switch (code) {
            case -3: 
            case -1: {
                this.outer.lastBadStreamUrl = text;
                break;
            }
        }
    }
}

package com.brarovex.ringtonelucu.terbaru;

/**
 * This result callback is bound to one AudioItem. It passes that item along with each result to
 * the outer screen.
 */
final class Audio222367$16
implements TrackInfoLoader.ResultListener {
    final Audio222367 outer;
    final AudioItem audioItem;

    Audio222367$16(Audio222367 audio222367, AudioItem audioItem) {
        this.outer = audio222367;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        this.outer.showTrackInfo(this.audioItem, trackInfo2);
    }

    @Override
    public final void onError(String string, int n) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml. Other codes are ignored.
        switch (n) {
            case -3: 
            case -1: {
                this.outer.lastBadHtml = string;
                break;
            }
        }
    }
}

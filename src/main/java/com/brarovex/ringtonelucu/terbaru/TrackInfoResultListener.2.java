package com.brarovex.ringtonelucu.terbaru;

/**
 * Passes results to the activity. Failures only record the message.
 */
final class TrackInfoResultListener implements SearchTask.ResultListener {
    final Audio222443 activity;
    final AudioItem item;
    
    TrackInfoResultListener(Audio222443 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackInfo2 result) {
        activity.showTrackInfo(item, result);
    }
    
    @Override
    public final void onFailure(final String message, final int result) {
        // Only codes -3 and -1 store the message in lastErrorHtml. Any other code is ignored.
        switch (result) {
            case -3:
            case -1:
                activity.lastErrorHtml = message;
                return;
        }
    }
}

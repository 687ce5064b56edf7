package com.brarovex.ringtonelucu.terbaru;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. The activity's track-info fields are left unchanged.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio222443 activity;
    
    TrackInfoErrorRunnable(Audio222443 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);                        
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

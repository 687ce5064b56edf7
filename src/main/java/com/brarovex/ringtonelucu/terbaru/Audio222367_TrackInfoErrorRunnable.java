/*
 * Runs when a track info lookup fails: it removes the outer screen's dialog 3 and shows a long
 * unable_to_get_track_info toast.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.widget.Toast;

final class Audio222367_TrackInfoErrorRunnable
implements Runnable {
    final Audio222367 outer;

    Audio222367_TrackInfoErrorRunnable(Audio222367 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

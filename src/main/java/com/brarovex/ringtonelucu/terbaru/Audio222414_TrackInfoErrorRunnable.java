/*
 * Runs when a track info lookup on the Audio222414 screen fails. It removes that screen's dialog 3
 * and then shows a long toast with the unable_to_get_track_info text.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.widget.Toast;

/** Closes the progress dialog and reports that the track
 * information could not be retrieved.
 */
/* package */ final class Audio222414_TrackInfoErrorRunnable implements Runnable {

    Audio222414_TrackInfoErrorRunnable(Audio222414 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        // Dropping dialog 3 first keeps it from staying on screen behind the toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio222414 outer;
}

package com.brarovex.ringtonelucu.terbaru;

import android.widget.Toast;

/** Closes the progress dialog and reports that the track
 * information could not be retrieved.
 */
/* package */ final class Audio222414$19 implements Runnable {

    Audio222414$19(Audio222414 audio2)
    {
        super();
        this$0 = audio2;
    }

    @Override
    public final void run()
    {
        // Dropping dialog 3 first keeps it from staying on screen behind the toast.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio222414 this$0;
}

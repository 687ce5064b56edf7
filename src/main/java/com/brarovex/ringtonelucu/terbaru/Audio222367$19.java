package com.brarovex.ringtonelucu.terbaru;

import android.widget.Toast;

final class Audio222367$19
implements Runnable {
    final Audio222367 outer;

    Audio222367$19(Audio222367 audio222367) {
        this.outer = audio222367;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}

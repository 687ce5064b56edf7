package com.brarovex.ringtonelucu.terbaru;

import android.widget.Toast;

final class Audio222429$19 implements Runnable {

	/* synthetic */ final Audio222429 this$0;

	Audio222429$19(Audio222429 paramAudio222429) {
		this$0 = paramAudio222429;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

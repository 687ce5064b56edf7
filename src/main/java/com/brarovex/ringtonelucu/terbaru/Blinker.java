/*
 * Drives a repeating main-thread callback: start() posts tick, which runs blink and then reposts
 * itself every INTERVAL milliseconds until stop() removes it.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable on the main thread every half second, from start() until stop(); the screens blink a label with it. */
public class Blinker {
	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			blink.run();
			// Reposting itself keeps the chain going, and the first blink comes one interval after
			// start(), not at once.
			handler.postDelayed(this, INTERVAL);
		}
	};
	private boolean running;

	Blinker(final Runnable blink) {
		this.blink = blink;
	}

	/** Starts blinking; a blinker that runs already goes on as it is. */
	void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}

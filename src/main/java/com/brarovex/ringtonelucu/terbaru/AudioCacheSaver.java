/*
 * Runs on the IntentService worker thread, so the file write stays off the main thread. The map
 * arrives as a Parcelable extra and is written with AudioCacheMap.writeTo through a buffered
 * stream. The reply action is chosen only once the write has finished or failed.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is handed (extra AUDIO_CACHE) to the app's private file FILENAME and
 * answers with the SAVED or ERROR broadcast, carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.brarovex.ringtonelucu.terbaru.extra.AUDIO_CACHE");
		String result = "SAVED";
		try {
			// MODE_PRIVATE replaces any earlier content of the file, so the saved file holds the
			// whole map, not an addition to the old one.
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
			try {
				cache.writeTo(out);
			} finally {
				// Closing flushes the buffer. A failure while flushing is also an IOException, so
				// it too turns the reply into ERROR.
				out.close();
			}
		} catch (IOException e) {
			result = "ERROR";
		}
		final Intent reply = new Intent("com.brarovex.ringtonelucu.terbaru.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FILENAME", fileName);
		sendBroadcast(reply);
	}
}

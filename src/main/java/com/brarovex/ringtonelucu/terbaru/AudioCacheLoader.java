/*
 * Runs on the IntentService worker thread, so the file read stays off the main thread. The reply
 * starts out with the LOADED action and switches to ERROR only when reading fails. FILENAME goes
 * on both replies, so receivers can tell which file the reply is about.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app's private file FILENAME and answers with the LOADED broadcast
 * carrying FILENAME and the map (AUDIO_CACHE), or ERROR carrying FILENAME. A file that was never
 * saved is an empty cache.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.FILENAME");
		final Intent reply = new Intent("com.brarovex.ringtonelucu.terbaru.AudioCacheLoader.broadcast.LOADED");
		try {
			AudioCacheMap cache;
			try {
				final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
				try {
					cache = new AudioCacheMap(in);
				} finally {
					// Closed in finally, so a file that throws partway through still releases its
					// stream. The IOException then reaches the outer catch and becomes the ERROR
					// reply.
					in.close();
				}
			} catch (FileNotFoundException e) {
				cache = new AudioCacheMap();
			}
			reply.putExtra("com.brarovex.ringtonelucu.terbaru.extra.AUDIO_CACHE", cache);
		} catch (IOException e) {
			reply.setAction("com.brarovex.ringtonelucu.terbaru.AudioCacheLoader.broadcast.ERROR");
		}
		// CATEGORY_DEFAULT is added so that receivers whose filters name the default category
		// match the reply.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FILENAME", fileName);
		sendBroadcast(reply);
	}
}

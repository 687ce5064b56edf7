/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * its asset folder and the sound type from extras, opens the audio through openAudio, records it
 * in the MediaStore and makes that entry the system default for the type. copy moves the bytes,
 * either into a public folder before the insert (before Android 10) or into the entry's own stream
 * after it. Whether or not a step fails, one broadcast and one toast follow.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, the notification sound or the alarm sound: copies its audio (an
 * asset under the playlist folder, or the cached or local file) to the public folder for that
 * type, adds the copy to the MediaStore and makes it the default for that type. It answers with
 * the RINGTONE_SET or ERROR broadcast and tells the user with a toast.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final AudioItem item = intent.getParcelableExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.AUDIO_ITEM");
		final String folder = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.AUDIO_FOLDER");
		// A missing type means a ringtone; any value other than alarm or notification is also
		// named and filed as a ringtone.
		final int type = intent.getIntExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		final String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
				: type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
		// Starts as the success reply; the catch below switches its action to ERROR.
		final Intent reply = new Intent("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.RINGTONE_SET");
		String message;
		try {
			final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// Only the last path part of the URI names the copy: "sounds/beep.wav" gives
			// "beep.wav".
			final String fileName = new File(item.uri).getName();
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			final String mimeType = URLConnection.guessContentTypeFromName(fileName);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			// Exactly one of the three flags is true, so the entry is listed only under the chosen
			// sound type.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// Opened before either branch so both write the same stream; a missing asset or file
			// throws here, before the media store is touched.
			final InputStream audio = openAudio(item, folder);
			// From Android 10 the media store places the file in the public folder and hands out
			// its stream; before, the file is copied there and its path is added.
			final boolean mediaStoreWrites = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
			final Uri table;
			if (mediaStoreWrites) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			} else {
				final File folderFile = Environment.getExternalStoragePublicDirectory(directory);
				folderFile.mkdirs();
				final File copy = new File(folderFile, fileName);
				copy(audio, new FileOutputStream(copy));
				values.put(MediaStore.MediaColumns.DATA, copy.getPath());
				// getContentUriForPath picks the audio table from the copy's path, so the entry
				// goes to the store that covers that file.
				table = MediaStore.Audio.Media.getContentUriForPath(copy.getPath());
			}
			final Uri entry = getContentResolver().insert(table, values);
			if (entry == null) {
				throw new IOException(getString(R.string.unable_to_add_to_media_store));
			}
			if (mediaStoreWrites) {
				// Here the bytes go in after the insert, because the entry's own output stream is
				// the target.
				copy(audio, getContentResolver().openOutputStream(entry));
			}
			// This changes a system setting, which is why the screens get write-settings access
			// before starting the service.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
			message = getString(R.string.ringtone_set, item.title, typeName);
		} catch (IOException | RuntimeException e) {
			reply.setAction("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.ERROR");
			message = getString(R.string.unable_to_set_sound, typeName, e.getMessage());
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(reply);
		final String toastText = message;
		// The worker thread has no looper of its own, so the toast is posted to the main looper;
		// toastText exists because message is not final.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** An asset under the playlist folder; otherwise the downloaded copy in the cache, or the file itself. */
	private InputStream openAudio(final AudioItem item, final String folder) throws IOException {
		if (item.isAsset()) {
			// Assets live under the screen's folder: folder "Audio222337" and uri "low_pulse.wav"
			// open "Audio222337/low_pulse.wav". A null or empty folder uses the uri alone.
			return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
		}
		final File cached = new File(new AudioCacheMap().generateFilePath(item.uri));
		return new FileInputStream(cached.exists() ? cached : new File(Uri.parse(item.uri).getPath()));
	}

	private static void copy(final InputStream in, final OutputStream to) throws IOException {
		// Takes ownership of both streams and closes them even when a read or write fails.
		try (InputStream input = in; OutputStream out = to) {
			final byte[] buffer = new byte[8192];
			for (int read; (read = input.read(buffer)) != -1; ) {
				out.write(buffer, 0, read);
			}
		}
	}
}

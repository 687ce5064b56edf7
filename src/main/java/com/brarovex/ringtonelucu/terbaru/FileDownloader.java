/*
 * Keeps one Download per source URI. onStartCommand runs on the main thread and starts or cancels
 * downloads through the map. Each Download fetches into a .part file on its own thread, renames it
 * into place, broadcasts its result and then posts its own removal back to the main thread.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, each download on a thread of its own, and reports by
 * broadcast: DOWNLOADING once the transfer starts, then DOWNLOADED, CANCELLED or ERROR (with
 * ERROR_MESSAGE). The file is written beside TO_PATH and takes its name only when complete, so
 * an existing TO_PATH is always whole: without OVERWRITE it is kept and reported DOWNLOADED. A
 * response whose MIME type is among UNACCEPTABLE_MIME_TYPES is an error. The CANCEL action stops
 * the download of its FROM_URI at its next read; a second request for a URI being downloaded is ignored. The
 * service stops when no download is left.
 */
public class FileDownloader extends Service {

	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Running downloads by URI; touched on the main thread only. */
	private final Map<String, Download> downloads = new HashMap<String, Download>();

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// The URI keys both start and cancel requests, so one URI has at most one Download at a
		// time.
		final String fromUri = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI");
		final Download running = downloads.get(fromUri);
		if ("com.brarovex.ringtonelucu.terbaru.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			if (running != null) {
				running.cancel();
			}
		} else if (running == null) {
			final Download download = new Download(intent);
			downloads.put(fromUri, download);
			new Thread(download).start();
		}
		// A cancel with nothing running leaves the map empty, and the service stops here;
		// otherwise the last Download's posted removal stops it.
		if (downloads.isEmpty()) {
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	private final class Download implements Runnable {
		private final Intent request;
		/**
		 * This is volatile because cancel() runs on the main thread while run() and fetch() read
		 * it on the download thread.
		 */
		private volatile boolean cancelled;

		Download(final Intent request) {
			this.request = request;
		}

		/** The download stops at its next chunk read. */
		void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			final String fromUri = request.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI");
			final File target = new File(request.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.TO_PATH"));
			final File part = new File(target.getPath() + ".part");
			String error = null;
			try {
				// Without OVERWRITE, an existing target skips the fetch entirely, so error stays
				// null and the reply is DOWNLOADED.
				if (request.getBooleanExtra("com.brarovex.ringtonelucu.terbaru.extra.OVERWRITE", false) || !target.exists()) {
					error = fetch(new URL(fromUri), part);
					// The rename happens only after a full, uncancelled read, so target is either
					// the old file or a complete new one; a failed rename reports the target path
					// as the error.
					if (error == null && !cancelled && !part.renameTo(target)) {
						error = target.getPath();
					}
				}
			} catch (IOException e) {
				error = e.toString();
			}
			// This runs in every outcome; after a successful rename the part file no longer exists
			// and the call does nothing.
			part.delete();
			// Cancellation is checked before the error, so a download cancelled mid-read reports
			// CANCELLED even when fetch also failed.
			if (cancelled) {
				reply("CANCELLED", null);
			} else if (error != null) {
				reply("ERROR", getString(R.string.unable_to_download_file, fromUri, error));
			} else {
				reply("DOWNLOADED", null);
			}
			// The map is touched only on the main thread, so the removal is posted there, and the
			// service stops once the last Download is gone.
			handler.post(new Runnable() {
				@Override
				public void run() {
					downloads.remove(fromUri);
					if (downloads.isEmpty()) {
						stopSelf();
					}
				}
			});
		}

		/** Copies the response body into the file; returns why the response was refused, or null. */
		private String fetch(final URL url, final File file) throws IOException {
			final HttpURLConnection http = (HttpURLConnection) url.openConnection();
			try {
				http.setRequestProperty("Accept", request.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.ACCEPT_HEADER"));
				// Any status other than 200 is refused with its code and message, for example "404
				// Not Found".
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return http.getResponseCode() + " " + http.getResponseMessage();
				}
				final String type = http.getContentType() == null ? "" : http.getContentType();
				final ArrayList<String> unacceptable = request.getStringArrayListExtra(
						"com.brarovex.ringtonelucu.terbaru.extra.UNACCEPTABLE_MIME_TYPES");
				// Only the media type is compared: "Text/HTML; charset=UTF-8" becomes "text/html",
				// so the list entries must be lower case and carry no parameters.
				if (unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
					return type;
				}
				// DOWNLOADING is sent only after the status and the type pass, just before the
				// body is read.
				reply("DOWNLOADING", null);
				final InputStream in = http.getInputStream();
				final OutputStream out = new FileOutputStream(file);
				try {
					final byte[] buffer = new byte[8192];
					int count;
					// The cancelled flag is checked before each read, so a cancel takes effect
					// within one 8 KB chunk; the loop then ends normally and fetch returns null.
					while (!cancelled && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
					in.close();
				}
				return null;
			} finally {
				http.disconnect();
			}
		}

		private void reply(final String result, final String errorMessage) {
			// The action carries the result, for example "...broadcast.DOWNLOADED". The request's
			// URI, path and AUTOPLAY flag are echoed so that receivers can match the reply to
			// their item.
			final Intent reply = new Intent("com.brarovex.ringtonelucu.terbaru.FileDownloader.broadcast." + result);
			reply.addCategory(Intent.CATEGORY_DEFAULT);
			reply.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI",
					request.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI"));
			reply.putExtra("com.brarovex.ringtonelucu.terbaru.extra.TO_PATH",
					request.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.TO_PATH"));
			reply.putExtra("com.brarovex.ringtonelucu.terbaru.extra.AUTOPLAY",
					request.getBooleanExtra("com.brarovex.ringtonelucu.terbaru.extra.AUTOPLAY", false));
			reply.putExtra("com.brarovex.ringtonelucu.terbaru.extra.ERROR_MESSAGE", errorMessage);
			sendBroadcast(reply);
		}
	}
}

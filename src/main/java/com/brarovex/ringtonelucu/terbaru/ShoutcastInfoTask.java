/*
 * doInBackground fetches and parses the page off the main thread and leaves a failure code in
 * errorCode. onPostExecute then reports the outcome on the main thread, so the listener never runs
 * on the worker.
 */
package com.brarovex.ringtonelucu.terbaru;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's SHOUTcast server for its status page (/7.html on the stream's host), whose
 * body is "current listeners,status,peak,max,unique listeners,bitrate,stream title", and hands what
 * it says to the listener.
 */
final class ShoutcastInfoTask extends TrackInfoLoader<String, ShoutcastInfo> {
	private static final int TIMEOUT = 10000;
	/**
	 * Reading stops once 16384 bytes are held; the check runs before each read, so up to one more
	 * 4096-byte buffer can arrive.
	 */
	private static final int MAX_PAGE = 16384;

	private final ResultListener listener;
	private String url;
	private int errorCode;

	ShoutcastInfoTask(final ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(final String... urls) {
		url = urls[0];
		final String page;
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// The server sends the stream itself, not the page, to a client that is no browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			try (InputStream in = connection.getInputStream()) {
				final ByteArrayOutputStream body = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				for (int n; body.size() < MAX_PAGE && (n = in.read(buffer)) != -1; ) {
					body.write(buffer, 0, n);
				}
				// ISO-8859-1 maps every byte to one character, so decoding never fails.
				page = body.toString("ISO-8859-1");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Any I/O failure, a bad URL included, counts as no answer.
			errorCode = -1;
			return null;
		}
		// Tags are stripped, and the limit of 7 keeps commas inside the title:
		// "7,1,20,50,5,64,News, Sport" gives the title "News, Sport".
		final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		try {
			return new ShoutcastInfo(fields[6].trim(), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()));
		} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
			// A page such as "Not found" splits into one field, so fields[6] throws and the page
			// counts as no status page.
			errorCode = -3;
			return null;
		}
	}

	@Override
	protected void onPostExecute(final ShoutcastInfo info) {
		if (info == null) {
			listener.onError(url, errorCode);
		}
		listener.onResult(info != null ? info : ShoutcastInfo.empty());
	}
}

/*
 * Opens the uri with MediaMetadataRetriever on the background thread, reads its tags with readTags
 * and hands the result to the listener on the main thread.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;

/** Reads the tags of a track given by its file path or URL. */
final class FileMetadataTask extends TrackInfoLoader<String, TrackInfo> {
	private final TrackInfoListener listener;

	FileMetadataTask(final TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(final String... uris) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Network URLs use the overload that takes headers, here an empty map; anything else
			// is treated as a local path.
			if (URLUtil.isNetworkUrl(uris[0])) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(final TrackInfo info) {
		listener.onTrackInfo(info);
	}
}

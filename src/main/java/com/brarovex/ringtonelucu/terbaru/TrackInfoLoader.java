/*
 * Keeps the two helpers shared by the tag readers: readTags pulls three keys from a retriever that
 * already has its source, and release frees it without throwing.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background task that reads a track's info for the track info dialog: ShoutcastInfoTask for a
 * live stream, AssetInfoTask and FileMetadataTask for a file's tags. A screen keeps the running one
 * to cancel it; a cancelled task calls no listener.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Gets what ShoutcastInfoTask found, on the main thread. */
	interface ResultListener {
		/**
		 * Called exactly once for every finished, uncancelled task.
		 */
		void onResult(ShoutcastInfo info);

		/**
		 * The status page could not be had: code -1 when the server did not answer, -3 when its
		 * answer is no status page. text is the stream's URL. onResult follows with ShoutcastInfo.empty().
		 */
		void onError(String text, int code);
	}

	/** The artist, album and year tags of the source that the retriever was given. */
	static TrackInfo readTags(final MediaMetadataRetriever retriever) {
		final TrackInfo info = new TrackInfo();
		// extractMetadata gives null for a missing key, which matches the TrackInfo rule for an
		// absent tag.
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	static void release(final MediaMetadataRetriever retriever) {
		try {
			// Any failure here is swallowed, so release can sit in a finally block without hiding
			// the first exception.
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// nothing is left to free
		}
	}
}

/*
 * Reads an asset track's tags in the background. doInBackground points a MediaMetadataRetriever at
 * the descriptor's byte range and reads the tags with the inherited readTags. It releases the
 * retriever on every path and turns any failure into null. onPostExecute hands the result, null
 * included, to the listener given at construction.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track, given as its open descriptor, which it closes. */
final class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	AssetInfoTask(final TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(final AssetFileDescriptor... files) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try (AssetFileDescriptor file = files[0]) {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		} catch (IOException | RuntimeException e) {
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

package com.brarovex.ringtonelucu.terbaru;

/** Gets the tags that AssetInfoTask or FileMetadataTask read, on the main thread. */
interface TrackInfoListener {
	/** info is null when the track's tags could not be read. */
	void onTrackInfo(TrackInfo info);
}

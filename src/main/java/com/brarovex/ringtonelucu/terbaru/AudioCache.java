/*
 * Declares the cache that screens and services share, keyed by each track's source URI. Writers
 * change one field of an item at a time, readers return the item or one of its fields, and path
 * helpers work out where a URI's file goes under the cache directory. One StatusListener can be
 * attached to hear status changes.
 */
package com.brarovex.ringtonelucu.terbaru;

import com.brarovex.ringtonelucu.terbaru.CacheItem.CacheState;

/**
 * A map of cached audio: per source URI its CacheItem (file path in the cache directory, status,
 * progress and whether the file is available).
 */
public interface AudioCache {

	/** Told each time an item's status changes. */
	interface StatusListener {
		void onStatusChanged(String fromUri, CacheState status);
	}

	void setStatusListener(StatusListener listener);

	void setProgress(String fromUri, int progress);

	void setProgressAndStatus(String fromUri, int progress, CacheState status);

	void setStatus(String fromUri, CacheState status);

	void setFilePath(String fromUri, String path);

	void setAvailable(String fromUri, boolean isAvailable);

	CacheItem getItem(String fromUri);

	boolean containsItem(String fromUri);

	/** True if the item is in the map and its file is available. */
	boolean isCached(String fromUri);

	CacheState getStatus(String fromUri);

	String getFilePath(String fromUri);

	String getCacheDirectory();

	String getFileName(String fromUri);

	/**
	 * Combines getCacheDirectory and getFileName into the full path where the URI's file is
	 * stored.
	 */
	String generateFilePath(String fromUri);
}

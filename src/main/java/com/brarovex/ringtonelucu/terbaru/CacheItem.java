/*
 * A plain record with public fields and a factory. CacheState names the stages an item can be in,
 * and nothing here enforces an order between them.
 */
package com.brarovex.ringtonelucu.terbaru;

/**
 * One entry of the audio cache: where its file is, its status, the playback progress kept for it
 * and whether its file is available.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String filePath = "";
	public CacheState state = CacheState.NONE;
	public int progress;
	public boolean available;

	/** A new item that is in no cache: no file, NONE, not available. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}

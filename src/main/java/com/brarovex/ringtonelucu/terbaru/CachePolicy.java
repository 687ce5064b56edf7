/*
 * Static checks for the cache. One reads the external storage state, and the other two are
 * constant true, so callers that branch on them always take the enabled path.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.os.Environment;

/**
 * The app's caching rules.
 */
public final class CachePolicy {
	private CachePolicy() {
	}

	/** Files can be cached only while external storage is mounted and writable. */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Cached files are kept: an item stays available while its file is there. */
	public static boolean isCachingEnabled() {
		return true;
	}

	/** Items left QUEUED, such as by a download that never started, are downloaded again. */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}

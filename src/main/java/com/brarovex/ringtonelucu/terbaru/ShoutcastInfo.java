/*
 * An immutable snapshot of one status-page answer; ShoutcastInfoTask builds it and the screens
 * read the counts directly.
 */
package com.brarovex.ringtonelucu.terbaru;

/**
 * What a live stream's server tells of it on its status page: the title playing now, whether the
 * stream is up (status 1) or down (0), the listener counts and the bit rate in kbit/s.
 */
public class ShoutcastInfo {
	/**
	 * One shared instance with an empty title and all counts 0, so only an identity check tells it
	 * apart from a real answer whose fields happen to match.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo("", 0, 0, 0, 0, 0, 0);

	private final String streamTitle;
	/**
	 * Holds 1 or 0 as the server sent it; the constructor accepts any integer.
	 */
	final int status;
	final int currentListeners;
	final int uniqueListeners;
	final int peakListeners;
	final int maxListeners;
	final int bitrate;

	ShoutcastInfo(final String streamTitle, final int status, final int currentListeners, final int uniqueListeners,
			final int peakListeners, final int maxListeners, final int bitrate) {
		this.streamTitle = streamTitle;
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
	}

	/** Stands for "no status page": the screens compare with it by identity and then show the track alone. */
	static ShoutcastInfo empty() {
		return EMPTY;
	}

	String getStreamTitle() {
		return streamTitle;
	}
}

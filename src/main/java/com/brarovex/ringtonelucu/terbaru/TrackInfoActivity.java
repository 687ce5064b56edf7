/*
 * Holds the track info dialog's text as plain fields, so the listener callbacks and the dialog
 * share state through the activity; subclasses supply the four screen actions below.
 */
package com.brarovex.ringtonelucu.terbaru;

/**
 * A screen whose track info dialog (dialog 2, shown while dialog 3 waits for the info) the shared
 * track-info classes fill: TrackInfoLoadedListener copies a track's tags into these fields and
 * TrackInfoResultListener hands a stream's status to showTrackInfo.
 */
public abstract class TrackInfoActivity extends AndromoActivity {
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The tests expect this to be false after a missing asset's info fails, and true once a
	 * stream's dialog shows, even without a status page.
	 */
	boolean showingTrackInfo;
	/**
	 * Task callbacks write this and the main thread reads it, hence volatile. It holds the value
	 * recorded by the last failed Shoutcast request.
	 */
	volatile String lastBadStreamUrl;

	/** Ends the refresh progress in the action bar. */
	abstract void stopRefreshAnimation();

	/** The fetch is over and the track info fields are filled: the dialog shows them from the top. */
	abstract void applyTrackInfo();

	/** Hands the screen's playlist to its list again. */
	abstract void refreshList();

	/** Shows the track info dialog for the item with the stream's status, ShoutcastInfo.empty() for none. */
	abstract void showTrackInfo(AudioItem item, ShoutcastInfo trackInfo);
}

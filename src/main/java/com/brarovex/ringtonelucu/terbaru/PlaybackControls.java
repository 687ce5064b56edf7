/*
 * Wraps one MediaPlayer with a prepared flag that is set from outside. supports() allows SEEK_TO
 * only when prepared is set and liveStream is not, and seekTo() passes straight through without
 * checking.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.media.MediaPlayer;

/**
 * The audio service's player of one track, with the controls that it offers now: a prepared
 * track that is no live stream can seek.
 */
class PlaybackControls {

	enum Command { SEEK_TO }

	final MediaPlayer mediaPlayer = new MediaPlayer();
	boolean prepared;
	private final boolean liveStream;

	PlaybackControls(final boolean liveStream) {
		this.liveStream = liveStream;
	}

	boolean supports(final Command command) {
		return command == Command.SEEK_TO && prepared && !liveStream;
	}

	void seekTo(final int position) {
		mediaPlayer.seekTo(position);
	}
}

/*
 * Runs soundboard playback as a bound and started service on top of AudioService, turning incoming
 * intent actions into playback calls. Clients bind through a ServiceBinder. The notification
 * announces playback once the player is prepared. The media-type and audio-focus hooks set it up
 * for music, and the source, progress, stop, completion, error and buffering hooks do nothing.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onPrepared(final MediaPlayer mediaPlayer) {
		// Playing is set only once preparation completes, and the notification text becomes the
		// title followed by the playing label in parentheses.
		setPlaybackState(PlaybackState.Playing);

		updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		showNotification();

	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent matches no action, so the service only returns its start mode.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_PLAY.equals(action)) {
				replay(intent);
			} else if (ACTION_PAUSE.equals(action))
				pause(true);
			else if (ACTION_SKIP.equals(action))
				skip();
			else if (ACTION_STOP.equals(action))
				stop();
			else if (ACTION_REWIND.equals(action))
				rewind();
			else if (ACTION_URL.equals(action)) {
				playUrl(intent);
			} else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
				pauseIfPlaying();
			} else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
				playIfPaused(intent);
			}

		}

		// If the system kills the service, it is not recreated just to deliver a null intent.
		return START_NOT_STICKY;
	}

	@Override
	protected final void onSourceChanged(final String source) {
	}

	@Override
	protected final void onProgressChanged(final String source, final long progress) {
	}

	@Override
	protected final void onStopped() {
	}

	@Override
	protected final void onCompletion() {
	}

	@Override
	protected final void onPlaybackError() {
	}

	@Override
	protected final void onBuffering() {
	}

	@Override
	final int getMediaType() {
		return AudioAttributes.USAGE_MEDIA;
	}

	@Override
	final int getAltMediaType() {
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}

	@Override
	final void refreshState() {
		// Asks for focus only when focus is not already granted and a controller exists. The field
		// becomes Granted only if the request on the music stream succeeds, so a refused request
		// is tried again on the next refresh.
		if (audioFocus != AudioFocus.Granted && controller != null && controller.request(AudioManager.STREAM_MUSIC))
			audioFocus = AudioFocus.Granted;
	}

	@Override
	final void replay(final Intent intent) {

		// restart from the beginning when already playing
		if (state == PlaybackState.Playing && player != null && player.supports(PlaybackControls.Command.SEEK_TO))
			player.seekTo(0);

		// Delegates with the same intent after the optional seek; a player without SEEK_TO keeps
		// its current position.
		super.replay(intent);

	}

	/**
	 * Each action getter returns the matching soundboard constant declared at the end of the
	 * class.
	 */
	@Override
	public final String getActionPlay() {
		return ACTION_PLAY;
	}

	@Override
	public final String getActionPause() {
		return ACTION_PAUSE;
	}

	@Override
	public final String getActionStop() {
		return ACTION_STOP;
	}

	@Override
	public final String getActionSkip() {
		return ACTION_SKIP;
	}

	@Override
	public final String getActionRewind() {
		return ACTION_REWIND;
	}

	/**
	 * Callers must send these exact strings, since onStartCommand matches them with equals.
	 */
	public static final String ACTION_PLAY = "com.brarovex.ringtonelucu.terbaru.soundboard.action.PLAY";
	public static final String ACTION_PAUSE = "com.brarovex.ringtonelucu.terbaru.soundboard.action.PAUSE";
	public static final String ACTION_SKIP = "com.brarovex.ringtonelucu.terbaru.soundboard.action.SKIP";
	public static final String ACTION_STOP = "com.brarovex.ringtonelucu.terbaru.soundboard.action.STOP";
	public static final String ACTION_REWIND = "com.brarovex.ringtonelucu.terbaru.soundboard.action.REWIND";
	public static final String ACTION_URL = "com.brarovex.ringtonelucu.terbaru.soundboard.action.URL";

	public static final String ACTION_PAUSE_IF_PLAYING = "com.brarovex.ringtonelucu.terbaru.soundboard.action.PAUSE_IF_PLAYING";
	public static final String ACTION_PLAY_IF_PAUSED = "com.brarovex.ringtonelucu.terbaru.soundboard.action.PLAY_IF_PAUSED";
}

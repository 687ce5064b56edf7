/*
 * Owns one MediaPlayer at a time, wrapped in PlaybackControls, and moves it through Preparing,
 * Playing, Paused and Stopped. onStartCommand routes start intents by action to replay, pause,
 * skip, stop or rewind. play releases the old player, builds the source path, wires PlayerListener
 * and calls prepareAsync, and PlayerListener.onPrepared starts the track once it is ready. Every
 * state change goes through setPlaybackState, which copies the state onto the playlist and
 * broadcasts it. The protected on* hooks are empty here, so a subclass can override them to follow
 * playback.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.IOException;

/**
 * Plays the tracks of the Playlist that a screen hands it: asset tracks from the playlist's
 * assets folder, the others from their file path or URL. Screens bind it (action START) to read
 * its state, and send it start intents whose actions the getAction* methods give. Each change is
 * broadcast (category DEFAULT) to the screens' receivers, and a notification shows while a track
 * plays. At the end of a track it moves on as the playlist's repeat mode says.
 */
public class AudioService extends Service {

	/**
	 * The state's name is what the STATE_CHANGED broadcast carries, and the playlist keeps a copy
	 * of the value.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/** Whether the service holds the audio focus. */
	enum AudioFocus { None, Granted }

	private static final String ACTION = "com.brarovex.ringtonelucu.terbaru.audio.action.";
	private static final String BROADCAST = "com.brarovex.ringtonelucu.terbaru.broadcast.";
	private static final String EXTRA = "com.brarovex.ringtonelucu.terbaru.extra.";
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Starts as Stopped, so the first replay on a new service always plays rather than resumes.
	 */
	PlaybackState state = PlaybackState.Stopped;
	/** The player of the current track; null when stopped. */
	PlaybackControls player;
	/**
	 * Created in onCreate because its AudioManager field calls getSystemService, which needs the
	 * service's context to be attached.
	 */
	AudioFocusController controller;
	AudioFocus audioFocus = AudioFocus.None;
	/** Where the next track that gets prepared starts, in milliseconds; used once. */
	int startPosition;
	/** Whether a track paused by a loss of the audio focus plays on when the focus comes back. */
	private boolean autoplay;
	private Playlist playlist;
	private AudioItem currentItem;
	/** The current track's asset path, file path or URL. */
	private String source;
	private Notification notification;
	/**
	 * One listener instance serves every player, since it reaches the current player through the
	 * outer field.
	 */
	private final PlayerListener listener = new PlayerListener();

	@Override
	public void onCreate() {
		super.onCreate();
		controller = new AudioFocusController();
		// Notification channels exist only from API 26. Below that, no channel is created.
		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind gets a new ServiceBinder that wraps this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// The null check covers a start without an intent. Any action not listed is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (getActionPlay().equals(action)) {
				replay(intent);
			} else if (getActionPause().equals(action)) {
				// A pause that comes from an intent counts as a user pause, so regaining the focus
				// does not resume it.
				pause(true);
			} else if (getActionSkip().equals(action)) {
				skip();
			} else if (getActionStop().equals(action)) {
				stop();
			} else if (getActionRewind().equals(action)) {
				rewind();
			}
		}
		// With START_NOT_STICKY, a service whose process is killed is not recreated until a new
		// start intent arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		controller.abandon();
		super.onDestroy();
	}

	/** Plays the track at TRACK_INDEX, or the current one; extras as the screens send them. */
	public String getActionPlay() {
		return ACTION + "PLAY";
	}

	public String getActionPause() {
		return ACTION + "PAUSE";
	}

	public String getActionStop() {
		return ACTION + "STOP";
	}

	/** The next track. */
	public String getActionSkip() {
		return ACTION + "SKIP";
	}

	/** The previous track. */
	public String getActionRewind() {
		return ACTION + "REWIND";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
	}

	/** The track that the player holds, which may come from another playlist; null before the first. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The now-playing text: the current track's title. */
	public String getTitle() {
		return currentItem != null ? currentItem.title : "";
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	/** The current track comes over the network. */
	public boolean isStreaming() {
		// Both a live stream and a remote file count here, since the test is only on the source
		// URL.
		return player != null && URLUtil.isNetworkUrl(source);
	}

	/** A track is prepared, so its duration and position are known. */
	public boolean hasTrack() {
		return player != null && player.prepared;
	}

	/** In milliseconds; -1 without a prepared track. */
	public int getDuration() {
		return hasTrack() ? player.mediaPlayer.getDuration() : -1;
	}

	/** In milliseconds; -1 without a prepared track. */
	public int getCurrentPosition() {
		return hasTrack() ? player.mediaPlayer.getCurrentPosition() : -1;
	}

	public void setAutoplay(final boolean autoplay) {
		this.autoplay = autoplay;
	}

	public Playlist.PlayMode getPlayMode() {
		// Without a playlist these fall back to SEQUENTIAL and OFF.
		return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
		// Without a playlist the call does nothing, and getRepeatMode keeps answering OFF.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/** Ignored while the track cannot seek (not prepared yet, or a live stream). */
	public void seekTo(final int position) {
		// Whether seeking is allowed is up to PlaybackControls.supports. An accepted position is
		// also passed to onProgressChanged and broadcast as SEEK_POSITION.
		if (player != null && player.supports(PlaybackControls.Command.SEEK_TO)) {
			player.seekTo(position);
			onProgressChanged(source, position);
			send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	/** Plays the playlist's track at TRACK_INDEX, or its current one: a paused track plays on. */
	void replay(final Intent intent) {
		// A missing or empty playlist makes the intent do nothing.
		if (playlist != null && playlist.size() > 0) {
			// TRACK_INDEX defaults to the current index, so an intent without it acts on the
			// current track. For example, with current index 2 and no extra, the index stays 2.
			playlist.setCurrentIndex(intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.currentIndex()));
			final AudioItem item = playlist.currentItem();
			// A different item, or any item while Stopped, gets a new player. The same item while
			// Paused resumes, and while Playing or Preparing it is left as it is.
			if (state == PlaybackState.Stopped || !AudioItem.areSame(item, currentItem)) {
				play(item);
			} else if (state == PlaybackState.Paused) {
				resume();
			}
		}
	}

	/** Plays the file path or URL that the intent's data holds, outside the playlist. */
	void playUrl(final Intent intent) {
		final Uri uri = intent.getData();
		if (uri != null) {
			// Plays outside the playlist. The playlist's index does not move, and the title is the
			// last path segment of the URI.
			play(new AudioItem(uri.toString(), uri.getLastPathSegment(), "", AudioItem.TrackType.REMOTE));
		}
	}

	void playIfPaused(final Intent intent) {
		if (isPaused()) {
			replay(intent);
		}
	}

	void pauseIfPlaying() {
		if (isPlaying()) {
			pause(true);
		}
	}

	/** byUser: the user paused it, so it does not play on by itself when the audio focus comes back. */
	void pause(final boolean byUser) {
		if (isPlaying()) {
			player.mediaPlayer.pause();
			// autoplay is true only after a pause caused by losing the focus, so
			// onAudioFocusChange resumes only those pauses.
			autoplay = !byUser;
			// stopForeground(true) removes the notification while paused. resume posts it again
			// with showNotification.
			stopForeground(true);
			setPlaybackState(PlaybackState.Paused);
		}
	}

	/** The next track in play order. */
	void skip() {
		// When advance returns false nothing changes, and the current track goes on.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			play(playlist.currentItem());
		}
	}

	/** The previous track in play order. */
	void rewind() {
		if (playlist != null && playlist.previous()) {
			play(playlist.currentItem());
		}
	}

	void stop() {
		// The player is released before the focus is dropped, and the Stopped broadcast goes out
		// before onStopped. stopSelf comes last, and a screen that is still bound keeps the
		// service alive until it unbinds.
		release();
		controller.abandon();
		stopForeground(true);
		setPlaybackState(PlaybackState.Stopped);
		onStopped();
		stopSelf();
	}

	/** Sets the state, also on the playlist for its rows, and broadcasts it. */
	void setPlaybackState(final PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			// Copied onto the playlist, so code holding the playlist sees the state without
			// binding.
			playlist.playbackState = state;
		}
		// PLAYER_TYPE is sent as the ordinal of the player-type preference, so receivers must map
		// it back using the same enum order.
		send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
				.putExtra(EXTRA + "PLAYER_TYPE", PodcastPreferences.getPlayerType(this).ordinal()));
	}

	void updateNotification(final String text) {
		// Only builds the notification. showNotification must follow to post it through
		// startForeground.
		notification = new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name)).setContentText(text).setOngoing(true).build();
	}

	void showNotification() {
		// Posts the last notification that updateNotification built. resume reuses that one
		// without rebuilding it.
		startForeground(NOTIFICATION_ID, notification);
	}

	/** Before a track starts: asks for the audio focus of the music stream. */
	void refreshState() {
		// A refused request leaves audioFocus as it was, and the callers start playback anyway.
		if (controller.request(AudioManager.STREAM_MUSIC)) {
			audioFocus = AudioFocus.Granted;
		}
	}

	/** The players' audio usage. */
	int getMediaType() {
		return AudioAttributes.USAGE_MEDIA;
	}

	/** The players' audio content type. */
	int getAltMediaType() {
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}

	/** The track has started playing. */
	public void onPrepared(final MediaPlayer mediaPlayer) {
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTitle());
		showNotification();
	}

	/** A new track's source is being prepared. */
	protected void onSourceChanged(final String source) {
	}

	/** The track was moved to another position, in milliseconds. */
	protected void onProgressChanged(final String source, final long progress) {
	}

	protected void onStopped() {
	}

	/** The track played to its end. */
	protected void onCompletion() {
	}

	protected void onPlaybackError() {
	}

	/** A track from a file path or URL is being buffered. */
	protected void onBuffering() {
	}

	private void play(final AudioItem item) {
		// The old player is released first, so only one MediaPlayer ever exists at a time.
		release();
		currentItem = item;
		final String folder = playlist != null ? playlist.folder : null;
		// Asset tracks are relative to the playlist's folder: folder "songs" and uri "a.mp3" give
		// "songs/a.mp3". With no folder, or for any other type, the uri is used unchanged.
		source = item.isAsset() && !TextUtils.isEmpty(folder) ? folder + "/" + item.uri : item.uri;
		player = new PlaybackControls(item.trackType.isLiveStream());
		final MediaPlayer mediaPlayer = player.mediaPlayer;
		// The listeners are set before any data source, so prepared, completion and error
		// callbacks all reach PlayerListener.
		mediaPlayer.setOnPreparedListener(listener);
		mediaPlayer.setOnCompletionListener(listener);
		mediaPlayer.setOnErrorListener(listener);
		// setAudioAttributes exists from API 21. Older versions get the music stream type instead.
		if (Build.VERSION.SDK_INT >= 21) {
			mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(getMediaType())
					.setContentType(getAltMediaType()).build());
		} else {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		// The track, title and Preparing broadcasts go out before the source is set, so screens
		// update even if opening the source then fails.
		send(new Intent(BROADCAST + "TRACK_CHANGED"));
		send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitle()));
		setPlaybackState(PlaybackState.Preparing);
		onSourceChanged(source);
		try {
			if (item.isAsset()) {
				final AssetFileDescriptor file = getAssets().openFd(source);
				// An asset is opened as a file descriptor with an offset and length, and the
				// descriptor is closed right after setDataSource.
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
			} else {
				mediaPlayer.setDataSource(source);
				onBuffering();
			}
			// Prepares in the background. PlayerListener.onPrepared starts playback, and onError
			// handles failures reported later.
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			// A source that cannot be opened stops the service and broadcasts ERROR.
			playbackError();
		}
	}

	private void resume() {
		// Asks for the focus again, since it may have been lost or abandoned while paused.
		refreshState();
		player.mediaPlayer.start();
		setPlaybackState(PlaybackState.Playing);
		showNotification();
	}

	private void release() {
		if (player != null) {
			// Releases the native player. Setting player to null makes hasTrack and isStreaming
			// report no track.
			player.mediaPlayer.release();
			player = null;
		}
	}

	/** Stops, then broadcasts the error after the Stopped state, so that the screens show it. */
	private void playbackError() {
		onPlaybackError();
		stop();
		send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
				getString(R.string.audio_error_playing, getTitle())));
	}

	private void send(final Intent intent) {
		// Every broadcast gets CATEGORY_DEFAULT, so receivers that filter on it match.
		sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	private final class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener {
		@Override
		public void onPrepared(final MediaPlayer mediaPlayer) {
			// Marked prepared first, so hasTrack, getDuration and getCurrentPosition work from
			// here on.
			player.prepared = true;
			// A pending start position is used once and then cleared, so the next track starts
			// from zero. For example, startPosition 30000 seeks to 30 seconds and then resets to
			// 0.
			if (startPosition > 0) {
				player.seekTo(startPosition);
				startPosition = 0;
			}
			refreshState();
			mediaPlayer.start();
			// The service's own onPrepared sets Playing and posts the notification.
			AudioService.this.onPrepared(mediaPlayer);
		}

		/** Plays the next track as the repeat mode says, or stops after the last. */
		@Override
		public void onCompletion(final MediaPlayer mediaPlayer) {
			// The hook runs before the next track is chosen.
			AudioService.this.onCompletion();
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
				play(playlist.currentItem());
			} else {
				stop();
			}
		}

		@Override
		public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
			playbackError();
			// Returning true tells MediaPlayer the error was handled, so onCompletion is not
			// called after it.
			return true;
		}
	}

	/** Asks for the audio focus, and pauses or plays on as other apps take it and give it back. */
	final class AudioFocusController implements AudioManager.OnAudioFocusChangeListener {
		/**
		 * Built together with the controller in onCreate.
		 */
		private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		/** True when the focus of the stream (an AudioManager.STREAM_* value) is granted. */
		boolean request(final int streamType) {
			// Asks for lasting focus with AUDIOFOCUS_GAIN.
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		void abandon() {
			audioManager.abandonAudioFocus(this);
			// Marks the focus as gone even if it was never granted.
			audioFocus = AudioFocus.None;
		}

		@Override
		public void onAudioFocusChange(final int change) {
			// Any change other than a gain, including short losses, pauses a playing track as a
			// non-user pause, which sets autoplay. For example, when another app takes the focus,
			// pause(false) sets autoplay true, and the gain that follows finds the track Paused
			// and resumes it.
			if (change == AudioManager.AUDIOFOCUS_GAIN) {
				audioFocus = AudioFocus.Granted;
				if (autoplay && isPaused()) {
					resume();
				}
			} else {
				audioFocus = AudioFocus.None;
				pause(false);
			}
		}
	}
}

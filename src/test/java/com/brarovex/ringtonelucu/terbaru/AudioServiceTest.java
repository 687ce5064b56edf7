/*
 * Plays tracks through Robolectric's media player shadow, which knows only the data sources
 * registered in setUp and advances playback on the main looper's clock. Each test binds a service,
 * gives it a playlist built from the Audio222438 resource arrays, and sends start intents straight
 * to onStartCommand. The looper is idled after each intent, so prepare, start and broadcasts have
 * all run before the assertions. Every track has a different duration, so reading the duration
 * shows which asset is loaded. Advancing the looper clock moves the playback position and can
 * carry a track to its end.
 */
package com.brarovex.ringtonelucu.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** AudioService and SoundboardService bound and driven through their intents, as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefixes of the broadcast actions and extras that the screens listen for.
	 */
	private static final String BROADCAST = "com.brarovex.ringtonelucu.terbaru.broadcast.";
	private static final String EXTRA = "com.brarovex.ringtonelucu.terbaru.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Rebuilt before each test; broadcastsWhatTheScreensReceive swaps in a one-track playlist.
	 */
	private Playlist playlist;

	/** The Audio222438 tones; track i lasts 1000 + i ms, so the duration tells which file plays. */
	@Before
	public void setUp() throws Exception {
		// Asset descriptors are keyed by start offset, so each asset registered below gets its own
		// source string, and the same string is produced when the service opens that asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		final String[] files = app.getResources().getStringArray(R.array.Audio222438_track_files);
		for (int i = 0; i < files.length; i++) {
			// Opens each asset as the service would; the descriptor is closed once its source is
			// registered.
			try (AssetFileDescriptor file = app.getAssets().openFd("Audio222438/" + files[i])) {
				// MediaInfo takes duration then preparation delay: track i lasts 1000 + i ms and
				// prepares at once.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
						file.getLength()), new MediaInfo(1000 + i, 0));
			}
		}
		// Built from the same arrays as the registration above, so playlist item i is asset i.
		playlist = new Playlist.PlaylistBuilder("Audio222438/playlist_1", "Tones").fromResources(app,
				R.array.Audio222438_track_files, R.array.Audio222438_track_titles,
				R.array.Audio222438_track_descriptions, R.array.Audio222438_track_types).build();
	}

	@Test
	public void playsAnAssetTrack() {
		final AudioService service = bind(AudioService.class);
		send(service, service.getActionPlay(), 1);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Tone C sharp", service.getTitle());
		// 1001 ms shows asset 1 was actually loaded, not only requested.
		assertEquals(1001, service.getDuration());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals(AudioService.AudioFocus.Granted, service.audioFocus);
		assertEquals("Tone C sharp", notificationText(service));
	}

	@Test
	public void pauseStopNextAndPreviousThroughIntents() {
		final AudioService service = bind(AudioService.class);
		send(service, service.getActionPlay(), 0);
		// Moving the looper clock 300 ms moves the shadow player's position by the same amount.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		send(service, service.getActionPause(), -1);
		assertTrue(service.isPaused());
		// Pausing leaves the foreground, and playing again resumes at 300 rather than from the
		// start.
		assertTrue(shadowOf(service).isForegroundStopped());
		send(service, service.getActionPlay(), -1);
		assertTrue(service.isPlaying());
		assertEquals(300, service.getCurrentPosition());

		// Skip from track 0 loads track 1 (1001 ms); rewind returns to track 0 (1000 ms) and keeps
		// playing.
		send(service, service.getActionSkip(), -1);
		assertEquals(1001, service.getDuration());
		send(service, service.getActionRewind(), -1);
		assertEquals(1000, service.getDuration());
		assertTrue(service.isPlaying());

		send(service, service.getActionStop(), -1);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		// With no track loaded the duration reads -1, and the playlist records the Stopped state
		// as well.
		assertEquals(-1, service.getDuration());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
	}

	@Test
	public void endOfTrackFollowsTheRepeatMode() {
		final AudioService service = bind(AudioService.class);
		// Three tracks: OFF moves 0 to 1 and stops after the last; ONE_TRACK replays 1; ALL_TRACKS
		// wraps 2 to 0.
		assertEquals(1, endOfTrack(service, Playlist.RepeatMode.OFF, 0));
		assertEquals(-1, endOfTrack(service, Playlist.RepeatMode.OFF, 2));
		assertEquals(1, endOfTrack(service, Playlist.RepeatMode.ONE_TRACK, 1));
		assertEquals(0, endOfTrack(service, Playlist.RepeatMode.ALL_TRACKS, 2));
	}

	/** The index of the track that plays next, or -1 when the service stopped. */
	private int endOfTrack(final AudioService service, final Playlist.RepeatMode mode, final int index) {
		service.setRepeatMode(mode);
		send(service, service.getActionPlay(), index);
		// 1010 ms is past the end of every track (1000 to 1002 ms) but far short of a second end,
		// so exactly one completion happens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1010));
		return service.isPlaying() ? playlist.currentIndex() : -1;
	}

	@Test
	public void broadcastsWhatTheScreensReceive() {
		final List<Intent> received = new ArrayList<>();
		final IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
		for (final String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(BROADCAST + action);
		}
		// Intents that carry CATEGORY_DEFAULT match only a filter listing it, so adding it lets
		// the receiver see them with or without it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				received.add(intent);
			}
		}, filter);
		final AudioService service = bind(AudioService.class);
		send(service, service.getActionPlay(), 0);
		// The seek happens before the looper idles, so its POSITION_CHANGED comes fifth: after
		// TRACK_CHANGED, the now-playing text, Preparing and Playing.
		service.seekTo(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BROADCAST + "TRACK_CHANGED", received.get(0).getAction());
		assertEquals("Tone A", received.get(1).getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
		assertEquals("Preparing", received.get(2).getStringExtra(EXTRA + "STATE"));
		assertEquals("Playing", received.get(3).getStringExtra(EXTRA + "STATE"));
		assertEquals(0, received.get(3).getIntExtra(EXTRA + "PLAYER_TYPE", -1));
		assertEquals(300, received.get(4).getIntExtra(EXTRA + "SEEK_POSITION", 0));

		received.clear();
		// missing.wav has no registered media info, so opening it fails; the last two broadcasts
		// are Stopped and an error message built from the track title.
		playlist = new Playlist.PlaylistBuilder("Audio222438/playlist_1", "Tones").addTracks(new String[] {"missing.wav"},
				new String[] {"Missing"}, new String[] {""}, new String[] {"asset"}).build();
		service.setPlaylist(playlist);
		send(service, service.getActionPlay(), 0);
		assertEquals("Stopped", received.get(received.size() - 2).getStringExtra(EXTRA + "STATE"));
		assertEquals("Unable to play Missing", received.get(received.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}

	@Test
	public void audioFocusLossPausesAndItsReturnPlaysOn() {
		final AudioService service = bind(AudioService.class);
		send(service, service.getActionPlay(), 0);
		// Called directly, as the audio manager would on a transient loss and a regain of focus.
		service.controller.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		service.controller.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());

		service.controller.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// With autoplay off, regaining focus leaves the service paused.
		service.setAutoplay(false);
		service.controller.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
	}

	@Test
	public void soundboardActions() {
		final SoundboardService service = bind(SoundboardService.class);
		// The soundboard notification shows the title followed by the state.
		send(service, SoundboardService.ACTION_PLAY, 0);
		assertEquals("Tone A (playing)", notificationText(service));
		assertEquals(AudioService.AudioFocus.Granted, service.audioFocus);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// Playing the same index again restarts at 0 instead of resuming at 300.
		send(service, SoundboardService.ACTION_PLAY, 0);
		assertEquals(0, service.getCurrentPosition());

		// The _IF_ actions act only in the matching state; SKIP and REWIND still move the playlist
		// index while paused.
		send(service, SoundboardService.ACTION_PAUSE_IF_PLAYING, -1);
		assertTrue(service.isPaused());
		send(service, SoundboardService.ACTION_PLAY_IF_PAUSED, -1);
		assertTrue(service.isPlaying());
		send(service, SoundboardService.ACTION_PAUSE, -1);
		assertTrue(service.isPaused());
		send(service, SoundboardService.ACTION_SKIP, -1);
		assertEquals(1, playlist.currentIndex());
		send(service, SoundboardService.ACTION_REWIND, -1);
		assertEquals(0, playlist.currentIndex());

		// A path outside the assets gets its own media info; ACTION_URL takes it as the intent
		// data, and the title comes from the file name.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/ring.wav"), new MediaInfo(2000, 0));
		service.onStartCommand(new Intent(SoundboardService.ACTION_URL, Uri.parse("/sdcard/ring.wav")), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ring.wav", service.getTitle());
		assertEquals(2000, service.getDuration());
		assertFalse(service.isStreaming());
		send(service, SoundboardService.ACTION_STOP, -1);
		assertTrue(service.isStopped());
	}

	/** Creates and binds the service as the screens do, and hands it the playlist. */
	private <T extends AudioService> T bind(final Class<T> type) {
		// Created with the start intent the screens use; the binder's service reference gives the
		// instance, cast to the requested type.
		final Intent start = new Intent("com.brarovex.ringtonelucu.terbaru.audio.action.START", null, app, type);
		final AudioService created = Robolectric.buildService(type, start).create().get();
		final T service = type.cast(((ServiceBinder) created.onBind(start)).service.get());
		service.setPlaylist(playlist);
		return service;
	}

	/** A start intent as the screens send it, with TRACK_INDEX unless index is -1. */
	private void send(final AudioService service, final String action, final int index) {
		final Intent intent = new Intent(action, null, app, service.getClass());
		// With -1, TRACK_INDEX is left out, as the screens send actions that keep the current
		// track.
		if (index != -1) {
			intent.putExtra(EXTRA + "TRACK_INDEX", index);
		}
		// startId 1 for every intent; idling afterwards lets posted work and broadcasts finish
		// before the caller asserts.
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String notificationText(final AudioService service) {
		// Text of the last notification the service put in the foreground.
		final Notification notification = shadowOf(service).getLastForegroundNotification();
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}

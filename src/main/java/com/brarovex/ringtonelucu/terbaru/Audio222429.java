/*
 * Screen that lists one playlist's tracks and drives AudioService for them. onCreate builds the
 * playlist from the resource arrays, or, when it holds playlist tracks, asks
 * Audio222429_PlaylistManager to load a stored copy and to expand it when none fits. The manager's
 * broadcasts reach PlaylistManagerReceiver, which shows the result through takeManagerPlaylist.
 * onStart binds the service and registers both receivers; onStop saves, unbinds and unregisters,
 * so the views follow the service only in between. The controls act on the service only while it
 * plays this playlist; otherwise prev and next only move the selection.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brarovex.ringtonelucu.terbaru.AudioService.PlaybackState;
import com.brarovex.ringtonelucu.terbaru.Playlist.AdvanceReason;
import com.brarovex.ringtonelucu.terbaru.Playlist.ExpandMode;
import com.brarovex.ringtonelucu.terbaru.Playlist.PlayMode;
import com.brarovex.ringtonelucu.terbaru.Playlist.PlaylistBuilder;
import com.brarovex.ringtonelucu.terbaru.Playlist.RepeatMode;

import java.io.IOException;

/**
 * An audio screen, a copy of its siblings (Audio222367 and the others) on its own playlist: the
 * tracks with play controls, shuffle and repeat, share, set as ringtone, notification or alarm
 * sound, and track info (a file's tags, or the status page of a live stream's server, through
 * the Audio222429_TrackInfo* classes). Audio222429_PlaylistManager loads, expands and saves the
 * playlist when it holds playlist tracks.
 */
public class Audio222429 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.ContextMenuProvider {
	/** The asset folder is the part before the '/'. */
	private static final String PLAYLIST_ID = "Audio222429/playlist_701493_633959_222429";
	/**
	 * File name that the manager both loads and saves this playlist under; loadPlaylistService,
	 * expandPlaylist and savePlaylist all pass it.
	 */
	private static final String PLAYLIST_FILENAME = "Audio222429_playlist.json";
	/** Shared by the audio screens, so shuffle and repeat carry over from one to the next. */
	private static final String AUDIO_PREFS = "com.brarovex.ringtonelucu.terbaru.AudioActivity";
	/**
	 * Extra that tells the service which row to start playing.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.brarovex.ringtonelucu.terbaru.extra.TRACK_INDEX";
	/**
	 * Largest age of a stored playlist the manager may load: 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 * This is computed in int, which holds it.
	 */
	private static final long ONE_DAY = 24 * 60 * 60 * 1000;
	/**
	 * Dialog ids for showDialog: 2 shows the filled-in track info, and preparing 3, the progress
	 * dialog, starts the lookup.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/** The request codes are the context menu groups of the three sounds. */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;
	/**
	 * Request code of the system write-settings screen; onActivityResult answers only this code.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Holds no state, so one shared instance serves every isParentReachable call.
	 */
	private static final ParentReachabilityChecker parentResolver = new ParentReachabilityChecker();

	/**
	 * Runs dialog changes after the current onPrepareDialog has returned, rather than from inside
	 * it.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until it is built from the resources or taken from the manager. After
	 * onServiceConnected it may be the service's own instance.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * True between onServiceConnected and unbinding; bindRequested marks a bind that onStop must
	 * undo, so onStart never binds twice.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	/**
	 * Each receiver exists only between onStart and onStop; null means it is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when the track arrays need the manager. It decides whether onCreate goes through the
	 * manager, whether onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps its refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the spinner was wanted before the menu existed; onCreateOptionsMenu starts it then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Null while there is no menu or the playlist needs no refresh.
	 */
	private MenuItem refreshMenuItem;

	private RecyclerView trackRecycler;
	private LinearLayoutManager trackLayoutManager;
	/** Looked up again by setTrackTitle once nulled: then updateSeekBar shows the service's title. */
	private TextView trackTitleView;
	/** Nulled in onStop, which ends seekUpdater. */
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Last text given to setTrackTitle. It is restored after recreation and compared with no_track
	 * by the receiver.
	 */
	private String statusText;
	private Toast toast;
	/**
	 * Index that ColorNames names in the share text when neither the service nor the selection
	 * gives one.
	 */
	private int defaultColor;
	/** White at 87%, until applyThemeColors takes the toolbar theme's colours. */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/** A set-sound request (its code and the track's row) waiting for a permission; -1 when none is. */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Content view of dialog 2, made in onCreateDialog and filled in onPrepareDialog; null until
	 * the dialog is first made.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. It is saved across recreation, and applyTrackInfo
	 * resets it to 0 for a new result.
	 */
	private int trackInfoScrollY;
	/**
	 * The running lookup; it is kept so onDestroy or a cancelled progress dialog can cancel it.
	 */
	private TrackInfoLoader<?, ?> trackInfoTask;
	/** The track whose info is being fetched. */
	AudioItem pendingInfoItem;
	/**
	 * Texts that dialog 2 shows; they are filled before it opens and carried in the saved state.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 should show; OK or cancel clears it. onCreate loads the stored playlist
	 * at any age when it was restored true.
	 */
	boolean showingTrackInfo;
	/** The stream whose server gave no status page (no answer, or another page): it is not asked again. */
	String lastBadStreamUrl;

	private boolean blinkOn;
	/**
	 * Called by the blinker on each tick to flip the current time between shown and hidden.
	 */
	private final Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
			blinkOn = !blinkOn;
		}
	});

	/**
	 * Refreshes the bar and the time once a second while the service plays; a position of -1 shows
	 * 0:00.
	 */
	private final Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			// seekBar is null after onStop, which ends the rescheduling.
			if (audioService != null && seekBar != null) {
				final int position = audioService.getCurrentPosition();
				seekBar.setProgress(position);
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				// The updater reschedules itself only while playing, so one tick after a pause or
				// stop it ends by itself.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Follows the service: state changes set the buttons, the blinking and the bar; position
	 * changes move the bar; text changes and errors set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Playback of another screen's playlist does not change this screen.
			if (!isPlayingPlaylist()) {
				return;
			}
			final String action = intent.getAction();
			if ("com.brarovex.ringtonelucu.terbaru.broadcast.STATE_CHANGED".equals(action)) {
				// valueOf throws when the STATE extra is missing or names no PlaybackState, so
				// each state broadcast must carry a valid name.
				switch (PlaybackState.valueOf(intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.STATE"))) {
				// Preparing shows the new title, resets the bar to 0:00 and blinks the time until
				// playback starts.
				case Preparing:
					setTrackTitle(audioService.getTitle());
					updatePlayPauseButtons(true);
					startBlinking();
					seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Stopped:
					seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					startBlinking();
					// The "no track" text stays; any other title is blanked.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// updateSeekBar reads the duration and position from the service and starts the
				// per-second updater again.
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					startBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					blinker.stop();
					break;
				}
				// Each row shows the new state.
				trackRecycler.getAdapter().notifyDataSetChanged();
			} else if ("com.brarovex.ringtonelucu.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing extra counts as position 0.
				final int position = intent.getIntExtra("com.brarovex.ringtonelucu.terbaru.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else if ("com.brarovex.ringtonelucu.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.NOW_PLAYING_TEXT");
				// As on Stopped: while stopped a title is blanked unless "no track" shows.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService.getState() == PlaybackState.Stopped && statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.brarovex.ringtonelucu.terbaru.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a null message leaves the title as it was.
				final String errorMessage = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reacts to the manager. A loaded playlist is shown and saved, a missing one is expanded, an
	 * expanded one is shown and the spinner stops, and an expansion error only stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (Audio222429_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
				if (takeManagerPlaylist()) {
					// The expanded playlist is saved by the manager itself (SAVE_AFTER_EXPANDING).
					savePlaylist();
					updateSeekBar();
					// A paused track's time stays still instead of blinking.
					if (isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
						blinker.stop();
					}
				}
			} else if (Audio222429_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			} else if (Audio222429_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				takeManagerPlaylist();
				stopRefreshAnimation();
			} else if (Audio222429_PlaylistManager.BROADCAST_ERROR.equals(action)) {
				if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(Audio222429_PlaylistManager.BROADCAST_EXTRA_STATUS))) {
					stopRefreshAnimation();
				}
			}
		}
	}

	private final ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder holds the service through service.get(), and the result is cast to
			// AudioService.
			audioService = (AudioService) ((ServiceBinder<?>) service).service.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == PlaybackState.Paused) {
				blinker.stop();
			}
			// A service that plays a different playlist is left as it is, and the controls stay
			// idle for it.
			if (playlist != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// Binding alone never starts playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoplay(false);
				} else if (playlist.matches(servicePlaylist)) {
					// The service's own instance holds the track and the state that really play.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoplay(false);
					((PlaylistAdapter) trackRecycler.getAdapter()).setPlaylist(servicePlaylist);
				}
			}
			// The indicators are redrawn from the preferences, which another audio screen may have
			// changed meanwhile.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent candidates come from a string array resource; up goes to the first declared one.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	/**
	 * The control bar takes the toolbar colour unless the theme gave none (-1); the controls then
	 * take the text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(final int titleColor, final int bodyTextColor) {
		if (titleColor != -1) {
			findViewById(R.id.music_controls).setBackgroundColor(titleColor);
		}
		applyThemeColors(bodyTextColor);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio222429_activity_title);
		// The stub must be inflated here, before onPostCreate, because onToolbarSwatchReady
		// colours the inflated R.id.music_controls.
		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		musicControlsStub.setLayoutResource(R.layout.music_controls);
		// The inflated controls keep their own id, R.id.music_controls.
		musicControlsStub.setInflatedId(View.NO_ID);
		musicControlsStub.inflate();
		// All six buttons go to onClick, which tells them apart by id.
		for (final int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
			findViewById(id).setOnClickListener(this);
		}
		currentTimeView = (TextView) findViewById(R.id.time_current);
		// A drag seeks only while this playlist plays; the time follows it.
		((SeekBar) findViewById(R.id.seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(final SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(final SeekBar bar) {
			}
		});
		// setHasFixedSize tells the RecyclerView that changes to the adapter do not change its own
		// size.
		trackRecycler = (RecyclerView) findViewById(R.id.recycler);
		trackRecycler.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackRecycler.setLayoutManager(trackLayoutManager);
		defaultColor = ColorNames.getDefaultIndex(this);

		// Reads back what onSaveInstanceState wrote, under the same keys; a restored title is
		// shown at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// With the manager idle the playlist is started here; while it still loads or expands, its
		// broadcast finishes the work.
		if (!Audio222429_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio222429_track_types, R.array.Audio222429_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Track info to show again wants the stored playlist whatever its age.
				loadPlaylistService(showingTrackInfo || pendingInfoItem != null ? 0 : ONE_DAY);
			} else {
				// Plain tracks are built straight from the four arrays in the user's modes and
				// shown; the manager is not used.
				playlist = newPlaylistBuilder().fromResources(this, R.array.Audio222429_track_files, R.array.Audio222429_track_titles,
						R.array.Audio222429_track_descriptions, R.array.Audio222429_track_types).build();
				refreshTrackList();
			}
		} else {
			// After a restore the saved flags stand; only a fresh start works them out from the
			// arrays.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio222429_track_types, R.array.Audio222429_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The manager's last playlist shows until its broadcast brings the new one, which may have gone out before the
			// receiver is registered in onStart.
			takeManagerPlaylist();
			if (Audio222429_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Until onToolbarSwatchReady hands on the toolbar's colours.
		applyThemeColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// bindRequested stops a second bind while the first has not connected yet.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			bindService(new Intent("com.brarovex.ringtonelucu.terbaru.audio.action.START", null, this, AudioService.class),
					playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.brarovex.ringtonelucu.terbaru.broadcast.STATE_CHANGED");
			filter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.POSITION_CHANGED");
			filter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			registerReceiver(audioServiceReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter(Audio222429_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			filter.addAction(Audio222429_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(Audio222429_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(Audio222429_PlaylistManager.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			registerReceiver(playlistManagerReceiver, filter);
		}
		// Without a service this only disables the seek bar; onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The first fully visible row is stored on every pause, so refreshTrackList can scroll
		// back to it.
		savePreferences();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A playlist built from the resources alone is built again in onCreate.
		if (playlistExpandable && !Audio222429_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Unbinding matches the bind made in onStart or playTrack; both flags drop, so the next
		// onStart binds again.
		if (bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping the views makes setTrackTitle and updateSeekBar look them up again on the next
		// start.
		trackTitleView = null;
		seekBar = null;
		// The spinner is cleared; onRestart starts it again through expandPlaylist when the
		// playlist is expanded again.
		stopRefreshAnimation();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to the screen re-reads the manager's status: EXPANDED expands again, and SAVED
		// loads the stored copy if it is at most a day old.
		if (playlistExpandable) {
			AdHelper.resume();
			final PlaylistStatus status = Audio222429_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(ONE_DAY);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// No late result reaches this screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a lookup in progress stores its item; restoring then reads null, which means there
		// is nothing to fetch.
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise none is
		// stored and a restore reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// These flags let a recreated screen keep the refresh item and its spinner without asking
		// the manager again.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onTrackClick(final int position) {
		// RecyclerView.NO_POSITION is -1.
		if (position >= 0) {
			playTrack(position);
		}
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.play:
			// Play gives the service this playlist and starts the selected row, or row 0 when
			// there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				startService(new Intent(audioService.getActionPlay(), null, this, AudioService.class)
						.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.currentIndex() : 0));
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				startAudioService(audioService.getActionPause());
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startAudioService(audioService.getActionStop());
			}
			break;
		// Without this playlist playing, prev and next only move the selection.
		case R.id.prev:
			if (isPlayingPlaylist()) {
				startAudioService(audioService.getActionRewind());
			} else if (playlist != null) {
				playlist.previous();
				trackRecycler.getAdapter().notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingPlaylist()) {
				startAudioService(audioService.getActionSkip());
			} else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				trackRecycler.getAdapter().notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			// Each tap flips between SEQUENTIAL and SHUFFLE and toasts the new mode.
			if (getShuffleMode() == PlayMode.SEQUENTIAL) {
				setPlaylistMode(PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			// OFF, ONE_TRACK, ALL_TRACKS, and OFF again.
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		// Share is always shown as an action with its icon, whatever the menu resource says.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		final MenuItem shareMenuItem = menu.findItem(R.id.share);
		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
		// The refresh item exists only when the playlist needs the manager; a spinner asked for
		// before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base variant is called with no common items and returns the framework's answer.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The radio items are checked from the saved modes each time the menu opens.
		menu.findItem(getShuffleMode() == PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
		final RepeatMode repeatMode = getRepeatMode();
		menu.findItem(repeatMode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
				: repeatMode == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// The service's track (its title unless "no track", and its link), else the selected one.
		case R.id.share:
			String sharedText = "";
			// Example: the service plays "Song" with a shareable link, which gives
			// listening_to("Song"), a space and the uri.
			if (audioService != null && audioService.hasTrack()) {
				final String title = audioService.getTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					sharedText = getString(R.string.listening_to, title);
				}
				final AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isSharableLink()) {
					sharedText += (sharedText.length() > 0 ? " " : "") + current.uri;
				}
			} else if (playlist != null && playlist.currentIndex() != -1) {
				sharedText = buildNowPlayingText(playlist.currentItem());
			}
			// Empty means neither source gave any text, so the name of the default colour fills
			// in.
			if (sharedText.length() == 0) {
				sharedText = getString(R.string.listening_to, ColorNames.getName(this, defaultColor));
			}
			share(sharedText);
			return true;
		case R.id.stop:
			if (audioService != null) {
				startAudioService(audioService.getActionStop());
			}
			return true;
		case R.id.refresh:
			// Refresh keeps the scroll row first, then rebuilds the playlist through the manager.
			savePreferences();
			expandPlaylist();
			return true;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlayMode.SHUFFLE, null);
			return true;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayMode.SEQUENTIAL, null);
			return true;
		case R.id.repeat_mode_off:
			setRepeatMode(RepeatMode.OFF, null);
			return true;
		case R.id.repeat_mode_single:
			setRepeatMode(RepeatMode.ONE_TRACK, null);
			return true;
		case R.id.repeat_mode_all:
			setRepeatMode(RepeatMode.ALL_TRACKS, null);
			return true;
		case R.id.goto_current_track:
			// This item always answers with a no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/** Each item's group is its action (the sound's request code, 4 share, 6 track info) and its id the row. */
	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		// Rows outside the playlist get no items, and so no menu.
		if (playlist != null && playlist.isValidIndex(position)) {
			menu.setHeaderTitle(playlist.getItem(position).title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			// Only a phone has a ringtone.
			if (isCellularDevice()) {
				menu.add(REQUEST_CODE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			menu.add(REQUEST_CODE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			menu.add(REQUEST_CODE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the row, as onCreateTrackContextMenu set it.
		final int rowIndex = item.getItemId();
		final AudioItem audioItem = playlist != null ? playlist.getItem(rowIndex) : null;
		switch (item.getGroupId()) {
		// Setting a sound needs leave to write the settings, then the storage permission.
		case REQUEST_CODE_RINGTONE:
		case REQUEST_CODE_NOTIFICATION:
		case REQUEST_CODE_ALARM:
			// Example: below Android M canWriteSettings is true, so only the storage permission is
			// asked for.
			if (canWriteSettings()) {
				requestRingtonePermission(item.getGroupId(), rowIndex);
			} else {
				requestWriteSettingsPermission(item.getGroupId(), rowIndex);
			}
			return true;
		case 4:
			// A row that no longer has an item shows an error instead of sharing.
			if (audioItem != null) {
				share(buildNowPlayingText(audioItem));
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			return true;
		// The progress dialog's prepare step fetches the info of pendingInfoItem.
		case 6:
			if (audioItem != null) {
				pendingInfoItem = audioItem;
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The view is kept so that onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Clearing the flag on OK or cancel keeps a later recreation from
							// opening the dialog again.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		case DIALOG_GETTING_TRACK_INFO:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					// No result shows the info once the user gave up waiting.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
			// A null or empty title shows track_has_no_title.
			final boolean hasTitle = trackInfoTitle != null && trackInfoTitle.length() > 0;
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(hasTitle ? trackInfoTitle : getString(R.string.track_has_no_title));
			showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			// The saved scroll is applied only when the description section shows.
			if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				// After layout, back where it was before a restore.
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(0, trackInfoScrollY);
					}
				});
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// pendingInfoItem picks the lookup: a live stream asks its server, an asset reads its
			// descriptor, and any other file is read from its uri.
			final AudioItem item = pendingInfoItem;
			if (item == null) {
				// Restored with nothing to fetch.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Posted, so the dialog is removed after this preparation has finished.
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						showingTrackInfo = false;
					}
				});
			} else if (item.trackType.isLiveStream()) {
				loadStreamInfo(item);
			} else {
				// Both file lookups report to the same listener, which opens dialog 2.
				final TrackInfoListener listener = new Audio222429_TrackInfoLoadedListener(this, item);
				if (item.isAsset()) {
					final AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						final String folder = playlist != null ? playlist.folder : null;
						// Example: folder "x" and uri "a.mp3" open "x/a.mp3"; with no folder or an
						// empty one, "a.mp3" is opened as it stands.
						task.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
					} catch (IOException e) {
						// An asset that cannot be opened is asked for as a stream.
						trackInfoTask = null;
						pendingInfoItem = null;
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								loadStreamInfo(item);
							}
						});
					}
				} else {
					// Files outside the assets are read by FileMetadataTask from their uri.
					final FileMetadataTask task = new FileMetadataTask(listener);
					trackInfoTask = task;
					task.execute(item.uri);
				}
			}
		}
	}

	/** Shows a section of the track info with its heading and line, or hides them without a text; true when shown. */
	private boolean showTrackInfoSection(final int headingId, final int lineId, final int textId, final String text) {
		final boolean shown = text != null && text.length() > 0;
		final int visibility = shown ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		final TextView textView = (TextView) trackInfoView.findViewById(textId);
		// The text is set even when the section is hidden, so no earlier value stays behind.
		textView.setText(text);
		textView.setVisibility(visibility);
		return shown;
	}

	/** Asks the stream's server for its status page, unless it had none before: then only the item is shown. */
	private void loadStreamInfo(final AudioItem item) {
		// A null uri also skips the request; once lastBadStreamUrl holds this uri, the pending
		// runnable shows the item at once.
		if (item.uri != null && !item.uri.equals(lastBadStreamUrl)) {
			// The item is kept, and carried in the saved state, while the request runs.
			pendingInfoItem = item;
			final ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio222429_TrackInfoResultListener(this, item));
			trackInfoTask = task;
			task.execute(item.uri);
		} else {
			mainHandler.post(new Audio222429_TrackInfoPendingRunnable(this, item));
		}
	}

	/** What the stream's server says about the stream (ShoutcastInfo.empty() when it said nothing). */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The lookup is over, so the task and the item are cleared before the fields are filled.
		applyTrackInfo();
		removeDialog(DIALOG_GETTING_TRACK_INFO);
		trackInfoTitle = item.title;
		trackInfoShoutcast = "";
		// ShoutcastInfo.empty() is compared by identity, so only that shared instance counts as no
		// answer.
		if (info != null && info != ShoutcastInfo.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			// Example: item title "Radio" and stream title "News" give "Radio", two line breaks,
			// then "News".
			if (info.getStreamTitle().length() > 0) {
				trackInfoTitle += lineSeparator + lineSeparator + info.getStreamTitle();
			}
			// Five lines: online when status is non-zero and offline otherwise, then current and
			// unique listeners, peak, maximum and bitrate.
			trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		// A stream has no artist, album or year.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
		showingTrackInfo = true;
		showDialog(DIALOG_TRACK_INFO);
	}

	/** The fetch is over and the track info fields are filled: the dialog shows them from the top. */
	void applyTrackInfo() {
		trackInfoTask = null;
		pendingInfoItem = null;
		trackInfoScrollY = 0;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Back from the system's write settings screen: the request goes on if it was allowed.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both pending values must still be set; a dialog cancelled in the meantime has
				// reset them to -1.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		if (requestCode == REQUEST_CODE_RINGTONE || requestCode == REQUEST_CODE_NOTIFICATION || requestCode == REQUEST_CODE_ALARM) {
			// An empty result counts as a refusal, so nothing is set.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, getRingtoneType(requestCode));
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared whatever the answer and whichever code came back.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestRingtonePermission(final int requestCode, final int trackIndex) {
		// The request is recorded first, because the dialog and onRequestPermissionsResult both
		// finish it from these fields.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// With the permission already held, the sound is set at once and nothing stays
			// pending.
			startSetRingtone(trackIndex, getRingtoneType(requestCode));
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// The answer comes to onRequestPermissionsResult.
			showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						ActivityCompat.requestPermissions(Audio222429.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingRequestCode);
					} else {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
			});
		} else {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
	}

	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		// The code and the row wait here for onActivityResult, because the settings screen returns
		// nothing about them.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// The answer comes to onActivityResult.
					startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:com.brarovex.ringtonelucu.terbaru")),
							REQUEST_CODE_WRITE_SETTINGS);
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		});
	}

	/** OK and Cancel both go to the listener; cancelling the dialog drops the request. */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				})
				.create()
				.show();
	}

	private boolean canWriteSettings() {
		// Below Android M, writing the system settings needs no runtime grant.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/** No TelephonyManager counts as a phone; PHONE_TYPE_NONE (a Wi-Fi-only device) does not. */
	private boolean isCellularDevice() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static int getRingtoneType(final int requestCode) {
		// REQUEST_CODE_ALARM (3), like any other code, falls through to TYPE_ALARM.
		switch (requestCode) {
		case REQUEST_CODE_RINGTONE:
			return RingtoneManager.TYPE_RINGTONE;
		case REQUEST_CODE_NOTIFICATION:
			return RingtoneManager.TYPE_NOTIFICATION;
		default:
			return RingtoneManager.TYPE_ALARM;
		}
	}

	private String getRingtoneTypeName(final int type) {
		// Names the sound type in toasts; any unknown type reads as alarm sound.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		default:
			return getString(R.string.alarm_sound);
		}
	}

	/** SetRingtoneService sets the sound and tells the user; a live stream has no file to set. */
	private void startSetRingtone(final int trackIndex, final int type) {
		// The checks run in order and the first that fails toasts: storage, playlist, row, live
		// stream, then a ringtone on a device with no phone.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (!playlist.isValidIndex(trackIndex)) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else if (playlist.getItem(trackIndex).trackType.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		} else if (!isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		} else {
			// The service gets the item, the folder that holds its file, and the sound type.
			final Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.AUDIO_ITEM", playlist.getItem(trackIndex));
			intent.putExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
	}

	private void share(final String text) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		// ACTION_SEND with text/plain lets the user pick the app that shares the text.
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(intent);
	}

	/** "Listening to" the title, with the artist, album and year in brackets and a link that shows; else the uri. */
	private String buildNowPlayingText(final AudioItem item) {
		String nowPlayingText = "";
		if (item.title != null && item.title.length() > 0) {
			nowPlayingText = item.title;
			String details = "";
			// Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)".
			for (final String detail : new String[] { item.artist, item.album, item.year }) {
				if (detail != null && detail.length() > 0) {
					details += (details.length() > 0 ? ", " : "") + detail;
				}
			}
			if (details.length() > 0) {
				nowPlayingText += " (" + details + ")";
			}
			if (item.isSharableLink()) {
				nowPlayingText += " " + item.uri;
			}
		} else if (item.uri != null) {
			nowPlayingText = item.uri;
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/** Whether the service plays this screen's playlist: only then do the controls drive it. */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void startAudioService(final String action) {
		startService(new Intent(action, null, this, AudioService.class));
	}

	private void playTrack(final int trackIndex) {
		// The selection moves even when no service is bound.
		playlist.setCurrentIndex(trackIndex);
		if (audioService != null && playlist.isValidIndex(trackIndex)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoplay(false);
			final Intent intent = new Intent(audioService.getActionPlay(), null, this, AudioService.class).putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(intent);
			// updateSeekBar shows the service's title.
			trackTitleView = null;
			// If not yet bound, it binds with the same intent, so onServiceConnected updates the
			// bar later.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Gives the service this playlist, unless it plays another one; on the same playlist the track
	 * that plays stays selected and the rows show its state.
	 */
	private void syncServicePlaylist() {
		// Example: the service plays a matching copy at index 2 whose item is no longer its
		// current one; that item is looked up here by identity, then by uri, and selected if
		// found.
		if (audioService == null) {
			return;
		}
		final Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			if (!servicePlaylist.isSame(playlist)) {
				if (!servicePlaylist.matches(playlist)) {
					return;
				}
				// The service's index, if it still points at its track; else where that track is now.
				int index = servicePlaylist.currentIndex();
				final AudioItem currentItem = audioService.getCurrentItem();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), currentItem)) {
					index = currentItem != null ? playlist.indexOf(currentItem) : -1;
					if (index == -1 && currentItem != null) {
						index = playlist.indexOfUri(currentItem.uri);
					}
				}
				if (playlist.isValidIndex(index)) {
					playlist.setCurrentIndex(index);
				}
			}
			// The state is copied so the rows can show whether the service plays, pauses or stops.
			playlist.playbackState = audioService.getState();
		}
		// Reached when the service has no playlist, this same instance, or a matching copy.
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
	}

	/** Shows the playlist that the manager loaded or expanded, in the user's modes; false when it has none. */
	private boolean takeManagerPlaylist() {
		final Playlist managerPlaylist = Audio222429_PlaylistManager.getCurrentPlaylist();
		if (managerPlaylist == null) {
			return false;
		}
		playlist = managerPlaylist;
		// The modes come from the preferences, not from the stored playlist, so the user's latest
		// choice wins.
		playlist.repeatMode = getRepeatMode();
		playlist.playMode = getShuffleMode();
		syncServicePlaylist();
		refreshTrackList();
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
		return true;
	}

	/** A builder of this screen's playlist, in the user's modes. */
	private PlaylistBuilder newPlaylistBuilder() {
		final PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.id = PLAYLIST_ID;
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.playMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		return builder;
	}

	/** The manager answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED and the receiver expands the playlist. */
	private void loadPlaylistService(final long maxAgeMillis) {
		final Intent intent = new Intent(Audio222429_PlaylistManager.ACTION_LOAD, null, this, Audio222429_PlaylistManager.class);
		intent.putExtra(Audio222429_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(Audio222429_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		startService(intent);
	}

	/** The manager fills an empty playlist from the resource arrays, saves it and answers PLAYLIST_EXPANDED or ERROR. */
	private void expandPlaylist() {
		// The manager starts from an empty playlist in the user's modes, which replaces whatever
		// it held.
		Audio222429_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
		final Intent intent = new Intent(Audio222429_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(), Audio222429_PlaylistManager.class);
		intent.putExtra(Audio222429_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio222429_track_files);
		intent.putExtra(Audio222429_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio222429_track_titles);
		intent.putExtra(Audio222429_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio222429_track_descriptions);
		intent.putExtra(Audio222429_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio222429_track_types);
		intent.putExtra(Audio222429_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(Audio222429_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		startRefreshAnimation();
	}

	/** The manager saves the playlist that it holds. */
	private void savePlaylist() {
		Audio222429_PlaylistManager.setCurrentPlaylist(playlist);
		startService(new Intent(Audio222429_PlaylistManager.ACTION_SAVE, null, this, Audio222429_PlaylistManager.class)
				.putExtra(Audio222429_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME));
	}

	/** Spins on the refresh item, or once onCreateOptionsMenu made it. */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			// A ProgressBar as action view turns the refresh item into a spinner.
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also drops a spinner that was still waiting for the menu.
	 */
	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/** Shows the playlist's tracks, scrolled to the row that savePreferences kept. */
	void refreshTrackList() {
		final PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
		// The adapter is made once, with this screen as context, click listener and menu provider;
		// later calls only swap its playlist.
		if (adapter == null) {
			trackRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio222429));
		} else {
			adapter.setPlaylist(playlist);
		}
		// The row comes from this screen's own preferences, written by savePreferences; it is 0
		// when none is stored.
		trackLayoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
	}

	/** Keeps the first row in full view. */
	private void savePreferences() {
		final int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION, meaning no row is fully visible, is stored as 0.
		getPreferences(MODE_PRIVATE).edit().putInt("listIndex", listIndex == RecyclerView.NO_POSITION ? 0 : listIndex).commit();
	}

	private PlayMode getShuffleMode() {
		// An unset preference reads as SEQUENTIAL; a stored name that is no PlayMode makes valueOf
		// throw.
		return PlayMode.valueOf(getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE).getString("PLAYLIST_MODE", PlayMode.SEQUENTIAL.name()));
	}

	private RepeatMode getRepeatMode() {
		// An unset preference reads as OFF; a stored name that is no RepeatMode makes valueOf
		// throw.
		return RepeatMode.valueOf(getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/** Shuffles this playlist, and the service's unless it has this order already; the mode is kept for the next screens. */
	private void setPlaylistMode(final PlayMode mode, final String message) {
		if (playlist != null) {
			playlist.playMode = mode;
			if (mode == PlayMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playMode = mode;
			if (mode == PlayMode.SHUFFLE && !servicePlaylist.hasSameOrder(playlist)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// commit writes at once, so the next screen reads the new mode.
		getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE).edit().putString("PLAYLIST_MODE", mode.name()).commit();
		showToast(message);
	}

	private void setRepeatMode(final RepeatMode mode, final String message) {
		// Repeat goes to the service, this playlist, the indicator and the preferences, in that
		// order; a null message shows no toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
		showToast(message);
	}

	/**
	 * Drawn in the active colour when shuffling, otherwise in the inactive one.
	 */
	private void updateShuffleIndicator(final PlayMode mode) {
		((ImageView) findViewById(R.id.indicator_shuffle)).setColorFilter(mode == PlayMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
	}

	private void updateRepeatIndicator(final RepeatMode mode) {
		final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		// ONE_TRACK shows the repeat-one icon; only OFF is drawn inactive.
		imageView.setImageResource(mode == RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
		imageView.setColorFilter(mode == RepeatMode.OFF ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
	}

	/** One toast, so quick taps replace its text; none without a message. */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}

	/** The seek bar, times and title follow the service while it plays this playlist; else the bar is disabled. */
	private void updateSeekBar() {
		// Looked up on every call, because onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (!isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			final int duration = audioService.getDuration();
			seekBar.setMax(duration);
			// Only a dropped title view is refilled from the service, so a title that was already
			// set stays.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getTitle());
			}
			final int position = audioService.getCurrentPosition();
			seekBar.setProgress(position != -1 ? position : 0);
			setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
			setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
			// The updater is started only while playing; after that it reschedules itself each
			// second.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(seekUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/** Pause shows while this playlist plays, play otherwise. */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		// Example: isPlaying true while the service plays another screen's playlist shows play and
		// hides pause.
		final boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
		findViewById(R.id.play).setVisibility(isPlayingPlaylist ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(isPlayingPlaylist ? View.VISIBLE : View.GONE);
	}

	private void startBlinking() {
		blinker.start();
		// The time is made visible as blinking starts, so the first tick starts from shown.
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void setCurrentTime(final String time) {
		currentTimeView.setText(time);
	}

	private void setTotalTime(final String time) {
		((TextView) findViewById(R.id.time_total)).setText(time);
	}

	/** The text is kept for the saved state and the receiver's checks. */
	private void setTrackTitle(final String statusText) {
		this.statusText = statusText;
		// The view is looked up only when it is missing, as after onStop or playTrack.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		trackTitleView.setText(statusText);
	}

	/**
	 * Colours the controls: active in the swatch's text colour or the toolbar theme's, inactive
	 * (shuffle and repeat) in the theme's secondary colour. -1 means no swatch colour.
	 */
	private void applyThemeColors(final int bodyTextColor) {
		final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		final Context toolbarTheme = toolbarThemeResId != 0 ? ThemeUtils.getThemedContext(this, toolbarThemeResId) : null;
		// Order of choice: the swatch colour, then the toolbar theme's primary text colour, else
		// the 87% white default.
		if (bodyTextColor != -1) {
			activeColor = bodyTextColor;
		} else if (toolbarTheme != null) {
			activeColor = ThemeUtils.getPrimaryTextColor(toolbarTheme);
		}
		// Without a toolbar theme, the inactive colour equals the active one.
		inactiveColor = toolbarTheme != null ? ThemeUtils.getSecondaryColor(toolbarTheme, activeColor) : activeColor;
		for (final int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next }) {
			((ImageView) findViewById(id)).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		for (final int id : new int[] { R.id.indicator_shuffle, R.id.indicator_repeat }) {
			((ImageView) findViewById(id)).setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		// The title and both times use the active colour, so they read like the buttons.
		for (final int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total }) {
			((TextView) findViewById(id)).setTextColor(activeColor);
		}
	}
}

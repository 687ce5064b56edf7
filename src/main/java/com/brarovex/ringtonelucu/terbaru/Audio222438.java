/*
 * Shows a list of audio tracks with play, pause, skip, seek, shuffle and repeat controls, and
 * drives playback by sending action intents to a bound AudioService. A second bound service,
 * AudioCacheService, tracks downloaded and cached copies, and a playlist manager service loads,
 * expands and saves the playlist, then reports back through broadcasts. onStart binds both
 * services and registers four receivers, and onStop undoes all of it, so the receivers only update
 * the screen while the activity is visible. Per-track context menus set a track as ringtone,
 * notification or alarm sound through a chain of write-settings permission, then storage
 * permission, then SetRingtoneService. They can also share a track or open a track-info dialog
 * that is filled by a background task. Shuffle and repeat choices are stored in SharedPreferences,
 * and every read of those modes goes through the stored values.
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brarovex.ringtonelucu.terbaru.AudioService.PlaybackState;
import com.brarovex.ringtonelucu.terbaru.CacheItem.CacheState;
import com.brarovex.ringtonelucu.terbaru.Playlist.AdvanceReason;
import com.brarovex.ringtonelucu.terbaru.Playlist.ExpandMode;
import com.brarovex.ringtonelucu.terbaru.Playlist.PlayMode;
import com.brarovex.ringtonelucu.terbaru.Playlist.PlaylistBuilder;
import com.brarovex.ringtonelucu.terbaru.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons, and the PlaylistAdapter created in
 * refreshAdapter receives this activity as both its track-click listener and its context-menu
 * provider.
 */
public class Audio222438 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuProvider {

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The track-info dialog shows
	 * the fetched fields, and the getting-track-info dialog is the progress dialog shown while
	 * they are fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Permission request codes double as the pending request type. requestStoragePermission passes
	 * them to requestPermissions, and onRequestPermissionsResult maps them back to a
	 * RingtoneManager type.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
	/**
	 * Code for the system write-settings screen started with startActivityForResult.
	 * onActivityResult matches on it to resume a pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * playlistExpandable decides whether the playlist comes from the manager service.
	 * refreshAnimating remembers that a spinner was wanted before the refresh menu item existed.
	 * needRefresh keeps the refresh item in the menu. All three survive recreation through the
	 * saved bundle.
	 */
	private boolean playlistExpandable,
					retainingInstance,
					refreshAnimating, 
					needRefresh;
	/**
	 * Yields "audio_event", the lower-cased type name with a suffix.
	 */
	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }
	private static boolean initialized = true; 
	/**
	 * lastRotation stays -1 until onCreate reads the default display's rotation.
	 */
	private int toolbarColor, lastRotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Type and list position of a ringtone request waiting on a permission step. The value -1
	 * means none is pending. Every path that finishes or abandons the request puts both back to
	 * -1.
	 */
	private int pendingRequestType = -1, pendingRequestIndex = -1;
	/**
	 * Replaced from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	/**
	 * Static, so one checker is shared by every instance of this activity. isParentReachable
	 * consults it.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentResolver = new AndromoActivity.ParentReachabilityChecker();
	/**
	 * Created once by showToast and then only retargeted with setText, so a new message replaces
	 * the showing one instead of queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * tintColor colors active controls and inactiveTint colors shuffle or repeat when off.
	 * applyColorTheme recomputes both from the toolbar theme or the swatch color.
	 */
	private int tintColor = 0xDfffffff, inactiveTint = 0xDfffffff;
	/**
	 * serviceBound is set when the playback service connects and cleared on disconnect or onStop.
	 * bindRequested marks a bindService already issued, so onStart does not bind twice. cacheBound
	 * starts as the result of the cache bindService call.
	 */
	private boolean serviceBound = false, cacheBound, bindRequested = false;
	/**
	 * Null until onServiceConnected supplies it and set back to null in onDestroy. Every caller
	 * checks it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private AudioCache playlistLoadTask;
	/**
	 * Each flag both decides whether onCreateTrackContextMenu adds its entry and guards the
	 * matching branch in onContextItemSelected.
	 */
	private boolean allowRingtone = true, allowNotificationSound = true, allowAlarmSound = true,
		allowShare = true, showShareAction = true;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private CacheSyncTask metadataTask;
	/**
	 * Last text given to setTitleText. It is saved and restored so a recreated activity shows the
	 * same title.
	 */
	private String statusText;
	private TextView titleView, currentTimeView, totalTimeView;
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it from
	 * onPrepareDialog and showTrackInfoDialog run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * When pendingRefresh is true, the next service connection or refreshAdapter call starts track
	 * 0. onCreate always clears it. blinkOn is the phase of the elapsed-time blink.
	 */
	private boolean pendingRefresh, blinkOn = false;
	/**
	 * Each run flips the elapsed-time label between visible and invisible. Repeated runs by the
	 * Blinker make it flash, and the null check skips runs before the label has been looked up.
	 */
	private Blinker blinkHandler = new Blinker(new Runnable() { 
																@Override public final void run() { 
																	if (currentTimeView != null) { 
																		currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE); 
																		blinkOn = !blinkOn; 
																	}
																} 
															});
	/**
	 * Copies the service position into the seek bar and elapsed label. While the service is
	 * playing it reposts itself every 1000 ms, and once playback stops the chain ends after one
	 * more update. A position of -1 means the service has none, so the label reads 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
														@Override
														public final void run() {
															if (audioService != null) {
																if (seekBar != null) {
																	final int position = audioService.getCurrentPosition();
																	if (position != -1) {
																		seekBar.setProgress(position);
																		setCurrentTimeText(TimeFormatter.format(position));
																	}
																	else {
																		seekBar.setProgress(position);
																		setCurrentTimeText("0:00");																					
																	}
																	if (audioService.isPlaying()) {
																		seekBar.postDelayed(progressUpdater, 1000);
																	}
																}
															}
														}
													};


	@Override
	public final void onTrackClick(final int index) {
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * True only when the bound service currently holds a playlist that matches this activity's.
	 * The transport buttons, the seek bar and the broadcast receiver all use it to tell whether
	 * the service's state belongs to this list.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	@Override
    public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The item whose info fetch was in progress is kept as a Parcelable, so onCreate can see
		// that a fetch was interrupted.
		if (pendingItem != null) { bundle.putParcelable("GettingTrackInfo", pendingItem); }
		bundle.putString("LastBad7Html", lastBadStreamUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) { 
				trackInfoScrollY = scrollView.getScrollY(); 
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}			
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum); 
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}	

	/**
	 * Track whose info is being fetched for the progress dialog. It is cleared once the result is
	 * applied or the fetch fails or is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoLoader infoTask;
	/**
	 * Volatile, so a write from a background thread is seen by the UI thread when
	 * isNotLastBadStream compares against it.
	 */
	volatile String lastBadStreamUrl;

	/**
	 * True while the track-info dialog is up. Its OK button and its cancel listener set it back to
	 * false.
	 */
	boolean showingTrackInfo;
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) { super.onRestoreInstanceState(bundle); }

	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent audioIntent = new Intent("com.brarovex.ringtonelucu.terbaru.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}	
		    
		// The four receivers are registered in onStart and unregistered in onStop. The null
		// checks keep each registration single.
		if (audioReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.brarovex.ringtonelucu.terbaru.broadcast.STATE_CHANGED");
				   intentFilter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
				   intentFilter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.POSITION_CHANGED");
				   intentFilter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.TRACK_CHANGED");
				   intentFilter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.ERROR");
				   intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				   audioReceiver = new AudioServiceReceiver();
				   if (audioReceiver != null) { registerReceiver(audioReceiver, intentFilter); }
		}

		if (ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.RINGTONE_SET");
				   intentFilter.addAction("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.ERROR");
				   intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				   ringtoneReceiver = new SetRingtoneReceiver();
				   if (ringtoneReceiver != null) { registerReceiver(ringtoneReceiver, intentFilter); }  
		}

		if (playlistReceiver == null) {  
			final IntentFilter intentFilter = new IntentFilter("com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager.broadcast.PLAYLIST_LOADED");
				   intentFilter.addAction("com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				   intentFilter.addAction("com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager.broadcast.PLAYLIST_SAVED");
				   intentFilter.addAction("com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				   intentFilter.addAction("com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager.broadcast.ERROR");
				   intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			       playlistReceiver = new PlaylistManagerReceiver();
			       if (playlistReceiver != null) { registerReceiver(playlistReceiver, intentFilter); } 
		}

		if (cacheReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.STATUS_CHANGE");
				   intentFilter.addAction("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.ERROR");
				   intentFilter.addAction("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.CANCELLED");
				   intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				   cacheReceiver = new AudioCacheServiceReceiver();
				   registerReceiver(cacheReceiver, intentFilter);
		}
		
		// Brings the seek bar in line with whatever service reference is held. Before the first
		// connection audioService is null, so the bar is simply disabled.
		updateSeekBar();
	}	

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) { 
			final SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				final PlayMode playMode = getShuffleMode();
				menuItem = subMenu.findItem((playMode == PlayMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true); 
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) { 
			final SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int id;
				final RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:        { id = R.id.repeat_mode_off;    break; }
					case ONE_TRACK:  { id = R.id.repeat_mode_single; break; }
					case ALL_TRACKS: { id = R.id.repeat_mode_all;    break; }
					default:         { id = R.id.repeat_mode_off;    break; }
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true); }
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStop() {
        super.onStop();
        // An expandable playlist is saved to its file on stop, unless the manager is still saving
        // or expanding.
        if (playlistExpandable && !Audio222438_PlaylistManager.isSavingOrExpanding(this)) { savePlaylistToFile(); }
		if (metadataTask != null) { metadataTask.cancel(true); metadataTask = null; }
        // A binding that has not connected yet, or whose service disconnected, is released too.
        // bindRequested is cleared together with serviceBound, so the next onStart binds again.
        if (bindRequested) { unbindService(playbackConnection); serviceBound = false; bindRequested = false; }
        if (audioReceiver != null) { unregisterReceiver(audioReceiver); audioReceiver = null; }
        if (ringtoneReceiver != null) { unregisterReceiver(ringtoneReceiver); ringtoneReceiver = null; }
        if (playlistReceiver != null) { unregisterReceiver(playlistReceiver); playlistReceiver = null; }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }
        if (cacheReceiver != null) { unregisterReceiver(cacheReceiver); cacheReceiver = null; }
        // Clearing the cached title and seek bar views makes the next updateSeekBar and
        // playTrackAt path look them up and rewrite the title.
        titleView = null;
        seekBar = null;
        // The action view is removed here, so a spinner left from an unfinished expansion does not
        // stay on the menu item.
        stopRefreshAnimation();
    }

	@Override
    protected void onUserLeaveHint() {}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The info task is cancelled only on destroy, so a fetch started before a stop can still
		// finish while the activity is in the background.
		if (infoTask != null) { infoTask.cancel(true); infoTask = null; }
		pendingItem = null;
		audioService = null;
	}

	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
        switch (item.getItemId()) {
			case R.id.share: {
				String description = "";
				// Share text comes first from the service's title and link. If the service has no
				// track, it comes from the playlist's current item. The theme colour's name is
				// used only when both give nothing.
				final boolean hasTrack = (audioService != null && audioService.hasTrack());
				if (hasTrack) {
					final String trackTitle = audioService.getTitle();
					// The title is skipped when it equals the no_track string, so a placeholder is
					// never shared as a song name.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, trackTitle); 
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isSharableLink()) {
						if (description.length() > 0) { description += " "; }
						description += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.currentIndex() != -1) {
					description = buildNowPlayingText(playlist.currentItem());
				}

				if (description.length() == 0) { description = getString(R.string.listening_to, ColorNames.getName(this, themeId)); }
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
							 sendIntent.setType("text/plain");
							 sendIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(sendIntent);
	            handled = true;
				break;
			}

	        case R.id.stop: {
	        	// Stopping is requested with the service's own stop action sent to the service's
	        	// class, instead of a direct method call.
	        	if (audioService != null) { startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass())); }
	            handled = true;
	            break;
	        }

			case R.id.refresh: {
	            // The list position is saved before expansion, so refreshAdapter can scroll back
	            // to it when the expanded playlist arrives.
	            savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
	            handled = true;
	            break;
	        }
			
			case R.id.shuffle_mode_on: { 
				setShuffleMode(PlayMode.SHUFFLE, null);
	            break;
	        }

        	case R.id.shuffle_mode_off: { 
				setShuffleMode(PlayMode.SEQUENTIAL, null);
	            break;
	        }

        	case R.id.repeat_mode_off: {
        	    if (playlist!= null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
        	    }
				break;
			}

        	case R.id.repeat_mode_single: {
        	    if (playlist!= null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				    handled = true;
        	    }
				break;
			}

        	case R.id.repeat_mode_all: {
        	    if (playlist!= null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				    handled = true;
        	    }
				break;
			}

        	case R.id.goto_current_track: {
            	// This entry only shows a toast, and it never scrolls the list.
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	    handled = true;
        	    break;
        	}
        }

        return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
    protected void onRestart() {
        super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			final PlaylistStatus status = Audio222438_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) { expandPlaylist(); }
			else if (status == PlaylistStatus.SAVED) { startPlaylistLoad(86400000L); }			
		}
	}

	@Override
    protected void onResume() {
        super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSystemSettings()) { 
				if (pendingRequestType != -1 && pendingRequestIndex != -1) {
					requestStoragePermission(pendingRequestType, pendingRequestIndex); 
				}
			}
			else { pendingRequestType = -1; pendingRequestIndex = -1; }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the filename and a
	 * maximum age in milliseconds. The manager answers with a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(final long expirationInMilliseconds) {
		final Intent startIntent = new Intent("com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager.action.LOAD", null, this, Audio222438_PlaylistManager.class);
		startIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME", "Audio222438_playlist.json");
		startIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationInMilliseconds);
		startService(startIntent);
	}

	@Override
    public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean gettingTrackInfo = false;
		setToolbarTitle(R.string.Audio222438_activity_title);
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) { 
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps the id from its own root, so the
			// R.id.music_controls lookup in onToolbarSwatchReady finds the inflated LinearLayout.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate(); 
			if (inflated == null) { stub.setVisibility(View.GONE); }
		}
		
		if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
		if (playButton != null) { playButton.setOnClickListener(this); }
		if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
		if (pauseButton != null) { pauseButton.setOnClickListener(this); }
		
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) { prevButton.setOnClickListener(this); }
		
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) { nextButton.setOnClickListener(this); }
		
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) { shuffleButton.setOnClickListener(this); }
		
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) { repeatButton.setOnClickListener(this); }

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, because recyclerView is used here and in later
		// handlers without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// themeId is -1 until set, so a fresh activity takes the default colour index.
		if (themeId == -1) { themeId = ColorNames.getDefaultIndex(this); }
	    if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	lastBadStreamUrl = savedInstanceState.getString("LastBad7Html"); 
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Treats a restore as mid-track-info if either a fetch was in progress or the info
			// dialog was showing.
			gettingTrackInfo = (pendingItem != null ? true : showingTrackInfo);
	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) { setTitleText(statusText); }
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
	    
	    pendingRefresh = false;
	    
	    if (!Audio222438_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio222438_track_types, R.array.Audio222438_track_files);
			if (playlistExpandable) {
				needRefresh = true;
			    // While track info is being restored the maximum age passed is 0, and otherwise it
			    // is 86400000 ms, which is 24 hours.
			    startPlaylistLoad((showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L);
			}
			else {
				final PlaylistBuilder builder = new PlaylistBuilder(this);
				// This id is also given to the builder in expandPlaylist, so playlists from both
				// paths carry the same id.
				builder.id = "Audio222438/playlist_701493_633959_222438";
				final PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio222438_track_files, R.array.Audio222438_track_titles,  
						R.array.Audio222438_track_descriptions, R.array.Audio222438_track_types);
				resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
				resourceBuilder.playMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}   		
	    }
	    else {
	    	// On recreation the saved flags are already restored, so only a first creation
	    	// recomputes expandability while the manager is busy.
	    	if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio222438_track_types, R.array.Audio222438_track_files);
				needRefresh = playlistExpandable;    			
	    	}
	    	// The manager's last playlist shows until its broadcast brings the new one, which may
	    	// have gone out before the receiver is registered in onStart.
	    	playlist = Audio222438_PlaylistManager.getCurrentPlaylist();
	    	refreshAdapter();
	    	// The refresh spinner resumes if the manager is in the middle of an expansion.
	    	// startRefreshAnimation defers it until the menu exists.
	    	if (Audio222438_PlaylistManager.isExpanding(this)) { startRefreshAnimation(); }
	    }
		
	    // Volume keys adjust the music stream while this activity is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	    final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) { lastRotation = display.getRotation(); }
		// -1 makes applyColorTheme derive the tint from the toolbar theme, until
		// onToolbarSwatchReady supplies a colour.
		applyColorTheme(-1);	    
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
	    retainingInstance = false;
	}

	@Override
	protected void onToolbarSwatchReady(final int iconsColor, final int primaryColor) {
		if (iconsColor != -1) { 
			toolbarColor = iconsColor;

			final LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) { controlLayout.setBackgroundColor(toolbarColor); }
		}
		applyColorTheme(primaryColor);
	}

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	@Override
	protected boolean isParentReachable() { return parentResolver.isReachable(this, "material"); }
	
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio222438_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override 
	protected boolean isDetailActivity() { return false; }
	
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	
	/**
	 * Index into ColorNames. It stays -1 until onCreate assigns the default, and the share
	 * fallback uses it to name the theme colour.
	 */
	int themeId = -1;
	
	/**
	 * OFF and unknown modes show the plain repeat icon in the inactive tint. ONE_TRACK swaps in
	 * the repeat-one icon, and ALL_TRACKS keeps the plain icon, both in the active tint.
	 */
	private void updateRepeatIcon(final RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
        	switch (repeatMode) {
		    	case OFF: {
	                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	        		imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		    		break;
		    	}
		    	
		    	case ONE_TRACK: {
	                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		    		break;
		    	}
		    	
		    	case ALL_TRACKS: {
	                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		    		break;
		    	}
		    	
		    	default: { 
	                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		    		break; 
		    	}
        	}
        }        
	}

	/**
	 * SHUFFLE only re-tints and keeps the drawable already set. The other cases reset the shuffle
	 * drawable and dim it.
	 */
	private void updateShuffleIcon(final PlayMode playMode) {
        final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
        	switch (playMode) {
		    	case SEQUENTIAL: {
	                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	        		imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
	        		break;
		    	}
		    	
		    	case SHUFFLE: {
		    		imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		    		break;
		    	}
		    	
		    	default: { 
	                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	        		imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		    		break; 
		    	}
        	}
        }        
	}
	
	/**
	 * Applies the mode to the service and the local playlist, updates the icon, and stores the
	 * mode's name under REPEAT_MODE, which getRepeatMode reads back. The toast appears only for a
	 * non-empty message, so menu selections pass null and stay silent.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String toastMessage) {
		if (audioService != null) { audioService.setRepeatMode(repeatMode); }
	    if (playlist != null) { playlist.repeatMode = repeatMode; }
	    updateRepeatIcon(repeatMode);
		final SharedPreferences prefs = this.getSharedPreferences("com.brarovex.ringtonelucu.terbaru.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
			    prefsEditor.putString("REPEAT_MODE", repeatMode.name());
			    prefsEditor.commit();
			}
		}			
		if (toastMessage != null && toastMessage.length() > 0) { showToast(toastMessage); }
	}

	/**
	 * The stored name wins, and OFF is used when no value has been stored. Enum.valueOf never
	 * returns null and throws for an unknown name, so the playlist and service fallbacks are
	 * reached only if getSharedPreferences returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getSharedPreferences("com.brarovex.ringtonelucu.terbaru.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) { repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())); }
        if (repeatMode == null) {
            if (playlist != null) { repeatMode = playlist.repeatMode; }
        	else if (audioService != null) { repeatMode = audioService.getRepeatMode(); }
        	else { repeatMode = RepeatMode.OFF; }
        }		
        
        return repeatMode;
	}

	/**
	 * Shuffling reorders the local playlist. The service's playlist is reshuffled only if there is
	 * no local playlist or the two orders differ, so a service playlist already in the local order
	 * keeps it. The mode name is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(final PlayMode playMode, final String toastMessage) {
		if (playlist != null) {
			playlist.playMode = playMode;
        	if (playMode == PlayMode.SHUFFLE) { playlist.shuffle(); }
		}
		
        final Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
			servicePlaylist.playMode = playMode;
        	if (playMode == PlayMode.SHUFFLE) {
        		if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) { servicePlaylist.shuffle(); }
        	}
        }
        
        updateShuffleIcon(playMode);
		final SharedPreferences prefs = this.getSharedPreferences("com.brarovex.ringtonelucu.terbaru.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
			    prefsEditor.putString("PLAYLIST_MODE", playMode.name());
			    prefsEditor.commit();
			}
		}			
		if (toastMessage != null && toastMessage.length() > 0) { showToast(toastMessage); }
	}

	/**
	 * Same resolution as getRepeatMode: the stored PLAYLIST_MODE name wins, and SEQUENTIAL is the
	 * default when nothing is stored.
	 */
	private PlayMode getShuffleMode() {
		PlayMode playMode = null;
        final SharedPreferences prefs = this.getSharedPreferences("com.brarovex.ringtonelucu.terbaru.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) { playMode = PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", PlayMode.SEQUENTIAL.name())); }
        if (playMode == null) {
            if (playlist != null) { playMode = playlist.playMode; }
        	else if (audioService != null) { playMode = audioService.getPlayMode(); }
        	else { playMode = PlayMode.SEQUENTIAL; }
        }		
        
        return playMode;
	}

	@Override
    public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
		    	if (audioService != null) {
		    		audioService.setPlaylist(playlist);
		    		audioService.startPosition = 0;
					final Intent audioIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					// With no playlist the index sent is 0. With a playlist it is the current
					// index, which is -1 when no track is current.
					audioIntent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.TRACK_INDEX", (playlist != null ? playlist.currentIndex() : 0));
					audioIntent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.PLAYER_TYPE", 0);
					startService(audioIntent);
					getEventName();
					getActivityTitleForAnalytics();
		    	}
			}
			else if (id == R.id.pause) {
		    	if (audioService != null) { startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass())); }
			}
			else if (id == R.id.stop) {
		    	if (audioService != null) { startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass())); }
			}
			else if (id == R.id.prev) {
		        if (isPlaylistActive()) { startService(new Intent(audioService.getActionRewind(), null, this, audioService.getClass())); }
		        else { 
			        if (playlist != null) {
				        playlist.previous(); 
			            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null) { adapter.notifyDataSetChanged(); }
			        }
			        else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
		        }
			}
			else if (id == R.id.next) {
		        if (isPlaylistActive()) { startService(new Intent(audioService.getActionSkip(), null, this, audioService.getClass())); }
		        else {
			        if (playlist != null) {
				        playlist.advance(AdvanceReason.MANUAL); 
			            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null) { adapter.notifyDataSetChanged(); }
			        }
			        else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
		        }
			}
			else if (id == R.id.indicator_shuffle) {
	        	if (getShuffleMode() == PlayMode.SEQUENTIAL) {
	        		setShuffleMode(PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        	}
	        	else {
	        		setShuffleMode(PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        	}
			}
			else if (id == R.id.indicator_repeat) {
				final RepeatMode repeatMode = getRepeatMode();
		        switch (repeatMode) {
		            case OFF: {
		            	setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		                break;
		            }
		            
		            case ONE_TRACK: {
		                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		                break;
		            }
		            
		            case ALL_TRACKS: {
		                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
		                break;
		            }

		            default: { break; }
		        }
			}
		}
	}

	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else { menu.setHeaderTitle(R.string.audio_context_menu_title); }
			if (allowRingtone && hasTelephony()) { menu.add(1, position, 0, R.string.audio_context_menu_ringtone); }
			if (allowNotificationSound) { menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); }
			if (allowAlarmSound) { menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound); }
			if (allowShare) { menu.add(4, position, 0, R.string.audio_context_menu_share); }
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
	    final int position = item.getItemId();
	    
	    if (position != -1) {
			switch (item.getGroupId()) {
			    case 1: {  // Ringtone
			    	// A ringtone request first needs permission to write system settings, then
			    	// storage permission, and the same two steps apply to notification and alarm
			    	// sounds.
			    	if (allowRingtone) {
						if (canWriteSystemSettings()) {
							requestStoragePermission(REQUEST_RINGTONE_PERMISSION, position); 
						}
						else {
							requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
						}
			    	}						
			        break;
			    }
			    
			    case 2: {  // Notifications Sound
			    	if (allowNotificationSound) {
						if (canWriteSystemSettings()) {
							requestStoragePermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, position); 
						}
						else {
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
						}
			    	}						
			        break;
			    }
			    
			    case 3: {  // Alarm Sound
			    	if (allowAlarmSound) {
						if (canWriteSystemSettings()) {
							requestStoragePermission(REQUEST_ALARM_SOUND_PERMISSION, position); 
						}
						else {
							requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, position); 
						}
			    	}						
			        break;
			    }
			    
			    case 4: {  // Share
			    	if (allowShare) {
						Intent sendIntent = null;
						if (playlist != null) {
		    				final AudioItem audioItem = playlist.getItem(position); 
		    				if (audioItem != null) {
								String description = buildNowPlayingText(audioItem);
								// The theme-colour text is used when the built share text is
								// empty.
								if (description.length() == 0) { description = getString(R.string.listening_to, ColorNames.getName(this, themeId)); }
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, description);
		    				}
		    				else { Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); }
						}
						else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }

						if (sendIntent != null) { startActivity(sendIntent); }
			    	}
			        break;
			    }
			    
			    case 6: { // Track info
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position); 
	    				if (audioItem != null) {
	    					audioItem.trackType.isLiveStream();
	    					// Only the item is recorded here. onPrepareDialog for the progress
	    					// dialog starts the fetch using pendingItem.
	    					pendingItem = audioItem;
	    					showDialog(DIALOG_GETTING_TRACK_INFO);
	    				}
					}
			        break;
			    }

				case 11: { //Download and Play
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position); 
	    				// Only downloadable, non-live items are fetched. A connected cache service
	    				// is called directly, and otherwise the request goes out as a start intent
	    				// with the same URI and autoplay flag.
	    				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
				    		if (cacheService != null) { cacheService.download(audioItem.uri, false, true); }
				    		else {
				                final Intent downloadIntent = new Intent("com.brarovex.ringtonelucu.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										 downloadIntent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI", audioItem.uri);
										 downloadIntent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.AUTOPLAY", true);
										 startService(downloadIntent);
				    		}
				    		getEventName();
				    		getActivityTitleForAnalytics();
	    				}
					}
			        break;
			    }
			    
				case 12: { //Download to cache only
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position); 
	    				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
				    		if (cacheService != null) { cacheService.download(audioItem.uri, false, false); }
				    		else {
				                final Intent downloadIntent = new Intent("com.brarovex.ringtonelucu.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										 downloadIntent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI", audioItem.uri);
										 downloadIntent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.AUTOPLAY", false);
										 startService(downloadIntent);
				    		}
	    				}
					}
			        break;
			    }
			    
				case 13: { //Cancel Download
					// Cancelling needs the cache service to be connected, because no intent path
					// is provided for it.
					if (playlist != null && cacheService != null) {
						final AudioItem audioItem = playlist.getItem(position); 
	    				if (audioItem != null) { cacheService.cancelDownload(audioItem.uri); }
					}
			        break;
			    }
			    
				case 14: { //Play
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
			        break;
			    }
			    
				case 15: { //Start Playing
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
			        break;
			    }
			    
				case 16: { //Pause Playing
					// Pause and stop act only on a playable row of the playlist the service is
					// playing, and they turn off autoplay so playback does not move on by itself.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
						if (playlist.isPlayable(position)) {
				    		audioService.startPosition = 0;
							audioService.setAutoplay(false);
							startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
						}
					}
			        break;
			    }
			    
				case 17: { //Stop Playing
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
						if (playlist.isPlayable(position)) {
				    		audioService.startPosition = 0;
							audioService.setAutoplay(false);
							startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
						}
					}
			        break;
			    }
			    
				case 18: { //Clear Progress
					if (audioService != null && playlist != null) {
						boolean clearedProgress = false;
						// For the track the service is playing, progress is cleared both by
						// seeking to 0 and in the cache. For any other track only the cache's
						// saved progress is reset. The list is redrawn only when one of these
						// happened.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
				    		audioService.startPosition = 0;
							audioService.setAutoplay(false);
							audioService.seekTo(0);
							if (cacheService != null) { cacheService.setProgress(playlist.getTrackUri(position), 0); }
							clearedProgress = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackUri(position), 0); 
							clearedProgress = true;
						}
						
						if (clearedProgress) {
				            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				            if (recyclerAdapter != null) { recyclerAdapter.notifyDataSetChanged(); }
						}
					}
			        break;
			    }
			    
				case 19: { //Remove
				    if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position); 
						if (audioItem != null) {
						    // Removes the cached copy of the track, either through the bound cache
						    // service or with a DELETE start intent.
						    if (cacheService != null) { cacheService.deleteItem(audioItem.uri); }
						    else {
								final Intent removeIntent = new Intent("com.brarovex.ringtonelucu.terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									   removeIntent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI", audioItem.uri);
									   startService(removeIntent);
						    }					
						}
					}
			        break;
			    }
			    
			    default: {
			    	return super.onContextItemSelected(item);
			    }
			}
			return true;
	    }
		
		return super.onContextItemSelected(item);
	}

	@Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
            	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            	dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
            										  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						            										@Override
                                                                            public final void onClick(DialogInterface dialogInterface, int which) {
            																	showingTrackInfo = false;
            																}
            									    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
																				@Override
                                                                                public final void onCancel(DialogInterface dialogInterface) {
																					showingTrackInfo = false;
																				}
															 		   }).create();
                break;
            }
            
            case DIALOG_GETTING_TRACK_INFO: {
            	final ProgressDialog progressDialog = new ProgressDialog(this);
            	dialog = progressDialog;
            	progressDialog.setMessage(getString(R.string.getting_track_info));
            	progressDialog.setIndeterminate(true);
            	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        								    		@Override
                                                    public final void onCancel(DialogInterface dialogInterface) {
    	            									// Nothing is done when no task is running.
    	            									if (infoTask  != null) { 
    	            										infoTask.cancel(true); 
    	            										infoTask = null;
    	            										pendingItem = null;
    	            										removeDialog(DIALOG_GETTING_TRACK_INFO);
    	            									} 
    	            								}
	            							 }); 
                break;
            }

            default: { dialog = super.onCreateDialog(id); break; }
        }
        
        return dialog;
	}

	/**
	 * True only for a non-null URL that differs from lastBadStreamUrl. While lastBadStreamUrl is null, every
	 * non-null URL counts as different.
	 */
	private boolean isNotLastBadStream(final String stationUrl) { return (stationUrl != null && !stationUrl.equals(lastBadStreamUrl)); }

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View headingView, lineView;
        
        switch (id) {
            case DIALOG_TRACK_INFO: {
            	if (showingTrackInfo && trackInfoView != null) {
            		textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            		if (textView != null) {
            			String title = trackInfoTitle;
            			if (title != null && title.length() > 0) {
            				textView.setText(title);
            			}
            			else { 
            				title = getString(R.string.track_has_no_title);
            				textView.setText(title);
            			}
            		}

            		headingView = trackInfoView.findViewById(R.id.artist_heading);
            		lineView = trackInfoView.findViewById(R.id.artist_line);
            		textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            			if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
            			if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
            			if (textView != null) { textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE); }
            		}
            		else {
            			if (headingView != null) { headingView.setVisibility(View.GONE); }
            			if (lineView != null) { lineView.setVisibility(View.GONE); }
            			if (textView != null) { textView.setVisibility(View.GONE); }
            		}

            		headingView = trackInfoView.findViewById(R.id.album_heading);
            		lineView = trackInfoView.findViewById(R.id.album_line);
            		textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            			if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
            			if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
            			if (textView != null) { textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
            		}
            		else {
            			if (headingView != null) { headingView.setVisibility(View.GONE); }
            			if (lineView != null) { lineView.setVisibility(View.GONE); }
            			if (textView != null) { textView.setVisibility(View.GONE); }
            		}

            		headingView = trackInfoView.findViewById(R.id.year_heading);
            		lineView = trackInfoView.findViewById(R.id.year_line);
            		textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            		if (trackInfoYear != null && trackInfoYear.length() > 0) {
            			if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
            			if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
            			if (textView != null) { textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE); }
            		}
            		else {
            			if (headingView != null) { headingView.setVisibility(View.GONE); }
            			if (lineView != null) { lineView.setVisibility(View.GONE); }
            			if (textView != null) { textView.setVisibility(View.GONE); }
            		}

            		headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            		lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            		textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            			if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
            			if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
            			if (textView != null) { textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
            		}
            		else {
            			if (headingView != null) { headingView.setVisibility(View.GONE); }
            			if (lineView != null) { lineView.setVisibility(View.GONE); }
            			if (textView != null) { textView.setVisibility(View.GONE); }
            		}
            		
            		headingView = trackInfoView.findViewById(R.id.description_heading);
            		lineView = trackInfoView.findViewById(R.id.description_line);
            		textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            			if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
            			if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
            			if (textView != null) {
            				textView.setText(trackInfoDescription);
            				textView.setVisibility(View.VISIBLE);
                    		final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    		if (scrollView != null) {
                    			// The scroll is posted so it runs after the dialog has laid out
                    			// the new text. Scrolling sooner could clamp to the old content
                    			// height.
                    			scrollView.post(new Runnable() { @Override public final void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
                    		}
            			}
            		}
            		else {
            			if (headingView != null) { headingView.setVisibility(View.GONE); }
            			if (lineView != null) { lineView.setVisibility(View.GONE); }
            			if (textView != null) { textView.setVisibility(View.GONE); }
            		}
            	}
            	
				break;
            }

        	case DIALOG_GETTING_TRACK_INFO: {
        		final AudioItem item = pendingItem;
        		if (item != null) {
	            	// A live stream is queried only when its location differs from lastBadStreamUrl.
	            	// Otherwise the dialog opens with empty stream info.
	            	if (item.trackType.isLiveStream()) {
	            		if (isNotLastBadStream(item.uri)) {
		        			pendingItem = item;
			                final TrackInfoLoader.ResultListener listener = new Audio222438_TrackInfoResultListener(this, item);
			                final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
			                infoTask = shoutcastTask;
			                // The stream's location is the task's single argument, and the result
			                // comes back through the result listener.
			                shoutcastTask.execute(new String[] { item.uri });	            		
	            		}
	            		else { handler.post(new Audio222438_TrackInfoPendingRunnable(this, item)); }
	            	}
	            	else {
		            	pendingItem = item;
		            	final TrackInfoListener callbacks = new Audio222438_TrackInfoLoadedListener(this, item);
	            		if (item.isAsset()) {
	                        final AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
			                infoTask = assetInfoTask;
			                try { 
			                	final String location = item.uri;
			                	final String localFolder = playlist != null ? playlist.folder : null;
			                	// A non-empty playlist folder is prefixed to the asset name. For
			                	// example, folder "audio" and uri "a.mp3" open "audio/a.mp3",
			                	// while a null or empty folder opens "a.mp3".
			                	final String path = (localFolder != null && !"".equals(localFolder)) ? localFolder + "/" + location : location;
			                	assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
				            catch (IOException e) {
				                e.printStackTrace();
				                infoTask = null;
				                pendingItem = null;
		            			if (handler != null) {	
		            				handler.post(new Audio222438_TrackInfoErrorRunnable(this));
		            			}
				            }
	            		}
	            		else {
			                final FileMetadataTask fileMetadataTask = new FileMetadataTask(callbacks); 
							infoTask = fileMetadataTask;
							fileMetadataTask.execute(new String[] { item.uri });
	            		}
	            	}
        		}
        		else {
        			if (handler != null) { 
        				// Posting defers removing the dialog until this prepare call has returned,
        				// and then shows why nothing was fetched.
        				handler.post(new Runnable() { 
            							@Override public final void run() {
            							removeDialog(DIALOG_GETTING_TRACK_INFO);
            							Toast.makeText(Audio222438.this, getString(R.string.no_track_selected_for_track_info), Toast.LENGTH_LONG).show();	   
        							}
            						}); 
        			}
        		}
        		
        		break;
            }
        }
	}

	/**
	 * Receives a stream-info result and applies it on the UI thread through the handler. That code
	 * closes the progress dialog, fills the track-info fields and opens the info dialog. Artist,
	 * album and year are blanked, because stream info carries none of them.
	 */
	void showTrackInfoDialog(final AudioItem track, final ShoutcastInfo shoutcastInfo) {
		infoTask = null;
		pendingItem = null;
        if (handler != null) { 
        	handler.post(new Runnable() {
            						@Override
                                    public final void run() {
				                		removeDialog(DIALOG_GETTING_TRACK_INFO);
										// ShoutcastInfo.empty() is compared by reference, so only
										// that exact instance counts as no data.
										if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
											final String separator = System.getProperty("line.separator");
											if (shoutcastInfo.getStreamTitle().length() > 0) { 
												// For example, track title "Radio" and stream title
												// "Song" become "Radio", two line separators, then
												// "Song".
												trackInfoTitle = track.title + separator + separator + shoutcastInfo.getStreamTitle();
											}
											else { trackInfoTitle = track.title; }
											final int status = shoutcastInfo.status;
											// A status of 0 reads as offline, and any other value
											// reads as online.
											final String statusStr = (status != 0 ? getString(R.string.metadata_status_online) 
																				  : getString(R.string.metadata_status_offline));
											trackInfoShoutcast = statusStr + separator +
																 getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator +
																 getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator +
																 getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator +
																 getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
										}
										else { 
											trackInfoTitle = track.title;
											trackInfoShoutcast = "";
										}

										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = track.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
										isNotLastBadStream(track.uri);
									}
		                    	});
        }
	}

	/** The fetch is over and the track info fields are filled: the dialog shows them from the top. */
	void applyTrackInfo() {
		infoTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Builds the share text for an item. The title is followed by the artist, album and year that
	 * are present, in parentheses and comma-separated. For example, title "T", artist "A", no
	 * album and year "1999" give "T (A, 1999)". A sharable link is appended after a space. With no
	 * title the URI alone is used, and a null item gives an empty string, all wrapped in the
	 * listening_to format.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) { details += ", " + album; }
						if (hasYear) { details += ", " + year; }
					}
					else if (hasAlbum) {
						details += album;
						if (hasYear) { details += ", " + year; }
					}
					else if (hasYear) { details += year; }
					text = details + ")";
				}
				if (item.isSharableLink()) {
					if (text.length() > 0) { text += " "; }
					text += item.uri;
				}
			}
			else {
				final String location = item.uri;
				text = (location != null && location.length() > 0) ? item.uri : "";
			}
		}
		else { text = ""; }
		return getString(R.string.listening_to, text);
	}

	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) { 
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) { startRefreshAnimation(); }
		}
		else { refreshMenuItem = null; menu.removeItem(R.id.refresh); }

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {    
		switch (requestCode) {
	        case REQUEST_RINGTONE_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE); }
				break;
	    	}
	
	        case REQUEST_NOTIFICATION_SOUND_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION); }
				break;
	    	}
	
	        case REQUEST_ALARM_SOUND_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM); }
				break;
	    	}
	
	        default: { super.onRequestPermissionsResult(requestCode, permissions, grantResults); break; }
		}
		
        pendingRequestType = -1;
        pendingRequestIndex = -1;
	}

	/**
	 * Needs mounted external storage. Live streams are refused. A ringtone needs telephony, and
	 * notification and alarm sounds do not. The actual work goes to SetRingtoneService along with
	 * the item, the playlist folder and the type.
	 */
	private void setAsRingtoneOrSound(final int index, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
				final AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null; 
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) { Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show(); }
					else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						final Intent ringtoneService = new Intent(this, SetRingtoneService.class);
								 ringtoneService.putExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
						 		 ringtoneService.putExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						 		 ringtoneService.putExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						 startService(ringtoneService);
					}
					else { Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show(); }
				}
				else { Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); }
            }
            else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
        }
        else { Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show(); }
	}

	/**
	 * A missing TelephonyManager counts as having telephony, and only a reported PHONE_TYPE_NONE
	 * counts as none.
	 */
	private boolean hasTelephony() {
	    final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    return (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Below API 23 there is no runtime write-settings permission, so writing is treated as
	 * allowed.
	 */
	private boolean canWriteSystemSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * One listener serves both buttons, and it tells them apart by the which argument.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) { 
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the pending request and explains why access is needed. OK opens the system
	 * write-settings screen for this package, and onActivityResult continues from there. The
	 * negative button and cancel both drop the request.
	 */
	private void requestWriteSettingsPermission(final int permissionRequestType, final int index) {
		pendingRequestType = permissionRequestType;
		pendingRequestIndex = index;
		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		    								    	    		@Override
                                                                public final void onClick(final DialogInterface dialog, final int which) {
		    								    	    			switch (which) {
		    								    	    		        case DialogInterface.BUTTON_POSITIVE: {
                                                                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		    								    	    		    		// The package in this URI must equal the
		    								    	    		    		// application's own package, so the settings screen
		    								    	    		    		// opens for this app.
		    								    	    		    		intent.setData(Uri.parse("package:com.brarovex.ringtonelucu.terbaru"));
	                                                                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
		    								    	    		        	break;
		    								    	    		        }
	
		    								    	    		        case DialogInterface.BUTTON_NEGATIVE: 
		    								    	    		        default: {
	                                                                        pendingRequestType = -1;
	                                                                        pendingRequestIndex = -1;
		    								    	    		            break; 
		    								    	    		        }
		    								    	    		    }
		    								    	    	    }
		    									    	};
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
													                    	@Override
                                                                            public final void onCancel(final DialogInterface dialog) { 
	                                                                        	pendingRequestType = -1;
	                                                                        	pendingRequestIndex = -1;
													                    	}
			                                                        };
        showPermissionDialog(message, listener, cancelListener);		
	}
	
	/**
	 * Records the pending request. If storage access is missing, it either explains first when
	 * Android asks for a rationale or requests the permission directly, using the type as the
	 * request code. If access is already granted, it acts immediately and clears the pending
	 * request.
	 */
	private void requestStoragePermission(final int permissionRequestType, final int index) {
		pendingRequestType = permissionRequestType;
		pendingRequestIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			    								    	    		@Override
                                                                    public final void onClick(final DialogInterface dialog, final int which) {
			    								    	    			switch (which) {
			    								    	    		        case DialogInterface.BUTTON_POSITIVE: {
		                                                                    // The request code is the stored pending type, so
		                                                                    // onRequestPermissionsResult can map the answer back
		                                                                    // to the sound kind.
		                                                                    ActivityCompat.requestPermissions(Audio222438.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
			    								    	    		        	break;
			    								    	    		        }

			    								    	    		        default: {
		                                                                    pendingRequestType = -1;
		                                                                    pendingRequestIndex = -1;
			    								    	    		            break; 
			    								    	    		        }
			    								    	    		    }
			    								    	    	    }
			    									    	};
               final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                                                                    	@Override
                                                                        public final void onCancel(final DialogInterface dialog) { 
                                                                        	pendingRequestType = -1;
                                                                        	pendingRequestIndex = -1;
                                                                    	}
		                                                        };
	                showPermissionDialog(message, listener, cancelListener);		
			}
			else { ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestType); }
		} 
		else {
			switch (permissionRequestType) {
				case REQUEST_RINGTONE_PERMISSION: { setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE); break; }
				case REQUEST_NOTIFICATION_SOUND_PERMISSION: { setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION); break; }
				case REQUEST_ALARM_SOUND_PERMISSION: { setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM); break; }
				default: { break; }
			}
			
	        pendingRequestType = -1;
	        pendingRequestIndex = -1;
		}
	}

	/**
	 * Gives the display name used in error toasts. Any type other than ringtone, notification or
	 * alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:  { typeName = getString(R.string.ringtone); break; }
			case RingtoneManager.TYPE_NOTIFICATION:  { typeName = getString(R.string.notification_sound); break; }
			case RingtoneManager.TYPE_ALARM:  { typeName = getString(R.string.alarm_sound); break; }
			default: { throw new IllegalArgumentException("Invalid type: " + ringtoneType); }
		}
			  
	    return typeName;
	}

	/**
	 * On connect the service is taken from the binder. If the service already holds a non-empty
	 * playlist matching this one, the list switches to the service's copy so the rows show its
	 * state. If the service has no playlist or an empty one, it receives this activity's. A
	 * non-empty playlist that does not match is left alone.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
    	audioService = (AudioService) ((ServiceBinder) service).service.get();
    	serviceBound = true;
        updateSeekBar();
    	
    	// A paused service stops the elapsed-time blinking.
    	if (audioService.getState() == PlaybackState.Paused) {
	        if (blinkHandler != null) { blinkHandler.stop(); }
    	}

        if (playlist != null && audioService != null) {
        	final Playlist servicePlaylist = audioService.getPlaylist();
        	if (servicePlaylist != null && servicePlaylist.size() != 0) {
        		if (playlist.matches(servicePlaylist)) {
                	playlist = servicePlaylist;
            		audioService.startPosition = 0;
                	audioService.setAutoplay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) { adapter.setPlaylist(servicePlaylist); }
                }
        	}
        	else {
        		audioService.setPlaylist(playlist);
        		audioService.startPosition = 0;
        		audioService.setAutoplay(false);
        	}
	        
        	// A play deferred until the service connected starts here from track 0.
        	if (pendingRefresh) {
        		playTrackAt(0);
        		pendingRefresh = false;
        	}
        }        	
        
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) { serviceBound = false; }
  };

  /**
   * Once connected, the cache service is asked for the cache file named "Audio222438_cache.dat".
   * Disconnection clears cacheBound, so onStop does not unbind a second time.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
      cacheBound = true;
      cacheService.requestCache("Audio222438_cache.dat");
   }

    @Override public final void onServiceDisconnected(final ComponentName name) { cacheBound = false; playlistLoadTask = null; }
  };

	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
			if (toast != null) { toast.setText(text); toast.show(); }
		}
	}
	
	/**
	 * Marks the index as current, then reads the item through the adapter. Only when both the item
	 * and the service exist is the play intent sent, with that index. If the service is not bound,
	 * the same intent is used to bind. Clearing titleView makes updateSeekBar write the new title.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) { playlist.setCurrentIndex(index); }
    	final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	AudioItem audioItem = adapter != null ? adapter.getItem(index) : null; 
    	if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
    		audioService.startPosition = 0;
    		audioService.setAutoplay(false);
    		final Intent audioIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
    						 audioIntent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.TRACK_INDEX", index);
    		startService(audioIntent);
    		titleView = null;
    		if (!serviceBound) {	
    	        bindRequested = true;
    			bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    		}
    		else { 
    			updateSeekBar();
    		}
    	}
	}

    /**
     * Registered for the cache service's status, error and cancel broadcasts. Its body takes no
     * action on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, in this activity's
	 * preferences, where refreshAdapter reads it back. When a playlist exists it also stores the
	 * playlist's playback state name and current track.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null)
		{
	            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	            if (listIndex == -1) { listIndex = 0; }
			    final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			    if (prefs != null) { 
			        final SharedPreferences.Editor prefsEditor = prefs.edit(); 
			        if (prefsEditor != null) {
 					     prefsEditor.putInt("listIndex", listIndex);
		                 if (playlist != null) { 
						     prefsEditor.putString("playerState", playlist.playbackState.name());
		                     prefsEditor.putInt("currentTrack", playlist.currentIndex()); 
						 }  
						 prefsEditor.commit();
			        }
			    }		
		}
	}

	private void setCurrentTimeText(final String timeString) {
		// Looks the label up the first time it is needed and reuses it after that.
		if (currentTimeView == null) { currentTimeView = (TextView) findViewById(R.id.time_current); }
		if (currentTimeView != null) { currentTimeView.setText(timeString); }
	}

	private void setTitleText(final String titleString) {
		// statusText is updated even when the title view cannot be found, so a save still keeps
		// the text.
		statusText = titleString;
		if (titleView == null) { titleView = (TextView) findViewById(R.id.track_title); }
		if (titleView != null) { titleView.setText(titleString); }
	}

	private void setTotalTimeText(final String timeString) {
		if (totalTimeView == null) { totalTimeView = (TextView) findViewById(R.id.time_total); }
		if (totalTimeView != null) { totalTimeView.setText(timeString); }
	}

	/**
	 * The pause button shows only when playing and the service holds this playlist, and otherwise
	 * the play button shows. Exactly one of the two is visible.
	 */
	private void updatePlayPauseVisibility(final boolean isPlaying) {
		final boolean showPause = (isPlaying && isPlaylistActive());

		if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); } 
		if (playButton != null) { playButton.setVisibility(showPause ? View.GONE : View.VISIBLE); }
		
		if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); } 
		if (pauseButton != null) { pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE); }
	}
	
	/**
	 * With -1 the tint is the toolbar theme's primary text colour, and otherwise it is the given
	 * colour. The inactive tint is the theme's secondary colour derived from it. Shuffle and
	 * repeat are dimmed here and get the active tint back from updateShuffleIcon and
	 * updateRepeatIcon.
	 */
	private void applyColorTheme(int primaryColor) {
		
        if (primaryColor == -1) {
        	final int toolbarThemeId = ThemeUtils.resolveResourceId(Audio222438.this, R.attr.toolbar_theme);
        	if (toolbarThemeId != 0) { tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(Audio222438.this, toolbarThemeId)); }
        }
        else { tintColor = primaryColor; }

   		// Without a toolbar theme, the inactive tint equals the active one.
   		inactiveTint = tintColor;
        final int toolbarThemeId = ThemeUtils.resolveResourceId(Audio222438.this, R.attr.toolbar_theme);
	    if (toolbarThemeId != 0) { inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Audio222438.this, toolbarThemeId), tintColor); }
   		
		ImageView v = (ImageView) Audio222438.this.findViewById(R.id.play);
	    if (v != null) { v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN); }

		v = (ImageView) Audio222438.this.findViewById(R.id.pause);
	    if (v != null) { v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN); }

		TextView textView = (TextView) Audio222438.this.findViewById(R.id.track_title);
	    if (textView != null) { textView.setTextColor(tintColor); }

		textView = (TextView) Audio222438.this.findViewById(R.id.time_current);
	    if (textView != null) { textView.setTextColor(tintColor); }

		v = (ImageView) Audio222438.this.findViewById(R.id.prev);
	    if (v != null) { v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN); }

		v = (ImageView) Audio222438.this.findViewById(R.id.next);
	    if (v != null) { v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN); }

		v = (ImageView) Audio222438.this.findViewById(R.id.indicator_shuffle);
	    if (v != null) { v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN); }

		v = (ImageView) Audio222438.this.findViewById(R.id.indicator_repeat);
	    if (v != null) { v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN); }
	    
		textView = (TextView) Audio222438.this.findViewById(R.id.time_total);
	    if (textView != null) { textView.setTextColor(tintColor); }
	}
	
	private void startRefreshAnimation() {
	    // While the menu item exists, a ProgressBar replaces its icon. Before that, only the
	    // refreshAnimating flag is set, and onCreateOptionsMenu starts the spinner.
	    if (refreshMenuItem != null) { android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this)); refreshAnimating = false; }
	    else { refreshAnimating = true; }
	}
	
	void stopRefreshAnimation() { 
	    if (refreshMenuItem != null) { android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null); }
	    refreshAnimating = false;
	}	

	/**
	 * A cached file counts only when the cache service is connected, the URL is non-empty and the
	 * file at its cache path exists.
	 */
	private boolean isCachedFileAvailable(final String url) {
		return (cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists());
	}

	// Carries the service's current track over to a newly loaded playlist and hands that playlist to the service.
	private void syncWithServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				// When the service already holds this activity's current playlist, no index
				// mapping is needed. When it holds an unrelated playlist that does not match the
				// new one, the method returns without handing anything to the service.
				if (!servicePlaylist.isSame(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) { return; }
					int index = servicePlaylist.currentIndex();
					// The service's own index is trusted only if it points at the item the service
					// is actually playing. Otherwise the item is looked up in the new playlist,
					// first as an item and then by URI. For example, a reordered list finds the
					// playing track at its new position.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) { index = newPlaylist.indexOfUri(currentItem.uri); }
						}
						else { index = -1; }
					}
					if (newPlaylist.isValidIndex(index)) { newPlaylist.setCurrentIndex(index); }
				}
				// The new playlist takes the service's playback state, so its rows show what the
				// service is doing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Runs on a background thread and brings cache entries into line with the playlist and the
	 * service, returning whether any entry changed. The owner field must be set before execute.
	 * Cancellation is checked before each item, and a changed result redraws the list only if the
	 * task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio222438 owner;

        @Override
        protected final Boolean doInBackground(final Void... v) {
        	boolean changed = false;
        	if (owner.playlist != null && owner.cacheService != null) {
	            final boolean deleteOnRemove = CachePolicy.isCachingEnabled(); 
	            final boolean prefetch = CachePolicy.isAutoDownloadEnabled(); 
	        	if (owner.audioService != null) {
	            	final boolean isSamePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
	            	// For a playlist the service is not playing, the current item is
	            	// AudioItem.empty(), so no row counts as current.
	            	final AudioItem current = (isSamePlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty();
		            final int size = owner.playlist.size();
		            for (int index = 0; index < size; index++) { 
		            	if (this.isCancelled()) { break; }
			            final AudioItem item = owner.playlist.getItem(index); 
			            if (item != null) {
			                final String url = item.uri;
			                final boolean isCurrent = item.isSameItem(current);
				            if (owner.cacheService.containsItem(url)) {
					            final CacheItem cacheItem = owner.cacheService.getItem(url);
					            // An available entry keeps that mark only when caching is enabled
					            // and its file exists. For example, with caching off, every
					            // available entry is marked unavailable.
					            if (cacheItem.available && !(deleteOnRemove && owner.isCachedFileAvailable(url))) {
					            	owner.cacheService.setAvailable(url, false);
					            	changed = true;
					            }
					            final CacheState cacheState = cacheItem.state;
					            // With auto-download on, queued entries that are downloadable and
					            // not live are downloaded to the cache without autoplay.
					            if (prefetch && cacheState == CacheState.QUEUED) {
					    			if (item.isDownloadable() && !item.trackType.isLiveStream()) { owner.cacheService.download(item.uri, false, false); }    					            	
					            }
					            else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
					            	// A playing or streaming mark on any row other than the
					            	// service's current one is reset to STOPPED.
					            	if (!isSamePlaylist || !isCurrent) {
					            		owner.cacheService.setStatus(url, CacheState.STOPPED);
					            		changed = true;
					            	}
					            }
				            }
				            // The current row is marked STREAMING or PLAYING while the service
				            // plays, and PAUSED while it is paused.
				            if (isSamePlaylist && isCurrent) {
				            	if (owner.audioService.isPlaying()) {
				            		if (owner.audioService.isStreaming()) {
				                		owner.cacheService.setStatus(url, CacheState.STREAMING);
				                		changed = true;
				            		}
				            		else {
				                		owner.cacheService.setStatus(url, CacheState.PLAYING);
				                		changed = true;
				            		}				            		
				            	}
				            	else if (owner.audioService.isPaused()) {
				            		owner.cacheService.setStatus(url, CacheState.PAUSED);
				            		changed = true;
				            	}
				            }
			            }
		            }
	        	}
	        	else {
		            // Without a service, only the availability marks are corrected.
		            final int size = owner.playlist.size();
		            for (int index = 0; index < size; index++) { 
		            	if (this.isCancelled()) { break; }
			            final AudioItem item = owner.playlist.getItem(index); 
			            if (item != null) {
			                final String url = item.uri;
				            if (owner.cacheService.containsItem(url) && owner.cacheService.getItem(url).available
				            		&& !(deleteOnRemove && owner.isCachedFileAvailable(url))) {
				            	owner.cacheService.setAvailable(url, false);
				            	changed = true;
				            }
			            }
		            }
	        	}
        	}
        	
            return new Boolean(changed);
        }

        @Override protected final void onCancelled() {}
        
        @Override
        protected final void onPostExecute(final Boolean changed) {
        	if (!this.isCancelled() && changed.booleanValue() && owner.recyclerView != null) {
	            final RecyclerView.Adapter recyclerAdapter = owner.recyclerView.getAdapter();
	            if (recyclerAdapter != null) { recyclerAdapter.notifyDataSetChanged(); }
        	}
        }
    }	

	/**
	 * Recognises both ringtone-service broadcasts, and neither branch takes any action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		  	 final String action = intent.getAction();
	         if ("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) { }
	         else if ("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.ERROR".equals(action)) { }
		}
	}


	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist. State
	 * changes switch the play and pause buttons, the blinking and the title, then redraw the rows.
	 * Position, now-playing text and error broadcasts update the seek bar and title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (isPlaylistActive()) {
				if ("com.brarovex.ringtonelucu.terbaru.broadcast.STATE_CHANGED".equals(action)) {
				     final String stateName = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.STATE");
				     intent.getIntExtra("com.brarovex.ringtonelucu.terbaru.extra.PLAYER_TYPE", 0);
		    		 // The STATE extra must hold a PlaybackState name. Enum.valueOf throws for an
		    		 // unknown name or a missing extra.
		    		 switch (PlaybackState.valueOf(stateName)) {
		   				case Playing : {
		   					updateSeekBar();
		   					updatePlayPauseVisibility(true);
			    			if (blinkHandler != null && currentTimeView != null) { 
			    				 blinkHandler.start();
	        	    			 currentTimeView.setVisibility(View.VISIBLE); 
	        	    		}
		           			break;
		        		}

						case Preparing : {
		    				if (audioService != null) {
		    					setTitleText(audioService.getTitle());
		    				}
		   					updatePlayPauseVisibility(true);
			    			if (blinkHandler != null && currentTimeView != null) { 
			    				 blinkHandler.start();
			    				 currentTimeView.setVisibility(View.VISIBLE); 
	        	    		}
		    				if (seekBar != null) { seekBar.setProgress(0); }
		    				setCurrentTimeText("0:00");
		           			break;
		        		}

		   		        case Paused : {
		   					updatePlayPauseVisibility(false);
			    			if (blinkHandler != null) { 
	        	    			 blinkHandler.stop(); 
	        	    		}
		           			break;
		        		}

				        case Stopped: {
		    				if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); } 
		    				if (seekBar != null) { seekBar.setProgress(0); }
		    				setCurrentTimeText("0:00");
		   					updatePlayPauseVisibility(false);
			    			if (blinkHandler != null && currentTimeView != null) { 
			    				 blinkHandler.start();
			    				 currentTimeView.setVisibility(View.VISIBLE); 
	        	    		}
		    				// On stop the title is blanked, unless it already shows the no_track
		    				// text.
		    				if (statusText != null && !statusText.equals(getString(R.string.no_track))) { setTitleText(""); }
				        	break;
				        }

				        default: { break; }
				    } 

		    	    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	    if (adapter != null) { adapter.notifyDataSetChanged(); }						
				}
				else if ("com.brarovex.ringtonelucu.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
	    			if (seekBar != null) { 
	        	    	final int seekPosition = intent.getIntExtra("com.brarovex.ringtonelucu.terbaru.extra.SEEK_POSITION", 0);
	        			seekBar.setProgress(seekPosition); 
	        			setCurrentTimeText(TimeFormatter.format(seekPosition));
	    			}
				}
				else if ("com.brarovex.ringtonelucu.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        		String title = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.NOW_PLAYING_TEXT");
	    			// Empty text becomes the no_track string. While the service is stopped, any
	    			// other text blanks a title that was not already no_track.
	    			if (title == null || title.length() == 0) { title = getString(R.string.no_track); }
		    		else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
	    				if (statusText != null && !statusText.equals(getString(R.string.no_track))) { title = ""; }
	    			}
	    			
	    			setTitleText(title);
				}
				else if ("com.brarovex.ringtonelucu.terbaru.broadcast.TRACK_CHANGED".equals(action)) { }
				else if ("com.brarovex.ringtonelucu.terbaru.broadcast.ERROR".equals(action)) {
					final String errorMessage = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.ERROR_MESSAGE");
					if (errorMessage != null) { setTitleText(errorMessage); }
				}
			}
        }
	}


	/**
	 * LOADED and EXPANDED adopt the manager's playlist while keeping the stored repeat and shuffle
	 * modes. They sync it with the service, redraw, and hand it to the service when it matched
	 * what the service had. NOT_LOADED falls back to an expansion, and only ERROR broadcasts reach
	 * the status branch.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		   final String action = intent.getAction();
	       if ("com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { 
				  // Decided before the playlist field is replaced, so the comparison is between
				  // the service's playlist and the old local one.
				  final boolean handToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				  final RepeatMode repeatModeSoFar = getRepeatMode();
				  final PlayMode playModeSoFar = getShuffleMode();
				  final Playlist loadedPlaylist = Audio222438_PlaylistManager.getCurrentPlaylist(); 
				  if (loadedPlaylist != null) {
					  playlist = loadedPlaylist;
					  playlist.repeatMode = repeatModeSoFar;
					  playlist.playMode = playModeSoFar;
					  syncWithServicePlaylist(playlist);
					  refreshAdapter();
					  updateShuffleIcon(getShuffleMode());
					  updateRepeatIcon(getRepeatMode());
					  // A freshly loaded playlist is written back to its file at once.
					  savePlaylistToFile();
					  if (handToService) {
						  audioService.setPlaylist(playlist);
						  audioService.startPosition = 0;
					  }
					  updateSeekBar();
					  if (audioService != null && isPlaylistActive() && audioService.getState() == PlaybackState.Paused) {
					        if (blinkHandler != null) { blinkHandler.stop(); }
					  }
            	  }
	       }
	       else if ("com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { 
	    	   expandPlaylist();
	       }
	       else if ("com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { 
				  final boolean handToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				  final RepeatMode repeatModeSoFar = getRepeatMode();
				  final PlayMode playModeSoFar = getShuffleMode();
				  final Playlist loadedPlaylist = Audio222438_PlaylistManager.getCurrentPlaylist(); 
				  if (loadedPlaylist != null) {
					  playlist = loadedPlaylist;
					  playlist.repeatMode = repeatModeSoFar;
					  playlist.playMode = playModeSoFar;
					  syncWithServicePlaylist(playlist);
					  refreshAdapter();
					  updateShuffleIcon(getShuffleMode());
					  updateRepeatIcon(getRepeatMode());
					  if (handToService) {
						  audioService.setPlaylist(playlist);
						  audioService.startPosition = 0;
					  }
				  }
	    	  // The spinner stops even when the manager had no playlist to offer.
	    	  stopRefreshAnimation();
	       }
	       else if (!"com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
	    		   && "com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager.broadcast.ERROR".equals(action)) { 
			   final String statusString = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.STATUS");
			   if (statusString != null) { 
				   final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				   switch (status) {
						// Only an expansion error stops the spinner, and other error statuses
						// leave the screen as it is.
						case ERROR_EXPANDING: {
			    		    stopRefreshAnimation();
							break;
						}

						default: { break; }
				   }			   
			   }
		   }	       	   
		}
	}

    /**
     * Seeds the manager with a playlist that has the shared id and the current modes but was not
     * built with fromResources. It then sends EXPAND with the resource array ids and the filename,
     * asking for a save afterwards, and shows the spinner until PLAYLIST_EXPANDED or an expansion
     * error arrives.
     */
    private void expandPlaylist() {
		final Intent playlistIntent = new Intent("com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager.action.EXPAND", null, Audio222438.this.getApplicationContext(), Audio222438_PlaylistManager.class);
        final PlaylistBuilder builder = new PlaylistBuilder(this);
        					   builder.id = "Audio222438/playlist_701493_633959_222438";
        					   builder.expandMode = ExpandMode.AUTOMATIC;
        					   builder.playMode = getShuffleMode();
        					   builder.repeatMode = getRepeatMode();
        					   builder.className = getClass().getName();
        Audio222438_PlaylistManager.setCurrentPlaylist(builder.build());

       			 	 playlistIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio222438_track_files);
       			 	 playlistIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio222438_track_titles);
       			 	 playlistIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio222438_track_descriptions);
       			 	 playlistIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio222438_track_types);
       			 	 playlistIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME", "Audio222438_playlist.json");
       			 	 playlistIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
 }
	
	/**
	 * Finds the seek bar again on every call, because onStop clears the cached reference. The bar
	 * is enabled only while the service holds this playlist. Its maximum is the track duration,
	 * and -1 positions or durations show 0:00. The progress updater is started when the service is
	 * playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
	        	seekBar.setEnabled(true); 
	        	if (audioService.hasTrack()) {
		            seekBar.setMax(audioService.getDuration()); 
		            if (titleView == null) { setTitleText(audioService.getTitle()); }
		        	final int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
					   	 seekBar.setProgress(seekPosition); 
					   	 setCurrentTimeText(TimeFormatter.format(seekPosition));
		     	   	}
					else {
					   	 seekBar.setProgress(0); 
					   	 setCurrentTimeText("0:00");
					}		    	
			    	final int duration = audioService.getDuration();
			    	if (duration != -1) {
					   	 setTotalTimeText(TimeFormatter.format(duration));
			    	}
					else { setTotalTimeText("0:00"); }
			    	
			    	if (audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000); }
	        	}
	        	else { seekBar.setProgress(0); }
	        	
	        	// A new listener is installed on every call and replaces the previous one.
	        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	                    						   	    @Override
                                                        public final void onStartTrackingTouch(final SeekBar seekBar) {}
	
													    @Override
                                                        public final void onStopTrackingTouch(final SeekBar seekBar) {}
	
													    @Override
                                                        public final void onProgressChanged(final SeekBar seekBar, final int position,
                                                                final boolean fromUser) {
													        // Only drags by the user seek. The updater's
													        // setProgress calls arrive with fromUser false, so
													        // they do not seek back into the track. While
													        // another playlist is active, a drag moves only the
													        // label.
													        if (fromUser && audioService != null) {
													            if (isPlaylistActive()) { 
													            	audioService.seekTo(position);
													            }

			                					    	   setCurrentTimeText(TimeFormatter.format(position));
													        }
	                    					   	    }
	        										 });

				// The buttons follow the service's playing flag only when the service holds this
				// playlist, because updatePlayPauseVisibility also checks that.
				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else { seekBar.setEnabled(false); }
		}
	}

	/**
	 * The first call creates the adapter, passing this activity as track listener and menu
	 * provider, and later calls only swap the playlist. The list then scrolls to the position
	 * savePlaybackPosition stored. A pending refresh starts track 0 when the service is stopped,
	 * or paused on a different playlist.
	 */
	void refreshAdapter() {
    	if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
	            recyclerView.setAdapter(new PlaylistAdapter(Audio222438.this, Audio222438.this, Audio222438.this, 
		        		  					    						 	  playlist, R.layout.audio_list_row_audio222438));
			}
			else {
	            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	            if (adapter != null) { adapter.setPlaylist(playlist); }
			}
	
			final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
			    final int listIndex = prefs.getInt("listIndex", 0);
		    	if (layoutManager != null) { layoutManager.scrollToPosition(listIndex); }
			}
		    	
			if (pendingRefresh && playlist != null && audioService != null) {
				final boolean sameAsService = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrackAt(0);
				}
				pendingRefresh = false;				
			}
    	}
	}

	/**
	 * The SAVE intent carries only the filename, so the playlist is handed to the manager through
	 * setCurrentPlaylist before the intent is sent.
	 */
	private void savePlaylistToFile() {
		final Intent saveIntent = new Intent("com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager.action.SAVE", null, this, Audio222438_PlaylistManager.class);
    				 saveIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME", "Audio222438_playlist.json");
    	Audio222438_PlaylistManager.setCurrentPlaylist(playlist); 
    	startService(saveIntent);
	}
}

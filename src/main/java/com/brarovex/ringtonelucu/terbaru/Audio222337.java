/*
 * An Android screen that lists a playlist of audio tracks, plays them through a bound
 * AudioService, and lets the user set a track as ringtone, notification or alarm sound, share it
 * or view its details. onCreate takes the playlist from resource arrays or asks
 * Audio222337_PlaylistManager for it; that service answers with broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers the receivers,
 * and onStop undoes each of those steps. Player state reaches the seek bar, buttons and blinking
 * time through audioConnection and AudioServiceReceiver. Shuffle and repeat modes are stored in
 * shared preferences and copied to both the local and the service playlist.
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

import java.io.File;
import java.io.IOException;

/**
 * Besides being the screen, the class is the click listener for the transport buttons and both the
 * track-click listener and the context-menu provider handed to PlaylistAdapter in refreshList, so
 * row taps come back through onTrackClick and long presses through onCreateTrackContextMenu.
 */
public class Audio222337 extends TrackInfoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuProvider {

    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable always asks
     * it with the same fixed key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker
            = new AndromoActivity.ParentReachabilityChecker();

    /**
     * -1 means unset; onCreate replaces it with ColorNames.getDefaultIndex.
     */
    int themeStyle = -1;

    // Requesting permissions
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, this carries a MENU_SET_* request and its playlist index
     * across the write-settings screen and the storage permission dialog. Both are -1 when nothing
     * is pending. onActivityResult resumes the request only when both are set, and every cancel,
     * deny or finish path puts them back to -1.
     */
    private int pendingItemIndex = -1;

    /**
     * Its adapter is created on the first refreshList call and only swapped to a new playlist
     * after that; playTrack and the click handlers use it without a null check, so the layout must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playlist this screen shows. After onServiceConnected or applyLoadedPlaylist it can be
     * the very object the service plays, so changes to its index or modes are then seen by the
     * service too.
     */
    private Playlist playlist;
    private AudioCache pendingLoader;
    /**
     * Created once and reused by showToast, so quick repeated toggles replace the visible text
     * instead of queueing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Looked up again by setupSeekBar and nulled in onStop, so a stale view is not kept across a
     * stop and start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for the buttons, title and time labels and for the shuffle and repeat indicators when
     * they are on; applyToolbarColor replaces this default.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when they are off; equal to activeColor unless
     * the toolbar theme supplies a secondary color.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Last swatch color from onToolbarSwatchReady, painted on the music controls bar.
     */
    private int toolbarColor;
    /**
     * These four flags gate both the adding of each context menu entry and the handling of its
     * selection in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the toolbar; when false onCreateOptionsMenu removes
     * it.
     */
    private boolean showShareAction = true;

    /**
     * The last text passed to setTrackTitle. It survives recreation through the saved state and is
     * compared with R.string.no_track to decide whether a stopped player blanks the title.
     */
    private String statusText;

    /**
     * Set once the audio service has connected and cleared when it disconnects or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested and cleared only in onStop. onStart binds only when this
     * and serviceBound are both false, and onStop unbinds whenever it is set, even if the
     * connection never arrived.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the result of bindService first and is set again on connection, so onStop unbinds
     * whenever the bind was accepted.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheScanTask cacheTask;

    /**
     * The visibility the next blinker tick gives the current-time label; each tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it, where the
     * dialog and toast work is done.
     */
    private final Handler handler = new Handler();
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View infoDialogView;

    /**
     * Vertical scroll offset of the track info dialog; saved while the dialog is shown, restored
     * in onPrepareDialog and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched. It is saved as a parcelable, so after recreation
     * the progress dialog can run the fetch again, and a non-null value there makes onCreate skip
     * reusing the saved playlist.
     */
    AudioItem pendingItem;
    /**
     * The running details fetch; cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoLoader pendingTask;

    /**
     * Whether the playlist comes from the playlist manager rather than straight from the resource
     * arrays; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * onCreate always clears it. When set, onServiceConnected and refreshList start track 0 once
     * and clear it again.
     */
    private boolean refreshPending;
    private int lastRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The refresh action of the options menu, or null before the menu exists or when the refresh
     * action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation request made while refreshItem was still null, so
     * onCreateOptionsMenu can start the animation once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh action; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Name of the shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    static final String ACTIVITY_PACKAGE = "com.brarovex.ringtonelucu.terbaru.AudioActivity";
    static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys in the activity's own getPreferences file, written by savePosition; only KEY_LIST_INDEX
     * is read back here, by refreshList.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These values serve as context menu group ids, where the menu item id carries the playlist
     * index, and the MENU_SET_* ones also serve as permission request codes in
     * onRequestPermissionsResult.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_CACHE_DOWNLOAD_AUDIO_ACTIVE = 11;
    private static final int MENU_CACHE_DOWNLOAD_AUDIO = 12;
    private static final int MENU_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CACHE_PLAY_TRACK = 14;
    private static final int MENU_CACHE_PLAY = 15;
    private static final int MENU_CACHE_PAUSE = 16;
    private static final int MENU_CACHE_STOP = 17;
    private static final int MENU_CACHE_REPLAY = 18;
    private static final int MENU_DELETE_FILE = 19;

    /**
     * Connects this screen to the bound AudioService and reconciles the two playlists when the
     * connection arrives.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; any other binder type makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // Now that the service is known, the seek bar can be enabled if the service is playing
            // this screen's playlist.
            setupSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused player makes the current time blink.
                startBlinker();
            }
            // Three cases: the service holds a non-empty playlist matching ours, so we adopt the
            // service's instance and share its index and state; the service has none or an empty
            // one, so ours is handed over; or it plays a different playlist, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                if (serviceCurrentPlaylist != null && serviceCurrentPlaylist.size() != 0) {
                    if (playlist.matches(serviceCurrentPlaylist)) {
                        playlist = serviceCurrentPlaylist;
                        // Start position 0 and autoplay off, so adopting or handing over a
                        // playlist does not start playback by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceCurrentPlaylist);
                        }
                    }
                } else {
                    // Handing over the playlist here also sets start position 0 and autoplay off
                    // below, so a bind alone never starts sound.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoplay(false);
                }

                // A refresh that finished before the service connected is honoured now by starting
                // the first track.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The icons are redrawn from the stored modes once the service is known.
            refreshToolbarIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; serviceBinding stays set, so onStart does not bind a
            // second time and onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder cast as the audio connection.
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            // The cache state is loaded from this fixed file name each time the cache service
            // connects.
            cacheService.loadCache("Audio222337_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping pendingLoader with the binding keeps no loader that belongs to the lost
            // service.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // Toggles the visibility of the current time
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time label between visible and invisible; nothing
            // happens until setCurrentTime has looked the label up.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and time label once a second from the service position and reschedules
     * itself only while the service reports playing. When the player pauses or stops the chain
     * ends; setupSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reposting through the seek bar ties the next tick to that view's message
                    // queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the screen: inflates the music controls, wires the buttons, sets up the list,
     * restores the track info state, then gets the playlist by one of three routes. If the manager
     * is busy, its current playlist is shown; if the playlist is expandable, the manager is asked
     * to load it; otherwise it is built here from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio222337_activity_title);

        // The music controls live in a ViewStub; inflate replaces the stub in the layout, so this
        // can only run once per view tree.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons switches
        // their visibility on every state change.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton =  (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // A fixed size tells the RecyclerView that adapter changes never change its own size,
        // which saves layout passes when rows are redrawn.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeStyle == -1) {
            this.themeStyle = ColorNames.getDefaultIndex(this);
        }

        // Set when a details fetch was in progress at save time; a fetch or a shown dialog makes
        // onCreate skip reusing the saved playlist.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title text is put back right away, so a recreated screen shows it before
            // the service reports anything.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every create, saved or fresh, so no auto-play carries over from an earlier
        // instance.
        refreshPending = false;

        if (!Audio222337_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist needs expanding is decided from the track types and files
            // arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio222337_track_types, R.array.Audio222337_track_files);
            if (playlistExpandable) {

                // Load the saved playlist if:
                // - not showing track info
                // - not getting track info
                boolean loadSavedPlaylist = !showingTrackInfo && !gettingTrackInfo;

                // The refresh action is kept in the options menu for expandable playlists.
                needRefreshAction = true;

                // The saved playlist may be at most one day old: 86,400,000 ms = 24 × 60 × 60 ×
                // 1000. Otherwise the manager is sent 0 as the maximum age.
                long maxAgeMillisecs = loadSavedPlaylist ? 86400000L : 0L;

                loadPlaylist(maxAgeMillisecs);
            }
            else {
                // Load the playlist from the resource arrays, because
                // we are not expandable
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is given to the shell playlist in expandPlaylist.
                builder.id = "Audio222337/playlist_701493_633959_222337";
                builder = builder.fromResources(this,
                        R.array.Audio222337_track_files,
                        R.array.Audio222337_track_titles,
                        R.array.Audio222337_track_descriptions,
                        R.array.Audio222337_track_types);
                // Shuffle and repeat come from the stored preferences, so the built playlist
                // starts with the user's last choice.
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();

                // Refresh the list
                refreshList();
            }
        }
        else {
            // We are already getting the playlist
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the flags were already restored from the
                // saved state above.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio222337_track_types, R.array.Audio222337_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The manager's last playlist shows until its broadcast brings the new one, which may
            // have gone out before the receiver is registered in onStart.
            playlist = Audio222337_PlaylistManager.getCurrentPlaylist();
            refreshList();

            // See if the playlist is being expanded, and if so,
            // start the refresh action animation (if the refresh
            // action is ready).
            if (Audio222337_PlaylistManager.isExpanding(this)) {
                // If the options menu is not built yet, this only sets startProgressWhenReady;
                // onCreateOptionsMenu starts the spinner later.
                startRefreshAnimation();
            }
        }

        // Volume buttons control media volume, not ringtone volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads, if applicable
        AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so applyToolbarColor takes the text color from the toolbar
        // theme.
        applyToolbarColor(-1);
    }

    /**
     * A swatch value of -1 means no color was found; the controls bar then keeps its background,
     * and the title text color is still passed on.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(swatchTitleTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Works out two tints and applies them with SRC_IN, which keeps each icon's shape and replaces
     * its color. The active color comes from the swatch text color, or, when that is -1, from the
     * toolbar theme's primary text color, and otherwise stays as it was. The inactive color is the
     * theme's secondary color derived from the active one, or equals it when there is no toolbar
     * theme.
     */
    private void applyToolbarColor(int swatchTitleTextColor) {
        if (swatchTitleTextColor == -1) {
            // Keep the previous color unless the toolbar theme provides one
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = swatchTitleTextColor;
        }

        // Default for the case with no toolbar theme: on and off indicators look the same.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    activeColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeColor);
        }

        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(activeColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in the off color; updateShuffleIcon and updateRepeatIcon switch
        // them to the active color when their mode is on.
        ImageView indicatorShuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleImageView != null) {
            indicatorShuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatImageView != null) {
            indicatorRepeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The pending details fetch is cancelled so its result does not arrive for a destroyed screen;
     * the service binding itself is released in onStop, not here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel any pending Track Info task
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Binds the audio and cache services, registers the four receivers and reattaches the seek
     * bar. Every step is guarded by its field, so it pairs with onStop, which clears the same
     * fields.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 0 is the intent the audio service is bound with;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.brarovex.ringtonelucu.terbaru.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The result is kept so onStop unbinds the cache service even if its connection never
            // arrived.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // A receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so each start and stop pair registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brarovex.ringtonelucu.terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager broadcasts for load, save, expand and error all go to
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.ERROR");
            filter.addAction("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.CANCELLED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }

        // onStop nulled the seek bar, so it is looked up and set up again here; with no service
        // yet it stays disabled until onServiceConnected.
        setupSeekBar();
    }

    /**
     * Enables and fills the seek bar only when the bound service is playing this screen's
     * playlist: max from the duration, progress and labels from the current position (-1 shows
     * 0:00), and the one-second updater when playing. Otherwise the bar is disabled so the user
     * cannot seek a playlist shown elsewhere.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after onStop or playTrack, which is the signal to fetch
                    // the title from the service again.
                    if (titleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek; the programmatic setProgress calls from the updater and
                // broadcasts report fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    // The service seeks only if it still plays this playlist; the
                                    // label follows the drag either way.
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // The button pair is synced here as well, because this runs on connect, on start
                // and on every Playing broadcast.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then puts the bar and the time label back
     * to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position and playback state are saved on every pause, so refreshList can scroll
     * back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Marks that a configuration change is under way; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * releases everything onStart acquired and clears the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio222337_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel background cache scan task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding that has not connected yet, or whose service disconnected, is released too.
        // Both flags reset together so the next onStart binds again.
        if (serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Clearing these makes the next setupSeekBar and setTrackTitle look the views up again.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a stopped screen does not restart the spinner
        // when its menu is rebuilt.
        stopRefreshAnimation();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays. It first stores an
     * empty shell with the fixed id and the stored modes as the manager's current playlist, then
     * sends the array ids and the file name with saving after expansion turned on.
     * PlaylistManagerReceiver handles the PLAYLIST_EXPANDED and ERROR broadcasts, each of which
     * stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio222337_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio222337/playlist_701493_633959_222337";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // Stored before startService, so the shell is in place when the manager runs.
        Audio222337_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio222337_track_files);
        intent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio222337_track_titles);
        intent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio222337_track_descriptions);
        intent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio222337_track_types);
        intent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME",
                "Audio222337_playlist.json");
        intent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Gives the adapter the current playlist, creating the adapter the first time, and scrolls to
     * the row saved by savePosition (0 if none). If a refresh is pending and the service is known,
     * it starts track 0 when the service is stopped, or paused on another playlist, and then
     * clears the flag.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The activity is passed three times: as context, as the track-click listener and
                // as the context menu provider.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio222337));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // KEY_LIST_INDEX is the first fully visible row written by savePosition; 0 when
            // nothing was saved.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean areSamePlaylist = playlist.matches(audioService.getPlaylist());
                // The && binds tighter than ||, so this reads "stopped, or (paused and a different
                // playlist)". A service paused on this same playlist is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !areSamePlaylist) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the local one
     * and, if the service was on the old one or had none, the service's too. A missing or stale
     * saved playlist leads to an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the local playlist is replaced, so it compares the service's
                // playlist with the old local one.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // The stored modes override whatever modes the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getShuffleMode();

                Playlist loadedPlaylist = Audio222337_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    // Matches the new playlist's current index to what the service is playing
                    // before the list is redrawn.
                    applyLoadedPlaylist(playlist);

                    refreshList();
                    refreshToolbarIcons();

                    // The loaded playlist is written back with the modes just applied.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The seek bar is set up again because the local playlist object changed, and
                    // a paused player makes the time blink again.
                    setupSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            }

            else if ("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist (only called if the previously-saved playlist wasn't there
                // or was too old)
                expandPlaylist();
            }

            else if ("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same check as for PLAYLIST_LOADED; there is no savePlaylist call here, as
                // expandPlaylist asked the manager to save after expanding.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getShuffleMode();

                Playlist loadedPlaylist = Audio222337_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;

                    applyLoadedPlaylist(playlist);

                    refreshList();
                    refreshToolbarIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager had no playlist to give.
                stopRefreshAnimation();
            }

            else if ("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing
            }

            else if ("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both outcomes of the ringtone service arrive here and are ignored; the screen shows nothing
     * for them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio222337_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when both are known and the local playlist matches the service's, the test used to
     * decide whether controls act on the service or only on the local selection.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Sets the mode on the local playlist, shuffling it for SHUFFLE, and on the service's
     * playlist. The service's playlist is reshuffled only when its order differs from the local
     * one, so when both are the same object it is not shuffled twice. Then it redraws the icon,
     * stores the mode and shows the toast, if one is given.
     */
    private void setShuffleMode(Playlist.PlayMode playMode, String toastMessage) {
        if (playlist != null) {
            playlist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceCurrentPlaylist = null;
        if (audioService != null) {
            serviceCurrentPlaylist = audioService.getPlaylist();
        }
        if (serviceCurrentPlaylist != null) {
            serviceCurrentPlaylist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE
                    && (playlist == null || !serviceCurrentPlaylist.hasSameOrder(playlist))) {
                serviceCurrentPlaylist.shuffle();
            }
        }
        updateShuffleIcon(playMode);
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PACKAGE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, playMode.name());
                // commit writes to disk before returning, so the next getShuffleMode call reads
                // the new value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference wins, with SEQUENTIAL as the default when nothing is stored; the
     * fallbacks below run only if getSharedPreferences returns null. valueOf throws for a stored
     * name that is not a PlayMode constant.
     */
    private Playlist.PlayMode getShuffleMode() {
        Playlist.PlayMode playMode = null;
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PACKAGE, Context.MODE_PRIVATE);
        if (prefs != null) {
            playMode = Playlist.PlayMode.valueOf(prefs.getString(PLAYLIST_MODE,
                    Playlist.PlayMode.SEQUENTIAL.name()));
        }
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.playMode;
            }
            else if (audioService != null){
                playMode = audioService.getPlayMode();
            }
            else {
                playMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    /**
     * SHUFFLE tints the indicator with the active color; SEQUENTIAL, or any other mode, resets the
     * shuffle image and tints it with the inactive color.
     */
    private void updateShuffleIcon(Playlist.PlayMode playMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (playMode) {
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the new mode through its setter and the local playlist through its field;
     * then the icon is redrawn, the mode stored and the toast shown if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PACKAGE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same lookup order as getShuffleMode: stored value, default OFF, and the fallbacks only when
     * the preferences file cannot be opened.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PACKAGE, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null){
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * ONE_TRACK shows the repeat-one image; ALL_TRACKS and OFF show the plain repeat image, tinted
     * active and inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * From API 23 (M) changing system sounds needs the user's write-settings grant, checked with
     * Settings.System.canWrite; earlier versions need no grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device counts as having a phone unless the telephony manager reports PHONE_TYPE_NONE; a
     * missing manager also counts as having one.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending request, then asks the user to confirm before opening the system
     * write-settings screen for this package. onActivityResult picks up request 50 and continues
     * with ensureStoragePermission. Cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        // Save the request code for later
        pendingRequestCode = requestCode;
        pendingItemIndex = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brarovex.ringtonelucu.terbaru"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Stores the pending request, then makes sure WRITE_EXTERNAL_STORAGE is granted. If it is
     * missing, the platform dialog is shown, after an explanation when Android says one is due,
     * and onRequestPermissionsResult finishes the job. If it is granted, the sound is set right
     * away and the pending fields are cleared.
     */
    private void ensureStoragePermission(int requestCode, int itemId) {
        // Save the requestCode for later
        pendingRequestCode = requestCode;
        pendingItemIndex = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once the explanation has been shown
                                        ActivityCompat.requestPermissions(Audio222337.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Only the three MENU_SET_* codes set a sound; any other code only clears the pending
            // fields.
            switch (requestCode) {
                case MENU_SET_RINGTONE:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_SET_NOTIFICATION_SOUND:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_SET_ALARM_SOUND:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The request code is the MENU_SET_* value, so it selects the sound type; the item comes from
     * pendingItemIndex. An empty grantResults array, as for an interrupted request, sets nothing.
     * Unknown codes go to the superclass, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and a ringtone is not requested on a device without a phone.
     * Each failure shows its own long toast; otherwise SetRingtoneService gets the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int itemId, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }

                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneHardware() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up once and cached; the blinker runnable depends on this field being
     * set.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Play hands the local playlist to the service and starts it at the current index (0 without a
     * playlist). Prev and next go to the service when it plays this playlist; otherwise they only
     * move the local selection and redraw the rows. The indicators toggle shuffle and cycle the
     * repeat modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The service gets the local playlist on every Play, so pressing Play switches
                    // the service to this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getActionPlay(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(), null,
                            this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null,
                            this, audioService.getClass()));
                }
                break;
            // The rewind action goes to the service only when it plays this playlist.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionRewind(), null,
                            this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionSkip(), null,
                            this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlayMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycle: OFF → ONE_TRACK → ALL_TRACKS → OFF, each with its own toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    // Stops the blinking and shows the current time
    private void stopBlinker() {
        // Skipped entirely while the time label has not been looked up yet.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Starts blinking the current time (used while paused)
    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Mirrors player broadcasts on the controls, but only while the service is playing this
     * screen's playlist; every broadcast is ignored otherwise. State changes also redraw the rows
     * so each row can reflect the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.brarovex.ringtonelucu.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.STATE");
                    intent.getIntExtra("com.brarovex.ringtonelucu.terbaru.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: shows the new title and the pause button and resets the time to
                    // 0:00 before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing: setupSeekBar sets the new duration and restarts the one-second
                    // updater.
                    case Playing:
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;
                    // Stopped: clears progress and shows the play button; the title is blanked
                    // unless it is the "no track" text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinker();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Paused: the position stays and the time label starts blinking until the next
                    // Preparing, Playing or Stopped state.
                    case Paused:
                        // A paused player makes the current time blink.
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    default:
                        break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                else if ("com.brarovex.ringtonelucu.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek position defaults to 0 when the extra is missing.
                        int seekPosition = intent.getIntExtra(
                                "com.brarovex.ringtonelucu.terbaru.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }

                else if ("com.brarovex.ringtonelucu.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.brarovex.ringtonelucu.terbaru.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the "no track" string. Non-empty text is blanked while
                    // the player is stopped and the title holds something other than "no track",
                    // so a stopped player does not show a stale title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }

                else if ("com.brarovex.ringtonelucu.terbaru.broadcast.TRACK_CHANGED".equals(action)) {
                    // Do nothing
                }

                else if ("com.brarovex.ringtonelucu.terbaru.broadcast.ERROR".equals(action)) {
                    // Playback errors are shown in the title line instead of a toast.
                    String errorMessage = intent.getStringExtra(
                            "com.brarovex.ringtonelucu.terbaru.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Reports playing only when the service is also playing this playlist, then shows exactly one
     * of play or pause: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        }
        else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Negative ids, as for a row without a position, are ignored.
     */
    @Override
    public void onTrackClick(int itemId) {
        if (itemId >= 0) {
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its MENU_* value as the group id and the playlist index as the item id;
     * onContextItemSelected relies on that layout. Track info is added only when the item exists,
     * and the ringtone entry only on devices with a phone.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemId) {
        if(playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneHardware()) {
                menu.add(MENU_SET_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_SET_NOTIFICATION_SOUND, itemId, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_SET_ALARM_SOUND, itemId, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, itemId, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id picks the action and the item id is the playlist index. Every handled group
     * returns true, even when its checks let nothing happen; an item id of -1 and unknown groups
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem = null;
        switch (item.getGroupId()) {
            case MENU_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Write-settings access is checked before storage permission, so a sound is
                    // set only after both steps pass.
                    if (canWriteSettings()) {
                        ensureStoragePermission(MENU_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_RINGTONE, itemId);
                    }
                }
                break;
            case MENU_SET_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(MENU_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case MENU_SET_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(MENU_SET_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_ALARM_SOUND, itemId);
                    }
                }
                break;
            case MENU_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The label is wrapped in R.string.listening_to; the themed name is
                            // the fallback when the label is empty.
                            String infoParts = buildTrackLabel(audioItem);

                            if (infoParts.length() == 0) {
                                infoParts = getString(R.string.listening_to,
                                        ColorNames.getName(this, themeStyle));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, infoParts);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        // onPrepareDialog for DIALOG_GETTING_TRACK_INFO reads pendingItem and
                        // starts the fetch, so it has to be set before showDialog.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_CACHE_DOWNLOAD_AUDIO_ACTIVE:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Download the current item
                        if (cacheService != null) {
                            // The third argument matches the AUTOPLAY extra of the fallback intent
                            // below: true for this entry, false for MENU_CACHE_DOWNLOAD_AUDIO.
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else {
                            // Without a bound cache service, the same request goes out as a
                            // DOWNLOAD intent carrying the track URI.
                            Intent intent = new Intent("com.brarovex.ringtonelucu.terbaru.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case MENU_CACHE_DOWNLOAD_AUDIO:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Download the current item
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent("com.brarovex.ringtonelucu.terbaru.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_CACHE_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_CACHE_PLAY_TRACK:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_CACHE_PLAY:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_CACHE_PAUSE:
                // Pause and stop act only on the service playing this playlist with a playable
                // index; autoplay is turned off first so the action is not followed by a restart.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoplay(false);
                    startService(new Intent(audioService.getActionPause(), null,
                            this, audioService.getClass()));
                }
                break;
            case MENU_CACHE_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoplay(false);
                    startService(new Intent(audioService.getActionStop(), null,
                            this, audioService.getClass()));
                }
                break;
            case MENU_CACHE_REPLAY:
                if (audioService != null && playlist != null) {
                    boolean cacheItemChanged;

                    // Replay rewinds the player only when it plays this track's playlist; the
                    // cached progress is reset to 0 whenever the cache service is bound, and the
                    // rows are redrawn if either happened.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(itemId), 0);
                        }
                        cacheItemChanged = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(itemId), 0);
                        cacheItemChanged = true;
                    }
                    else {
                        cacheItemChanged = false;
                    }

                    if (cacheItemChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_DELETE_FILE:
                if(playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            // Without a bound cache service, the delete is sent as a DELETE intent
                            // with the track URI.
                            Intent intent = new Intent("com.brarovex.ringtonelucu.terbaru.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Managed dialogs are created once per id and kept until removeDialog, so this builds only the
     * view and the listeners. The content is filled in onPrepareDialog, which runs before every
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        switch (id) {
            case DIALOG_TRACK_INFO:
                infoDialogView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(
                        this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a closed dialog is
                                // not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dlg = alert.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dlgProgress = new ProgressDialog(this);
                dlg = dlgProgress;
                dlgProgress.setMessage(getString(R.string.getting_track_info));
                dlgProgress.setIndeterminate(true);
                dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request builds it afresh.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Audio222337.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * For DIALOG_TRACK_INFO, copies the stored track info fields into the dialog view. For
     * DIALOG_GETTING_TRACK_INFO, starts the fetch for pendingItem through one of three loaders:
     * stream, asset or file.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional field has a heading, a divider line and a text view; all three are
                // hidden when the value is null or empty, and a missing title shows the "no title"
                // text instead.
                if (showingTrackInfo &&
                        infoDialogView != null) {
                    TextView titleView = (TextView) infoDialogView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        }
                        else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeadingView = infoDialogView.findViewById(R.id.artist_heading);
                    View artistLineView = infoDialogView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) infoDialogView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }

                    }
                    View albumHeadingView = infoDialogView.findViewById(R.id.album_heading);
                    View albumLineView = infoDialogView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) infoDialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }

                    }
                    View yearHeadingView = infoDialogView.findViewById(R.id.year_heading);
                    View yearLineView = infoDialogView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) infoDialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }

                    }
                    View shoutcastHeadingView = infoDialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = infoDialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }

                    }
                    View descriptionHeadingView = infoDialogView.findViewById(R.id.description_heading);
                    View descriptionLineView = infoDialogView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) infoDialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog's layout pass;
                            // before layout the content has no height and scrollTo would not move
                            // it.
                            final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }

                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use the Shoutcast loader, unless the stream is the last one
                    // recorded as bad; then no request is made and TrackInfoPendingRunnable is
                    // posted instead.
                    if (item.trackType.isLiveStream()) {
                        if (isNotLastBadStream(item.uri)) {
                            pendingItem = item;
                            TrackInfoLoader.ResultListener callbacks = new TrackInfoResultListener(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callbacks);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            handler.post(new TrackInfoPendingRunnable(this, item));
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener callbacks = new TrackInfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
                            pendingTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder gives "a.mp3".
                                String path = audioFolder != null && !"".equals(audioFolder)
                                        ? audioFolder + "/" + fileName : fileName;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            // Files that are not assets are read by FileMetadataTask from the item
                            // URI.
                            FileMetadataTask task = new FileMetadataTask(callbacks);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending item, the error toast is posted so it shows after the dialog
                    // work.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio222337.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Takes the stream result: clears the pending fields at once, then, through the handler,
     * closes the progress dialog, fills the text fields, resets the scroll and shows the info
     * dialog with showingTrackInfo set so onPrepareDialog fills it.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio222337.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfoText(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadStream(item.uri);
                }
            });
        }
    }

    /**
     * The fetch is over and the track info fields are filled: the dialog shows them from the top.
     */
    void applyTrackInfo() {
        pendingTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Builds "title (artist, album, year)" leaving out empty parts and the brackets when all three
     * are empty, then adds the URI for shareable links. Example: title "Song", artist "A", album
     * "B", no year gives "Song (A, B)". Without a title only the URI is used. The result is always
     * wrapped in R.string.listening_to.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String infoParts = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                infoParts = audioItem.title;

                // Artist, album and year go together in "(artist, album, year)" format, if present
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    infoParts += " (";
                    if (hasArtist) {
                        infoParts += artist;
                        if (hasAlbum) {
                            infoParts += ", " + album;
                        }
                        if (hasYear) {
                            infoParts += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        infoParts += album;
                        if (hasYear) {
                            infoParts += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        infoParts += year;
                    }
                    infoParts += ")";
                }

                // The link goes on the end
                if (audioItem.isSharableLink()) {
                    if (infoParts.length() > 0) {
                        infoParts += " ";
                    }
                    infoParts += audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    infoParts = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, infoParts);
    }

    /**
     * A null info object, or the one returned by ShoutcastInfo.empty() (compared by identity), leaves
     * only the item title. Otherwise the stream title follows a blank line and the server details
     * fill five lines. Artist, album and year are always blank here, so those rows are hidden.
     */
    private void showTrackInfoText(AudioItem item, ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (shoutcastInfo.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + shoutcastInfo.getStreamTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // Any nonzero status counts as online.
            String status = shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = status + newline
                    + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                            shoutcastInfo.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Accepts only the three RingtoneManager types used here and throws IllegalArgumentException
     * for any other value.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * Null or empty text shows nothing; otherwise the one reused toast gets the text.
     */
    void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * False for a null URI or the one stored in lastBadStreamUrl, true for any other.
     */
    boolean isNotLastBadStream(String uri) {
        return uri != null && !uri.equals(lastBadStreamUrl);
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the file at the cache
     * service's path exists.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or
     * touching outside goes to cancelListener instead.
     */
    void showConfirmDialog(String message,
                           DialogInterface.OnClickListener listener,
                           DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state always
     * has the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void refreshToolbarIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves under the same keys onCreate reads back. The scroll offset is read from the view and
     * saved only while the info dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadStreamUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Nothing to do here yet, the setup is done in onCreate().
    }

    /**
     * Pins or removes the share action and keeps or removes the refresh action. A spinner
     * requested before the menu existed is started now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // There is a refresh menu item
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.PlayMode playMode = getShuffleMode();
                int shuffleMenuId = playMode == Playlist.PlayMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = shuffleSubmenu.findItem(shuffleMenuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeMenuId;
                switch (repeatMode) {
                    case OFF:
                        repeatModeMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeMenuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = repeatSubmenu.findItem(repeatModeMenuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share uses the service's title and, for shareable links, the URI of the track it is playing.
     * With no track in the service it falls back to the local current item, then to the themed
     * name. The shuffle entries leave isHandled false, so the superclass also sees them; the
     * repeat entries act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String infoParts = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getTitle();
                    // The "no track" text is not worth sharing, so it is skipped.
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        infoParts = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isSharableLink()) {
                        if (infoParts.length() > 0) {
                            infoParts += " ";
                        }
                        infoParts += audioItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    infoParts = buildTrackLabel(playlist.currentItem());
                }

                if (infoParts.length() == 0) {
                    infoParts = getString(R.string.listening_to, ColorNames.getName(this, themeStyle));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, infoParts);
                startActivity(shareIntent);
                isHandled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so the rows scroll back to the same
                // place when the new playlist arrives.
                savePosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * When an expandable playlist is shown again, it picks up what the manager last did: EXPANDED
     * expands again and SAVED loads the file if it is at most one day old (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus currentStatus = Audio222337_PlaylistManager.readStatus(this);

            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (currentStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Before the service gets the loaded playlist, its current index is set to the track the
     * service is playing. If the service plays a playlist that does not match the loaded one, it
     * returns and the service keeps its own. If the service has no playlist, the loaded one is
     * handed over as it is.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isSame(playlist)) {
                    if (servicePlaylist.matches(loadedPlaylist)) {
                        // It's the same playlist, so just assign the item index
                        int itemIndex = servicePlaylist.currentIndex();
                        // The index is looked up again when the service has none or its item there
                        // is not the one it is playing: first by item, then by URI; -1 when
                        // nothing matches.
                        if (itemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(itemIndex),
                                audioService.getCurrentItem())) {
                            AudioItem nowPlayingAudioItem = audioService.getCurrentItem();
                            if (nowPlayingAudioItem != null) {
                                itemIndex = loadedPlaylist.indexOf(nowPlayingAudioItem);
                                if (itemIndex == -1) {
                                    itemIndex = loadedPlaylist.indexOfUri(nowPlayingAudioItem.uri);
                                }
                            } else {
                                itemIndex = -1;
                            }
                        }
                        if (loadedPlaylist.isValidIndex(itemIndex)) {
                            loadedPlaylist.setCurrentIndex(itemIndex);
                        }
                    } else {
                        // It's a different playlist, just leave it untouched
                        return;
                    }
                }
                // The loaded playlist takes the service's playback state.
                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible (-1), plus the playlist's
     * playback state and current index, and commits at once.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstRowVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstRowVisible == -1) {
                // All are partially visible. So just use the first one.
                firstRowVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstRowVisible);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts a spinner in the refresh action if it exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any recorded request.
     */
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Selects the index, takes the item from the adapter and, if both the item and the service
     * exist, makes the service play this playlist at that index. titleView is cleared so the next
     * seek bar setup shows the new title. The service is bound with the same intent if it is not
     * yet bound.
     */
    private void playTrack(int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(itemId) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getActionPlay(), null,
                    this, audioService.getClass());
            intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.TRACK_INDEX", itemId);
            startService(intent);

            titleView = null;
            if (!serviceBound) {
                // Bind the service so we can watch the player
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the maximum age; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.action.LOAD", null,
                this, Audio222337_PlaylistManager.class);
        intent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME",
                "Audio222337_playlist.json");
        intent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The manager saves its static current playlist, so the local one is stored there before the
     * service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.action.SAVE", null,
                this, Audio222337_PlaylistManager.class);
        intent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME",
                "Audio222337_playlist.json");
        Audio222337_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission; if access
     * was granted and a request is pending, it moves on to storage permission, and otherwise the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Compares the cache entries of each playlist item with the files and the player on a worker
     * thread, returning whether anything changed so onPostExecute redraws the rows.
     */
    final class CacheScanTask extends AsyncTask {
        Audio222337 activity;

        @Override
        protected Object doInBackground(Object[] values) {
            boolean dataChanged;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean verifyFiles = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = samePlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    dataChanged = false;
                    // The loop stops at the next item once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioItemKey = audioItem.uri;
                            boolean currentItem = audioItem.isSameItem(currentAudioItem);
                            if (activity.cacheService.containsItem(audioItemKey)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioItemKey);
                                // Traced: an available entry stays available only when file checks
                                // are on and the file exists; with checks off, or a missing file,
                                // it is marked unavailable.
                                if (cacheItem.available
                                        && !(verifyFiles && activity.isCachedFileAvailable(audioItemKey))) {
                                    activity.cacheService.setAvailable(audioItemKey, false);
                                    dataChanged = true;
                                }
                                CacheItem.CacheState cacheItemStatus = cacheItem.state;
                                // Queued entries are downloaded when auto-download is on, except
                                // live streams and items that cannot be downloaded.
                                if (autoDownload && cacheItemStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheItemStatus == CacheItem.CacheState.PLAYING
                                        || cacheItemStatus == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !currentItem)) {
                                    // An entry marked playing or streaming that is not the
                                    // service's current item is set to STOPPED.
                                    activity.cacheService.setStatus(audioItemKey, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the player's state.
                            if (samePlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(audioItemKey,
                                                CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(audioItemKey,
                                                CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(audioItemKey,
                                            CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only availability is checked, with the same rule as above.
                    int count = activity.playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioItemKey = audioItem.uri;
                            if (activity.cacheService.containsItem(audioItemKey)
                                    && activity.cacheService.getItem(audioItemKey).available
                                    && !(verifyFiles && activity.isCachedFileAvailable(audioItemKey))) {
                                activity.cacheService.setAvailable(audioItemKey, false);
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            else {
                dataChanged = false;
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            // Rows are redrawn only for a finished, uncancelled scan that changed something.
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

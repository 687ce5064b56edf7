/*
 * Shows a fixed audio playlist with play, pause, skip and seek controls, and lets a track be set
 * as a ringtone, notification or alarm sound, shared, or shown in a track info dialog. Playback
 * runs in a bound AudioService: the activity hands it the Playlist and follows its broadcasts to
 * keep the controls, title and seek bar in step. Playlist load, expand and save requests go by
 * intent to a manager service, and its replies arrive in PlaylistManagerReceiver. Shuffle and
 * repeat modes persist in shared preferences and are mirrored into both playlists. onStart binds
 * and registers; onStop undoes both.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio222414 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuProvider {
    /**
     * Sent as EXTRA_PLAYLIST_FILENAME with every load, save and expand request to
     * Audio222414_PlaylistManager, so all three requests name the same stored playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Audio222414_playlist.json";
    /**
     * Id given to the PlaylistBuilder both in onCreate and in expandPlaylist, so a playlist built
     * from resources and one built for expansion carry the same id.
     */
    private static final String PLAYLIST_URI = "Audio222414/playlist_701493_633959_222414";
    /**
     * Key handed to cacheService.requestCache as soon as the cache service connects.
     */
    private static final String PLAYLIST_CACHE_PREFIX = "Audio222414_cache.dat";
    /**
     * Name of the shared preferences file that holds the shuffle and repeat choices. It is
     * separate from the activity-private file returned by getPreferences, which holds the list
     * position keys below.
     */
    private static final String PREFERENCES_KEY = "com.brarovex.ringtonelucu.terbaru.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Holds a Playlist.PlayMode name, written by setShuffleMode and parsed back with valueOf in
     * loadShuffleMode.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Written by savePlaybackState into the activity-private preferences. Of these three, only
     * STATE_LIST_INDEX is read back, by refreshList, to restore the scroll position.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    /**
     * Delay handed to postDelayed between progressUpdater runs, so the seek bar and current time
     * refresh once a second while playing.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 1000; // milliseconds
    /**
     * Bundle keys for onSaveInstanceState and onCreate. STATE_GETTING_TRACK_INFO carries
     * pendingTrack as a Parcelable, and STATE_LAST_BAD7_HTML carries lastBadStreamUrl.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String ANALYTICS_EVENT_CATEGORY = "Audio";
    /**
     * Extra keys shared with the playlist manager, audio and cache services, which read the same
     * strings on their side.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TRACK_INDEX = "com.brarovex.ringtonelucu.terbaru.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.brarovex.ringtonelucu.terbaru.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.brarovex.ringtonelucu.terbaru.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.brarovex.ringtonelucu.terbaru.extra.AUTOPLAY";
    /**
     * Used only when cacheService is not bound: the request then goes to AudioCacheService as a
     * started-service intent instead of a direct call.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.brarovex.ringtonelucu.terbaru.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.brarovex.ringtonelucu.terbaru.AudioCache.action.DELETE";
    /**
     * 24 hours in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000: the oldest saved playlist a load
     * request accepts.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 24L * 60L * 60L * 1000L;
    /**
     * Ids for the managed showDialog mechanism; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from the permission request codes 1 to 3 used by requestSetSound.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * -1 means unset. onCreate replaces it with ColorNames.getDefaultIndex, and the share paths
     * use its name as fallback text.
     */
    int categoryId = -1;
    private int toolbarSwatchColor;
    private static boolean sFirstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * consults it.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    /**
     * Last text given to setTitleText. It is saved across recreation and compared with the
     * no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    /**
     * Track whose info is being fetched. It is non-null only between the track-info menu choice
     * and showTrackInfo or a cancel, and it is saved so a recreated activity restarts the lookup.
     */
    AudioItem pendingTrack;
    /**
     * Background task of the running info lookup; cancelled from the progress dialog's cancel
     * listener and from onDestroy.
     */
    TrackInfoLoader pendingTask;
    /**
     * The refresh menu item kept from onCreateOptionsMenu so showRefreshAction can swap a spinner
     * into it; null when the menu has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner is requested before the menu exists; onCreateOptionsMenu starts the
     * spinner then.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Set when the audio service connects and cleared in onDestroy; most code checks it for null
     * before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * serviceBound is true from connection until disconnection or onStop. serviceBindingStarted is
     * set as soon as bindService is called, so onStart and playTrackAt do not bind twice and
     * onStop knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingStarted = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Defaults used until applyThemeColors derives them from the toolbar theme or swatch. The
     * accent tints the active controls, and the icon colour tints idle shuffle and repeat
     * indicators.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * Visibility to apply on the next blinker tick; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingConfig;
    /**
     * Content of the track info dialog. showTrackInfo fills it, onPrepareDialog shows it, and
     * onSaveInstanceState saves it so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is up; cleared by its OK button or by cancel.
     */
    boolean showingTrackInfo;
    /**
     * Restored from saved state and compared in isNotLastBadStream. A stream URI equal to it gets
     * basic info without a stream query.
     */
    volatile String lastBadStreamUrl;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    private AudioCache pendingBinding;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private Audio222414.CacheCheckTask cacheTask;
    /**
     * -1 means no request. Both hold the menu group (1 to 3) and track position while a permission
     * prompt or the write-settings screen is open, and every outcome resets them to -1.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;
    /**
     * Consumed once, by onServiceConnected or refreshList, which start track 0 when it is set.
     */
    private boolean autoPlayPending;
    private int lastRotation = -1;
    /**
     * One toast reused by showToast, so a new message replaces the visible one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Read from PodcastPreferences at every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread after
     * the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * On connection, takes the service from the binder and refreshes the seek bar and blinker. It
     * then reconciles playlists: a matching non-empty service playlist replaces ours, otherwise
     * ours is pushed to the service. The repeat and shuffle icons are redrawn from preferences
     * last.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder is expected to be a ServiceBinder whose service field yields the
            // AudioService; any other binder fails this cast with ClassCastException.
            Audio222414.this.audioService = (AudioService) ((ServiceBinder) service).service.get();

            // We now have communications with the service so we can proceed
            // to do what we intend to do.
            Audio222414.this.serviceBound = true;

            // The seek bar needs audioService to compare playlists, so it can only be set up once
            // the reference exists.
            Audio222414.this.updateSeekBar();

            // A service left paused makes the current time blink, the same cue
            // AudioServiceReceiver gives on a Paused broadcast.
            if (Audio222414.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio222414.this.blinker != null) {
                    Audio222414.this.blinker.start();
                }
            }

            if (Audio222414.this.playlist != null && Audio222414.this.audioService != null) {
                Playlist servicePlaylist = Audio222414.this.audioService.getPlaylist();

                // If the service already holds a playlist that matches ours, the activity adopts
                // the service's object, so both see one current index and play state. If the
                // service's playlist is empty or null, ours is handed over instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio222414.this.playlist.matches(servicePlaylist)) {
                        Audio222414.this.playlist = servicePlaylist;
                        // Zero start position and autoplay off, so taking over or handing over a
                        // playlist does not start or move playback.
                        Audio222414.this.audioService.startPosition = 0;
                        Audio222414.this.audioService.setAutoplay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio222414.this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio222414.this.audioService.setPlaylist(Audio222414.this.playlist);
                    Audio222414.this.audioService.startPosition = 0;
                    Audio222414.this.audioService.setAutoplay(false);
                }
                // A pending autoplay set before the service connected starts track 0 here, and the
                // flag is then cleared so refreshList does not play again.
                if (Audio222414.this.autoPlayPending) {
                    Audio222414.this.playTrackAt(0);
                    Audio222414.this.autoPlayPending = false;
                }
            }
            Audio222414.this.updateShuffleIcon(Audio222414.this.loadShuffleMode());
            Audio222414.this.updateRepeatIcon(Audio222414.this.loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            Audio222414.this.serviceBound = false;
        }
    };
    /**
     * Keeps a reference to the cache service and marks it bound; a disconnect clears the bound
     * flag and pendingBinding.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            Audio222414.this.cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();

            Audio222414.this.cacheBound = true;
            // Asks the service for this playlist's cache entries as soon as it is reachable.
            Audio222414.this.cacheService.requestCache(PLAYLIST_CACHE_PREFIX);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            Audio222414.this.cacheBound = false;
            Audio222414.this.pendingBinding = null;
        }
    };
    /**
     * The Blinker runs this on each tick, showing and hiding the current time in turn;
     * startBlinking and stopBlinking control when ticks happen.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // If the view has not been found yet, a tick does nothing and blinkVisible does not
            // change.
            if (Audio222414.this.currentTimeView != null) {
                if (Audio222414.this.blinkVisible) {
                    Audio222414.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio222414.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio222414.this.blinkVisible = !Audio222414.this.blinkVisible;
            }
        }
    });
    /**
     * Reads the playback position, moves the seek bar and time text, and reschedules itself only
     * while the service is playing. It therefore ends on its own at pause or stop, and
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio222414.this.audioService != null) {
                if (Audio222414.this.seekBar != null) {
                    int curTime = Audio222414.this.audioService.getCurrentPosition();

                    // getCurrentPosition returns -1 when there is no position; the bar is then
                    // given -1 and the text shows 0:00.
                    if (curTime != -1) {
                        Audio222414.this.seekBar.setProgress(curTime);

                        Audio222414.this.setCurrentTimeText(TimeFormatter.format(curTime));
                    } else {
                        Audio222414.this.seekBar.setProgress(curTime);

                        Audio222414.this.setCurrentTimeText("0:00");
                    }

                    if (Audio222414.this.audioService.isPlaying()) {
                        Audio222414.this.seekBar.postDelayed(Audio222414.this.progressUpdater, PROGRESS_UPDATE_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases the category literal and adds a suffix, giving audio_event.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_EVENT_CATEGORY;
    }

    /**
     * Maps a RingtoneManager type to its localized name for messages. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(final int type) {
        String typeName;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Builds share text: the title with a parenthesised list of whichever of album, artist and
     * year are non-empty, then the URI if the item is a sharable link. For example, title Song,
     * album A, no artist and year 2001 give Song (A, 2001). Without a title only the URI is used,
     * with no details or link. The result is always wrapped in the listening_to string, so a null
     * item still yields that string with empty text.
     */
    private String describeTrack(AudioItem item) {
        String result;

        if (item != null) {
            result = item.title;

            // An empty title falls back to the URI, and an empty URI to an empty string.
            if (result == null || result.length() <= 0) {
                result = item.uri;

                if (result == null || result.length() <= 0) {
                    result = "";
                } else {
                    result = item.uri;
                }
            } else {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // Commas separate only the parts present: artist and year alone give (Artist,
                // 2001), and year alone gives (2001).
                if (hasAlbum || hasArtist || hasYear) {
                    result = result + " (";

                    if (hasAlbum) {
                        result = result + album;

                        if (hasArtist) {
                            result = result + ", " + artist;
                        }

                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasArtist) {
                        result = result + artist;

                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasYear) {
                        result = result + year;
                    }

                    result = result + ")";
                }

                if (item.isSharableLink()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += item.uri;
                }
            }
        } else {
            result = "";
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Setting a sound needs the storage permission. The method records type and position, then
     * sets the sound at once if the permission is granted. Otherwise it requests the permission
     * with type as the request code, after an explanatory dialog when the system says one is due,
     * and onRequestPermissionsResult finishes the job. Here type is the menu group 1, 2 or 3, not
     * a RingtoneManager constant.
     */
    private void requestSetSound(final int type, final int itemIndex) {
        pendingSoundType = type;
        pendingItemIndex = itemIndex;

        final int setPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (setPermission != PackageManager.PERMISSION_GRANTED) {
            boolean needPrompt = false;

            // True when the user has denied the permission before without choosing never to be
            // asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                needPrompt = true;
            }

            if (needPrompt) {
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingSoundType still equals type here unless it was cleared,
                                // so the request code is again 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio222414.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showChoiceDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // The request codes 1, 2 and 3 map to ringtone, notification and alarm sounds
            switch (type) {
                // Group 3 becomes RingtoneManager.TYPE_ALARM, whose value is 4, so the group
                // number cannot be passed on directly.
                case 1:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared on this path too, because the work is done and nothing waits for a result.
            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, accepting it only if it is no older than
     * maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent("com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager.action.LOAD", null, this, Audio222414_PlaylistManager.class);

        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields and shows the dialog. It clears the pending lookup at once, then
     * posts the rest to the handler so the dialog work runs on the UI thread after the current
     * callback. A null shoutcastInfo, or the instance returned by ShoutcastInfo.empty(), gives the
     * title and description only.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.pendingTask = null;
        this.pendingTrack = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio222414.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The empty check compares references, so only the instance returned by
                    // ShoutcastInfo.empty() counts as empty.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        Audio222414.this.trackInfoTitle = item.title;
                        Audio222414.this.trackInfoShoutcast = "";
                    } else {
                        final String lineSeparator = System.getProperty("line.separator");

                        // A stream title goes two line breaks below the track title: Radio and Now
                        // Playing give Radio, a blank line, then Now Playing.
                        if (shoutcastInfo.getStreamTitle().length() > 0) {
                            Audio222414.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getStreamTitle();
                        } else {
                            Audio222414.this.trackInfoTitle = item.title;
                        }

                        // Five lines joined by the line separator: online if status is non-zero,
                        // else offline; current and unique listeners; peak; maximum; and bitrate.
                        Audio222414.this.trackInfoShoutcast = ((shoutcastInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // otherwise a previous track's values would show.
                    Audio222414.this.trackInfoArtist = "";
                    Audio222414.this.trackInfoAlbum = "";
                    Audio222414.this.trackInfoYear = "";
                    Audio222414.this.trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top rather than at a saved position.
                    Audio222414.this.trackInfoScrollY = 0;
                    Audio222414.this.showingTrackInfo = true;
                    Audio222414.this.showDialog(DIALOG_TRACK_INFO);
                    Audio222414.this.isNotLastBadStream(item.uri);
                }
            });
        }
    }

    /** The lookup is over and the track info fields are filled: the dialog shows them from the top. */
    void applyTrackInfo() {
        this.pendingTask = null;
        this.pendingTrack = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * Tints the shuffle indicator. SHUFFLE tints it with the accent colour and keeps whatever
     * drawable is already set. Every other mode resets the shuffle drawable and tints it with the
     * idle icon colour.
     */
    private void updateShuffleIcon(final Playlist.PlayMode playMode) {
        final ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btnShuffle != null) {
            switch (playMode) {
                case SEQUENTIAL:
                    btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btnShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    btnShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btnShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a play mode to the activity playlist, shuffling it for SHUFFLE. It then applies the
     * mode to the service playlist, shuffling that only when hasSameOrder reports it differs from
     * ours. The icon is redrawn and the mode is committed to preferences synchronously. A toast
     * appears only for a non-empty message, which the menu path does not pass.
     */
    private void setShuffleMode(final Playlist.PlayMode playMode, final String toastMessage) {
        if (this.playlist != null) {
            this.playlist.playMode = playMode;

            if (playMode == Playlist.PlayMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.playMode = playMode;

            if (playMode == Playlist.PlayMode.SHUFFLE) {
                boolean sameOrder = false;

                if (this.playlist != null) {
                    sameOrder = servicePlaylist.hasSameOrder(this.playlist);
                }

                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playMode);

        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, playMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Draws the repeat indicator. OFF shows the plain repeat icon in the idle colour, ONE_TRACK
     * the repeat-one icon in the accent, and ALL_TRACKS the plain icon in the accent. Any other
     * value is drawn as OFF.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView img = (ImageView) findViewById(R.id.indicator_repeat);

        if (img != null) {
            switch (repeatMode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    final int bgColor = ThemeUtils.getColorAttr(this, R.attr.colorPrimary);

                    img.setColorFilter(bgColor);

                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the activity playlist, redraws the icon,
     * and commits the mode's name to preferences, where loadRepeatMode reads it. A null service or
     * playlist is skipped.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons go to the same listener, which tells them apart by
     * which, and dismissing with back or an outside touch goes to cancelListener.
     */
    private void showChoiceDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        final Dialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * Shows pause while playing and play otherwise. playing only counts when the service plays
     * this playlist, so while it plays another screen's list this screen shows play. The buttons
     * are looked up once and cached.
     */
    private void updatePlayControls(final boolean playing) {
        final boolean usePlaying = playing && isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (usePlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (usePlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadStreamUrl. A null URI is never new, so such a
     * stream skips the query and shows basic info.
     */
    private boolean isNotLastBadStream(final String itemUrl) {
        boolean result = false;

        if (itemUrl != null && !itemUrl.equals(this.lastBadStreamUrl)) {
            result = true;
        }

        return result;
    }

    /**
     * Asks the user to allow changing system settings. OK opens the system screen for this package
     * with REQUEST_WRITE_SETTINGS, and onActivityResult then continues with the pending type and
     * position. Cancel or dismissal resets them to -1.
     */
    private void requestWriteSettings(final int type, final int itemIndex) {
        this.pendingSoundType = type;
        this.pendingItemIndex = itemIndex;

        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.brarovex.ringtonelucu.terbaru"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        };


        showChoiceDialog(message, listener, cancelListener);
    }

    /**
     * Installs a newly delivered playlist in the service while keeping its place. With no service
     * playlist, the new one is installed as is. If the service holds our current playlist, no
     * index mapping is needed. If it holds an unrelated playlist, the method returns and leaves
     * the service alone. Otherwise the playing item is located in the new list, and the service's
     * playback state is copied before the hand-over.
     */
    private void updateServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.verify();

                if (!servicePlaylist.isSame(this.playlist)) {
                    // Leave the service alone when it holds an unrelated playlist
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if its item is the one actually playing.
                    // Otherwise the current item is searched in the new list, first as an item,
                    // then by URI. Example: service index 3 points at an item other than the
                    // playing X, and X sits at 5 in the new list, so the new list's current index
                    // becomes 5.
                    int targetIndex = servicePlaylist.currentIndex();

                    if (targetIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(targetIndex), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();

                        if (item != null) {
                            targetIndex = newPlaylist.indexOf(item);

                            if (targetIndex == -1) {
                                targetIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            targetIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(targetIndex)) {
                        newPlaylist.setCurrentIndex(targetIndex);
                    }
                }

                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty messages. The toast is created once with empty text, and its text is
     * swapped on each call.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Derives colours and tints the controls. -1 means no text colour came from the toolbar
     * swatch, so the accent becomes the toolbar theme's primary text colour; otherwise the given
     * colour is used. The icon colour is the theme's secondary colour derived from the accent, or
     * the accent itself when the toolbar theme attribute is not set. onCreate calls this with -1,
     * and onToolbarSwatchReady with the swatch's text colour.
     */
    private void applyThemeColors(final int textColor) {
        if (textColor == -1) {
            final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            accentColor = textColor;
        }

        this.iconColor = this.accentColor;

        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
        }

        final ImageView imgPlay = (ImageView) findViewById(R.id.play);
        if (imgPlay != null) {
            imgPlay.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView imgPause = (ImageView) findViewById(R.id.pause);

        if (imgPause != null) {
            imgPause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }

        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.accentColor);
        }

        final ImageView imgPrev = (ImageView) findViewById(R.id.prev);

        if (imgPrev != null) {
            imgPrev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView imgNext = (ImageView) findViewById(R.id.next);

        if (imgNext != null) {
            imgNext.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView imgShuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imgShuffle != null) {
            imgShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView imgRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (imgRepeat != null) {
            imgRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.accentColor);
        }
    }

    /**
     * Hands a track to SetRingtoneService after checks made in this order: external storage is
     * mounted, a playlist is present, the position is valid, the track is not a live stream, and
     * for ringtones the device has a phone radio. Each failing check shows a long toast naming the
     * problem.
     */
    private void startSetRingtone(final int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;

                if (item != null) {
                    // Live streams are refused for every sound type.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and kept.
     */
    private void setTotalTimeText(final String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Plays the track at position. It sets our playlist's current index, hands the playlist to the
     * service, and starts the service's play action with that index. If the adapter has no item
     * there or the service is not connected yet, nothing plays and only the index changes.
     */
    private void playTrackAt(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setAutoplay(false);

                final Intent intent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());

                intent.putExtra(EXTRA_TRACK_INDEX, position);
                startService(intent);

                // Dropping the cached title view makes the next updateSeekBar re-read the title
                // from the service, since it only sets the title when titleView is null.
                this.titleView = null;

                // Binding with the same intent covers a service that disconnected, and the flag
                // stops onStart from binding again.
                if (!this.serviceBound) {
                    this.serviceBindingStarted = true;
                    bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(final String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Stores the text in statusText before showing it, so it is saved across recreation even when
     * the view is not found.
     */
    private void setTitleText(final String title) {
        this.statusText = title;

        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * The playlist goes to the manager through its static setPlaylist because the intent only
     * carries the file name, so it must be set before startService. The manager answers with
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager.action.SAVE", null, this, Audio222414_PlaylistManager.class);

        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio222414_PlaylistManager.setPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. A fresh playlist
     * carrying the id, the stored modes and this class name goes in through the static setter, and
     * SAVE_AFTER_EXPANDING asks for it to be saved afterwards. The spinner shows until
     * PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio222414_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = PLAYLIST_URI;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = this.getClass().getName();
        Audio222414_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio222414_track_files);
        intent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio222414_track_titles);
        intent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio222414_track_descriptions);
        intent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio222414_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows playlist in the list. The first call creates the adapter, passing this activity as
     * click and context-menu handler; later calls swap in the playlist. The saved scroll position
     * is then restored. A pending autoplay starts track 0 only if the service is stopped, or
     * paused on a different playlist, so a playing or paused copy of this playlist is not
     * restarted. Once playlist and service exist, the flag is cleared either way.
     */
    void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio222414));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                final int index = prefs.getInt(STATE_LIST_INDEX, 0);

                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
                final boolean isSame = this.playlist.matches(this.audioService.getPlaylist());
                boolean doPlay = false;

                if (this.audioService.isStopped()) {
                    doPlay = true;
                } else if (this.audioService.isPaused()) {
                    if (!isSame) {
                        doPlay = true;
                    }
                }

                if (doPlay) {
                    playTrackAt(0);
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. valueOf throws
     * IllegalArgumentException on a name that is not a RepeatMode, so only names written by
     * setRepeatMode may be stored there.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF
                    .name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads the stored play mode, SEQUENTIAL when none is stored. valueOf throws on a name that is
     * not a PlayMode.
     */
    private Playlist.PlayMode loadShuffleMode() {
        Playlist.PlayMode playMode = null;
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);

        if (prefs != null) {
            playMode = Playlist.PlayMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.PlayMode.SEQUENTIAL
                    .name()));
        }

        if (playMode == null) {
            if (this.playlist != null) {
                playMode = this.playlist.playMode;
            } else if (this.audioService != null) {
                playMode = this.audioService.getPlayMode();
            } else {
                playMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }

        return playMode;
    }

    /**
     * Saves the first fully visible row (0 when none is) for refreshList, plus the playlist's
     * state and current index. Runs in onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, firstVisible);

                    if (this.playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, this.playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, this.playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches ours. Most UI updates driven by the service check
     * this first, so another screen's playback does not move these controls.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (this.audioService != null && this.playlist != null) {
            result = this.playlist.matches(this.audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Before Android M (API 23), the write-settings permission is granted at install, so the
     * result is true; from then on the system decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * False only when the device reports PHONE_TYPE_NONE, such as a tablet without a phone radio;
     * a missing TelephonyManager counts as a phone. Used to hide and refuse the ringtone choice.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Puts an indeterminate ProgressBar in the refresh item. If the menu is not built yet, it sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, new android.widget.ProgressBar(this));
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh item's normal look and clears the deferred flag, so a later menu build
     * does not start the spinner again.
     */
    void hideRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on each call and enables it only when the service plays this playlist.
     * With a track loaded, it copies duration, position and total time, sets the title if
     * titleView was dropped, starts progressUpdater when playing, and installs a listener that
     * seeks only on user drags. The play controls are updated last. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    if (this.titleView == null) {
                        setTitleText(this.audioService.getTitle());
                    }

                    final int curTime = this.audioService.getCurrentPosition();

                    if (curTime != -1) {
                        this.seekBar.setProgress(curTime);

                        setCurrentTimeText(TimeFormatter.format(curTime));
                    } else {
                        this.seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    final int totalTime = this.audioService.getDuration();

                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Each call posts another updater run while playing, and progressUpdater then
                    // keeps itself going.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, PROGRESS_UPDATE_INTERVAL);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // fromUser excludes the updater's own setProgress calls, which would
                        // otherwise seek the service to where it already is.
                        if (fromUser && Audio222414.this.audioService != null) {
                            if (Audio222414.this.isPlayingThisPlaylist()) {
                                Audio222414.this.audioService.seekTo(progress);
                            }

                            Audio222414.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayControls(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the bar and the time at zero after a stop; the view is looked up again if onStop
     * dropped it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Makes the time visible after stopping, since the blinker may stop on a hidden phase.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores saved state, then chooses the playlist source. If the manager
     * is idle and the track list is expandable, a load starts and the list fills when
     * PLAYLIST_LOADED arrives. If the list is not expandable, the playlist is built from resources
     * at once. If the manager is busy, its last playlist is shown. Media volume, ads, rotation and
     * colours follow.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio222414_activity_title);
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            final View musicControls = musicControlsStub.inflate();

            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        final ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);

        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }

        final ImageButton btnNext = (ImageButton) findViewById(R.id.next);

        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        final ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }

        final ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, so
        // notifyDataSetChanged need not relayout the whole screen.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.categoryId == -1) {
            this.categoryId = ColorNames.getDefaultIndex(this);
        }

        boolean needTrackInfo = false;
        // The saved-state bundle, not intent extras; null on a fresh start.
        final Bundle extras = savedInstanceState;

        if (extras != null) {
            this.showingTrackInfo = extras.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.lastBadStreamUrl = extras.getString(STATE_LAST_BAD7_HTML);
            // A lookup that was running when the activity was destroyed comes back as
            // pendingTrack. needTrackInfo then makes the playlist load below use a maximum age of
            // 0.
            this.pendingTrack = extras.getParcelable(STATE_GETTING_TRACK_INFO);

            if (this.pendingTrack != null) {
                needTrackInfo = true;
            }

            this.trackInfoTitle = extras.getString(STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = extras.getString(STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = extras.getString(STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear = extras.getString(STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = extras.getString(STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = extras.getString(STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = extras.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = extras.getString(STATE_STATUS_TEXT);

            if (this.statusText != null) {
                setTitleText(this.statusText);
            }

            this.startProgressWhenReady = extras.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = extras.getBoolean(STATE_NEED_REFRESH_ACTION);
            this.playlistExpandable = extras.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        this.autoPlayPending = false;

        // Starting another load while the manager is loading or expanding would race with the one
        // in flight.
        if (!Audio222414_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio222414_track_types, R.array.Audio222414_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // Accept a saved playlist up to a day old unless track info is being shown
                final long maxAgeMillis = ((!this.showingTrackInfo) && (!needTrackInfo)) ? PLAYLIST_MAX_AGE_MILLIS : 0L;

                startPlaylistLoad(maxAgeMillis);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = PLAYLIST_URI;
                final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio222414_track_files, R.array.Audio222414_track_titles, R.array.Audio222414_track_descriptions, R.array.Audio222414_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.playMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.className = this.getClass().getName();
                this.playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation, the values restored from the bundle are
                // kept.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio222414_track_types, R.array.Audio222414_track_files);
            }
            // The manager's last playlist shows until its broadcast brings the new one, which may
            // have gone out before the receiver is registered in onStart.
            this.playlist = Audio222414_PlaylistManager.getPlaylist();
            refreshList();

            if (Audio222414_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.show(this, contentAdLayout);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Builds the options menu. The share item is pinned to the action bar when showShareAction is
     * set, otherwise removed. The refresh item is kept and remembered only when needRefreshAction
     * is set, and a spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);

            // If we weren't ready on a previous pass, start the progress
            // indicator now if we need to.
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio222414_activity_title);
    }

    /**
     * On return from the write-settings screen, asks the system whether the permission is now held
     * rather than reading resultCode. If it is, the pending request continues with the storage
     * permission step through requestSetSound; otherwise the pending request is cleared.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingSoundType != -1 && this.pendingItemIndex != -1) {
                    requestSetSound(this.pendingSoundType, this.pendingItemIndex);
                }
            } else {
                this.pendingSoundType = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored modes each time the menu
     * opens, so the menu follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu shuffleSubMenu = item.getSubMenu();

            if (shuffleSubMenu != null) {
                final int currentPlayModeId = (loadShuffleMode() == Playlist.PlayMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = shuffleSubMenu.findItem(currentPlayModeId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu repeatSubMenu = item.getSubMenu();

            if (repeatSubMenu != null) {
                final Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                int currentRepeatModeId;

                switch (currentRepeatMode) {
                    case OFF:
                        currentRepeatModeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        currentRepeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        currentRepeatModeId = R.id.repeat_mode_all;
                        break;

                    default:
                        currentRepeatModeId = R.id.repeat_mode_off;
                        break;
                }

                item = repeatSubMenu.findItem(currentRepeatModeId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu items. Share prefers the service's title, skipping the no_track text, plus its
     * link if sharable. Without a service track, it describes our current item and otherwise falls
     * back to the category name. Repeat items act only with a playlist. Refresh saves the list
     * position, then re-expands. Stop sends the service's stop action.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";

                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    final AudioItem currentItem = this.audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isSharableLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else {
                    if (this.playlist != null && this.playlist.currentIndex() != -1) {
                        shareText = describeTrack(this.playlist.currentItem());
                    }
                }

                // Make sure we always have some kind of text to share
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorNames.getName(this, this.categoryId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // If an empty playlist, don't bother doing anything
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                // If an empty playlist, don't bother doing anything
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                // If an empty playlist, don't bother doing anything
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.stop:
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass());
                    startService(intent);
                }

                result = true;
                break;

            // Always answers with a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            default:
                break;
        }

        if (!result) {
            // Resort to default handling
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands our playlist and current index to the service.
     * Previous and next go to the service while it plays this playlist; otherwise they only move
     * our playlist's index and redraw the rows. The shuffle indicator toggles the stored mode, and
     * the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;

                    final Intent intent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());

                    // Without a playlist, the service is asked for track 0.
                    intent.putExtra(EXTRA_TRACK_INDEX, (this.playlist != null) ? this.playlist.currentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getActionRewind(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();

                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getActionSkip(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (loadShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (loadRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
     * ignored.
     */
    @Override
    public void onTrackClick(final int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id names the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. The ringtone entry appears only on devices with a phone radio, and track
     * info only when the item exists. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        // Menu items carry the track position as their item ID
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // If device has a phone service, allow setting as a ringtone
            if (this.ringtoneMenuEnabled) {
                if (hasPhoneService()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the track position. If system settings
     * may be written, groups 1 to 3 go straight to the storage permission step; otherwise they go
     * to the write-settings prompt. The group number is the code requestSetSound expects. Handled
     * groups return true even when their feature is off, so the menu is consumed.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        boolean result = false;

        // An item id of -1 carries no track position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:  // Set Ringtone
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                result = true;
                break;

            case 2:  // Set Notification Sound
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                result = true;
                break;

            case 3:  // Set Alarm Sound
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                result = true;
                break;

            case 4: {  // Share
                if (this.shareMenuEnabled) {
                    Intent intent = null;

                    if (this.playlist != null) {
                        final AudioItem track = this.playlist.getItem(itemId);

                        if (track != null) {
                            String shareText = describeTrack(track);

                            // Make sure we always have some kind of text to share
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ColorNames.getName(this, this.categoryId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                result = true;
            }
            break;

            // pendingTrack must be stored before showDialog, because onPrepareDialog reads it to
            // start the lookup.
            case 6:  // Track info
                if (this.playlist != null) {
                    final AudioItem track = this.playlist.getItem(itemId);

                    if (track != null) {
                        this.pendingTrack = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                result = true;
                break;

            // Download with autoplay. A bound cache service is called directly; otherwise the
            // request goes as a started-service intent. Live streams and non-downloadable items
            // are skipped.
            case 11: { // Download and play
                if (this.playlist != null) {
                    final AudioItem track = this.playlist.getItem(itemId);

                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(track.uri, false, true);
                        } else {
                            final Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra(EXTRA_FROM_URI, track.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, true);
                            startService(intent);
                        }

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            result = true;
            break;

            // Same as group 11, but without autoplay.
            case 12: { // Queue Download
                if (this.playlist != null) {
                    final AudioItem track = this.playlist.getItem(itemId);

                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(track.uri, false, false);
                        } else {
                            final Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra(EXTRA_FROM_URI, track.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
            }
            result = true;
            break;

            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem track = this.playlist.getItem(itemId);

                    if (track != null) {
                        this.cacheService.cancelDownload(track.uri);
                    }
                }
            }
            result = true;
            break;

            case 14:  // Play
                playTrackAt(itemId);
                getEventKey();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Behaves the same as group 14.
            case 15: { // Play one track
                playTrackAt(itemId);
                getEventKey();
                getActivityTitleForAnalytics();
            }
            result = true;
            break;

            // Pause and stop apply only when the service plays this playlist and the position is
            // playable, so they cannot act on playback of another list.
            case 16: { // Pause
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoplay(false);

                    final Intent intent = new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            }
            result = true;
            break;

            case 17: {  // Stop
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoplay(false);

                    final Intent intent = new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            }
            result = true;
            break;

            // If this track is the one playing, Reset rewinds playback to 0 and clears its cached
            // progress. For other tracks only the cached progress is cleared, which needs the
            // cache service. Rows are redrawn only when something changed.
            case 18: {  // Reset
                boolean uiUpdateNeeded = false;

                if (this.audioService != null && this.playlist != null) {
                    final boolean playingThis = this.playlist.matches(this.audioService.getPlaylist());

                    // See if we're resetting the current track or a track other than the playing one
                    if (playingThis && this.playlist.isPlayable(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoplay(false);
                        this.audioService.seekTo(0);

                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getTrackUri(itemId), 0);
                        }

                        uiUpdateNeeded = true;
                    } else {
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getTrackUri(itemId), 0);
                            uiUpdateNeeded = true;
                        }
                    }

                    if (uiUpdateNeeded) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            result = true;
            break;

            // Removes the track's cached copy, either directly or through a started-service
            // intent.
            case 19:  // Delete
                if (this.playlist != null) {
                    final AudioItem track = this.playlist.getItem(itemId);

                    if (track != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(track.uri);
                        } else {
                            final Intent intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra(EXTRA_FROM_URI, track.uri);
                            startService(intent);
                        }
                    }
                }
                result = true;
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Cancelling the lookup keeps its result from reaching a destroyed activity, and the service
     * reference is dropped as well.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingTrack = null;
        this.audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list position every time the screen leaves the foreground and ends any
     * configuration-change mark.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Request codes 1 to 3 are the menu groups passed by requestSetSound, and a grant sets the
     * sound for the pending position. The pending pair is reset afterwards whether the request was
     * granted, denied or unknown.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, and it counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingSoundType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed according to the
     * manager's last status. EXPANDED re-expands, SAVED reloads with a day's maximum age, and
     * other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.resume();

            final PlaylistStatus status = Audio222414_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info lookup, dialog content and menu flags for onCreate. The scroll position is
     * read from the live dialog only while it is shown; otherwise the key is left out and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrack != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, this.pendingTrack);
        }

        outState.putString(STATE_LAST_BAD7_HTML, this.lastBadStreamUrl);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scroller = this.trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, this.startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, this.statusText);
    }

    /**
     * Binds the audio and cache services once, and registers one receiver each for audio,
     * ringtone, playlist and cache broadcasts unless it is already registered. The seek bar is
     * refreshed last.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackSource = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBindingStarted) {
            this.serviceBindingStarted = true;

            final Intent intent = new Intent("com.brarovex.ringtonelucu.terbaru.audio.action.START", null, this, AudioService.class);

            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
            // cacheBound takes bindService's return value, which is true when the bind was
            // accepted, so onStop unbinds even if the connection has not arrived.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        if (this.serviceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brarovex.ringtonelucu.terbaru.broadcast.STATE_CHANGED");

            filter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();

            if (this.serviceReceiver != null) {
                registerReceiver(this.serviceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }

        if (this.cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.STATUS_CHANGE");

            filter.addAction("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.ERROR");
            filter.addAction("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.CANCELLED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(this.cacheReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart. An expandable playlist is saved first unless the manager is already saving
     * or expanding. The audio service is unbound if a bind was started, the receivers are
     * unregistered, and the cache service is unbound. The cached title view and seek bar are
     * dropped so they are found again later, and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio222414_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBindingStarted) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindingStarted = false;
        }

        if (this.serviceReceiver != null) {
            unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.cacheReceiver != null) {
            unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * -1 means the swatch gave no background colour; then only the text colours are applied.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        if (backgroundColor != -1) {
            this.toolbarSwatchColor = backgroundColor;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Creates the two managed dialogs. The track info view is kept in a field so onPrepareDialog
     * and onSaveInstanceState can reach it, and OK or cancel clears showingTrackInfo. Cancelling
     * the progress dialog during a lookup stops the task and removes the dialog, so the next
     * showDialog builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                final LayoutInflater inflater = LayoutInflater.from(this);

                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        Audio222414.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio222414.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                dialog = new ProgressDialog(this);

                final ProgressDialog progress = (ProgressDialog) dialog;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (Audio222414.this.pendingTask != null) {
                            Audio222414.this.pendingTask.cancel(true);
                            Audio222414.this.pendingTask = null;
                            Audio222414.this.pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
                // It was none of our custom dialogs, let the superclass handle it.
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Fills the track info dialog: the title, with a no-title fallback, then the artist, album,
     * year, stream and description sections. Each section is hidden together with its heading and
     * divider when empty. For the progress dialog, it starts the info lookup.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleView.setText(this.trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final View artistHeadline = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeadline != null) {
                            artistHeadline.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null) {
                            artistView.setText(this.trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadline != null) {
                            artistHeadline.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeadline = this.trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeadline != null) {
                            albumHeadline.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null) {
                            albumView.setText(this.trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadline != null) {
                            albumHeadline.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeadline = this.trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeadline != null) {
                            yearHeadline.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null) {
                            yearView.setText(this.trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadline != null) {
                            yearHeadline.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeadline = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadline != null) {
                            shoutcastHeadline.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setText(this.trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadline != null) {
                            shoutcastHeadline.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeadline = this.trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeadline != null) {
                            descriptionHeadline.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setText(this.trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                            if (scroller != null) {
                                // Posted so the scroll happens after layout has measured the
                                // description; scrolling before that would be limited by the old
                                // height.
                                scroller.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroller.scrollTo(0, Audio222414.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadline != null) {
                            descriptionHeadline.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // The lookup starts from onPrepareDialog, so it runs on every showDialog of this id.
            // The stream path queries only when the URI differs from lastBadStreamUrl. Asset tracks
            // open a file descriptor through the asset manager, and other tracks are read by URI.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem thePendingTrack = this.pendingTrack;

                if (thePendingTrack != null) {
                    if (thePendingTrack.trackType.isLiveStream()) {
                        if (isNotLastBadStream(thePendingTrack.uri)) {
                            this.pendingTrack = thePendingTrack;

                            final ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio222414_TrackInfoResultListener(this, thePendingTrack));

                            this.pendingTask = task;
                            // The task gets the stream URI, and its result listener holds this
                            // activity and the track.
                            task.execute(new String[]{thePendingTrack.uri});
                        } else {
                            // A stream already known to be bad: show the basic info without asking again
                            this.showTrackInfo(thePendingTrack, ShoutcastInfo.empty());
                        }
                    } else {
                        this.pendingTrack = thePendingTrack;

                        final TrackInfoListener listener = new Audio222414_TrackInfoLoadedListener(this, thePendingTrack);

                        // Assets are opened through the asset manager, other files by URI
                        if (thePendingTrack.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(listener);

                            this.pendingTask = task;

                            try {
                                final String fileName = thePendingTrack.uri;
                                final String folder = this.playlist != null ? this.playlist.folder : null;
                                // Example: folder ringtones and file a.mp3 open ringtones/a.mp3; a
                                // null or empty folder opens a.mp3 alone.
                                final String name = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;

                                // openFd throws IOException when the asset is missing or stored
                                // compressed.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                            } catch (final IOException ioe) {
                                ioe.printStackTrace();
                                this.pendingTask = null;
                                this.pendingTrack = null;

                                if (this.handler != null) {
                                    // Posted rather than run inline so it runs after this prepare
                                    // pass returns; it also removes the progress dialog.
                                    this.handler.post(new Audio222414_TrackInfoPendingRunnable(this, thePendingTrack));
                                }
                            }
                        } else {
                            final FileMetadataTask task = new FileMetadataTask(listener);

                            this.pendingTask = task;
                            task.execute(new String[]{thePendingTrack.uri});
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio222414.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the playlist against the cache in the background. Cached items whose caching is off
     * or whose file is gone are marked unavailable. Queued items are downloaded when auto-download
     * is on. PLAYING or STREAMING marks on items other than the one playing here become STOPPED,
     * and the playing item gets STREAMING, PLAYING or PAUSED. Without an audio service, only
     * availability is checked. onPostExecute redraws the rows only if a mark changed.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio222414 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean updateUI = false;

            if (this.activity.playlist != null && this.activity.cacheService != null) {
                final boolean doCache = CachePolicy.isCachingEnabled();
                final boolean doDownload = CachePolicy.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    final boolean playingThis = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared with
                    // AudioItem.empty(), so isSelected depends on that comparison.
                    AudioItem playingItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();

                    // isCancelled is checked for each item, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {
                            final String link = item.uri;
                            final boolean isSelected = item.isSameItem(playingItem);

                            if (this.activity.cacheService.containsItem(link)) {
                                final CacheItem cachedItem = this.activity.cacheService.getItem(link);

                                if (cachedItem.available) {
                                    boolean keepItemCached = doCache;

                                    if (keepItemCached && this.activity.cacheService != null) {
                                        // An item stays cached only when caching is enabled and a
                                        // file exists at the service's path for its link.
                                        keepItemCached = link != null && link.length() > 0 && (new File(this.activity.cacheService.getFilePath(link))).exists();
                                    }

                                    // Drop items that may no longer be kept in the cache
                                    if (!keepItemCached) {
                                        this.activity.cacheService.setAvailable(link, false);
                                        updateUI = true;
                                    }
                                }

                                final CacheItem.CacheState cacheState = cachedItem.state;

                                // Auto-download starts queued items that can be downloaded and are
                                // not live streams.
                                if (doDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        final boolean needCache = !item.trackType.isLiveStream();

                                        if (needCache) {
                                            this.activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThis || !isSelected) {
                                        this.activity.cacheService.setStatus(link, CacheItem.CacheState.STOPPED);
                                        updateUI = true;
                                    }
                                }
                            }

                            // Mark playing/paused states.
                            if (playingThis && isSelected) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(link, CacheItem.CacheState.STREAMING);
                                        updateUI = true;
                                    } else {
                                        this.activity.cacheService.setStatus(link, CacheItem.CacheState.PLAYING);
                                        updateUI = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(link, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                } else {
                    final int count = this.activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {
                            final String link = item.uri;

                            if (this.activity.cacheService.containsItem(link)) {
                                final CacheItem cachedItem = this.activity.cacheService.getItem(link);

                                if (cachedItem.available) {
                                    boolean keepItemCached = doCache;

                                    if (keepItemCached && this.activity.cacheService != null) {
                                        keepItemCached = link != null && link.length() > 0 && (new File(this.activity.cacheService.getFilePath(link))).exists();
                                    }

                                    if (!keepItemCached) {
                                        this.activity.cacheService.setAvailable(link, false);
                                        updateUI = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return updateUI;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean boolResult = (Boolean) result;

            // A cancelled task does not redraw, even if marks changed.
            if (!isCancelled() && boolResult.booleanValue()) {
                if (this.activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates this screen from audio service broadcasts, ignoring all of them unless the service
     * plays this playlist. State changes drive the controls, blinking and title; position changes
     * move the bar; text changes set the title; and errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean isPlayingThis = isPlayingThisPlaylist();

            if (isPlayingThis) {
                if ("com.brarovex.ringtonelucu.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                    final String status = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.STATE");

                    // The STATE extra must hold a PlaybackState name; valueOf throws on null or
                    // any other string.
                    switch (AudioService.PlaybackState.valueOf(status)) {
                        case Stopped:
                            // Stopped: the bar goes to zero, play is shown, blinking stops, and
                            // the title is cleared unless it already reads no_track.
                            resetSeekBar();
                            updatePlayControls(false);
                            stopBlinking();

                            if (Audio222414.this.statusText != null && !Audio222414.this.statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;

                        // Preparing: the title comes from the service, pause is shown, and the
                        // position shows zero until playback starts.
                        case Preparing:
                            if (Audio222414.this.audioService != null) {
                                setTitleText(Audio222414.this.audioService.getTitle());
                            }

                            updatePlayControls(true);
                            stopBlinking();

                            if (Audio222414.this.seekBar != null) {
                                Audio222414.this.seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        // Playing: updateSeekBar also restarts progressUpdater, which stopped when
                        // playback paused.
                        case Playing:
                            updateSeekBar();
                            updatePlayControls(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayControls(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    final RecyclerView.Adapter adapter = Audio222414.this.recyclerView.getAdapter();

                    if (adapter != null) {
                        // Need to update all rows since only the one with the change tries to refresh itself
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.brarovex.ringtonelucu.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio222414.this.seekBar != null) {
                        // A missing extra reads as 0.
                        final int seekPosition = intent.getIntExtra("com.brarovex.ringtonelucu.terbaru.extra.SEEK_POSITION", 0);

                        Audio222414.this.seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.brarovex.ringtonelucu.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.NOW_PLAYING_TEXT");

                    // Empty or missing text shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // Clear the title while playback is stopped
                        if (Audio222414.this.audioService != null && Audio222414.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (Audio222414.this.statusText != null && !Audio222414.this.statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTitleText(nowPlayingText);
                } else if ("com.brarovex.ringtonelucu.terbaru.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.brarovex.ringtonelucu.terbaru.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED replace the playlist with the manager's, apply
     * the stored modes, carry the service's place over and redraw; the list is handed to the
     * service when the service had none or had ours. NOT_LOADED starts an expansion, and ERROR
     * hides the spinner for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, because matches compares against the
                // old one.
                boolean shareServicePlaylist = false;

                if (Audio222414.this.audioService != null) {
                    final Playlist servicePlaylist = Audio222414.this.audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.matches(Audio222414.this.playlist)) {
                        shareServicePlaylist = true;
                    }
                }

                final Playlist.RepeatMode repeatMode = Audio222414.this.loadRepeatMode();
                final Playlist.PlayMode shuffleMode = Audio222414.this.loadShuffleMode();
                final Playlist tempPlaylist = Audio222414_PlaylistManager.getPlaylist();

                // If we somehow got nothing, don't replace the current playlist
                if (tempPlaylist != null) {
                    Audio222414.this.playlist = tempPlaylist;
                    Audio222414.this.playlist.repeatMode = repeatMode;
                    Audio222414.this.playlist.playMode = shuffleMode;

                    updateServicePlaylist(Audio222414.this.playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded list is written back through the manager with the stored modes
                    // applied.
                    savePlaylist();

                    if (shareServicePlaylist) {
                        // audioService is non-null here, since shareServicePlaylist is only set
                        // when the service exists.
                        Audio222414.this.audioService.setPlaylist(Audio222414.this.playlist);
                        Audio222414.this.audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A paused service resumes the blinking cue on the freshly drawn controls.
                    if (Audio222414.this.audioService != null && isPlayingThisPlaylist()
                            && Audio222414.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // It wasn't there, so go expand the original playlist.
                expandPlaylist();
            } else if ("com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED, except that no save is sent here and the spinner is hidden
                // whether or not a playlist came.
                boolean shareServicePlaylist = false;

                if (Audio222414.this.audioService != null) {
                    final Playlist servicePlaylist = Audio222414.this.audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.matches(Audio222414.this.playlist)) {
                        shareServicePlaylist = true;
                    }
                }

                final Playlist.RepeatMode repeatMode = Audio222414.this.loadRepeatMode();
                final Playlist.PlayMode shuffleMode = Audio222414.this.loadShuffleMode();
                final Playlist tempPlaylist = Audio222414_PlaylistManager.getPlaylist();

                if (tempPlaylist != null) {
                    Audio222414.this.playlist = tempPlaylist;
                    Audio222414.this.playlist.repeatMode = repeatMode;
                    Audio222414.this.playlist.playMode = shuffleMode;

                    updateServicePlaylist(Audio222414.this.playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (shareServicePlaylist) {
                        Audio222414.this.audioService.setPlaylist(Audio222414.this.playlist);
                        Audio222414.this.audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // We just saved the playlist; no need for action
            } else if ("com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name, and valueOf throws on anything
                // else. Only ERROR_EXPANDING hides the spinner.
                final String statusCode = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.STATUS");

                if (statusCode != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}

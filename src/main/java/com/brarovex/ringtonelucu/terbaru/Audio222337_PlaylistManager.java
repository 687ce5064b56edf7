/*
 * A background IntentService that loads, expands and saves a Playlist on its worker thread, one
 * request at a time, and reports each outcome with a broadcast. Progress goes into the status
 * field and is copied into private SharedPreferences under "STATUS", so the static helpers can
 * read it from any ContextWrapper. The loaded or expanded playlist sits in a static field. EXPAND
 * builds from that field and SAVE writes it out, so a LOAD or setCurrentPlaylist must come first.
 * CANCEL is handled in onStartCommand, which sets a flag, cancels the active store and builder,
 * and stops the service.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio222337_PlaylistManager
extends IntentService {
    /**
     * The store for the latest load or save, replaced by each one. onDestroy and onStartCommand
     * read it from the main thread to cancel it while the worker thread uses it, hence volatile.
     */
    private volatile Playlist.FileStore loader;
    /**
     * Set only by EXPAND and never cleared, so later requests and the cancel paths still see the
     * builder from the last expand.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static, so it outlives each service instance and is shared with other classes in the package
     * through the getter and setter below.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never reset in this instance. The LOAD and EXPAND
     * paths check it.
     */
    private volatile boolean cancelled;

    public Audio222337_PlaylistManager() {
        super("Audio222337_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when there are no preferences or no STATUS key. Otherwise Enum.valueOf
     * parses the stored name and throws IllegalArgumentException if it matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus;
        block3 : {
            playlistStatus = PlaylistStatus.UNKNOWN;
            SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager", Context.MODE_PRIVATE);
            if (sharedPreferences == null) break block3;
            if (!sharedPreferences.contains("STATUS")) break block3;
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio222337_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A stored EXPANDING makes this, isExpanding and isSavingOrExpanding all true at once.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio222337_PlaylistManager.readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio222337_PlaylistManager.readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Carries the current status name, so callers set the failure status before calling this. The
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    /**
     * Returns null on a missing file, an I/O error, cancellation, failure or a stale file, and
     * status records why. If the store is cancelled without throwing, status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.FileStore();
        if (this.loader != null) {
            try {
                long startMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // startMillis is taken before load runs, so the time spent reading does not
                    // count toward the age. With the default one-day limit of 86400000 ms, a file
                    // stamped 90000000 ms before the start gives age 90000000 > 86400000, which is
                    // STALE.
                    long ageMillis = startMillis - this.loader.timestamp;
                    // a positive max age rejects files that are too old or dated in the future
                    if (maxAgeMillisecs > 0L && (ageMillis < 0L || ageMillis > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fileNotFoundException) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is wrapped in a new store that replaces loader, so a
     * CANCEL during the save reaches it. On success the status becomes SAVED and PLAYLIST_SAVED
     * carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.FileStore(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(intent);
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set before the write. commit() writes synchronously, so readStatus in other
     * components sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancels the store only while it is reading or writing, and never when the status is
        // SAVING, so a save in progress is left to finish. The builder is cancelled only while
        // pending or running.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !this.loader.isReading() && !this.loader.isWriting())) {
            this.loader.state = Playlist.FileStore.State.CANCELLED;
        }
        if (!(this.builder == null || !this.builder.isPending() && !this.builder.isRunning())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, which handles queued intents one by one in
        // arrival order.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME");
            // 86400000 ms is 24 × 60 × 60 × 1000, one day. The caller may pass zero or a negative
            // value to skip the age check.
            long maxAgeMillisecs = intent.getLongExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
            if ("".equals(filename) || filename == null) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            } else {
                Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loading finishes and wins over the result. A
                // playlist read despite a CANCEL is dropped, and CANCELLED_LOADING is broadcast.
                if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.builder != null && this.builder.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedBroadcast = new Intent();
                        loadedBroadcast.setAction("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedBroadcast.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // see the new playlist. The status stays FRESH from loadPlaylist.
                        currentPlaylist = playlist;
                        loadedBroadcast.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(loadedBroadcast);
                    }
                } else {
                    // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedBroadcast.addCategory("android.intent.category.DEFAULT");
                    notLoadedBroadcast.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedBroadcast.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(notLoadedBroadcast);
                }
            }
        } else if ("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.action.EXPAND".equals(action)) {
            boolean saveAfterExpanding = false;
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the shared playlist. If none is loaded yet, the else
            // branch at the end reports ERROR_EXPANDING with no extras.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                // Each of the four resource ids defaults to 0 when missing. getStringArray throws
                // Resources.NotFoundException for an id it cannot resolve, so callers supply all
                // four.
                int filesResId = intent.getIntExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME");
                // saveAfterExpanding is true only when the flag extra is true and the filename is
                // not "". A null filename still sets it, and savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!("".equals(filename) || !intent.getBooleanExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                    saveAfterExpanding = true;
                }
                Playlist expandedPlaylist = null;
                // A CANCEL that arrived before building reports CANCELLED_EXPANDING with the id
                // and returns before any builder is made.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // A new builder keeps the id and name, copies description, author,
                        // category and version, then adds tracks from the four resource arrays.
                        this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (this.builder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder playlistBuilder = this.builder;
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.author = playlist.author;
                            playlistBuilder.category = playlist.category;
                            playlistBuilder.version = playlist.version;
                            expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A builder cancelled during addTracks or build wins over any result it produced.
                if (this.builder != null && this.builder.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent expandedBroadcast = new Intent();
                        expandedBroadcast.setAction("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedBroadcast.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the shared one before the broadcast and
                        // before any save. The status then moves EXPANDED to SAVING to SAVED or
                        // ERROR_SAVING.
                        currentPlaylist = expandedPlaylist;
                        expandedBroadcast.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.sendBroadcast(expandedBroadcast);
                    }
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        } else if ("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again on valid input, or ERROR_SAVING when no playlist is
            // loaded or the filename is missing.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME"));
        } else if ("com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.action.CANCEL".equals(action)) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel requests are handled immediately instead of being queued behind running work
        if (intent != null && "com.brarovex.ringtonelucu.terbaru.Audio222337.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // This runs on the main thread while the worker may be busy, so it only sets volatile
            // state that the worker checks after loading or building.
            this.cancelled = true;
            if (this.loader != null) {
                // Sets the store state directly. The load path then sees isCancelled() and reports
                // CANCELLED_LOADING.
                this.loader.state = Playlist.FileStore.State.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still passed to super, so it may also reach the empty CANCEL branch
        // in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}

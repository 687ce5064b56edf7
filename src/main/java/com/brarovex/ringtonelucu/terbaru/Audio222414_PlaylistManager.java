/*
 * Runs playlist loading, expansion and saving on the background worker of an IntentService, one
 * queued intent at a time. Each step records its outcome as a PlaylistStatus, both in a field and
 * in private SharedPreferences, so other components can poll it through the static readers. A
 * loaded or expanded playlist is kept in a static field that EXPAND and SAVE later read, and every
 * outcome is announced by a broadcast carrying a filename, playlist id or status. Cancel intents
 * are handled in onStartCommand, which flags the current store and builder so the worker can
 * notice.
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

public class Audio222414_PlaylistManager extends IntentService {
    
    static final String ACTION_LOAD = "com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager.action.CANCEL";
    
    static final String EXTRA_FILENAME = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // One day.
    static final long DEFAULT_TTL_MS = 86400000L;
    
    static final String BROADCAST_PLAYLIST_LOADED = "com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager.broadcast.ERROR";
    
    static final String BROADCAST_EXTRA_BASE = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.";
    static final String BROADCAST_EXTRA_STATUS = BROADCAST_EXTRA_BASE + "STATUS";
    static final String BROADCAST_EXTRA_FILENAME = BROADCAST_EXTRA_BASE + "FILENAME";
    static final String BROADCAST_EXTRA_PLAYLIST_ID = BROADCAST_EXTRA_BASE + "PLAYLIST_ID";
    
    static final String SHARED_PREFS_FILENAME = "com.brarovex.ringtonelucu.terbaru.Audio222414.PlaylistManager";
    static final String SHARED_PREF_STATUS = "STATUS";
    
    /**
     * Set only by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing in this class clears it for the life of the instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for every load or save, and kept in a field so onStartCommand and onDestroy can
     * mark the operation in progress as CANCELLED.
     */
    private volatile Playlist.FileStore playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives the service instance; it holds the last loaded or expanded playlist
     * and is the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    static Playlist getPlaylist() {
        return currentPlaylist;
    }
    
    static void setPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    public Audio222414_PlaylistManager() {
	super("Audio222414_PlaylistManager");
    }
    
    static PlaylistStatus readStatus(final ContextWrapper context) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
	if ((prefs != null) && prefs.contains(SHARED_PREF_STATUS))
	    status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	return status;
    }
    
    static boolean isExpanding(final ContextWrapper context) {
	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * These helpers read the persisted status, not the field, so they reflect the last writeStatus
     * even after the service has been destroyed.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
	final PlaylistStatus status = readStatus(context);
	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
	final PlaylistStatus status = readStatus(context);
	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
	// While saving, an in-flight write is left to finish; for any other status a reading or
	// writing store is cancelled. The builder is cancelled whatever the status.
	if (status != PlaylistStatus.SAVING) {
	    if ((playlistFile != null) && (playlistFile.isReading() || playlistFile.isWriting()))
		playlistFile.state = Playlist.FileStore.State.CANCELLED;
	}
	if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
	    playlistExpander.cancel();
	}
	
	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
	if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_LOAD.equals(action)) {
		// Written before any work, so isLoadingOrExpanding reports true for the whole load.
		writeStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Defaults to one day when absent; a value of 0 or less turns off the age check in
		// loadPlaylist.
		final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_TTL_MS);
		if ((filename != null) && !"".equals(filename)) {
		    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMS);
		    // Cancellation is checked before the result, so a playlist that finished loading just
		    // as a cancel arrived still reports CANCELLED_LOADING and is not published.
		    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled())
			|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
			writeStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		    } else if (loadedPlaylist != null) {
			if (loadedPlaylist != null) {
			    final Intent loadedIntent = new Intent();
			    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    // Published before sendBroadcast, so receivers that call getPlaylist see the new
			    // playlist.
			    setPlaylist(loadedPlaylist);
			    loadedIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
			    sendBroadcast(loadedIntent);
			}
		    } else {
			// loadPlaylist returned null, and the status it wrote (STALE, NOT_FOUND or
			// ERROR_LOADING) travels in the STATUS extra.
			final Intent notLoadedIntent = new Intent();
			notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			notLoadedIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
			notLoadedIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
			sendBroadcast(notLoadedIntent);
		    }
		} else {
		    // Indicate that filename was not specified...
		    writeStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		}
	    } else if (ACTION_EXPAND.equals(action)) {
		writeStatus(PlaylistStatus.EXPANDING);
		final Playlist playlist = getPlaylist();
		if (playlist != null) {
		    final String playlistId = playlist.id;
		    // All four ids default to 0 when absent; each must name a string-array resource for
		    // getStringArray below to succeed.
		    final int fileNamesStrArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    final int titlesStrArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    final int descriptionsStrArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    final int trackTypesStrArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
		    // Only an empty filename is excluded here; a missing (null) filename still passes, and
		    // savePlaylist then rejects it with ERROR_SAVING.
		    final boolean saveAfterExpanding = !"".equals(playlistFilename) &&
			    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    Playlist expandedPlaylist = null;
		    // A cancel that has already arrived ends the request with CANCELLED_EXPANDING before
		    // any resources are read.
		    if (cancelled) { 
			writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			return;
		    } else if (playlist != null) {
			final Resources res = getResources();
			if (res != null) {
			    // Stored in the field so a cancel from onStartCommand or onDestroy can stop it
			    // while addTracks and build run.
			    playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
			    if (playlistExpander != null) {
				final String[] fileNames = res.getStringArray(fileNamesStrArrayResId);
				final String[] titles = res.getStringArray(titlesStrArrayResId);
				final String[] descriptions = res.getStringArray(descriptionsStrArrayResId);
				final String[] trackTypes = res.getStringArray(trackTypesStrArrayResId);
				// Copies the source playlist's metadata onto the builder; the tracks come only
				// from the resource arrays.
				playlistExpander.description = playlist.description;
				playlistExpander.category = playlist.category;
				playlistExpander.author = playlist.author;
				playlistExpander.version = playlist.version;
				expandedPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
			    }
			}
		    }
		    // A cancelled build takes precedence, even if build returned a playlist.
		    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
			writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		    } else if (expandedPlaylist != null) {
			writeStatus(PlaylistStatus.EXPANDED);
			if (expandedPlaylist != null) {
			    final Intent expandedIntent = new Intent();
			    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    setPlaylist(expandedPlaylist);
			    expandedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    sendBroadcast(expandedIntent);
			}
			// Runs after the EXPANDED broadcast, so the status moves EXPANDED, then SAVING, then
			// SAVED or ERROR_SAVING.
			if (saveAfterExpanding)
			    savePlaylist(expandedPlaylist, playlistFilename);
		    } else {
			writeStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		    }
		} else {
		    writeStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    } else if (ACTION_SAVE.equals(action)) {
		// Saves whatever playlist is current; with none set, savePlaylist writes ERROR_SAVING and
		// broadcasts an error.
		writeStatus(PlaylistStatus.SAVING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		savePlaylist(getPlaylist(), filename);
	    } else if (ACTION_CANCEL.equals(action)) {
		// Do nothing.
	    }
	}
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
	// onStartCommand runs on the main thread even while onHandleIntent is busy on the worker, so
	// cancelling here takes effect at once instead of waiting behind the running intent. The
	// cancel intent still goes to super and is queued, where onHandleIntent ignores it.
	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
	    cancelled = true;
	    if (playlistFile != null)
		playlistFile.state = Playlist.FileStore.State.CANCELLED;
	    if (playlistExpander != null)
		playlistExpander.cancel();
	    stopSelf();
	}
	return super.onStartCommand(intent, flags, startId);
    }
    
    private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
	Playlist playlist = null;
	playlistFile = new Playlist.FileStore();
	if (playlistFile != null) {
	    try {
		// The clock is read before loading, so time spent reading the file does not count toward
		// the playlist's age.
		final long time = System.currentTimeMillis();
		playlistFile.load(this, filename);
		if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
		    // Example: timestamp 1,000, time 90,000,000 and maxAgeMS 86,400,000 give age
		    // 89,999,000, which is over the limit, so the status is STALE and null is returned. A
		    // negative age, meaning a timestamp later than now, is also stale.
		    final long ageMS = time - playlistFile.timestamp;
		    if ((maxAgeMS > 0) && ((ageMS < 0) || (ageMS > maxAgeMS))) {
			writeStatus(PlaylistStatus.STALE);
		    } else {
			playlist = playlistFile.getPlaylist(this);
			writeStatus(PlaylistStatus.FRESH);
		    }
		} else if (playlistFile.hasFailed()) {
		    writeStatus(PlaylistStatus.ERROR_LOADING);
		}
	    } catch (FileNotFoundException e) {
		// FileNotFoundException extends IOException, so it must be caught first to get NOT_FOUND
		// instead of ERROR_LOADING.
		writeStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
		e.printStackTrace();
		writeStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	return playlist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
	    writeStatus(PlaylistStatus.SAVING);
	    // Replaces any store left from a load; onDestroy does not cancel it while the status is
	    // SAVING.
	    playlistFile = new Playlist.FileStore(playlist);
	    if (playlistFile != null) {
		try {
		    playlistFile.save(this, filename);
		    writeStatus(PlaylistStatus.SAVED);
		    final Intent intent = new Intent();
		    intent.setAction(BROADCAST_PLAYLIST_SAVED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		    sendBroadcast(intent);
		    // Returning here skips the shared error path below, which is reached by a null
		    // playlist, a null or empty filename, or an IOException.
		    return;
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	}
	// Nothing to save, no filename, or saving failed.
	writeStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
    }
    
    private void writeStatus(final PlaylistStatus status) {
	// The field is set first because broadcastError reads it for the STATUS extra; commit writes
	// synchronously, so readStatus sees the new value as soon as this returns.
	this.status = status;
	final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(final String filename, final String playlistId) {
	final Intent intent = new Intent();
	intent.setAction(BROADCAST_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	// Carries the latest status written by writeStatus, which tells receivers why the step failed
	// or was cancelled.
	intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
	if (filename != null)
	    intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
	if (playlistId != null)
	    intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
	sendBroadcast(intent);
    }
}

/*
 * Background service that loads, expands and saves a playlist, handling one intent at a time on
 * its worker thread. onHandleIntent picks a path by action. Load reads a file through
 * Playlist.FileStore and checks its age. Expand rebuilds the static cached playlist from
 * string-array resources with a PlaylistBuilder, and can then save it. Save writes the cached
 * playlist. Every step records a PlaylistStatus both in a field and in SharedPreferences, so other
 * components can query it through the static helpers, and results go out as broadcasts. Cancel
 * requests arrive through onStartCommand on the main thread and stop the active store or builder.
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

/*
 * A service for loading/saving a playlist from/to a file on the device,
 * and for expanding the playlist in the background.
 */
public class Audio222367_PlaylistManager extends IntentService {
	/**
	 * Intent actions accepted by onHandleIntent; CANCEL is acted on only in onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager.action.CANCEL";
	/**
	 * Extra keys read from incoming intents or attached to outgoing broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Broadcast actions sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED carry the status name
	 * under EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager.broadcast.ERROR";

	/**
	 * Preferences file holding the last status name, so other components can read it without
	 * binding to the service.
	 */
	private static final String SHARED_PREFS_NAME = "com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.FileStore fileStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Only ever set to true, so once a cancel arrives it holds for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The current playlist, shared across service instances.
	private static Playlist cachedPlaylist;

	/**
	 * The name passed to IntentService labels its worker thread.
	 */
	public Audio222367_PlaylistManager() {
		super("Audio222367_PlaylistManager");
	}

	/**
	 * Static so the playlist outlives a single service instance and other classes can read what
	 * the last load or expand produced.
	 */
	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}

	/**
	 * Returns null unless the file loads uncancelled and is fresh. The status is left as FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING, or unchanged if the load was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
    	fileStore = new Playlist.FileStore();
    	if (fileStore != null) {
    		try {
    			// The time is taken before loading, so time spent reading the file does not count
    			// toward its age.
    			long now = System.currentTimeMillis();
    			fileStore.load(this, filename);
    			if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
    				long fileAgeMillis = now - fileStore.timestamp;
    				// A non-positive maximum turns off the age check. With the default of
    				// 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE. A negative age,
    				// meaning the stamp is after now, is also STALE.
    				if ((maxAgeMillis <= 0) || ((fileAgeMillis >= 0) && (fileAgeMillis <= maxAgeMillis))) {
    					playlist = fileStore.getPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    				}
    				else {
    					setStatus(PlaylistStatus.STALE);
    				}
    			} else if (fileStore.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
  		    }
    		catch (FileNotFoundException e) {
  		    	setStatus(PlaylistStatus.NOT_FOUND);
    		}
  		    catch (IOException e) {
  		    	e.printStackTrace();
  		    	setStatus(PlaylistStatus.ERROR_LOADING);
  		    }
    	}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf expects a name exactly as written
	 * by setStatus, which stores status.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String prefValue;
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(PREF_STATUS)) {
			prefValue = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(prefValue);
		}
		return status;
	}

	static void setCachedPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}

	/**
	 * Sets SAVING and then SAVED, broadcasting the filename on success. A null playlist, a null or
	 * empty filename, or an IOException ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savingError = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.FileStore(playlist);
			if (fileStore != null) {
	    		try {
	    			fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
	    		} catch (IOException e) {
	    			savingError = true;
	    			e.printStackTrace();
	    		}
			}
		}
		else {
			savingError = true;
		}
		
		// Status is set before broadcasting because broadcastError copies the current status into
		// the intent.
		if (savingError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so the static query helpers see the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are attached only when non-null, so receivers must allow for either
	 * to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read only the persisted value, which stays in preferences after the service
	 * stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus prefStatus = getStatus(context);
		return (prefStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus prefStatus = getStatus(context);
		return (prefStatus == PlaylistStatus.LOADING) ||
				(prefStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus prefStatus = getStatus(context);
		return (prefStatus == PlaylistStatus.SAVING) ||
				(prefStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A store that is saving is left alone so that a write in progress finishes. A reading or
	 * writing store is marked cancelled, and a pending or running builder is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (!(status == PlaylistStatus.SAVING)) {
        	if (fileStore != null) {
                if (fileStore.isReading() || fileStore.isWriting()) {
                    fileStore.state = Playlist.FileStore.State.CANCELLED;
                }
        	}
		}
    	if ((playlistBuilder != null) && (playlistBuilder.isPending() ||
        		playlistBuilder.isRunning())) {
    		playlistBuilder.cancel();
    	}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						(24 * 60 * 60 * 1000));

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// The cancellation checks come before the result check, so a cancel reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if ((fileStore != null) && fileStore.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Notify interested parties that the playlist has
						// been loaded and is ready for use.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The cache is updated before broadcasting, so receivers calling
						// getCachedPlaylist get the new playlist.
						cachedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Stays empty unless a cached source playlist exists; it is used in the error
				// broadcasts below.
				String playlistId = "";
				Playlist srcPlaylist = Audio222367_PlaylistManager.getCachedPlaylist();
				if (srcPlaylist != null) {
					playlistId = srcPlaylist.id;
					// All four resource ids must name string arrays, because getStringArray is
					// called on each of them.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					boolean saveAfterExpanding = false;
					// Only a non-empty filename enables saving. A null filename passes this check,
					// and savePlaylist then rejects it with ERROR_SAVING.
					if (!("".equals(filename))) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					}
					else if (srcPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is kept in the field so onStartCommand or onDestroy can
							// cancel it while addTracks runs.
							playlistBuilder = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.name);
							if (playlistBuilder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the source metadata so the expanded playlist keeps the
								// same id, name, description, category, author and version.
								Playlist.PlaylistBuilder builder = playlistBuilder;
								builder.description = srcPlaylist.description;
								builder.category = srcPlaylist.category;
								builder.author = srcPlaylist.author;
								builder.version = srcPlaylist.version;
								expandedPlaylist = builder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					// A cancelled builder wins over any result it returned.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is replaced before the broadcast, so receivers read the
							// expanded playlist by the id they are sent.
							cachedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
						// before SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Without a cached source there is nothing to expand, so neither a filename
					// nor an id is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if its checks fail.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(cachedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the cancel reaches a load or
		// expand that is already running. The CANCEL intent still goes to super and is queued, and
		// onHandleIntent ignores it when its turn comes.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
            if (fileStore != null) {
            	fileStore.state = Playlist.FileStore.State.CANCELLED;
            }
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			// Stopping the service triggers onDestroy, which repeats the store and builder
			// cancellation for any work still in progress.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

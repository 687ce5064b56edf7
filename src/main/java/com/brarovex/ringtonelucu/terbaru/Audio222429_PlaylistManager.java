package com.brarovex.ringtonelucu.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand(). The last status is persisted so any component can query it through
 * readStatus().
 */
public class Audio222429_PlaylistManager extends IntentService {

	private static final String BROADCAST_BASE_ACTION = "com.brarovex.ringtonelucu.terbaru.";
	/**
	 * LOG_TAG is part of every action, extra and SharedPreferences name, so renaming it renames
	 * all of those keys. EXTRA_FILENAME and BROADCAST_EXTRA_FILENAME resolve to the same string,
	 * so either constant reads the other's value.
	 */
	private static final String LOG_TAG = "PlaylistManager";

	/**
	 * @see PlaylistStatus
	 */
	public static final String BROADCAST_EXTRA_STATUS
			= BROADCAST_BASE_ACTION + LOG_TAG + ".extra.STATUS";

	/**
	 * The filename of the playlist the broadcast refers to.
	 */
	public static final String BROADCAST_EXTRA_FILENAME
			= BROADCAST_BASE_ACTION + LOG_TAG + ".extra.FILENAME";

	/**
	 * @see Playlist#id
	 */
	public static final String BROADCAST_EXTRA_PLAYLIST_ID
			= BROADCAST_BASE_ACTION + LOG_TAG + ".extra.PLAYLIST_ID";

	/**
	 * The expanded playlist has been saved to a file.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED
			= BROADCAST_BASE_ACTION + "Audio222429." + LOG_TAG + ".broadcast.PLAYLIST_SAVED";

	/**
	 * The PlaylistManager has finished expanding.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED
			= BROADCAST_BASE_ACTION + "Audio222429." + LOG_TAG + ".broadcast.PLAYLIST_EXPANDED";

	/**
	 * The PlaylistManager has finished loading and is broadcasting the loaded playlist.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED
			= BROADCAST_BASE_ACTION + "Audio222429." + LOG_TAG + ".broadcast.PLAYLIST_LOADED";


	/**
	 * The PlaylistManager failed to load a playlist.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
			= BROADCAST_BASE_ACTION + "Audio222429." + LOG_TAG + ".broadcast.PLAYLIST_NOT_LOADED";


	/**
	 * The PlaylistManager encountered an error or was cancelled.
	 */
	public static final String BROADCAST_ERROR
			= BROADCAST_BASE_ACTION + "Audio222429." + LOG_TAG + ".broadcast.ERROR";

	/**
	 * Deserialize a playlist from the file given in {@link #EXTRA_FILENAME}.
	 */
	public static final String ACTION_LOAD
			= BROADCAST_BASE_ACTION + "Audio222429." + LOG_TAG + ".action.LOAD";

	/**
	 * Maximum age in milliseconds past which a stored playlist is considered stale.
	 * Defaults to one day; a value of zero or less disables the check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS
			= BROADCAST_BASE_ACTION + LOG_TAG + ".extra.MAX_AGE_MILLISECS";

	/**
	 * Expand the current playlist with the tracks from the string array resources given in
	 * the intent, and optionally save it afterwards.
	 */
	public static final String ACTION_EXPAND
			= BROADCAST_BASE_ACTION + "Audio222429." + LOG_TAG + ".action.EXPAND";

	/**
	 * Save the current playlist to the file given in {@link #EXTRA_FILENAME}.
	 */
	public static final String ACTION_SAVE
			= BROADCAST_BASE_ACTION + "Audio222429." + LOG_TAG + ".action.SAVE";

	/**
	 * Cancel the running operation.
	 */
	public static final String ACTION_CANCEL
			= BROADCAST_BASE_ACTION + "Audio222429." + LOG_TAG + ".action.CANCEL";

	/**
	 * The playlist filename to load from or save to.
	 */
	public static final String EXTRA_FILENAME
			= BROADCAST_BASE_ACTION + LOG_TAG + ".extra.FILENAME";

	/**
	 * Whether the expanded playlist should be saved under {@link #EXTRA_FILENAME}.
	 * Passed with the intent for the ACTION_EXPAND action.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING
			= BROADCAST_BASE_ACTION + LOG_TAG + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * Required string array resource extra to include in the intent.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID
			= BROADCAST_BASE_ACTION + LOG_TAG + ".extra.DESCRIPTIONS_RES_ID";

	/**
	 * Required string array resource extra to include in the intent.
	 */
	public static final String EXTRA_FILES_RES_ID
			= BROADCAST_BASE_ACTION + LOG_TAG + ".extra.FILES_RES_ID";

	/**
	 * Required string array resource extra to include in the intent.
	 */
	public static final String EXTRA_TITLES_RES_ID
			= BROADCAST_BASE_ACTION + LOG_TAG + ".extra.TITLES_RES_ID";

	/**
	 * Required string array resource extra to include in the intent.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID
			= BROADCAST_BASE_ACTION + LOG_TAG + ".extra.TRACK_TYPES_RES_ID";

	/** Package-private visibility so other classes can call this to construct the SharedPreferences. */
	static final String SHARED_PREFS_NAME = BROADCAST_BASE_ACTION + "Audio222429." + LOG_TAG;

	/**
	 * The last status of this service. It is written to SharedPreferences via commit()
	 * whenever it changes.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Volatile so that onStartCommand() and onDestroy() can cancel it. */
	private volatile Playlist.FileStore fileStore;

	/** Volatile so that onStartCommand() and onDestroy() can cancel it. */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Keep track of the current playlist here, serves as an in-memory cache.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set when an ACTION_CANCEL intent arrives in onStartCommand().
	 */
	private volatile boolean cancelled;

	/**
	 * Get the currently loaded playlist if there is one.
	 *
	 * @return null or a Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives each service instance for as long as the process lives.
		return currentPlaylist;
	}

	/** Note that this does not update the current playlist. */
	private Playlist loadPlaylist(String filename, long maxListAgeMs) {
		// Returns null when the list is stale, missing, unreadable, cancelled or failed. Only the
		// FRESH path yields a playlist.
		Playlist playlist = null;

		// Stored in the field so that onStartCommand() and onDestroy() can cancel this read.
		fileStore = new Playlist.FileStore();
		if (fileStore != null) {
			try {
				// Sampled before open(), so time spent opening does not add to the age.
				long queryTime = System.currentTimeMillis();
				fileStore.load(this, filename);
				// On cancel no status is set here, so the caller's LOADING stays in place.
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					// Compute the age.
					long age = queryTime - fileStore.timestamp;

					// maxListAgeMs <= 0 skips the check. A negative age, meaning a timestamp ahead
					// of the clock, counts as stale. Example: age 90000000 with the default
					// 86400000 gives STALE and null.
					if (maxListAgeMs <= 0 || (age >= 0 && age <= maxListAgeMs)) {
						playlist = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the last status saved in SharedPreferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				// valueOf() throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(
						sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * @param newCurrentPlaylist the Playlist to promote to the current one.
	 * @see #getCurrentPlaylist()
	 */
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

	public Audio222429_PlaylistManager() {
		super("Audio222429_PlaylistManager");
	}

	/** Persist a playlist to local storage. */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename never reaches the file store. It is reported
		// as ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier store, so a cancel now targets this save.
		fileStore = new Playlist.FileStore(playlist);
		if (fileStore == null) return;

		try {
			fileStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Listeners reading BROADCAST_EXTRA_FILENAME get this value, because both keys are the
			// same string.
			intent.putExtra(Audio222429_PlaylistManager.EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/** The specified status is memoized using SharedPreferences. */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the write so broadcastError() reports the new status.
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus() sees the new value as soon as
				// this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the current status as an error.
	 *
	 * @param filename the filename that failed, or null
	 * @param playlistId the playlist id that failed, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the last status set, so callers must call setStatus() before this.
		intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Check if an expand operation is currently in progress.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if a load operation is in progress or if an expand operation is.
	 * @param contextWrapper a context wrapper. Use Activity, Service, etc.
	 * @return true if currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if a save operation is currently in progress or if an expand operation is.
	 *
	 * @see #isExpanding(ContextWrapper)
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels the file store (unless saving) and the builder if they are still busy.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is never cancelled here. Only reads, other writes and a running
		// builder are.
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isReading() || fileStore.isWriting())) fileStore.state = Playlist.FileStore.State.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();

		super.onDestroy();
	}

	/** Inherited abstract method called from default worker thread. */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename fails before any file access.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The loaded list is not made current yet. That happens only on the success branch
				// below.
				Playlist playlist = loadPlaylist(filename, maxAgeMs);

				// A cancel flag or a cancelled store or builder discards the result, so it never
				// becomes current.
				if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Don't broadcast it.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						// Broadcast the loaded (but not expanded) playlist to the frontend.
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// The status extra tells receivers why loading failed, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Audio222429_PlaylistManager.BROADCAST_EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Audio222429_PlaylistManager.BROADCAST_EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
						return;
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the in-memory playlist only, so a LOAD must have succeeded
				// earlier in this process.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String currentPlaylistId = playlist.id;

					// All four ids are required. A missing extra leaves 0, which getStringArray()
					// rejects with Resources.NotFoundException.
					int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resIdDescs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// A null filename passes the empty check below, and the later save then
					// reports ERROR_SAVING.
					String saveAsFileName = intent.getStringExtra(EXTRA_FILENAME);
					// If the boolean extra doesn't exist, getBooleanExtra() returns false.
					boolean isSaveAfterExpansion = !"".equals(saveAsFileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Assigned to the field so a cancel can reach it. Metadata beyond id
							// and name is copied below.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(resIdFiles);
								String[] titles = res.getStringArray(resIdTitles);
								String[] descs = res.getStringArray(resIdDescs);
								String[] trackTypes = res.getStringArray(resIdTrackTypes);
								Playlist.PlaylistBuilder builder = expander;
								builder.description = playlist.description;
								builder.url = playlist.url;
								builder.author = playlist.author;
								builder.imageUrl = playlist.imageUrl;
								expandedPlaylist = builder.addTracks(files, titles, descs, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}

					// A cancelled builder's result is dropped, neither broadcast nor saved.
					if (expander != null && expander.isCancelled()) {
						// Don't broadcast it & don't save it if it was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only after a successful expansion.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and SAVED or ERROR_SAVING.
						if (isSaveAfterExpansion) {
							savePlaylist(expandedPlaylist, saveAsFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// With no current playlist there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist() overwrites this with SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlistToSave = currentPlaylist;
				String saveAs = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, saveAs);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Handles ACTION_CANCEL immediately instead of queueing it behind the running work.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so a cancel can stop work already running on the
		// worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null) fileStore.state = Playlist.FileStore.State.CANCELLED;
				if (expander != null) expander.cancel();
				// stopSelf() leads to onDestroy(), which cancels a running builder again.
				stopSelf();
			}
		}
		// Every intent, including CANCEL, is still queued. onHandleIntent() ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}

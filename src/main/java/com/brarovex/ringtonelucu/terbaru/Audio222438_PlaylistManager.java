/*
 * Runs playlist work as an IntentService: LOAD reads a stored playlist and checks its age, EXPAND
 * builds a fuller playlist from string-array resources, and SAVE writes one to a file, each
 * reporting its outcome as a broadcast. Work items run one at a time on the service's worker
 * thread and share the static currentPlaylist, so EXPAND and SAVE act on whatever the last LOAD or
 * expansion left there. Every status change is written to shared preferences, so the static
 * getStatus and is... helpers can query progress from other components. CANCEL is handled in
 * onStartCommand on the main thread, which sets flags that the worker checks.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio222438_PlaylistManager extends IntentService {
	/**
	 * Actions this service accepts; LOAD, EXPAND and SAVE are handled in onHandleIntent, while
	 * CANCEL is handled in onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager.action.CANCEL";
	
	/**
	 * Outgoing broadcasts all carry CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED carry the
	 * status name in EXTRA_STATUS.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = "com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The four resource-id extras are read with a default of 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Preference file and key under which the status enum's name is stored.
	 */
	static final String _preferenceFilename = "com.brarovex.ringtonelucu.terbaru.Audio222438.PlaylistManager";
	static final String _preferenceStatus = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance; it is replaced only after a successful
	 * load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these while onDestroy and onStartCommand read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.FileStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by onStartCommand and never cleared here, so once a CANCEL arrives, later LOAD and
	 * EXPAND intents handled by this instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio222438_PlaylistManager() {
		super("Audio222438_PlaylistManager");
		// Only the in-memory copy starts at UNKNOWN; preferences are untouched until the first
		// setStatus.
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns null when the load is cancelled, is stale, is missing or fails. On cancel
	 * the caller's LOADING status is left as it is.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		
		loader = new Playlist.FileStore();
		if (loader != null) {
			try {
				// Load the playlist, but only if it was not created longer than 'maxAgeMilliseconds' ago
				long now = System.currentTimeMillis();
				// now is taken before the read, so time spent loading does not count toward the
				// playlist's age.
				loader.load(this, filename);
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					long age = now - loader.timestamp;
					// maxAgeMilliseconds of zero or less disables the check. With the one-day
					// default of 86400000 and a timestamp two hours old, age is 7200000, so the
					// result is FRESH; a timestamp later than now gives a negative age and STALE.
					if ((maxAgeMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeMilliseconds))) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}	
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException exn) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exn) {
				exn.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
				
		return result;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(_preferenceFilename, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(_preferenceStatus))) {
			// valueOf needs the stored text to be an exact constant name, which setStatus ensures
			// by writing name().
			status = PlaylistStatus.valueOf(prefs.getString(_preferenceStatus, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * Saves only a non-null playlist to a non-empty filename; a bad argument or an IOException
	 * falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.FileStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					// Returning here keeps a successful save from reaching the error path below.
					return;
				} catch (IOException exn) {
					exn.printStackTrace();
				}	
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(_preferenceFilename, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(_preferenceStatus, newStatus.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads this.status, so callers set the failure status before calling.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	/**
	 * These helpers read the persisted status, not the in-memory field, so they work without a
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is still saving is not cancelled, so a write in progress completes; a read
		// or another write is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isReading()) || (loader.isWriting()))) {
			loader.state = Playlist.FileStore.State.CANCELLED;
		}
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = null;
		String playlistId = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so even a bad request briefly
				// shows as loading.
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Any of the three cancel signals wins over the load result, even if a
					// playlist was read.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast so receivers
								// can read it through getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status carries the reason set by loadPlaylist, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, this.status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Resources resources = null;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] types = null;
				
				Playlist sourcePlaylist = null;
				Playlist expandedPlaylist = null;
				
				// EXPAND works only on a playlist already held in currentPlaylist; otherwise it
				// reports ERROR_EXPANDING with no playlist id.
				sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	
					filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A missing filename passes this test because it is null, not empty;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = ((intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
							&& (!"".equals(filename)));
					
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (sourcePlaylist != null) {
						resources = getResources();
						if (resources != null) {
							
							// The builder keeps the source id and name and its other metadata, and
							// takes its tracks from the four parallel resource arrays.
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
									sourcePlaylist.name);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								types = resources.getStringArray(typesResId);

								expander.description = sourcePlaylist.description;
								expander.genre = sourcePlaylist.genre;
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;

								expandedPlaylist = expander.addTracks(files, titles, descriptions,
										types).build();
							}
						}
					}
					
					// A cancellation seen by the builder is reported ahead of any result it
					// produced.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						
						// Saving runs after the EXPANDED broadcast, so receivers get that
						// broadcast before the SAVED or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself when its arguments are valid.
				setStatus(PlaylistStatus.SAVING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = ((intent != null) ? intent.getAction() : null);
		if ((intent != null) && (ACTION_CANCEL.equals(action))) {
			// Runs on the main thread while onHandleIntent may be busy on the worker; these flags
			// make the running load or expansion stop and report cancellation.
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.FileStore.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}

/*
 * Runs playlist loading, expansion and saving on a background worker, one request at a time, and
 * reports each outcome to the rest of the app as a broadcast. onHandleIntent picks the branch by
 * action: load reads a file and checks its age, expand rebuilds the shared current playlist from
 * four string-array resources, and save writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so other components can query progress
 * through the static readStatus helpers. A cancel request is caught in onStartCommand before it is
 * queued, flagging the worker tasks so the running request stops early.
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

public class Audio222443_PlaylistManager extends IntentService {

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent, so
	 * it is volatile; once set it stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;
	
	// Tracks the current status of the playlist manager.
	// While it says PlaylistStatus.LOADING or PlaylistStatus.EXPANDING, loadTask or expandTask holds the
	// worker task that processes the playlist. That task can be cancelled by the user.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Preferences file holding the last status, read by readStatus.
	public static final String PREFS_NAME = "com.brarovex.ringtonelucu.terbaru.Audio222443.PlaylistManager";
	
	public static final String A_LOAD =
			"com.brarovex.ringtonelucu.terbaru.Audio222443.PlaylistManager.action.LOAD";
	
	public static final String A_SAVE =
			"com.brarovex.ringtonelucu.terbaru.Audio222443.PlaylistManager.action.SAVE";
	
	public static final String A_EXPAND = 
			"com.brarovex.ringtonelucu.terbaru.Audio222443.PlaylistManager.action.EXPAND";
	
	public static final String A_CANCEL =
			"com.brarovex.ringtonelucu.terbaru.Audio222443.PlaylistManager.action.CANCEL";
	
	public static final String A_PLAYLIST_LOADED =
			"com.brarovex.ringtonelucu.terbaru.Audio222443.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String A_PLAYLIST_NOT_LOADED =
			"com.brarovex.ringtonelucu.terbaru.Audio222443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String A_PLAYLIST_SAVED =
			"com.brarovex.ringtonelucu.terbaru.Audio222443.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String A_PLAYLIST_EXPANDED =
			"com.brarovex.ringtonelucu.terbaru.Audio222443.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String A_ERROR=
			"com.brarovex.ringtonelucu.terbaru.Audio222443.PlaylistManager.broadcast.ERROR";
	
	public static final String X_STATUS =
			"com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.STATUS";
	
	public final static String X_DESCRIPTIONS_RES_ID =
			"com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public final static String X_FILES_RES_ID =
			"com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILES_RES_ID";
	
	public final static String X_TITLES_RES_ID =
			"com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.TITLES_RES_ID";
	
	public final static String X_TRACK_TYPES_RES_ID =
			"com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public final static String X_FILENAME=
			"com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME";
	
	public final static String X_MAX_AGE_MILLISECS=
			"com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String X_SAVE_AFTER_EXPANDING =
			"com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String X_PLAYLIST_ID =
			"com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String C_DEFAULT = 
			"android.intent.category.DEFAULT";
	
	/**
	 * Static so it outlives any one service instance; a load or expand stores its result here, and
	 * later expand and save requests read from it.
	 */
	private static Playlist currentPlaylist;
	
	// Worker task used to load a Playlist from a file or to save it to one.
	private volatile Playlist.FileStore loadTask;
	
	// Worker task used to expand a Playlist from resource arrays.
	private volatile Playlist.PlaylistBuilder expandTask;
	
	public Audio222443_PlaylistManager() {
		super("Audio222443_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the loaded playlist only when the file reads without cancel or failure and is fresh;
	 * otherwise it returns null and leaves a status that says why (STALE, NOT_FOUND or
	 * ERROR_LOADING), or leaves LOADING untouched when the task was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		long now;
		long age;
		Playlist playlist = null;
		
		loadTask = new Playlist.FileStore();
		
		if (loadTask != null) {
						
			try {
				
				// The time is taken before the read, so the time the file takes to load does not
				// count toward its age.
				now = System.currentTimeMillis();

				// Open the file and read its header
				loadTask.load(this, filename);
				
				if ( !loadTask.isCancelled() && !loadTask.hasFailed() ) {

					age = now - loadTask.timestamp;
					
					// A maxAgeMillis of zero or less turns the age check off. With the default of
					// 86,400,000 and a timestamp 3,600,000 ms old, the playlist is fresh; a
					// timestamp in the future gives a negative age and counts as stale.
					if ( maxAgeMillis <= 0 ||  age >= 0  &&  age <= maxAgeMillis ) {
						// Playlist is fresh. Load it
						playlist = loadTask.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
					} else {
						// Playlist has expired
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} 
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted, so callers outside this service can see it;
	 * UNKNOWN is returned when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings;
		
		settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null) {
			if (settings.contains("STATUS")) {
				// The stored name must match a PlaylistStatus constant, since valueOf rejects any
				// other string.
				status = PlaylistStatus.valueOf( settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
			}
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio222443_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or an empty or null filename fails at once with ERROR_SAVING and an error
	 * broadcast. Success sends PLAYLIST_SAVED with the filename, and an IOException falls through
	 * to the same error path as bad input.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loadTask = new Playlist.FileStore(playlist);
		
		if (loadTask != null) {
			
			try {

				loadTask.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(A_PLAYLIST_SAVED);
				intent.addCategory(C_DEFAULT);
				intent.putExtra(X_FILENAME, filename);
				sendBroadcast(intent);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
	/**
	 * commit writes synchronously, so once this returns a readStatus call from another component
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();

			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the value of the status field at the moment of the call, so every
	 * caller sets the failure status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(A_ERROR);
		intent.addCategory(C_DEFAULT);
		intent.putExtra(X_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(X_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(X_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These checks read the persisted status, not the field, so they work from any context without
	 * a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING 
				||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING 
				||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish; only active reads or writes outside SAVING are
		// flagged as cancelled.
		if ( status != PlaylistStatus.SAVING && loadTask != null 
				&& 
				(loadTask.isReading() || loadTask.isWriting()) ) {
			loadTask.state = Playlist.FileStore.State.CANCELLED;
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()) ) 
			expandTask.cancel();
					
		super.onDestroy();
	}


	/**
	 * Runs on the IntentService worker thread. Every path sets a status before it broadcasts, so
	 * the STATUS extra in error and not-loaded broadcasts reflects this request's outcome.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
		
		String action;
		String playlistId;
		String filename;
		int filesRes;
		int titlesRes;
		int descriptionRes;
		int trackTypesRes;
		boolean saveAfter;
		String[] urls;
		String[] titles;
		String[] types;
		String[] descriptions;
		long maxAgeMillis;
		Playlist playlist = null;
		
		if (intent == null) return;
		
		action = intent.getAction();

		if ( A_LOAD.equals(action) ) {
			setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra(X_FILENAME);
			// Default maximum age is one day: 24*60*60*1000 = 86,400,000 ms.
			maxAgeMillis = intent.getLongExtra(X_MAX_AGE_MILLISECS, 24*60*60*1000);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} 

			playlist = loadPlaylist(filename, maxAgeMillis);

			// The cancel flag set by onStartCommand, or either task marked cancelled, takes
			// priority over any result, so a playlist loaded just before the cancel is discarded
			// and currentPlaylist keeps its old value.
			if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {

				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(A_PLAYLIST_LOADED);
					broadcast.addCategory(C_DEFAULT);
					// currentPlaylist is replaced only on a successful, uncancelled load; the
					// broadcast names the file but does not carry the playlist itself.
					currentPlaylist = playlist;
					broadcast.putExtra(X_FILENAME, filename);
					sendBroadcast(broadcast);
				}
			}
			else {
				Intent broadcast = new Intent();
				broadcast.setAction(A_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(C_DEFAULT);
				broadcast.putExtra(X_STATUS, status.name());
				broadcast.putExtra(X_FILENAME, filename);
				sendBroadcast(broadcast);
			}



		} else if ( A_EXPAND.equals(action) ) {
			setStatus(PlaylistStatus.EXPANDING);

			playlist = null;
			// Expansion needs a playlist already held by a prior load or expand; without one the
			// request ends in ERROR_EXPANDING with no id.
			Playlist source = currentPlaylist;

			if (source != null) {


				Resources resources = null;
				playlistId = source.id;

				filesRes = intent.getIntExtra(X_FILES_RES_ID, 0);
				titlesRes = intent.getIntExtra(X_TITLES_RES_ID, 0);
				descriptionRes = intent.getIntExtra(X_DESCRIPTIONS_RES_ID, 0);
				trackTypesRes = intent.getIntExtra(X_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(X_FILENAME);
				// An empty filename turns saving off. A missing filename gives null, which passes
				// this check and then makes savePlaylist report ERROR_SAVING.
				saveAfter = !"".equals(filename) &&
						intent.getBooleanExtra(X_SAVE_AFTER_EXPANDING, false);


				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if (source != null && (resources = getResources()) != null) {

					expandTask = new Playlist.PlaylistBuilder(source.id, source.name);

					if (expandTask != null) {

						// All four resource ids must name string arrays, since each one defaults
						// to 0 when its extra is absent.
						urls = resources.getStringArray(filesRes);
						titles = resources.getStringArray(titlesRes);
						descriptions = resources.getStringArray(descriptionRes);
						types = resources.getStringArray(trackTypesRes);

						expandTask.description = source.description;
						expandTask.author = source.author;
						expandTask.genre = source.genre;
						expandTask.imageUrl = source.imageUrl;

						// The header fields are copied from the source playlist, so only the track
						// list differs between the source and the expanded result.
						playlist = expandTask.addTracks(urls, titles, descriptions, types).build();
					}
				}

				// The builder can be cancelled from onStartCommand or onDestroy while addTracks
				// runs; that case is checked before the result is used.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} 

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(A_PLAYLIST_EXPANDED);
						broadcast.addCategory(C_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(X_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcast);
					}

					// Saving comes after the EXPANDED broadcast, so listeners see the expansion
					// even if the later save fails.
					if (saveAfter) {
						savePlaylist(playlist, filename);
						return;
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}


		} else if ( A_SAVE.equals(action) ) {

			setStatus(PlaylistStatus.SAVING);

			filename = intent.getStringExtra(X_FILENAME);
			savePlaylist(currentPlaylist, filename);

		} else if ( A_CANCEL.equals(action) ) {
			// Cancellation is handled in onStartCommand
		}
	}

	
	/**
	 * Called by the system for every Intent sent to the service.
	 * 
	 * For an Intent with action A_CANCEL this method sets the field cancelled to true,
	 * cancels any running worker tasks (loadTask or expandTask) and stops the service.
	 */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	String action;
    	
    	if (intent != null) {
    		
    		action = intent.getAction();
    		
    		// Worker tasks perform the playlist loading or the expansion of
    		// a playlist, so they are cancelled when a cancel command
    		// has been received. 
    		if (A_CANCEL.equals(action)) {

        		// Because this runs on the main thread, it reaches a load or expand already in
        		// progress on the worker, which the queued intent could not do.
        		cancelled = true;
        		
				if (loadTask != null) {
					loadTask.state = Playlist.FileStore.State.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
       
        		// The super call below still queues this intent, and its A_CANCEL branch in
        		// onHandleIntent does nothing.
        		stopSelf();
    		}
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
	}
	
}

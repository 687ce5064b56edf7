/*
 * Runs an audio cache as an Android service that forwards each AudioCache call to an in-memory
 * AudioCacheMap, returning neutral defaults when no map is held. Downloads, saving and loading are
 * handed to other services started by intent. Three broadcast receivers, registered in onCreate,
 * pick up those services' results, update the map and the file-name state, and rebroadcast them as
 * AudioCache broadcasts. requestCache switches cache files in order: it saves the current file,
 * then loads the pending one once the save has ended. onDestroy unregisters the receivers, starts
 * a final save of the current file and drops the map.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.brarovex.ringtonelucu.terbaru.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCache itself, so bound clients can use the service object directly as the cache.
 */
public class AudioCacheService extends Service implements AudioCache {

	/**
	 * External listener, called after the status-change broadcast for every status change of the
	 * current map; it may be null.
	 */
	private StatusListener listener;

	/**
	 * Each receiver is non-null only between its registration in onCreate and onDestroy, and that
	 * null check keeps a receiver from being registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Starts as an empty map and is replaced by the map delivered with a LOADED broadcast.
	 * onDestroy sets it to null, which is why every delegating method below checks for null first.
	 * Every assignment in this class stores an AudioCacheMap, which the cast in saveCache relies
	 * on.
	 */
	private AudioCache cache = new AudioCacheMap();
	
    private final Handler handler = new Handler();

	// Name of the currently loaded cache file. If pendingFileName is not empty,
	// that file is loaded once the current cache has been saved.
	private String currentFileName = "", pendingFileName = "";
	private boolean loading, saving;
	/**
	 * Name of the save or load now in progress, or "" when none is running. Receivers ignore
	 * results for any other name, and saveCache or loadCache returns early when asked for the same
	 * name again, so one file is never started twice at once.
	 */
	private String loadingFileName, savingFileName;

	@Override
	public void setStatusListener(StatusListener listener) {
		this.listener = listener;
	}

	/**
	 * The setters below pass straight through to the map and do nothing when the map is null, for
	 * example after onDestroy.
	 */
	@Override
	public void setProgress(String fromUri, int progress) {
		if (cache != null)
			cache.setProgress(fromUri, progress);
	}

	@Override
	public void setProgressAndStatus(String fromUri, int progress,
									 CacheState status) {
		if (cache != null)
			cache.setProgressAndStatus(fromUri, progress, status);
	}

	@Override
	public void setStatus(String fromUri, CacheState status) {
		if (cache != null)
			cache.setStatus(fromUri, status);
	}

	@Override
	public void setFilePath(String fromUri, String path) {
		if (cache != null)
			cache.setFilePath(fromUri, path);
	}

	@Override
	public void setAvailable(String fromUri, boolean isAvailable) {
		if (cache != null)
			cache.setAvailable(fromUri, isAvailable);
	}

	/**
	 * With no map, this returns CacheItem.empty() instead of null, so callers can use the result
	 * without a null check.
	 */
	@Override
	public CacheItem getItem(String fromUri) {
		if (cache != null)
			return cache.getItem(fromUri);
		else
			return CacheItem.empty();
	}

	@Override
	public boolean containsItem(String fromUri) {
		if (cache != null)
			return cache.containsItem(fromUri);
		return false;
	}

	/**
	 * Without a map, the getters report nothing cached: false, CacheState.NONE or "".
	 */
	@Override
	public boolean isCached(String fromUri) {
		if (cache != null)
			return cache.isCached(fromUri);
		return false;
	}

	@Override
	public CacheState getStatus(String fromUri) {
		if (cache != null)
			return cache.getStatus(fromUri);
		return CacheState.NONE;
	}

	@Override
	public String getFilePath(String fromUri) {
		if (cache != null)
			return cache.getFilePath(fromUri);
		return "";
	}

	@Override
	public String getCacheDirectory() {
		if (cache != null)
			return cache.getCacheDirectory();
		return "";
	}

	@Override
	public String getFileName(String fromUri) {
		if (cache != null)
			return cache.getFileName(fromUri);
		return "";
	}

	@Override
	public String generateFilePath(String fromUri) {
		if (cache != null)
			return cache.generateFilePath(fromUri);
		return "";
	}

	/**
	 * Saves cache.
	 */
	private void saveCache(String filename) {
		// If an empty value passed, do not continue.
		if (filename == null || filename.length() <= 0)
			return;
		// If there is no cache, do not continue.
		if (cache == null)
			return;
		// If cache file currently being saved, do not continue.
		if (filename.equals(savingFileName))
			return;
		// Start saving
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The whole map travels to AudioCacheSaver as an intent extra; AudioCacheLoader sends it
		// back the same way as a parcelable.
		intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FILENAME", filename);
		// The in-progress name is set before the service starts, so a repeated request for the
		// same file returns early until AudioCacheSaverReceiver clears it.
		saving = true;
		savingFileName = filename;
		startService(intent);
	}

	/**
	 * Loads cache.
	 */
	void loadCache(String filename) {
		// If an empty value passed, do not continue.
		if (filename == null || filename.length() <= 0)
			return;
		// If there is no cache, do not continue.
		if (cache == null)
			return;
		// If cache file currently being loaded, do not continue.
		if (filename.equals(loadingFileName))
			return;
		// Start loading
		Intent intent = new Intent(this, AudioCacheLoader.class);
		// Only the latest name is stored. If a load for "a.dat" is running and "b.dat" is
		// requested, loadingFileName becomes "b.dat", and the LOADED result for "a.dat" is then
		// ignored by the receiver.
		intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FILENAME", filename);
		loading = true;
		loadingFileName = filename;
		// The load runs in AudioCacheLoader; the map is only replaced when
		// AudioCacheLoaderReceiver gets LOADED for this name.
		startService(intent);
		// If both loading and saving operations have same filename values,
		// clear pendingFileName.
		if (filename.equals(pendingFileName))
			pendingFileName = "";
	}

	/**
	 * Requests cache. Without a current cache the file is loaded at once,
	 * otherwise the current cache is saved first and the file is loaded
	 * afterwards.
	 * @param fileName, Requested cache filename.
	 */
	public void requestCache(String fileName) {
		// currentFileName changes only when a load completes. Example: with "a.dat" loaded and
		// "b.dat" requested, pending becomes "b.dat" and "a.dat" is saved. When SAVED, CANCELLED
		// or ERROR arrives for "a.dat", loadCache("b.dat") runs. Requesting "a.dat" again only
		// clears any pending file and loads nothing.
		if (fileName.length() > 0) {
            if (currentFileName != null && currentFileName.length() != 0) {
                if (!fileName.equals(currentFileName)) {
                    // add to pendingFileName variable
                    pendingFileName = fileName;
                    // try to save the cache
                    saveCache(currentFileName);
                } else {
                    pendingFileName = "";
                }
            } else {
                // With no current file there is nothing to save first, so loading starts at once.
                loadCache(fileName);
            }
        }
    }
	
	/**
	 * @return true if the item is already cached or its download has been
	 * 		   started, false otherwise.
	 */
	public boolean download(String fromUri, boolean overwriteExisting,
							boolean autoplayOnCache) {
		// Nothing to do without a cache or an uri.
		if (cache == null || fromUri == null || fromUri.length() <= 0)
			return false;
		// Decide to trust cache content or file system?
		if (!overwriteExisting) {
			// Without overwriting, the cache entry is trusted only while its file still exists on
			// disk. A cached entry whose file is gone falls through to a fresh download.
			if (cache.isCached(fromUri)){
				// If the file is not there anymore, continue to download.
				String filePath = cache.getFilePath(fromUri);
				File file = new File(filePath);
				if (file.exists()) {
					// The status is reset to READY, and ALREADY_IN_CACHE carries the path and the
					// autoplay flag, so receivers can play the file without a download event.
					cache.setStatus(fromUri, CacheState.READY);	// Update current status of this item.
					// If file is already cached, notify that.
					Intent i = new Intent();
					i.setAction("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI", fromUri);
					i.putExtra("com.brarovex.ringtonelucu.terbaru.extra.TO_PATH", filePath);
					i.putExtra("com.brarovex.ringtonelucu.terbaru.extra.AUTOPLAY", autoplayOnCache);
					sendBroadcast(i);
					return true;
				}
			}
		}
		// Returns false without touching the item when CachePolicy reports no storage. Otherwise
		// the item is marked QUEUED before the downloader starts.
		if  (CachePolicy.isStorageAvailable()) {
			// Update current status.
			cache.setStatus(fromUri, CacheState.QUEUED);
			// Create directory if not exists.
			File directory = new File(cache.getCacheDirectory());
			// mkdirs returns false when the directory already exists; that result is ignored
			// because only the directory's presence matters to the downloader.
			directory.mkdirs();
			// Generate file path by fromUri.
			String filePath = cache.generateFilePath(fromUri);
			// The path is stored before the downloader starts, so TO_PATH below and later
			// getFilePath calls give the same value.
			cache.setFilePath(fromUri, filePath);
			// Start service to download the file pointed out by fromUri.
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI", fromUri);
			intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.TO_PATH", cache.getFilePath(fromUri));
			intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.AUTOPLAY", autoplayOnCache);
			intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.OVERWRITE", false);	// Overwrite control is already made by this class.
			ArrayList<String> values = new ArrayList<String>();
			values.add("text/html");
			intent.putStringArrayListExtra(
					"com.brarovex.ringtonelucu.terbaru.extra.UNACCEPTABLE_MIME_TYPES", values);
			startService(intent);
			return true;
		}
		return false;
	}

	/**
	 * Returns without effect on a null map or an empty uri.
	 */
	public void cancelDownload(String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0)
			return;
		// Only a DOWNLOADING item gets a CANCEL request; every other status, QUEUED included, is
		// left as it is. The item's status changes to CANCELLED only when FileDownloader
		// broadcasts CANCELLED, handled by FileDownloaderReceiver.
		CacheState status = cache.getStatus(fromUri);
		
		// Queued items are left alone.
		if (status == CacheState.QUEUED)
			return;
		
		if (status == CacheState.DOWNLOADING) {
			Intent intent = new Intent("com.brarovex.ringtonelucu.terbaru.FileDownloader.action.CANCEL",
											null, getApplicationContext(), 
											FileDownloader.class);
			intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI", fromUri);
			startService(intent);
		}
	}

	/**
	 * Returns true whenever storage is available and the item is cached, even when the path is
	 * empty or the deletion is still running. The actual result of a deletion arrives later
	 * through onDeleted and its broadcasts, not through this return value.
	 */
	public boolean deleteItem(final String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0)
			return false;
		// If deleting permitted, do...
		if (CachePolicy.isStorageAvailable()) {
			// If the file is cached then...
			if (cache.isCached(fromUri)){
				// Get the path and check if that path is not empty string.
				final String filePath = cache.getFilePath(fromUri);
				// An empty path means there is no file to delete, so the item is left untouched
				// but still reported as handled.
				if (filePath != null && filePath.length() > 0) {
					File file = new File(filePath);
					// Check if the file exists.
					if (file.exists()) {
						// If the file is a real file, delete it using AsyncTask.
						new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
							@Override
							public void onDeleted(boolean success) {
								// On success the item stays in the cache, marked unavailable with
								// status READY, so a later download can fetch it again.
								if (success) {
									// Update current status of this item.
									cache.setAvailable(fromUri, false);
									cache.setStatus(fromUri, CacheState.READY);
									// Notify that deleting operation successfully done.
									Intent i = new Intent();
									i.setAction("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.DELETED");
									i.addCategory(Intent.CATEGORY_DEFAULT);
									i.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI", fromUri);
									i.putExtra("com.brarovex.ringtonelucu.terbaru.extra.TO_PATH", filePath);
									sendBroadcast(i);
								} else {
									// Set error message.
									String err = getString(
											R.string.unable_to_delete_file,
											filePath);
									// Notify that deleting operation failed.
									Intent i = new Intent();
									i.setAction("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.ERROR");
									i.addCategory(Intent.CATEGORY_DEFAULT);
									i.putExtra("com.brarovex.ringtonelucu.terbaru.extra.ERROR_MESSAGE", err);
									i.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FILE", fromUri);
									sendBroadcast(i);
								}
							}
						}).execute(filePath);
					} 
					else {
						// The file is already gone; only update the item.
						cache.setAvailable(fromUri, false);
						// Same end state as a successful deletion, but no DELETED broadcast is
						// sent.
						cache.setStatus(fromUri, CacheState.READY);
					}
					return true;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The status is sent as its enum name, so it travels as a plain string extra.
	 */
	void broadcastStatusChange(String fromUri, CacheState status) {
		Intent i = new Intent();
		i.setAction("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brarovex.ringtonelucu.terbaru.extra.STATUS", status.name());
		i.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FILE", fromUri);
		sendBroadcast(i);
	}
	
	/**
	 * Generic error: FILE is empty and no ERROR_MESSAGE is attached.
	 */
	void broadcastError() {
		Intent i = new Intent();
		i.setAction("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FILE", "");
		sendBroadcast(i);
	}

	/**
	 * Shared by save and load cancellations; only the file name tells them apart.
	 */
	void broadcastCancelled(String filename) {
		Intent i = new Intent();
		i.setAction("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FILENAME", filename);
		sendBroadcast(i);
	}

	/**
	 * Handles all three save outcomes the same way: it ends the save and starts loading any
	 * pending file, so even a failed or cancelled save still leads to the requested cache being
	 * loaded. Results for a name other than savingFileName are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
            if ("com.brarovex.ringtonelucu.terbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            	String fileName = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.FILENAME");
            	if (fileName != null
            			&& fileName.equals(savingFileName)) {
            		Intent i = new Intent();
            		i.setAction("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.SAVED");
            		i.addCategory(Intent.CATEGORY_DEFAULT);
            		i.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FILENAME", fileName);
            		sendBroadcast(i);
            		// savingFileName is cleared before loadCache, so a later save of the same name
            		// is no longer blocked.
            		saving = false;
            		savingFileName = "";
            		// If pending file(s), start loading.
            		if (pendingFileName != null
            				&& pendingFileName.length() > 0) {
            			// loadCache already clears pendingFileName when the names match; the reset
            			// after it clears it in every case.
            			loadCache(pendingFileName);
                    	pendingFileName = "";
            		}
            	}
            } else if ("com.brarovex.ringtonelucu.terbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            	String fileName = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.FILENAME");
            	if (fileName != null
            			&& fileName.equals(savingFileName)) {
            		broadcastCancelled(fileName);
            		saving = false;
            		savingFileName = "";
            		// If pending file(s), start loading.
            		if (pendingFileName != null
            				&& pendingFileName.length() > 0) {
            			loadCache(pendingFileName);
                    	pendingFileName = "";
            		}
            	}
            } else if ("com.brarovex.ringtonelucu.terbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            	String fileName = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.FILENAME");
            	if (fileName != null
            			&& fileName.equals(savingFileName)) {
            		broadcastError();
            		saving = false;
            		savingFileName = "";
            		// If pending file(s), start loading.
            		if (pendingFileName != null
            				&& pendingFileName.length() > 0) {
            			loadCache(pendingFileName);
                    	pendingFileName = "";
            		}
            	}
            } 
        }
    }
	
	/**
	 * Only LOADED replaces the map and currentFileName. CANCELLED and ERROR keep the previous map
	 * and file, and any pending name is not loaded here.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
            if ("com.brarovex.ringtonelucu.terbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            	String fileName = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.FILENAME");
            	if (fileName != null
            			&& fileName.equals(loadingFileName) ) {
            		// Set current filename
            		currentFileName = fileName;
            		// Get an AudioCacheMap instance from intent  
               		cache = (AudioCacheMap) intent.getParcelableExtra(
               				"com.brarovex.ringtonelucu.terbaru.extra.AUDIO_CACHE");
            		// If loaded file is in pending, clear pending.
            		if (fileName.equals(pendingFileName))
            			pendingFileName = "";
            		// Re-set listener.
                	cache.setStatusListener(new AudioCache.StatusListener() {
        				@Override
        				public void onStatusChanged(String fromUri,
        										 CacheState status) {
        					broadcastStatusChange(fromUri, status);
        					// Notify event listener
        					if (listener != null)
        						listener.onStatusChanged(fromUri, status);
        					
        				}
        			});
                	// Start broadcasting
                	Intent i = new Intent();
                	i.setAction("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.LOADED");
                	i.addCategory(Intent.CATEGORY_DEFAULT);
                	i.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FILENAME", fileName);
                	sendBroadcast(i);
                    
                	// The loading state is cleared only after the map and listener are in place
                	// and LOADED has been sent.
                	loading = false;
                    loadingFileName = "";
            	}
            } else if ("com.brarovex.ringtonelucu.terbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            	String fileName = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.FILENAME");
            	if (fileName != null
            			&& fileName.equals(loadingFileName)) {
            		broadcastCancelled(fileName);
            		loading = false;
            		loadingFileName = "";
            	}
            } else if ("com.brarovex.ringtonelucu.terbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            	String fileName = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.FILENAME");
            	if (fileName != null
            			&& fileName.equals(loadingFileName)) {
            		broadcastError();
            		loading = false;
            		loadingFileName = "";
            	}
            } 
        }
    }

	/**
	 * Every branch acts only for uris the current map already contains, so results for items that
	 * are not in the map, for example after a cache file switch, are dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
            if ("com.brarovex.ringtonelucu.terbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            	String fromUri = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI");
            	// Check if this item exists in the cache.
            	if (fromUri != null 
            			&& fromUri.length() > 0
            			&& cache.containsItem(fromUri)) {
            		String filePath = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.TO_PATH");
            		// Update item status
            		cache.setStatus(fromUri, CacheState.DOWNLOADING);
            		// Send broadcast
            		Intent i = new Intent();
            		i.setAction("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.DOWNLOADING");
            		i.addCategory(Intent.CATEGORY_DEFAULT);
            		i.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI", fromUri);
            		i.putExtra("com.brarovex.ringtonelucu.terbaru.extra.TO_PATH", filePath);
        			sendBroadcast(i);
            	}
            } 
            if ("com.brarovex.ringtonelucu.terbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI");
            	// Check if this item exists in the cache.
            	if (fromUri != null 
            			&& fromUri.length() > 0
            			&& cache.containsItem(fromUri)) {
            		String filePath = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.TO_PATH");
            		// Update item status
            		cache.setAvailable(fromUri, true);
            		cache.setStatus(fromUri, CacheState.DOWNLOADED);
            		boolean isAutoplayOnCached = 
            				intent.getBooleanExtra("com.brarovex.ringtonelucu.terbaru.extra.AUTOPLAY", false);
            		// Send broadcast
            		Intent i = new Intent();
            		i.setAction("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.DOWNLOADED");
            		i.addCategory(Intent.CATEGORY_DEFAULT);
            		i.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI", fromUri);
            		i.putExtra("com.brarovex.ringtonelucu.terbaru.extra.TO_PATH", filePath);
            		i.putExtra("com.brarovex.ringtonelucu.terbaru.extra.AUTOPLAY", isAutoplayOnCached);
        			sendBroadcast(i);
            	}
            } else if ("com.brarovex.ringtonelucu.terbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI");
            	// Check if this item exists in the cache.
            	if (fromUri != null 
            			&& fromUri.length() > 0
            			&& cache.containsItem(fromUri)) {
            		cache.setStatus(fromUri, CacheState.CANCELLED);
            	}
            } else if ("com.brarovex.ringtonelucu.terbaru.FileDownloader.broadcast.ERROR".equals(action)) {
            	String fromUri = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI");
            	// Check if this item exists in the cache.
            	if (fromUri != null 
            			&& fromUri.length() > 0
            			&& cache.containsItem(fromUri)) {
            		// A non-empty message from the downloader is sent in the FILE extra of the
            		// AudioCache ERROR broadcast; without one, the generic broadcastError is sent.
            		cache.setStatus(fromUri, CacheState.ERROR);
                	String error = intent.getStringExtra(
						"com.brarovex.ringtonelucu.terbaru.extra.ERROR_MESSAGE");
                	if (error != null
                			&& error.length() > 0) {
                		Intent i = new Intent();
                		i.setAction("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.ERROR");
                		i.addCategory(Intent.CATEGORY_DEFAULT);
                		i.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FILE", error);
                		sendBroadcast(i);
                	} else {
                		broadcastError();
                	}
            	}
            }
            
        }
    }

	/**
	 * Bound clients get this service instance through ServiceBinder and can call requestCache,
	 * download and the other methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Creates a fresh map when there is none or when the current one is the AudioCacheMap.EMPTY
	 * instance. Every status change is then forwarded first as a STATUS_CHANGE broadcast and then
	 * to the external listener.
	 */
	@Override
	public void onCreate() {
		// Create new cache if there is no active one.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setStatusListener(new StatusListener() {
					@Override
					public void onStatusChanged(String fromUri, CacheState status) {
						broadcastStatusChange(fromUri, status);
						// Notify event listener
						if (listener != null)
							listener.onStatusChanged(fromUri, status);
					}
				});

		// Register FileDownloader broadcast receiver.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brarovex.ringtonelucu.terbaru.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.brarovex.ringtonelucu.terbaru.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.brarovex.ringtonelucu.terbaru.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.brarovex.ringtonelucu.terbaru.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Registering a receiver also resets its operation's in-progress state, so a new
			// registration starts with no save or load running.
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}
		// Register AudioCacheSaver broadcast receiver.
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brarovex.ringtonelucu.terbaru.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.brarovex.ringtonelucu.terbaru.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.brarovex.ringtonelucu.terbaru.AudioCacheSaver.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFileName = "";
			}
		}
		// Register AudioCacheLoader broadcast receiver.
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brarovex.ringtonelucu.terbaru.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.brarovex.ringtonelucu.terbaru.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.brarovex.ringtonelucu.terbaru.AudioCacheLoader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * From API 33 on, receivers are registered with RECEIVER_NOT_EXPORTED, so only broadcasts from
	 * inside the app reach them; older versions use the call without that flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * Receivers are unregistered first, so the result of the final save below is never handled
	 * here. savingFileName is reset to "" before saveCache, so that save cannot be skipped because
	 * the same name is already marked as in progress.
	 */
	@Override
	public void onDestroy() {
		// Remove FileDownloader broadcast receiver.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		// Remove AudioCacheSaver broadcast receiver.
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		// Remove AudioCacheLoader broadcast receiver.
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// Always save cache !!
		saveCache(currentFileName);
		// Remove listener.
		if (cache != null)
			cache.setStatusListener(null);
		// FINALLY...
		cache = null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	/**
	 * A SAVE_CACHE or LOAD_CACHE intent without a file name falls back to a fixed default name.
	 * START and SET_ITEM do nothing here beyond starting the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		
		if (action.equals("com.brarovex.ringtonelucu.terbaru.AudioCache.action.START")) {
			
		} else if (action.equals("com.brarovex.ringtonelucu.terbaru.AudioCache.action.SAVE_CACHE")) {
			String filename = 
					intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.brarovex.ringtonelucu.terbaru_cache.dat";
			saveCache(filename);
		} else if (action.equals("com.brarovex.ringtonelucu.terbaru.AudioCache.action.LOAD_CACHE")) {
			String filename = 
					intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.brarovex.ringtonelucu.terbaru_cache.dat";
			loadCache(filename);
		} else if (action.equals("com.brarovex.ringtonelucu.terbaru.AudioCache.action.SET_ITEM")) {
			
		} else if (action.equals("com.brarovex.ringtonelucu.terbaru.AudioCache.action.DOWNLOAD")) {
			String fromUri = 
					intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI");
			boolean isOverwrite = 
					intent.getBooleanExtra("com.brarovex.ringtonelucu.terbaru.extra.OVERWRITE", false);
			boolean isAutoplayOnCached = 
					intent.getBooleanExtra("com.brarovex.ringtonelucu.terbaru.extra.AUTOPLAY", false);
			download(fromUri, isOverwrite, isAutoplayOnCached);
		} else if (action.equals("com.brarovex.ringtonelucu.terbaru.AudioCache.action.DELETE")) {
			String fromUri = 
					intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI");
			deleteItem(fromUri);
		}
		// START_NOT_STICKY: after the process is killed, the system recreates the service only
		// when new start intents are waiting.
		return Service.START_NOT_STICKY;
	}
}

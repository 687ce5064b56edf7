package com.brarovex.ringtonelucu.terbaru;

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
import com.brarovex.ringtonelucu.terbaru.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity showing one playlist. Playback runs in AudioService, loading and saving in
 * Audio222443_PlaylistManager, and setting a sound in SetRingtoneService; this class starts them
 * with intents and updates the UI from their broadcasts.
 */
@SuppressWarnings("all")
public class Audio222443 extends TrackInfoActivity
implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuProvider {

	/**
	 * Ids for showDialog and removeDialog; onCreateDialog passes any other id to the superclass.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_GETTING_TRACK_INFO = 3;
	
	// context menu groups
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	/**
	 * Each track menu entry uses one of these as its group id and the playlist position as its
	 * item id. onContextItemSelected switches on the group, so the values must stay distinct.
	 */
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_CACHE = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY_NEXT = 14;
	private static final int CONTEXT_MENU_PLAY_NOW = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_FROM_BEGINNING = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
	
	// request codes of the permission requests needed to set a sound
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * onActivityResult checks for this code only, and REQUEST_SET_* go through
	 * onRequestPermissionsResult, so it must differ from all of them.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * Null until the options menu is built, and also when the playlist needs no refresh action.
	 * While it is null, showRefreshAction defers through startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private Playlist playlist;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set from Playlist.isExpandable in onCreate. When true, the list is loaded, expanded and
	 * saved by Audio222443_PlaylistManager instead of being built directly from resources.
	 */
	private boolean playlistExpandable;
	private boolean pendingRefresh;
	/**
	 * Decides whether the refresh item stays in the menu. This flag and startProgressWhenReady
	 * both survive restarts through the instance state.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	
	/**
	 * serviceStarting stops onStart from binding a second time before onServiceConnected runs.
	 * onStop clears both flags together on unbind.
	 */
	private boolean serviceStarting = false;	
	private boolean serviceBound = false;
	private ServiceConnection playerConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// cast the binder
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// The cast only succeeds when the service runs in this process.
			audioService = (AudioService) serviceBinder.service.get();
			serviceBound = true;

			// ensure editor UI is set correctly
			updateSeekBar();

			// ensure blinker is running if service is paused
			if (audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}

			// if pending refresh
			if (playlist != null && audioService != null) {
				// update the current playlist, if available
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist is treated like no playlist.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// the service has no playlist yet, so hand it this one
					audioService.setPlaylist(playlist);					
					audioService.startPosition = 0;
					audioService.setAutoplay(false);					
				} else if (playlist.matches(servicePlaylist)) {
					// After this assignment the activity and the service hold the same Playlist
					// object, so changes the service makes show up in the list.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoplay(false);
					
					// The adapter still holds the old object and has to be pointed at the shared
					// one.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Starts the first track once the service is available.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			
			// set shuffle and repeat status
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};
	private AudioService audioService;

	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// cast the binder
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.service.get();
			cacheBound = true;
			
			// Asks the cache service for this activity's cache file. Elsewhere, cache calls are
			// skipped while audioCacheService is null.
			audioCacheService.requestCache("Audio222443_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// A pending cache task belongs to the lost connection and is dropped with it.
			cacheBound = false;
			pendingCacheTask = null;
		}
		
	};
	private AudioCacheService audioCacheService;
	private AudioCache pendingCacheTask;
	
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	// blinks the current time while playback is paused
	private Blinker blinkTask = new Blinker(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				// blinkVisible starts false, so the first run hides the time. stopBlinking makes
				// the view visible again but leaves this flag unchanged.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
		
	});
	private boolean blinkVisible = false;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private int toolbarColor;
	/**
	 * Alpha 0xDF is 223 of 255, about 87% opaque white. applyThemeColors replaces both values from
	 * the toolbar theme.
	 */
	private int defaultIconColor = 0xDFFFFFFF;
	private int activeIconColor = 0xDFFFFFFF;
	
	private CacheStatusTask cacheStatusTask;
	/**
	 * -1 means not set yet; onCreate fills it in only in that case.
	 */
	int defaultThemeColor = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	private boolean retainingInstance;
	
	// keep the following in a shared object in case of restart
	private int pendingPermissionRequest = -1;
	/**
	 * -1 in both fields means no request is pending. pendingPermissionIndex holds the playlist
	 * index of the item, which setAsSound receives once the permission result arrives.
	 */
	private int pendingPermissionIndex = -1;
	
	/**
	 * Created on first use and then reused by showToast.
	 */
	private Toast toast = null;
	
	/**
	 * Built while the activity is constructed on the main thread, so anything posted here runs on
	 * the UI thread. Loader callbacks use it to get back there.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Cache status.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio222443 activity;
		
		/**
		 * Runs on a worker thread. Walks the playlist, updates cache entries from the player's
		 * state, and returns TRUE when any entry changed so the list gets redrawn. Cancelling
		 * stops the walk between items.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean redraw;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean deleteUnused = CachePolicy.isCachingEnabled();
				boolean resumeQueued = CachePolicy.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {						
					// identify the current track
					boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// The service's current item is used only when it plays this same playlist;
					// otherwise AudioItem.empty() is used, so no item counts as current.
					AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// walk the list of items
					int n = activity.playlist.size();
					redraw = false;
					for (int i = 0; i < n && !isCancelled(); i++) {
						// make sure we have the item
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						
						String url = item.uri;
						boolean isCurrent = item.isSameItem(currentItem);
						
						// make sure it exists in the cache
						if (activity.audioCacheService.containsItem(url)) {
							// get the cache data
							CacheItem cacheItem = activity.audioCacheService.getItem(url);

							// an item stays available only if policy allows it and its file is on disk
							if (cacheItem.available && !(deleteUnused && activity.cacheFileExists(url))) {
								activity.audioCacheService.setAvailable(url, false);
								redraw = true;
							}
												
							// get cache state
							CacheState state = cacheItem.state;					

							// if track has been queued for download, resume the download
							if (resumeQueued && state == CacheState.QUEUED) {
								// Queued downloads resume only for downloadable items that are no live stream.
								if (item.isDownloadable() && !item.trackType.isLiveStream()) {
									activity.audioCacheService.download(item.uri, false, false);
								}
							}

							// ... except for the actually playing item,
							else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
									(!playingCurrent || !isCurrent)) {
								// reset it to STOPPED
								activity.audioCacheService.setStatus(url, CacheState.STOPPED);

								// set redraw flag
								redraw = true;
							}
						}

						// set state of currently playing item
						if (playingCurrent && isCurrent) {
							// This runs after the reset above, so the current item ends up
							// STREAMING, PLAYING or PAUSED. A stopped service leaves whatever
							// state the walk set.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(url, CacheState.STREAMING);
									redraw = true;
								} else {
									activity.audioCacheService.setStatus(url, CacheState.PLAYING);
									redraw = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(url, CacheState.PAUSED);
								redraw = true;
							}					
						}
					}
				} else {
					// walk the list of items
					int n = activity.playlist.size();
					// Without the player service no item is known to be playing, so only the
					// available flag is updated.
					redraw = false;
					for (int i = 0; i < n && !isCancelled(); i++) {
						// make sure we have the item
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						
						String url = item.uri;
						if (activity.audioCacheService.containsItem(url) &&
								activity.audioCacheService.getItem(url).available &&
								!(deleteUnused && activity.cacheFileExists(url))) {
							activity.audioCacheService.setAvailable(url, false);
							redraw = true;
						}
					}
				}
			} else {
				redraw = false;
			}

			return Boolean.valueOf(redraw);
		}
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean redraw = (Boolean) result;
			// Runs on the UI thread and redraws only when the walk changed something.
			if (!isCancelled() && redraw.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}
	
	private static boolean sFirstRun = true;
			
	private int lastRotation = -1;
	
	/**
	 * If the menu is not built yet, the request is remembered and replayed in onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}		
	}
	
	void stopRefreshAnimation() {		
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// Cleared in both cases, so a later menu build does not show progress.
		startProgressWhenReady = false;		
	}
	    
    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio222443_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The progress updater runnable.
	 */
	private Runnable progressUpdater = new Runnable() {
			
		@Override
		public final void run() {
			// Reposts itself every 1000 ms while playing and stops once playback stops;
			// updateSeekBar starts it. A position of -1 means the service has none yet and is
			// shown as 0:00.
			if (audioService != null && seekBar != null) {
				int seekPos = audioService.getCurrentPosition();
				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				} else {
					seekBar.setProgress(seekPos);
					setCurrentTimeText("0:00");					
				}
				
				// if still playing, run progressUpdater again in one second
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
			
	};

	private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();
	
	/**
	 * Describes the specified audio item. The generated text is suitable for sharing.
	 * @param item the audio item.
	 * @return a description of the audio item.
	 */
	private String describeItem(AudioItem item) {
		// Example: title "Intro", artist "Band", album "Live" gives "Intro (Band, Live)", followed
		// by a space and the URL when the item has a stream URL. Without a title only the URL is
		// used, and with neither the text is empty. The result is always wrapped in
		// R.string.listening_to.
		String description = "";
		if (item != null) {
			// if item has a title, start with the title
			if (item.title != null && item.title.length() > 0) {
				description = item.title;

				// identify artist, album and year
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) description += ", " + album;
						if (hasYear) description += ", " + year;
					} else if (hasAlbum) {
						description += album;
						if (hasYear) description += ", " + year;						
					} else if (hasYear) {
						description += year;						
					}
					description += ")";
				}
				
				// append stream URL
				if (item.isSharableLink()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			}
			

			// else if item is a URL, get the URL
			else {
				if (item.uri != null && item.uri.length() > 0) {
					description = item.uri;
				}
			}

		}
		
		return getString(R.string.listening_to, description);
	}
	
	/**
	 * Second step of setting a sound. With WRITE_EXTERNAL_STORAGE already granted, setAsSound runs
	 * at once. Otherwise the request is remembered and completed in onRequestPermissionsResult.
	 * Codes other than REQUEST_SET_* set nothing.
	 */
	private void saveWithPermission(int requestCode, int index) {
		// store request code and index for later
		pendingPermissionRequest = requestCode;
		pendingPermissionIndex = index;
		
        // if we do not have permission to write to external storage ...
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
        	
        	// explanation required?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show dialog explaining the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                		new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch(which) {
								// if user approved request ...
								case DialogInterface.BUTTON_POSITIVE:
									// pendingPermissionRequest still holds requestCode here, so
									// onRequestPermissionsResult routes the result by it.
									ActivityCompat.requestPermissions(
						            		Audio222443.this,
						            		new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						            		pendingPermissionRequest);									
									break;

								// fall through for cancellation and dialog dismissal
								case DialogInterface.BUTTON_NEGATIVE:	
								default:
								    // Declining or dismissing the dialog drops the pending
								    // request.
								    pendingPermissionRequest = -1;
								    pendingPermissionIndex = -1;
									break;
								}								
							}
                			
                		}, new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
							    pendingPermissionRequest = -1;
							    pendingPermissionIndex = -1;								
							}
                			
                		});
            } else {
                // no explanation needed, ask for permission
            	ActivityCompat.requestPermissions(this,
	            		new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
	            		requestCode);
            }
        }
        
        // else we have permission to set the sound
        else {
        	switch (requestCode) {
        	case REQUEST_SET_RINGTONE:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
        		break;
        	case REQUEST_SET_NOTIFICATION_SOUND:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        	case REQUEST_SET_ALARM_SOUND:			
				setAsSound(index, RingtoneManager.TYPE_ALARM);
        		break;
        	default:
        		break;
        	}
        	
        	// reset pending requests
    	    pendingPermissionRequest = -1;
    	    pendingPermissionIndex = -1;
        }
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// process according to request code
		switch (requestCode) {
		// if user approved request to set ringtone ...
		case REQUEST_SET_RINGTONE:
		// An empty grantResults, as when the request is interrupted, counts as denied.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
		}
		break;
		// if user approved request to set notification sound ...
		case REQUEST_SET_NOTIFICATION_SOUND:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
		}
		break;
		// if user approved request to set alarm ...
		case REQUEST_SET_ALARM_SOUND:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
		}
		break;
		default:
			// pass along to parent
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	    // Reset for every code, including codes handed to the superclass, so a later result cannot
	    // reuse an old index.
	    pendingPermissionRequest = -1;
	    pendingPermissionIndex = -1;		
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
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Return from the system write-settings screen. resultCode is not used; the permission is read
	 * again, and if granted the pending request goes on to the storage check.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// check if result is from the write settings permission request
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// if approved ...
			if (canWriteSettings()) {
				// if there is a pending request ...
				if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
					// retry the save operation
					saveWithPermission(pendingPermissionRequest, pendingPermissionIndex);
				}
			}

			// otherwise reset pending values
			else {
			    pendingPermissionRequest = -1;
			    pendingPermissionIndex = -1;				
			}
		}
		
		// hand off to parent
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
		
	/**
	 * Specifies whether this activity displays the toolbar.
	 * @return {@code true} if this activity has a toolbar,
	 * {@code false} otherwise.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Resets control colors.
	 */
	private void applyThemeColors(int color) {
		// set colors according to theme
		if (color == -1) {
			// -1 means the color comes from the toolbar theme. As an ARGB int, -1 is opaque white,
			// so opaque white cannot be passed in as a color.
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				defaultIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			defaultIconColor = color;
		}
		
		// Falls back to defaultIconColor when the theme gives no color; it tints the shuffle and
		// repeat indicators.
		activeIconColor = defaultIconColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
					defaultIconColor);
		}	
		
		// play/pause		
		ImageView indicator;
		indicator = (ImageView) findViewById(R.id.play);
		if (indicator != null) {
			indicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);				
		}
		indicator = (ImageView) findViewById(R.id.pause);
		if (indicator != null) {
			indicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
			
		// track title
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(defaultIconColor);
		}
		
		// ...and time display		
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(defaultIconColor);
		}
			
		// set indicator colors					
		indicator = (ImageView) findViewById(R.id.prev);
		if (indicator != null) {
			indicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView) findViewById(R.id.next);
		if (indicator != null) {
			indicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
			
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(defaultIconColor);
		}		
	}
	
	/**
	 * Sets the specified file as audio for the specified purpose.
	 * @param index the playlist index of the item.
	 * @param soundType the ringtone type.
	 */
	private void setAsSound(int index, int soundType) {
		// check for availability of external storage
		boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		// Checks in this order: storage mounted, playlist present, index valid, item not a live
		// stream, and ringtone only on devices with telephony. Each failure shows a toast and sets
		// nothing.
		if (hasExternalStorage) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// live streams cannot be set as a sound
					if (item.trackType.isLiveStream()) {
						Toast
							.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeLabel(soundType)),
								Toast.LENGTH_LONG)
							.show();
					} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						// devices without telephony cannot have a ringtone
						Toast
						.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG)
						.show();
					} else {
						// get intent for running the service
				        Intent setRingtoneIntent =
				        		new Intent(this,
				        				SetRingtoneService.class);
				        
				        // put extra data with which the service is to be started
				        setRingtoneIntent.putExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.AUDIO_ITEM", item);
				        // The service receives the item, the playlist folder and the type. The
				        // outcome comes back as RINGTONE_SET or ERROR broadcasts to
				        // SetRingtoneReceiver.
				        setRingtoneIntent.putExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				        setRingtoneIntent.putExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.RINGTONE_TYPE", soundType);
						
			    		// set the sound on a background thread
				        startService(setRingtoneIntent);
					}
					
				} else {
					Toast
						.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();					
				}
			} else {
				Toast
					.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}			
		} else {
			Toast
			.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(soundType)), Toast.LENGTH_LONG)
			.show();			
		}
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
        	.create()
            .show();
	}
	
	/**
	 * Returns the translated name corresponding to the specified type.
	 * @param soundType the type, one of 
	 * {@code RingtoneManager.TYPE_RINGTONE},
	 * {@code RingtoneManager.TYPE_NOTIFICATION}, or
	 * {@code RingtoneManager.TYPE_ALARM}. 
	 * @return the translated name.
	 */
	private String getTypeLabel(int soundType) {
		String result;
		// Any other type throws IllegalArgumentException; setAsSound only passes the three
		// RingtoneManager types.
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:			
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:	
			result = getString(R.string.alarm_sound);			
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return result;
		
	}
	
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23 (M) on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			// for older API levels, we always have permission to write
			return true;
		}
	}
	
	/**
	 * First step of setting a sound. OK opens the system screen for this package, and the flow
	 * continues in onActivityResult with REQUEST_WRITE_SETTINGS. Any other answer drops the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		// save request and position for later
		pendingPermissionRequest = requestCode;
		pendingPermissionIndex = index;
		
		// show prompt and wait for user response
        showConfirmDialog(getString(R.string.write_settings_permission_request),
        		new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
						// if user clicked OK ...
						case DialogInterface.BUTTON_POSITIVE:
							// ... go to Settings to toggle the write settings flag;
							// the result is handled in onActivityResult
							Intent changeWriteSettingsIntent =
									new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI selects which app the settings screen shows, so it
							// must match this application's id.
							changeWriteSettingsIntent.setData(Uri.parse("package:" + "com.brarovex.ringtonelucu.terbaru"));
							startActivityForResult(changeWriteSettingsIntent,
									REQUEST_WRITE_SETTINGS);
							break;

						// fallback to handle dialog cancellation
						default:
						case DialogInterface.BUTTON_NEGATIVE:
						    pendingPermissionRequest = -1;
						    pendingPermissionIndex = -1;
						    break;
						}
					}
        	
        		}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						// reset pending request code and position
					    pendingPermissionRequest = -1;
					    pendingPermissionIndex = -1;
					}
        		});
	}

	/**
	 * Show a message box.
	 * @param message the message.
	 */
	private void showToast(String message) {
		// if no message, don't bother
		if (message == null || message.length() == 0) return;
		
		// create toast if it is not already created
		if (toast == null) {
			// A single Toast is reused, so a new message replaces the text of one still on screen
			// instead of queueing another.
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}
	
	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The item id carries the playlist position, which onContextItemSelected reads
				// back as the index.
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with telephony, matching the check in
			// setAsSound.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set the toolbar title
		setToolbarTitle(R.string.Audio222443_activity_title);
		
		// show buttons
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the id from its own layout.
			vs.setInflatedId(View.NO_ID);
			
			View temp = vs.inflate();
			if (temp == null) {
				vs.setVisibility(View.GONE);
			}
		}
		
		// play button
		if (playButton == null) {
			// Kept in fields; updatePlayPauseButtons looks them up again while they are still
			// null.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		// pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		// previous
		ImageButton backButton = (ImageButton) findViewById(R.id.prev);
		if (backButton != null) {
			backButton.setOnClickListener(this);
		}
		
		// next
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// shuffle
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);			
		}
		
		// repeat
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);			
		}
		
		// find the recycler
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		
		// set the layout manager
		recyclerView.setHasFixedSize(true);
		// audio_main must contain R.id.recycler. recyclerView is used without a null check here,
		// in playTrackAt and in the button handlers.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (defaultThemeColor == -1) {
			defaultThemeColor = ColorNames.getDefaultIndex(this);
		}
		
		boolean getTrackInfo = false;
		if (savedInstanceState != null) {
			// restore track info dialog
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadStreamUrl = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A load still in progress or an open info dialog means saved track info should come
			// back. The playlist is then loaded with a maximum age of 0 instead of one day.
			getTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			
			// restore status text
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			// restore refresh action
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
        pendingRefresh = false;
				
	    // if the PlaylistManager is loading or expanding the playlist ...
		if (Audio222443_PlaylistManager.isLoadingOrExpanding(this)) {
	    	// do nothing except update the UI
			if (savedInstanceState == null) {
				// determine whether this playlist is managed by the PlaylistManager
				playlistExpandable = Playlist.isExpandable(this,
		                R.array.Audio222443_track_types,
		                R.array.Audio222443_track_files);
				
				// Computed only on first creation; after a restart the restored flags are kept.
				needRefreshAction = playlistExpandable;
			}
			// The manager's last playlist shows until its broadcast brings the new one, which may
			// have gone out before the receiver is registered in onStart.
			playlist = Audio222443_PlaylistManager.getCurrentPlaylist();
			refreshList();
			// While expanding, the refresh item shows progress; a plain load shows nothing.
			if (Audio222443_PlaylistManager.isExpanding(this)) {
				// show progress bar in refresh button
				showRefreshAction();
			}
		}
	    	
	    else {
	    	// if this playlist requires expansion ...
	    	playlistExpandable = Playlist.isExpandable(this,
	                R.array.Audio222443_track_types,
	                R.array.Audio222443_track_files);	        
	        if (playlistExpandable) {
	            needRefreshAction = true;
	    		
	        	// ... load it from cache
	    		if (showingTrackInfo || getTrackInfo) {
	    			loadPlaylist(0);
	    		} else {
	    			// 86400000 ms is 24 hours, sent to the manager as MAX_AGE_MILLISECS.
	    			loadPlaylist(86400000L);
	    		}
	        }
	        
	        // if this playlist does *not* require expansion ...
	        else {
	        	// ... load the playlist from resources now
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist uses the same id; keep the two equal.
				builder.id = "Audio222443/playlist_701493_633959_222443";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
		                R.array.Audio222443_track_files,
		                R.array.Audio222443_track_titles,
		                R.array.Audio222443_track_descriptions,
		                R.array.Audio222443_track_types);
				resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
				// Shuffle and repeat come from the saved preferences, not from the resources.
				resourceBuilder.playMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = this.getClass().getName();
				playlist = resourceBuilder.build();

        		// refresh the playlist adapter
        		refreshList();        		
	        }
	    }

		// set volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// attach to banner ads
		AdHelper.show(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		
        // get the default display
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        // if we have the display 
        if (display != null) {
        	// get the last rotation
        	lastRotation = display.getRotation();
        }
		
		// -1 takes the icon colors from the toolbar theme until onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int which) {
		Dialog dlg;
		ProgressDialog pd;
		switch (which) {
		case DLG_TRACK_INFO:
			// inflate the track info layout
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field because onPrepareDialog and onSaveInstanceState read the views
			// inside it.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			// prepare the track info dialog
			dlg = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Keeps showingTrackInfo in step with the dialog; onSaveInstanceState
						// stores it.
						showingTrackInfo = false;
					}
				}
				)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}
				)
				.create()
			;
			break;
		case DLG_GETTING_TRACK_INFO:
			pd = new ProgressDialog(this);
			dlg = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public final void onCancel(DialogInterface dialog) {
					// cancel the ongoing download
					if (trackInfoLoader != null) {
						// cancel(true) may interrupt the loader thread. Clearing
						// pendingTrackInfoItem keeps the item out of the saved state.
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingTrackInfoItem = null;
						removeDialog(DLG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dlg = super.onCreateDialog(which);
			break;
		}
		return dlg;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// if we should display the share button
		if (shareVisible) {
			// have to find item and set ShowAsAction *on the item*
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}			
			}
		} else {
			// remove the share button
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only when needRefreshAction is set; otherwise it is removed and
		// refresh progress has nothing to show on.
		if (needRefreshAction) {
			// get the refresh item
			refreshMenuItem = menu.findItem(R.id.refresh);
			// if the refresh action was required before the menu item was created ...					
			if (startProgressWhenReady) {
				// Replays a showRefreshAction call made before the menu existed.
				showRefreshAction();
			}
		} else {
			// ... else disable the refreshMenuItem and remove the refresh item
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Stops a running track-info load and forgets its item before the activity goes away.
    	if (trackInfoLoader != null) {
    		trackInfoLoader.cancel(true);
    		trackInfoLoader = null;    		
    	}
    	
    	pendingTrackInfoItem = null;
    	
    	audioService = null;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
		// if user selected 'share'...
		case R.id.share:
			// Prefers the service's current track, but never shares the no_track text as a title.
			String description = "";
			if (audioService != null && audioService.hasTrack()) {
				// get track title				
				String title = audioService.getTitle();
				if (title != null &&
						title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, title);
				}
				
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isSharableLink()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += currentItem.uri;
				}				
			}
			
			else if (playlist != null && playlist.currentIndex() != -1)
			{
				// Without a service track, the playlist's current item is described instead.
				description = describeItem(playlist.currentItem());
			}
			
			// Last resort, so the shared text is never empty.
			if (description.length() == 0) {
				description = getString(R.string.listening_to, ColorNames.getName(this, defaultThemeColor));
			}
				
			// let the user choose where to send the text
			Intent sendText = new Intent(Intent.ACTION_SEND);
			sendText.setType("text/plain");
			sendText.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(sendText);
			break;
		case R.id.stop:				
            if (audioService != null) {
				Intent serviceIntent =
						new Intent(audioService.getActionStop(),
								null,
								this,
								audioService.getClass());					
				startService(serviceIntent);					
            }
			break;
		case R.id.refresh:
			// The list position is saved first because the expanded playlist comes back through
			// refreshList, which scrolls to the saved position.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// if the user selected the 'shuffle playlist' option ...
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlayMode.SHUFFLE, null);
			// handled stays false, so super.onOptionsItemSelected also receives the shuffle items.
			handled = false;
			break;
		// if the user selected the 'do not shuffle playlist' option ...
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayMode.SEQUENTIAL, null);
			handled = false;
			break;
		// if the user selected the 'do not repeat playlist' option ...
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		// if the user selected the 'repeat current track' option ...
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		// if the user selected the 'repeat playlist' option ...
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;				
			
		// ... else we did not handle the selected item
		default:
			handled = false;
			break;
		}
		
		// hand off to superclass if unhandled
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// The saved list position is what refreshList scrolls back to.
		super.onPause();
		
		// save the list index
		saveListState();
		
		// clear flag indicating that we are changing state 
		// on the same context
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int which, Dialog dlg) {
		super.onPrepareDialog(which, dlg);

		switch (which) {

		// The load starts every time this dialog is prepared, including when the system restores
		// it after a restart. pendingTrackInfoItem must be set before showDialog.
		case DLG_GETTING_TRACK_INFO: {
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					// query the stream status unless this stream failed last time
					if (hasStatusChanged(item.uri)) {
						this.pendingTrackInfoItem = item;
						// Live streams ask the stream server for its status and listener figures.
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoResultListener(this, item));
						trackInfoLoader = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
					} else {
						// Shows only the item's own title and description, without status lines.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					this.pendingTrackInfoItem = item;
					TrackInfoListener listener = new TrackInfoLoadedListener(this, item);
					if (item.isAsset()) {
						// read the metadata from the bundled asset
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoLoader = assetTask;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "sounds" and url "a.mp3" give "sounds/a.mp3"; a null
							// or empty folder leaves the url unchanged.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							// openFd throws for assets stored compressed; the catch below then
							// shows what is known without metadata.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							this.pendingTrackInfoItem = null;
							if (handler != null) {
								// Posted rather than run here, because onPrepareDialog is still
								// preparing the dialog that is about to be removed.
								handler.post(new TrackInfoRunnable(this, item));
							}
						}
					} else {
						FileMetadataTask urlTask = new FileMetadataTask(listener);
						trackInfoLoader = urlTask;
						urlTask.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				// With no item to load, the progress dialog is closed once preparation finishes.
				handler.post(new Runnable() {

					@Override
					public final void run() {
						removeDialog(DLG_GETTING_TRACK_INFO);
					}
				});
			}
			break;
		}
		case DLG_TRACK_INFO:
			// The trackInfo* fields survive restarts through the instance state. Each empty
			// section is hidden together with its heading and divider line.
			if (this.showingTrackInfo) {
				if (trackInfoView != null) {
					TextView tv;
					
					// set the title display
					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}
					
					// see if track has artist
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {						
						// if heading is available, make it visible
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						// if line is available, make it visible
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
																										
						// if text is available, set text and make it visible as well
						if (tv != null) {
							tv.setText(trackInfoArtist);						
							tv.setVisibility(View.VISIBLE);
						}
					} else {												
						// if heading is available, hide it
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						
						// if line is available, hide it
						if (line != null) {
							line.setVisibility(View.GONE);
						}
																										
						// if text is available, hide it as well
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					// see if track has album
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						
						// if heading is available, make it visible
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						// if line is available, make it visible
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
																										
						// if text is available, set text and make it visible as well
						if (tv != null) {
							tv.setText(trackInfoAlbum);						
							tv.setVisibility(View.VISIBLE);
						}
					} else {												
						// if heading is available, hide it
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						
						// if line is available, hide it
						if (line != null) {
							line.setVisibility(View.GONE);
						}
																										
						// if text is available, hide it as well
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					
					// see if track has year
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						
						// if heading is available, make it visible
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						// if line is available, make it visible
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
																										
						// if text is available, set text and make it visible as well
						if (tv != null) {
							tv.setText(trackInfoYear);						
							tv.setVisibility(View.VISIBLE);
						}
					} else {												
						// if heading is available, hide it
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						
						// if line is available, hide it
						if (line != null) {
							line.setVisibility(View.GONE);
						}
																										
						// if text is available, hide it as well
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					
					// see if track has shoutcast status
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						// if heading is available, make it visible
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						// if line is available, make it visible
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
																										
						// if text is available, set text and make it visible as well
						if (tv != null) {
							tv.setText(trackInfoShoutcast);						
							tv.setVisibility(View.VISIBLE);
						}
					} else {												
						// if heading is available, hide it
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						
						// if line is available, hide it
						if (line != null) {
							line.setVisibility(View.GONE);
						}
																										
						// if text is available, hide it as well
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					
					// see if track has description
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);					
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);					
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						
						// if heading is available, make it visible
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						// if line is available, make it visible
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
																										
						// if text is available, set description text and make it visible as well
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							
							// scroll the control to the saved position
				            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				            if (scrollView != null) {
				                // Posted so the scroll runs after the new text is laid out.
				                // trackInfoScrollY comes from the saved state.
				                scrollView.post(new Runnable() {
				                    @Override
				                    public final void run() {
				                        scrollView.scrollTo(0, trackInfoScrollY);
				                    }
				                });
				            }
						}
					} else {
						// if heading is available, hide it
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						// if line is available, hide it
						if (line != null) {
							line.setVisibility(View.GONE);
						}

						// if text is available, hide it as well
						if (tv != null) {						
							tv.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		}
	}	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// update the shuffle item
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				// Checks the entry for the saved mode; anything other than SEQUENTIAL counts as
				// shuffle on.
				item = sub.findItem((getShuffleMode() == PlayMode.SEQUENTIAL) ?	
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		// update the repeat item
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				RepeatMode repeatMode = getRepeatMode();
				int res;
				switch (repeatMode) {
				case OFF:
					res = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					res = R.id.repeat_mode_single;							
					break;
				case ALL_TRACKS:
					res = R.id.repeat_mode_all;
					break;
				default:
					res = R.id.repeat_mode_off;
					break;
				}

				item = sub.findItem(res);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		// let superclass handle
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reads the value written by setRepeatMode, with OFF when nothing is stored. The stored string
	 * must name a RepeatMode constant, because valueOf throws IllegalArgumentException otherwise.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode result = null;
		
		SharedPreferences audioPrefs =
				getSharedPreferences(
						"com.brarovex.ringtonelucu.terbaru.AudioActivity",
						Context.MODE_PRIVATE);
		if (audioPrefs != null) {
			result = RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the value written by setPlaylistMode, with SEQUENTIAL when nothing is stored. The
	 * stored string must name a PlayMode constant, because valueOf throws IllegalArgumentException
	 * otherwise.
	 */
	private PlayMode getShuffleMode() {
		PlayMode result = null;
		
		SharedPreferences audioPrefs =
				getSharedPreferences(
						"com.brarovex.ringtonelucu.terbaru.AudioActivity",
						Context.MODE_PRIVATE);
		if (audioPrefs != null) {
			result = PlayMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", PlayMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.playMode;
			} else if (audioService != null) {
				result = audioService.getPlayMode();
			} else {
				result = PlayMode.SEQUENTIAL;
			}
		}
		
		return result;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set during a configuration change, after onPause has run; the next onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState ) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a load still in progress is saved; onCreate uses it to restore the track-info
        // dialog.
        if (pendingTrackInfoItem != null) {
        	savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        savedInstanceState.putString(LAST_BAD7_HTML, lastBadStreamUrl);
                
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        
        // save the dialog scroll state, if displayed
        if (showingTrackInfo) {
        	// The scroll position is read from the live view only while the dialog is showing;
        	// otherwise nothing is stored and onCreate falls back to 0.
        	if (trackInfoView != null) {
        		// save scroll state
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                	// get the vertical scroll position
                	trackInfoScrollY = scrollView.getScrollY();
                	
                	// save it
                	savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }        		        		        		
        	}
        }
        
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        
        // save refresh action data
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // save the UI status text
        savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
        
        // bind to player service
        if (!serviceBound && !serviceStarting) {
        	// Set before binding, so a later onStart does not bind again before onServiceConnected
        	// runs.
        	serviceStarting = true;
	        Intent serviceIntent = new Intent("com.brarovex.ringtonelucu.terbaru.audio.action.START", null, this, AudioService.class);
	        serviceIntent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.PLAYER_TYPE", 0);
	        bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
	        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

		// Registered here and unregistered in onStop, so broadcasts arrive only while the activity
		// is started. A null field means the receiver is not registered.
		if (audioServiceReceiver == null) {
			// create the intent filter
			IntentFilter filter = new IntentFilter(
					"com.brarovex.ringtonelucu.terbaru.broadcast.STATE_CHANGED");
			filter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.POSITION_CHANGED");
			filter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.TRACK_CHANGED");
			filter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// create an audio service receiver and
			// register it for the following intents
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			// create the intent filter
			IntentFilter filter = new IntentFilter(
					"com.brarovex.ringtonelucu.terbaru.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// create a SetRingtoneReceiver and
			// register it for the following intents
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				this.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
	    // if necessary, set up playlist manager receiver
	    if (playlistManagerReceiver == null) {
	    	// create the intent filter
	        IntentFilter filter = new IntentFilter(
	        		"com.brarovex.ringtonelucu.terbaru.Audio222443.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.brarovex.ringtonelucu.terbaru.Audio222443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.brarovex.ringtonelucu.terbaru.Audio222443.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.brarovex.ringtonelucu.terbaru.Audio222443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.brarovex.ringtonelucu.terbaru.Audio222443.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        // create a playlist manager receiver and
	        // register it for the following intents
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	        	this.registerReceiver(playlistManagerReceiver, filter);
	        }
	    }

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.ERROR");
			filter.addAction("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.CANCELLED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			this.registerReceiver(audioCacheServiceReceiver, filter);
		}
		
        // update seek bar
		updateSeekBar();

	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
	    // if necessary, save playlist
	    if (playlistExpandable && !Audio222443_PlaylistManager.isSavingOrExpanding(this)) {
	        // Skipped while the manager is saving or expanding, because that run writes the file
	        // itself.
	        savePlaylist();
	    }
	    
	    if (cacheStatusTask != null) {
	    	// cancel(true) may interrupt the task; the field is cleared so a new task can be
	    	// created.
	    	cacheStatusTask.cancel(true);
	    	cacheStatusTask = null;
	    }

	    // unbind from player service
        if (serviceStarting) {
        	// Both flags are cleared so the next onStart binds again.
        	unbindService(playerConnection);
        	serviceBound = false;
        	serviceStarting = false;
        }
		
		// if necessary, unregister audio service receiver
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		// if necessary, unregister set ringtone receiver
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
	    // if necessary, unregister playlist manager receiver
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
		
		// clear controls references
		trackTitleView = null;
		// Both views are looked up again later. A null trackTitleView also makes updateSeekBar
		// reload the title.
		seekBar = null;
		
		// hide the progress indicator, if necessary
		stopRefreshAnimation();
	}

	/**
	 * Handles a color change.
	 * @param swatchColor the toolbar color, or -1.
	 * @param newColor the new controls color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int newColor) {
		// -1 means there is no swatch color; only the control colors are then updated.
		if (swatchColor != -1) {
			// set toolbar color
			toolbarColor = swatchColor;
			
			// set panel background
			LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
			if (panel != null) {
				panel.setBackgroundColor(toolbarColor);
			}
		}
		// set controls color
		applyThemeColors(newColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onClick(View v) {
        if (null != v) {
            final int viewId = v.getId();

            // check for Play button
            if (viewId == R.id.play) {
				// The service gets this playlist before every play request, replacing whatever it
				// was playing.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;					
		
					// start the playback service
					int playIndex = 0;
					if (playlist != null) {
						// currentIndex may be -1 when nothing is selected; it is sent unchanged as
						// TRACK_INDEX.
						playIndex = playlist.currentIndex();
					}

	                // create the service intent with the given action
	                Intent serviceIntent = new Intent(
	                		audioService.getActionPlay(),
	                		null,
	                		this,
	                		audioService.getClass());
					
					// set the extra data and start the service
					serviceIntent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.TRACK_INDEX", playIndex);
					serviceIntent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
            }
            
            // ... else check for Pause button
            else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent =
							new Intent(audioService.getActionPause(),
									null,
									this,
									audioService.getClass());					
					startService(serviceIntent);					
				}
            }
            
            // ... else check for Stop button
            else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent =
							new Intent(audioService.getActionStop(),
									null,
									this,
									audioService.getClass());					
					startService(serviceIntent);					
				}
            }
            
            // ... else check for Previous button
            else if (viewId == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service.
				// Otherwise only the local selection moves and the list is redrawn.
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent =
							new Intent(audioService.getActionRewind(),
									null,
									this,
									audioService.getClass());					
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
		    		// refresh the playlist adapter
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					// show error
					Toast.makeText(
							this,
							getString(R.string.error_no_playlist),
							Toast.LENGTH_LONG)
							.show();
				}
            }

            // ... else check for Next button
            else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent =
							new Intent(audioService.getActionSkip(),
									null,
									this,
									audioService.getClass());					
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
		    		// refresh the playlist adapter
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					// show error
					Toast.makeText(
							this,
							getString(R.string.error_no_playlist),
							Toast.LENGTH_LONG)
							.show();
				}
            }

			// ... else check for Shuffle button
            else if (viewId == R.id.indicator_shuffle) {
				// toggle shuffle mode
				if (getShuffleMode() == PlayMode.SEQUENTIAL) {
					setPlaylistMode(PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));					
				} else {
					setPlaylistMode(PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
            }

            // ... else check for Repeat button
            else if (viewId == R.id.indicator_repeat) {
				// cycle repeat mode
				RepeatMode mode = getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch (mode) {
				case OFF:
					// repeat current song
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// repeat entire playlist
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// do not repeat playlist
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
            }

        }		
	}
	
	/**
	 * Sets the specified repeat mode, and shows the specified message.
	 * If the message is {@code null} or {@code ""}, no message is displayed.
	 * @param repeatMode the repeat mode.
	 * @param message the message to be displayed.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// set playlist and service modes
		if (audioService != null) {
			// Service, local playlist, indicator and preferences are all updated, so getRepeatMode
			// returns the new mode afterwards.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;	
		}
		
		// set visual indicator
		updateRepeatIndicator(repeatMode);

		// save repeat mode
		SharedPreferences audioPrefs =
				getSharedPreferences("com.brarovex.ringtonelucu.terbaru.AudioActivity", Context.MODE_PRIVATE);
		if (audioPrefs != null) {
			SharedPreferences.Editor prefEditor = audioPrefs.edit();
			if (prefEditor != null) {						
				prefEditor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously on the UI thread.
				prefEditor.commit();
			}
		}
		
		// show message, if provided
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void setPlaylistMode(PlayMode playMode, String message) {
		// if necessary, shuffle the playlist
		if (playlist != null) {
			playlist.playMode = playMode;
			if (playMode == PlayMode.SHUFFLE) {
				// shuffle order
				playlist.shuffle();
			}
		}
		
		// set playlist mode for the service's playlist
		Playlist currentPlaylist = null;
		// The service may hold a different Playlist object. It gets the same mode and is
		// reshuffled when its order differs from the local list.
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			// update shuffle state
			currentPlaylist.playMode = playMode;
			
			// if shuffle is ON and the playlists are *not* in the same order ...
			if (playMode == PlayMode.SHUFFLE &&
					(playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true)) {
				// ... shuffle the current playlist too
				currentPlaylist.shuffle();
			}
		}	
		
		// set the visual indicator of playlist mode
		updateShuffleIndicator(playMode);
		
		// save playlist mode
		SharedPreferences audioPrefs =
				getSharedPreferences("com.brarovex.ringtonelucu.terbaru.AudioActivity", Context.MODE_PRIVATE);
		if (audioPrefs != null) {
			SharedPreferences.Editor prefEditor = audioPrefs.edit();
			if (prefEditor != null) {						
				prefEditor.putString("PLAYLIST_MODE", playMode.name());
				prefEditor.commit();
			}
		}		
		
		// show message, if provided
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * OFF and unknown modes use activeIconColor; ONE_TRACK and ALL_TRACKS use defaultIconColor,
	 * and ONE_TRACK also switches to the repeat-one icon.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (imageButton != null) {
			switch (repeatMode) {
			// if repeat mode is 'do not repeat' ...
			case OFF:
				imageButton.setImageDrawable(getResources()
								.getDrawable(R.drawable.ic_repeat_black_24dp));
				imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			// if repeat mode is 'repeat single track' ...
			case ONE_TRACK:
				imageButton.setImageDrawable(getResources()
								.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			// if repeat mode is 'repeat all tracks' ...
			case ALL_TRACKS:
				imageButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
				imageButton.setColorFilter(
						ThemeUtils.getColorAttr(
								this,
								R.attr.colorPrimary));
				imageButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				// default to 'do not repeat'
				imageButton.setImageDrawable(getResources()
								.getDrawable(R.drawable.ic_repeat_black_24dp));
				imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}		
	}

	private void updateShuffleIndicator(PlayMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (imageButton != null) {
			switch (shuffleMode) {
			// if shuffle mode is 'do not shuffle' ...
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources()
								.getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			// if shuffle mode is 'shuffle' ...
			case SHUFFLE:
				// Only the tint changes; the drawable set earlier stays.
				imageButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				// default to 'sequential'
				imageButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Broadcast receiver for communications from the AudioService instance that
	 * drives this activity. Upon receiving these broadcasts, the receiver makes
	 * the necessary user interface adjustments in response.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless the service plays this activity's playlist. STATE must
		 * name a PlaybackState constant: valueOf throws IllegalArgumentException for an unknown
		 * name and NullPointerException when the extra is missing.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// determine which broadcast we have received
			String intentAction = intent.getAction();
			
			// update UI only if playing current playlist
			if (!isPlayingCurrentPlaylist()) return;
			
			// check for 'playback state changed' action
			if ("com.brarovex.ringtonelucu.terbaru.broadcast.STATE_CHANGED".equals(intentAction)) {								
				String state =
						intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.STATE");
				int playerType = intent.getIntExtra("com.brarovex.ringtonelucu.terbaru.extra.PLAYER_TYPE", 0);
				
				// get the playback state
				PlaybackState playbackState = PlaybackState.valueOf(state);
				
				switch (playbackState) {
					case Preparing:
						// show title
						if (Audio222443.this.audioService != null) {
							setTrackTitle(Audio222443.this.audioService.getTitle());
						}
						
						// display pause button
						Audio222443.this.updatePlayPauseButtons(true);

						// stop blinking
						stopBlinking();
						
						// set position and time to 0
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						// A new track starts the time display at 0:00.
						setCurrentTimeText("0:00");
						break;
						
					case Stopped:
						// set position and time to 0
						resetSeekBar();
						
						// display play button
						Audio222443.this.updatePlayPauseButtons(false);

						// stop blinking
						stopBlinking();
						
						// clear title label unless it shows the 'no track' message
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
											
						break;
						
					case Playing:									
						// updateSeekBar resets the range and starts progressUpdater for the track.
						updateSeekBar();
						
						// display pause button
						Audio222443.this.updatePlayPauseButtons(true);

						// stop blinking
						stopBlinking();
											
						break;
						
					case Paused:									
						// display play button
						Audio222443.this.updatePlayPauseButtons(false);

						// start blinking
						startBlinking();
																	
						break;
						
				default:									
					break;
				}
				
				// redraw all visible items
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the rows so each track's state stays current.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brarovex.ringtonelucu.terbaru.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (Audio222443.this.seekBar != null) {
					// playback position has changed
					int position = intent.getIntExtra("com.brarovex.ringtonelucu.terbaru.extra.SEEK_POSITION", 0);
					// SEEK_POSITION defaults to 0 when missing.
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("com.brarovex.ringtonelucu.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String title =
						intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.NOW_PLAYING_TEXT");

				// if no text specified or text is zero-length, set to default
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (Audio222443.this.audioService != null) {
					// if player is stopped and there is a message ...
					PlaybackState playState = Audio222443.this.audioService.getState();
					// When the player is stopped, any status text other than no_track is cleared
					// instead of showing the new title.
					if (playState == PlaybackState.Stopped) {
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							// ... clear the display
							title = "";
						}	
					}
				}		        
					
				// ... and set the title accordingly
				setTrackTitle(title);
				
			} else if ("com.brarovex.ringtonelucu.terbaru.broadcast.TRACK_CHANGED".equals(intentAction)) {
				// nothing to do
			} else if ("com.brarovex.ringtonelucu.terbaru.broadcast.ERROR".equals(intentAction)) {
				String message =
						intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.ERROR_MESSAGE");
				
				// show the error message
				if (message != null) {
					// An error replaces the title and, through statusText, survives a restart.
					setTrackTitle(message);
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
	 * Broadcast receiver for communications from the PlaylistManager service that
	 * drives this activity. Upon receiving broadcasts indicating that the 
	 * manager has loaded or expanded the playlist, the receiver takes the 
	 * playlist from the {@code PlaylistManager} class and hands it to the player
	 * service if that service is playing this playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// get the intent action
			String intentAction = intent.getAction();
			
			// if the action is "playlist loaded" ...
			if ("com.brarovex.ringtonelucu.terbaru.Audio222443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// the service gets the new playlist only if it has none or is playing this one
				boolean playlistChanged = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				
				// remember user settings
				RepeatMode repeatMode = getRepeatMode();
				// The user's modes are read from preferences and put back on the new playlist
				// below, overriding those the loaded list carries.
				PlayMode playMode = getShuffleMode();
				
				// load the (new) playlist
				Playlist newPlaylist = Audio222443_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// playlistChanged above was computed against the old playlist, so it has to
					// stay before this assignment; afterwards matches would compare against the new
					// list.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					// Keeps the service's position when the service plays the same list.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// The loaded list is written back with the user's modes applied.
					savePlaylist();
	        		if (playlistChanged) {
	        			// set playlist
	        			audioService.setPlaylist(playlist);
	        			
	        			// set startPosition
	        			audioService.startPosition = 0;
	        		}
	        		updateSeekBar();
					
					// if we are playing *this* playlist and it is paused ...
					if (Audio222443.this.audioService != null &&
							Audio222443.this.isPlayingCurrentPlaylist() &&
							Audio222443.this.audioService.getState() == PlaybackState.Paused) {
						// ... start blinking
						startBlinking();
					}										
				}
			}
			
			// otherwise, if the action is "playlist not loaded" ...
			else if ("com.brarovex.ringtonelucu.terbaru.Audio222443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// With no usable saved playlist, it is built again from resources.
				expandPlaylist();
			}
			
			// otherwise, if the action is "playlist expanded" ...
			else if ("com.brarovex.ringtonelucu.terbaru.Audio222443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				// the service gets the new playlist only if it has none or is playing this one
				boolean playlistChanged = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// remember user settings
				RepeatMode repeatMode = getRepeatMode();
				PlayMode playMode = getShuffleMode();
				
				// load the (new) playlist
				Playlist newPlaylist = Audio222443_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// As in the loaded case, playlistChanged was decided against the old list
					// before it is replaced here.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
	        		if (playlistChanged) {
			        	audioService.setPlaylist(playlist);
	        			audioService.startPosition = 0;
	        		}					
				}
				
				// ensure the 'refresh playlist' action is disabled
				stopRefreshAnimation();
			}
						
			// otherwise, if the action is "playlist error" ...
			else if ("com.brarovex.ringtonelucu.terbaru.Audio222443.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// ... determine the status
				String statusName = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.STATUS");
				// STATUS must name a PlaylistStatus constant; a missing extra is ignored.
				if (statusName != null) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusName);
					
					// process the status
					switch (status) {
						case ERROR_EXPANDING:	        	
							// ensure the 'refresh playlist' action is disabled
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
	 * Broadcast receiver for communications from the SetRingtoneService instance that
	 * tries to set a sound from a selected playlist item.
	 * @see SetRingtoneService
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// determine what the intent action was
			String intentAction = intent.getAction();
			
			if ("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} 
			
			// otherwise check error
			else if ("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
		
	}

	/**
	 * False while the service is unbound or no playlist is loaded.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}
	
	/**
	 * Hands the specified playlist to the player service, keeping the
	 * position and playback state of the service's current playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A service with no playlist simply takes newPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.verify();
				if (!currentPlaylist.isSame(playlist)) {
					// A service playing some other list keeps it, and newPlaylist is not handed
					// over.
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.currentIndex();
					// When the service's index does not point at its playing item, that item is
					// looked up in newPlaylist, first as an item and then by URL.
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						// find the playing item in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// -1 fails isValidIndex, so newPlaylist keeps its own position.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carrying the playback state over lets the rows show the track as playing or
				// paused.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Sets a fresh unexpanded playlist as the manager's current one before starting the service.
	 * Progress stays in the refresh item until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
	 */
	private void expandPlaylist() {
		// create an intent to expand the playlist now
		Intent serviceIntent = new Intent(
				"com.brarovex.ringtonelucu.terbaru.Audio222443.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio222443_PlaylistManager.class);

		// set the static playlist field to a new object representing
		// an unexpanded 'managed' playlist
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// onCreate uses the same id; keep the two equal.
		builder.id = "Audio222443/playlist_701493_633959_222443";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.playMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio222443_PlaylistManager.setCurrentPlaylist(builder.build());
		
		// add the parameters needed to expand the playlist
        serviceIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILES_RES_ID",
        		R.array.Audio222443_track_files);
        serviceIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.TITLES_RES_ID",
        		R.array.Audio222443_track_titles);
        serviceIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        		R.array.Audio222443_track_descriptions);
        serviceIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        		R.array.Audio222443_track_types);
        serviceIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME",
        		"Audio222443_playlist.json");
	    // The manager writes the file after expanding, which is why onStop skips its own save
	    // while isSavingOrExpanding is true.
	    serviceIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

	    // start the service
		startService(serviceIntent);		
		
		// display progress indicator
		showRefreshAction();
	}
	
	/**
	 * expiryMs is sent as MAX_AGE_MILLISECS; the callers pass 86400000 (24 hours) or 0.
	 */
	private void loadPlaylist(long expiryMs) {
		// create an intent to load the playlist now
		Intent serviceIntent = new Intent(
				"com.brarovex.ringtonelucu.terbaru.Audio222443.PlaylistManager.action.LOAD",
				null,
				this,
				Audio222443_PlaylistManager.class);

		// add the parameters needed to load the playlist
        serviceIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME",
        		"Audio222443_playlist.json");
	    serviceIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMs);

	    // start the service
		startService(serviceIntent);		
	}
	
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; renaming one loses that value on the
	 * next restore.
	 */
	final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	final static String GETTING_TRACK_INFO = "GettingTrackInfo";
	final static String LAST_BAD7_HTML = "LastBad7Html";
	final static String STATUS_TEXT = "StatusText";
	final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
	final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	
	AudioItem pendingTrackInfoItem;
	private String statusText;
	
	/**
	 * Sets the track info of the specified item and stream status
	 * as the currently displayed track info.
	 * @param itemResult the item
	 * @param shoutcast the stream status
	 */
	private void showTrackInfoText(AudioItem itemResult, ShoutcastInfo shoutcast) {		
		// ShoutcastInfo.empty() is compared by reference; null or that object means there is no
		// stream status. Example: title "Radio" with stream title "Song" gives "Radio", two line
		// breaks, then "Song".
		if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
			// set up newline
			String newline = System.getProperty("line.separator");
			
			// set the title using the extra info
			if (shoutcast.getStreamTitle().length() > 0) {
				trackInfoTitle = itemResult.title + newline + newline +	shoutcast.getStreamTitle();
			} else {
				trackInfoTitle = itemResult.title;
			}
			
			// Five lines: online or offline, current and unique listeners, peak listeners, maximum
			// listeners and bitrate.
			trackInfoShoutcast =
					(shoutcast.status != 0 ?
							getString(R.string.metadata_status_online) :			
							getString(R.string.metadata_status_offline)) +
							newline +
							getString(R.string.metadata_current_listeners,
									shoutcast.currentListeners,
									shoutcast.uniqueListeners) +
							newline +
							getString(R.string.metadata_peak_listeners,
									shoutcast.peakListeners) +
							newline +
							getString(R.string.metadata_max_listeners,
									shoutcast.maxListeners) +
							newline +
							getString(R.string.metadata_bitrate,
									shoutcast.bitrate);
		} else {
			trackInfoTitle = itemResult.title;
			trackInfoShoutcast = "";
		}
		
		// clear artist, album and year
		trackInfoArtist = "";
		// Stream status carries no artist, album or year, so those sections are hidden.
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = itemResult.description;
	}
	
	/**
	 * Save parametrized elements of the track info dialog
	 */
	int trackInfoScrollY;
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Show the track info dialog
	 */
	void showTrackInfo(final AudioItem itemResult, final ShoutcastInfo shoutcast) {
		// The dialog changes are posted to handler, so this can be called from a loader callback
		// on any thread.
		trackInfoLoader = null;
		pendingTrackInfoItem = null;
		
		if (handler == null) return;
		
		Runnable runnable = new Runnable() {

			@Override
			public final void run() {
				removeDialog(DLG_GETTING_TRACK_INFO);
				showTrackInfoText(itemResult, shoutcast);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DLG_TRACK_INFO);
				hasStatusChanged(itemResult.uri);				
			}
			
		};
		
		// invoke on the UI thread
		handler.post(runnable);
	}

	/**
	 * The fetch is over and the track info fields are filled: the dialog shows them from the top.
	 */
	void applyTrackInfo() {
		trackInfoLoader = null;
		pendingTrackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * View displaying track info text. Passed to the track info dialog
	 * at creation time
	 */
	private View trackInfoView;

	/**
	 * Task loading the track info in the background
	 */
	TrackInfoLoader trackInfoLoader;
	
	/**
	 * True when url is non-null and differs from lastBadStreamUrl; null never counts as changed.
	 */
	private boolean hasStatusChanged(String url) {
		return url != null && !url.equals(lastBadStreamUrl);						
	}
	
	/**
	 * False without a cache service or with a null or empty url, before any file is touched.
	 */
	private boolean cacheFileExists(String url) {
		return audioCacheService != null && url != null && url.length() > 0 &&
				new File(audioCacheService.getFilePath(url)).exists();
	}
	
	/**
	 * Saves the first fully visible row to this activity's own preferences, or 0 when no row is
	 * fully visible (NO_POSITION, -1); refreshList scrolls back to it. currentTrack may be -1
	 * when nothing is selected.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			// determine the location to save
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				// use default value
				firstVisible = 0;
			}
			
			// save the status of the list
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					// save first visible item
					editor.putInt("listIndex", firstVisible);
					
					// save the playback state
					if (playlist != null) {
		        		editor.putString("playerState", playlist.playbackState.name());
		        		editor.putInt("currentTrack", playlist.currentIndex());
					}
					
					// commit the change
					editor.commit();
				}
			}			
		}
	}

	/**
	 * Saves the current playlist
	 */
	private void savePlaylist() {
		// The manager's static current playlist is set before the service starts, so the service
		// saves this list.
		Intent serviceIntent = new Intent(
				"com.brarovex.ringtonelucu.terbaru.Audio222443.PlaylistManager.action.SAVE",
				null,
				this,
				Audio222443_PlaylistManager.class);

		// add the parameters needed to save the playlist
        serviceIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME",
        		"Audio222443_playlist.json");

        // set the playlist as the current playlist
        Audio222443_PlaylistManager.setCurrentPlaylist(playlist);
        
        // save the playlist
		startService(serviceIntent);
	}
	
	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}
	
	private void stopBlinking() {
		// Does nothing until currentTimeView has been looked up; after that it stops the blinker
		// and leaves the time visible.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	private void updateSeekBar() {
		// initialize seek bar
	    seekBar = (SeekBar) findViewById(R.id.seekbar);
		// Looked up again on every call because onStop clears the field. Enabled only while the
		// service plays this playlist.
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				// if we are playing this playlist, enable the seek bar
				seekBar.setEnabled(true);

				// if a song is loaded, set seek bar range and initial position
				if (audioService.hasTrack()) {
        			// Progress and position use the same unit as the duration, so the progress
        			// value can be passed straight to seekTo.
        			seekBar.setMax(audioService.getDuration());
        			
        			if (trackTitleView == null) {
        				// initialize the title
        				setTrackTitle(audioService.getTitle());
        			}
        			
        			// set current track position
        			int seekPos = audioService.getCurrentPosition();
        			if (seekPos != -1) {
        				seekBar.setProgress(seekPos);
        				setCurrentTimeText(TimeFormatter.format(seekPos));
        			} else {
        				seekBar.setProgress(0);
        				setCurrentTimeText("0:00");					
        			}
        			
    				// set current total time
        			int duration = audioService.getDuration();
        			if (duration != -1) {
        				setTotalTimeText(TimeFormatter.format(duration));	
        			} else {
        				setTotalTimeText("0:00");					
        			}

        			if (audioService.isPlaying()) {
		            	// Starts the one-second progressUpdater, which stops itself when playback
		            	// ends.
		            	seekBar.postDelayed(progressUpdater, 1000);
        			}
    			} else {
    				seekBar.setProgress(0);
    			}

				// set listener to handle drag by user, current time
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; setProgress calls from code also arrive here, with
						// fromUser false.
						if (fromUser) {
							if (audioService != null) {
								// update the player
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								// update the current time display
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}								
					}
		
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
		
					}
		
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
		
					}
		        		
				});
				
				updatePlayPauseButtons(audioService.isPlaying());				
			} else {
				// disable the seek bar
				seekBar.setEnabled(false);
			}			
		}	
	}

	private void updatePlayPauseButtons(boolean showPause) {
			// The pause button shows only when requested and this playlist is the one playing;
			// every other case shows play.
			if (showPause && isPlayingCurrentPlaylist()) {
				if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
				if (playButton != null) {
					playButton.setVisibility(View.GONE);
				}
				if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
				if (pauseButton != null) {
					pauseButton.setVisibility(View.VISIBLE);
				}
			} else {
				if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
				if (playButton != null) {
					playButton.setVisibility(View.VISIBLE);
				}
				if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
				if (pauseButton != null) {
					pauseButton.setVisibility(View.GONE);
				}
			}			
		}
		
	private void setCurrentTimeText(String time) {
		// get the textview containing the current time
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
		
	}
	
	private void setTotalTimeText(String time) {
		// get the textview containing the total time
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}		
	}
	
	/**
	 * Starts playback of the specified track.
	 */
	private void playTrackAt(int position) {
		// update the current playlist, if available
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		// position indexes both the playlist and the adapter. Without an adapter item or a service, only
		// the selection moves.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			// start the playback service
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoplay(false);
			
			Intent serviceIntent =
					new Intent(audioService.getActionPlay(),
							null,
							this,
							audioService.getClass());					
			serviceIntent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			// Makes updateSeekBar reload the title for the new track.
			trackTitleView = null;
	    	
			// if we have not yet bound to the service ...
	        if (!serviceBound) {
	        	// ... bind to the service
	        	serviceStarting = true;
	            // The play intent also serves as the bind intent.
	            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
	        } else {
	        	// ... else just update the interface
	        	updateSeekBar();
	        }
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
	    // if we need to reload the playlist on restart, load it from cache
	    if (playlistExpandable) {
    		// continue any banner ads
    		AdHelper.resume();
    		
			// After a restart, the list is rebuilt from the manager's last status: EXPANDED
			// expands again, SAVED reloads the file with a 24-hour maximum age, and other states
			// do nothing.
			PlaylistStatus status = Audio222443_PlaylistManager.readStatus(this);
    		
			// if expanded, expand again
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
				
			// if saved, load it
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
    	}
	}
	
	private void setTrackTitle(String title) {
		// statusText is saved with the instance state, and onCreate puts it back into the title.
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Refresh the playlist adapter.
	 */
	void refreshList() {
		if (recyclerView != null) {
	        // set the adapter
			if (recyclerView.getAdapter() == null) {
			    // The adapter is created once, with this activity passed for the context and both
			    // callbacks; later calls only swap its playlist.
			    recyclerView.setAdapter(new PlaylistAdapter(this,
			    		this,
			    		this,
			    		playlist,
			    		R.layout.audio_list_row_audio222443));
			} else {
				// get the adapter
				PlaylistAdapter adapter =
						(PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// restore the list position
        	SharedPreferences settings = getPreferences(MODE_PRIVATE);
        	if (settings != null) {
        		// listIndex is written by saveListState; the default 0 scrolls to the top.
        		int listIndex = settings.getInt("listIndex", 0);
        		if (layoutManager != null) {
        			layoutManager.scrollToPosition(listIndex);
        		}
        	}
		    
		    // now that playlist is created, check for pending refresh
		    if (pendingRefresh && playlist != null && audioService != null) {
		    	boolean samePlaylist = playlist.matches(audioService.getPlaylist());
		    	// A pending refresh starts track 0 only if the player is stopped, or paused on
		    	// another playlist.
		    	if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
		    		playTrackAt(0);
		    	}
		    	pendingRefresh = false;
		    }
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// get the item id for processing
		int index = item.getItemId();
		// Track entries carry a position of 0 or more as their item id; -1 is passed on to the
		// superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		
		// switch on the group ID
		switch (item.getGroupId()) {
		
		case CONTEXT_MENU_SET_RINGTONE:
			if (ringtoneEnabled) {
				// Setting a sound checks permissions in two steps: first write-settings, which
				// needs the user's consent from API 23 on, then storage permission in
				// saveWithPermission. Both steps keep the request code and index in the pending
				// fields.
				if (!canWriteSettings()) {
				    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
				} else {
					saveWithPermission(REQUEST_SET_RINGTONE, index);
				}
			}
		break;
		
		case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
			if (notificationEnabled) {
				if (!canWriteSettings()) {
				    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
				} else {
					saveWithPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
				}
			}
		break;
		
		case CONTEXT_MENU_SET_ALARM_SOUND:
			if (alarmEnabled) {
				if (!canWriteSettings()) {
				    requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
				} else {
					saveWithPermission(REQUEST_SET_ALARM_SOUND, index);
				}
			}
		break;
		
		case CONTEXT_MENU_SHARE:
			if (shareEnabled) {
				// get the corresponding playlist item
				Intent sendText = null;
				if (playlist != null) {
					// index is the position given in onCreateTrackContextMenu.
					AudioItem item2 = playlist.getItem(index);

					if (item2 != null) {
						String description = describeItem(item2);

						if (description.length() == 0) {
							description = getString(R.string.listening_to, ColorNames.getName(this,
									defaultThemeColor));						
						}

						sendText = new Intent(Intent.ACTION_SEND);
						sendText.setType("text/plain");
						sendText.putExtra(Intent.EXTRA_TEXT, description);
					} else {
						Toast
							.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
					}
				} else {
					Toast
						.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}

	    		if (sendText != null) {					
					startActivity(sendText);
				}		
			}
		break;

		case CONTEXT_MENU_TRACK_INFO:
			if (playlist != null) {
				// get the corresponding playlist item
				AudioItem item2 = playlist.getItem(index);

				if (item2 != null) {															
					item2.trackType.isLiveStream();
					pendingTrackInfoItem = item2;
					
					// the track info is loaded when the dialog is prepared
					showDialog(DLG_GETTING_TRACK_INFO);
				}				
			}
		break;
		
		case CONTEXT_MENU_CACHE:
			// if we have not cached this element, try to cache it now
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null && item2.isDownloadable() &&
						!item2.trackType.isLiveStream()) {
					if (audioCacheService != null) {
						// The last argument is true here and false for CONTEXT_MENU_DOWNLOAD,
						// matching the AUTOPLAY extra sent when the cache service is not bound.
						audioCacheService.download(item2.uri, false, true);
					} else {
						// Without a bound cache service, the request goes out as an intent that
						// starts AudioCacheService.
						Intent intent = new Intent("com.brarovex.ringtonelucu.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI", item2.uri);
						intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.AUTOPLAY", true);
						startService(intent);
					}
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
		break;
		
		case CONTEXT_MENU_DOWNLOAD:
			// if we have not cached this element, try to cache it now
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null && item2.isDownloadable() &&
						!item2.trackType.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(item2.uri, false, false);
					} else {
						Intent intent = new Intent("com.brarovex.ringtonelucu.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI", item2.uri);
						intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
		break;		

		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
					audioCacheService.cancelDownload(item2.uri);
				}
			}
		break;		

		case CONTEXT_MENU_PLAY_NEXT:
			playTrackAt(index);
			
			getEventName();
			getActivityTitleForAnalytics();
		break;
		
		case CONTEXT_MENU_PLAY_NOW:
			playTrackAt(index);
			
			getEventName();
			getActivityTitleForAnalytics();
		break;
		
		case CONTEXT_MENU_PAUSE:
			// Pause and stop apply only when the service plays this playlist and the item is
			// playable.
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
				audioService.startPosition = 0;
				audioService.setAutoplay(false);
														
				// pause the playback service
	            Intent serviceIntent = new Intent(
	            		audioService.getActionPause(),
						null,
						this,
						audioService.getClass());
				startService(serviceIntent);
			}						
		break;
		
		case CONTEXT_MENU_STOP:
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
				audioService.startPosition = 0;
				audioService.setAutoplay(false);
														
				// stop the playback service
	            Intent serviceIntent = new Intent(
	            		audioService.getActionStop(),
						null,
						this,
						audioService.getClass());
				startService(serviceIntent);
			}						
		break;

		case CONTEXT_MENU_FROM_BEGINNING:
			if (audioService != null && playlist != null) {
				boolean refresh;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
					audioService.startPosition = 0;
					audioService.setAutoplay(false);
					// Rewinds the playing track, and the cached position for the URL is set to 0
					// as well.
					audioService.seekTo(0);
					
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackUri(index), 0);
					}
					refresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getTrackUri(index), 0);
					refresh = true;
				} else {
					refresh = false;
				}
				
				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    	if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		break;
		
		case CONTEXT_MENU_DELETE:
			// delete item's file from cache
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteItem(item2.uri);
					} else {
						Intent intent = new Intent("com.brarovex.ringtonelucu.terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI", item2.uri);
						startService(intent);
					}
				}
			}
		break;		
		
		// if not handled explicitly, let the superclass handle it
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
}

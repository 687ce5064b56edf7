/*
 * Runs a track list screen with playback controls, binding to AudioService for playback and to
 * AudioCacheService for cache state, and redrawing the seek bar, times, title and rows from their
 * broadcasts while the activity is started. The playlist comes either from resource arrays in
 * onCreate or from Audio222367_PlaylistManager, which returns it through its static
 * getCachedPlaylist plus a broadcast; it is then reconciled with the service's list.
 * playlist.matches against the service's list decides whether controls act on the service or only
 * on the local selection. onStart binds and registers receivers, and onStop undoes both. Setting a
 * sound passes through the write-settings screen and the storage permission before
 * SetRingtoneService starts.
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
import com.brarovex.ringtonelucu.terbaru.Playlist.PlaylistBuilder;
import com.brarovex.ringtonelucu.terbaru.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio222367 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuProvider
{
   private static boolean isFirstLaunch = true;
   /**
    * One checker is shared by every instance of this activity. isParentReachable asks it with this
    * activity and the key "material" and returns its answer unchanged.
    */
   private static ParentReachabilityChecker parentResolver = new ParentReachabilityChecker();
   /**
    * -1 marks a value not resolved yet. onCreate fills it once from ColorNames.getDefaultIndex.
    * The share paths pass it to ColorNames.getName for the fallback text when no track text could
    * be built.
    */
   int defaultColor = -1;
   /**
    * Holds the last text handed to setTrackTitle, kept even when the title view is missing. It is
    * saved and restored with the instance state. The Stopped and now-playing-text branches compare
    * it against the no_track string to decide whether the title should be blanked.
    */
   private String statusText;
   
   /**
    * Every action here is ignored unless isPlayingPlaylist holds, that is, the service is
    * connected and its playlist matches this screen's playlist. Broadcasts about a list started
    * from elsewhere therefore leave this screen's controls alone.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (isPlayingPlaylist())
         {
            if ("com.brarovex.ringtonelucu.terbaru.broadcast.STATE_CHANGED".equals(action))
            {
               String stateExtra
                  = intent.getStringExtra("com.brarovex.ringtonelucu.terbaru.extra.STATE");
               intent.getIntExtra(
                  "com.brarovex.ringtonelucu.terbaru.extra.PLAYER_TYPE", 0);
               // The state extra must name a PlaybackState constant. Enum.valueOf throws
               // IllegalArgumentException for an unknown name and NullPointerException when the
               // extra is missing, and nothing here catches either.
               switch (PlaybackState.valueOf(stateExtra))
               {
               // Preparing counts as playing for the buttons, so the pause button appears before
               // audio starts. The time display is made visible, the blinker is restarted and the
               // position is reset to 0:00 for the new track.
               case Preparing:
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getTitle());
                  }
                  updatePlayPauseButtons(true);
                  if (blinker != null && currentTimeView != null)
                  {
                     blinker.start();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               case Stopped:
                  // onStop sets seekBar to null, so a Stopped broadcast that arrives before
                  // updateSeekBar has run again looks the view up here.
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  if (blinker != null && currentTimeView != null)
                  {
                     blinker.start();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // On stop the title is cleared unless it already shows the no_track text. A "no
                  // track" message set by the now-playing broadcast therefore survives, while a
                  // real track title does not.
                  if (statusText != null && !statusText.equals(
                     getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               // updateSeekBar rereads duration and position from the service and schedules
               // seekUpdater, which moves the bar once a second while playback continues.
               case Playing:
                  updateSeekBar();
                  updatePlayPauseButtons(true);
                  if (blinker != null && currentTimeView != null)
                  {
                     blinker.start();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               // Pausing stops the blinker, which ends the toggling of the current time display.
               // The button swap shows play because isPlaying is false.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinker != null)
                  {
                     blinker.stop();
                  }
                  break;
               default:
                  break;
               }
               // After any state change the rows are redrawn so the per-row state follows the
               // service. trackRecycler is assigned in onCreate, before onStart registers this
               // receiver.
               RecyclerView.Adapter adapter = trackRecycler.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.brarovex.ringtonelucu.terbaru.broadcast.POSITION_CHANGED".equals(action))
            {
               //
               // Update the seek bar and the current time to the new
               // position.
               //
               if (seekBar != null)
               {
                  // The position is in the same unit as the seek bar maximum, which updateSeekBar
                  // takes from getDuration, so it can go straight into setProgress. A missing
                  // extra moves the bar to 0.
                  int position
                     = intent.getIntExtra("com.brarovex.ringtonelucu.terbaru.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
            }
            else if ("com.brarovex.ringtonelucu.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               String nowPlayingText = intent.getStringExtra(
                  "com.brarovex.ringtonelucu.terbaru.extra.NOW_PLAYING_TEXT");
               // Empty or missing text falls back to no_track. Otherwise, when the service is
               // Stopped and the title is not already no_track, the text is blanked. For example,
               // after a stop with "Song" on screen, a later "Song" broadcast leaves the title
               // empty instead of showing the stopped track again.
               if (nowPlayingText == null || nowPlayingText.length() == 0)
               {
                  nowPlayingText = getString(R.string.no_track);
               }
               else if (audioService != null && 
                  audioService.getState() == PlaybackState.Stopped &&
                  statusText != null && !statusText.equals(
                  getString(R.string.no_track)))
               {
                  nowPlayingText = "";
               }
               setTrackTitle(nowPlayingText);
            }
            else if ("com.brarovex.ringtonelucu.terbaru.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.brarovex.ringtonelucu.terbaru.broadcast.ERROR".equals(action))
            {
               // A missing message keeps the current title. Any other message replaces it and is
               // also stored in statusText, so it survives a restart.
               String errorMessage = intent.getStringExtra(
                  "com.brarovex.ringtonelucu.terbaru.extra.ERROR_MESSAGE");
               if (errorMessage != null)
               {
                  setTrackTitle(errorMessage);
               }
            }
         }
      }
   }
   
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }
   
   /**
    * Handles the results of the load and expand requests that loadPlaylistService and
    * expandPlaylist send. The playlist does not travel in the intent. It is taken from
    * Audio222367_PlaylistManager.getCachedPlaylist, which is also where savePlaylist and
    * expandPlaylist place theirs.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // This is worked out before playlist is replaced. It is true when the service has no
            // playlist or is playing one that matches the old local list, meaning the service was
            // following this screen and should be moved to the new list too.
            boolean synched = (audioService != null) &&
               ((audioService.getPlaylist() == null) ||
               audioService.getPlaylist().matches(playlist));
            // Modes are read from preferences, not from the loaded list. The user's last shuffle
            // and repeat choice therefore overrides whatever modes the loaded playlist carried.
            RepeatMode repeatMode = getRepeatMode();
            PlayMode shuffleMode = getShuffleMode();

            Playlist loadedPlaylist = Audio222367_PlaylistManager.getCachedPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playMode = shuffleMode;
               
               // Carries the service's current track over to the new list and hands the list to
               // the service when the two match. This runs before the list is drawn, so the right
               // row is already selected.
               syncServicePlaylist(playlist);
               refreshTrackList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // A loaded playlist is written back through the manager under the same file name it
               // was loaded from.
               savePlaylist();
               //
               // Hand the new playlist to the service if the service was
               // using the previous one.
               //
               if (synched)
               {
                  // A startPosition of 0 makes the next play begin at the start of the track.
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               updateSeekBar();
               // A Paused service keeps its time display steady, so a blinker started elsewhere is
               // stopped again once the list is in place.
               if (audioService != null && isPlayingPlaylist() &&
                  audioService.getState() == PlaybackState.Paused)
               {
                  if (blinker != null)
                  {
                     blinker.stop();
                  }
               }
            }
         }
         else if ("com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // When the manager reports that no saved playlist was loaded, a fresh expand from the
            // resource arrays starts, which also shows the refresh spinner.
            expandPlaylist();
         }
         else if ("com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Uses the same handover as the loaded case but does not save here, because
            // expandPlaylist already asked the manager to save after expanding.
            boolean synched = (audioService != null) &&
               ((audioService.getPlaylist() == null) ||
               audioService.getPlaylist().matches(playlist));
            RepeatMode repeatMode = getRepeatMode();
            PlayMode shuffleMode = getShuffleMode();

            Playlist expandedPlaylist = Audio222367_PlaylistManager.getCachedPlaylist();
            if (expandedPlaylist != null)
            {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playMode = shuffleMode;
                  
               syncServicePlaylist(playlist);
               refreshTrackList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               //
               // Hand the new playlist to the service if the service was
               // using the previous one.
               //
               if (synched)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            // The spinner is stopped even when the manager returned no playlist, so a failed
            // expand does not leave it running.
            stopRefreshAnimation();
         }
         else if ("com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING has an
            // effect: it ends the spinner that expandPlaylist started. A null status is skipped,
            // and an unknown name makes valueOf throw.
            String status = intent.getStringExtra(
               "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.STATUS");
            if (status != null)
            {
               switch (PlaylistStatus.valueOf(status))
               {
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

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Read from PodcastPreferences on every onStart. STREAM is only the value before the first
    * start.
    */
   private PlayerType playbackType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Both colors are placeholders until applyThemeColors runs at the end of onCreate. The
    * indicators use activeColor for an enabled mode and inactiveColor otherwise.
    */
   private int activeColor = 0xdfffffff;
   private int inactiveColor = 0xdfffffff;
   /**
    * True between onServiceConnected and the next onServiceDisconnected or onStop. playTrack binds
    * again while it is false.
    */
   private boolean serviceBound = false;
   /**
    * Set as soon as bindService is called, before the connection arrives, so onStart does not bind
    * a second time while a connection is pending. onStop uses it to decide whether to unbind.
    */
   private boolean bindRequested = false;
   /**
    * Says whether the track list must be expanded through the playlist manager instead of being
    * built directly from resources. It decides whether onStop saves the list and whether onRestart
    * reloads it, and it is kept in the saved instance state.
    */
   private boolean playlistExpandable;
   private boolean reloadPending;
   private boolean showRingtoneMenu = true;
   private boolean showNotificationMenu = true;
   private boolean showAlarmMenu = true;
   private boolean showShareMenu = true;
   private boolean retainingInstance;
   private int lastRotation = -1;

   private int toolbarColor;
   private TextView trackTitleView;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Set when a refresh spinner was requested before the refresh menu item existed.
    * onCreateOptionsMenu then starts the spinner, and startRefreshAnimation clears the flag once
    * the spinner has started.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether the refresh menu item is kept when the options menu is built. It is set for
    * expandable playlists.
    */
   private boolean needRefreshAction;
   private boolean showShareAction = true;
   private MenuItem refreshMenuItem;

   protected RecyclerView trackRecycler;
   protected LinearLayoutManager trackLayoutManager;

   /**
    * Holds the list this screen shows. After the service connects with a matching list, this field
    * can point at the service's own instance, and index and state changes are then shared with the
    * service.
    */
   private Playlist playlist;
   /**
    * Null until playbackConnection connects and again after onDestroy. The code here checks it
    * before use.
    */
   private AudioService audioService;
   private AudioCache audioCache;

   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;

   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   /**
    * Cancelled and dropped in onStop.
    */
   private CacheStatusTask cacheStatusTask;
   
   /**
    * pendingRequestCode and pendingTrackIndex carry a set-sound request across permission dialogs
    * and the settings screen. -1 in either means nothing is pending. Every path that ends a
    * request, whether granted, denied or cancelled, resets both.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * Request code for the system write-settings screen, handled in onActivityResult. It is kept
    * apart from 1 to 3, which go through onRequestPermissionsResult.
    */
   private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
   /**
    * Codes 1 to 3 serve both as storage permission request codes and as the choice of sound type.
    * requestRingtonePermission and onRequestPermissionsResult map 1 to TYPE_RINGTONE, 2 to
    * TYPE_NOTIFICATION and 3 to TYPE_ALARM.
    */
   private static final int REQUEST_CODE_STORAGE_FOR_RINGTONE = 1;
   private static final int REQUEST_CODE_STORAGE_FOR_NOTIFICATION = 2;
   private static final int REQUEST_CODE_STORAGE_FOR_ALARM = 3;

   /**
    * Inflated in onCreateDialog. onSaveInstanceState reads the scroll position of its scroll view
    * while the info dialog is showing.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the info dialog, saved and restored so a rebuilt dialog returns to the same
    * place. showTrackInfo and applyTrackInfo reset it to 0 for a new track.
    */
   int trackInfoScrollY;
   /**
    * The track info fields hold what the info dialog shows. They are saved with the instance state
    * so the dialog can be rebuilt after a restart without fetching again.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched. It is saved as a parcelable. A non-null value on
    * restore marks a fetch as pending, and onPrepareDialog for the progress dialog starts a fetch
    * for it.
    */
   AudioItem pendingInfoItem;
   TrackInfoLoader trackInfoTask;
   /**
    * Volatile, so a value written from another thread is seen by the main thread.
    * isNotLastBadStream compares against it to skip fetching stream info for that uri.
    */
   volatile String lastBadStreamUrl;
   /**
    * True while the info dialog should be shown. Its OK button and its cancel listener clear it,
    * and it is saved so the dialog state survives a restart.
    */
   boolean showingTrackInfo;

   /**
    * Ids of the managed dialogs, shown through showDialog and built in onCreateDialog.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * Phase of the blink. Each tick shows the time when it is true, hides it when false, then flips
    * it.
    */
   private boolean blinkOn = false;
   private final Handler mainHandler = new Handler();

   /**
    * Each run of the Blinker's runnable flips currentTimeView between visible and invisible, so
    * the time flashes while the blinker runs. Nothing happens before the view has been looked up.
    */
   private Blinker blinker = new Blinker(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            if (blinkOn)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
         }
      }
   });
   
   /**
    * Moves the seek bar to the service's position and schedules itself again 1000 ms later while
    * the service reports playing. The chain therefore ends by itself at the first tick after
    * playback pauses or stops.
    */
   private Runnable seekUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getCurrentPosition();
               // A getCurrentPosition of -1 stands for no known position. The label then shows
               // 0:00 instead of a formatted -1.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(seekUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Connects this activity to AudioService. The service is stored, the seek bar is configured,
    * and the local playlist is reconciled with the service's list before the indicators are
    * refreshed.
    */
   private ServiceConnection playbackConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         //
         // Get a reference to the service from its binder.
         //
         audioService = (AudioService)((ServiceBinder)service).service.get();
         serviceBound = true;

         //
         // Configure the seek bar.
         //
         updateSeekBar();
         // A paused service keeps the time display still.
         if (audioService.getState() == PlaybackState.Paused)
         {
            if (blinker != null)
            {
               blinker.stop();
            }
         }
         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no list, or an empty one, receives this screen's list without
            // autoplay, so connecting does not start playback by itself.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoplay(false);
            }
            else
            {
               // With a matching list, the local field switches to the service's instance and the
               // adapter is pointed at it, so the rows show the service's current track. A list
               // that does not match leaves the service untouched.
               if (playlist.matches(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  
                  audioService.startPosition = 0;
                  audioService.setAutoplay(false);

                  PlaylistAdapter adapter = (PlaylistAdapter)trackRecycler.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            
            // A reload requested before the connection arrived plays the first track now that the
            // service exists.
            if (reloadPending)
            {
               playTrack(0);
               reloadPending = false;
            }
         }
         // The indicators come from preferences, since the service may still hold modes set from
         // another screen.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Only serviceBound is cleared. bindRequested stays set, so onStart does not bind again
         // until onStop has unbound.
         serviceBound = false;
      }
   };

   /**
    * Connects to AudioCacheService and at once asks it for this screen's cache file,
    * "Audio222367_cache.dat". A disconnect drops audioCache along with the bound flag.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         //
         // Get a reference to the AudioCacheService from its binder.
         //
         audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
         cacheServiceBound = true;
         audioCacheService.requestCache("Audio222367_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheServiceBound = false;
         audioCache = null;
      }
   };

   /**
    * Builds the share text for one item. A non-empty title is followed in parentheses by whichever
    * of artist, album and year are non-empty, then by the uri when the item is a sharable link.
    * For example, title "Song" with artist "A" and album "B" gives "Song (A, B)". Without a title
    * only the uri is used. The result goes through the listening_to format string, so a null item
    * still yields that string around "".
    */
   private String buildNowPlayingText(AudioItem item)
   {
      String nowPlayingText = "";
      if (item != null)
      {
         //
         // Include track title.
         //
         String trackTitle = item.title;
         if (trackTitle != null && trackTitle.length() > 0)
         {
            nowPlayingText = trackTitle;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            // Parentheses are added only when at least one of artist, album and year is present,
            // so "Song" with none of them stays "Song".
            if (hasArtist || hasAlbum || hasYear)
            {
               nowPlayingText += " (";
               if (hasArtist)
               {
                  nowPlayingText += artist;
                  if (hasAlbum) 
                  {
                     nowPlayingText += (", " + album);
                  }
                  if (hasYear)
                  {
                     nowPlayingText += (", " + year);
                  }
               }
               else if (hasAlbum)
               {
                  nowPlayingText += album;
                  if (hasYear)
                  {
                     nowPlayingText += (", " + year);
                  }
               }
               else if (hasYear)
               {
                  nowPlayingText += year;
               }
               nowPlayingText += ")";
            }
            // The uri is appended only in the titled branch. An untitled item already shows its
            // uri as the whole text.
            if (item.isSharableLink())
            {
               if (nowPlayingText.length() > 0)
               {
                  nowPlayingText += " ";
               }
               nowPlayingText += item.uri;
            }
         }
         
         //
         // If there is no track title and track URI exists, show that.
         //
         else
         {
            String uri = item.uri;
            if (uri != null && uri.length() > 0)
            {
               nowPlayingText = item.uri;
            }
         }
      }

      //
      // Prefix the text with "Listening to".
      //
      return getString(R.string.listening_to, nowPlayingText);
   }

   /**
    * Records the request in the pending fields first, because onRequestPermissionsResult and the
    * rationale dialog read the row from pendingTrackIndex. There are three outcomes: a rationale
    * dialog before the system request, the system request at once, or, when storage permission is
    * already held, startSetRingtone straight away.
    */
   private void requestRingtonePermission(int requestCode, int trackIndex)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      boolean permissionGranted = (android.support.v4.content.ContextCompat.checkSelfPermission(this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
      if (!permissionGranted)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            String message = getString(R.string.file_save_permission_request);
            
            //
            // Show an explanation to the user. After the user taps on the
            // OK button, request the needed permission. The result of the
            // request is handled in onRequestPermissionsResult.
            //
            showConfirmDialog(message, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                  case DialogInterface.BUTTON_POSITIVE:
                     // pendingRequestCode was set from requestCode above, so the system result
                     // arrives in onRequestPermissionsResult under the same 1, 2 or 3.
                     ActivityCompat.requestPermissions(Audio222367.this, new
                        String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestCode);
                     break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     // Cancelling clears the pending request so that a later permission callback
                     // cannot act on a stale row.
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                     break;
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            });
         }
         else
         {
            // When no rationale is needed, the system dialog is shown directly. Its result also
            // arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]
            {
               Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, requestCode);
         }
      }
      //
      // Permission has already been granted.
      //
      else
      {
         // Permission is already held, so the request runs at once for row trackIndex,
         // and the request code picks the RingtoneManager type: 1 for ringtone, 2 for
         // notification, 3 for alarm.
         switch (requestCode)
         {
         case REQUEST_CODE_STORAGE_FOR_RINGTONE:
            startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

         case REQUEST_CODE_STORAGE_FOR_NOTIFICATION:
            startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
            
         case REQUEST_CODE_STORAGE_FOR_ALARM:
            startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         }
         pendingRequestCode = -1;
         pendingTrackIndex = -1;         
      }
   }

   @Override
   public void onTrackClick(int position)
   {
      // Negative positions, such as a click on a row that has no adapter position, are ignored.
      if (position >= 0)
      {
         playTrack(position);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Looks the seek bar up on every call because onStop clears the field. The bar is enabled only
    * while the service plays this screen's list. Max, progress, both time labels, a drag listener
    * and the play/pause buttons are then set from the service, and seekUpdater is scheduled while
    * playing. Otherwise the bar is disabled and left as it was.
    */
   private void updateSeekBar()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isPlayingPlaylist())
         {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());
               // trackTitleView is null after onStop and after playTrack, so the title is
               // refetched only when the view reference has been reset, not on every update.
               if (trackTitleView == null)
               {
                  setTrackTitle(audioService.getTitle());
               }
               int position = audioService.getCurrentPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int duration = audioService.getDuration();
               if (duration != -1)
               {
                  setTotalTime(TimeFormatter.format(duration));
               }
               else
               {
                  setTotalTime("0:00");
               }
               // The updater starts only while playing, and it stops itself once isPlaying turns
               // false.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(seekUpdater, 1000);
               }
            }
            else
            {
               // Without a loaded track the bar is reset to 0 but stays enabled.
               seekBar.setProgress(0);
            }
            
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Only user drags are forwarded. Progress set by seekUpdater or a
                  // POSITION_CHANGED broadcast has fromUser false, so it does not feed back into
                  // seekTo. A drag while another list plays only updates the time text.
                  if (fromUser && audioService != null)
                  {
                     if (isPlayingPlaylist())
                     {
                        audioService.seekTo(progress);
                     }
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }
   
               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }
   
               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });
   
            //
            // Configure play/pause button toggle.
            //
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Shows pause and hides play only when the caller says audio is playing and the service is
    * playing this screen's list. If another screen's list is playing, passing true still shows the
    * play button here.
    */
   private void updatePlayPauseButtons(final boolean isPlaying)
   {
      boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

      //
      // Show the pause button while this playlist is playing and the play
      // button otherwise.
      //
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (isPlayingPlaylist)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (isPlayingPlaylist)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Checks, in order, that external storage is mounted, that a playlist exists, that trackIndex
    * is a valid row, that the track is not a live stream, and, for ringtones only, that the device
    * has telephony. Each failed check shows a toast. When all checks pass, SetRingtoneService
    * starts with the item, the playlist folder and the RingtoneManager type.
    */
   private void startSetRingtone(int trackIndex, int type)
   {
      String folder;
      boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
      if (mounted)
      {
         if (playlist != null)
         {
            folder = playlist.folder;
            
            //
            // Get the track item selected in the context menu.
            //
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex))
            {
               audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null)
            {
               String message;
               // Here type is one of the three RingtoneManager types passed in by this class, so
               // getRingtoneTypeName does not reach its throwing default.
               if (audioItem.trackType.isLiveStream())
               {
                  message = getRingtoneTypeName(type);
                  message = getString(R.string.unable_to_set_live_stream,
                           message);                  
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               }
               else if ((!isCellularDevice()) && (type == RingtoneManager.TYPE_RINGTONE))
               {
                  // Notification and alarm sounds are still allowed on a device without telephony.
                  // Only ringtones are refused.
                  Toast.makeText(this,
                     R.string.unable_to_set_ringtone_on_wifi, 
                     Toast.LENGTH_LONG).show();
               }
               else
               {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
                  intent.putExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.AUDIO_FOLDER", folder);
                  intent.putExtra("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                     Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         String message = getRingtoneTypeName(type);
         message = getString(R.string.unable_to_set_no_external_storage, message);
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * True only with a connected service and a local list that matches the service's list. This is
    * the test the controls and receivers use to decide whether to address the service.
    */
   private boolean isPlayingPlaylist()
   {
      return audioService != null && playlist != null &&
         playlist.matches(audioService.getPlaylist());
   }

   /**
    * Selects the row locally first, then looks the item up through the adapter. With no adapter or
    * no item, nothing is sent. The play intent carries TRACK_INDEX and is sent only once
    * audioService is connected, so a click before the connection only moves the selection.
    */
   private void playTrack(int trackIndex)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(trackIndex);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)trackRecycler.getAdapter();
      AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
      if (audioItem != null)
      {
         if (audioService != null)
         {
            // The service receives this screen's list before it plays, which makes
            // isPlayingPlaylist true for the broadcasts that follow.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getActionPlay(),
               null, this, audioService.getClass());
            intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so that the next updateSeekBar reads the new track's title from the service.
            trackTitleView = null;
            // If the connection was lost, the play intent is also used to bind again. Otherwise
            // the seek bar is refreshed at once.
            if (!serviceBound)
            {
               bindRequested = true;
               bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
               updateSeekBar();
            }
         }
      }
   }

   /**
    * The playlist goes into the manager's static cache before the service starts, because the
    * intent carries only the file name.
    */
   private void savePlaylist()
   {
      Intent serviceIntent = new Intent("com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager.action.SAVE",
         null, this, Audio222367_PlaylistManager.class);
      serviceIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME",
         "Audio222367_playlist.json");
      Audio222367_PlaylistManager.setCachedPlaylist(playlist);
      startService(serviceIntent);
   }

   /**
    * Hands newPlaylist to the service while keeping its current track selected. If the service's
    * list is a different instance that does not match newPlaylist, nothing changes and the service
    * keeps its own list. Otherwise the index is the service's current index when that row holds
    * the service's current item. Failing that, the item is searched in newPlaylist, first as an
    * item and then by uri. The new list then takes over the service's playback state.
    */
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.verify();
            if (!servicePlaylist.isSame(playlist))
            {
               if (!servicePlaylist.matches(newPlaylist))
               {
                  return;
               }
               //
               // Keep the track the service is on selected in the new
               // playlist.
               //
               int index = servicePlaylist.currentIndex();
               // Example: the service list's current index is -1 while it plays item X, which sits
               // at row 2 of newPlaylist. indexOf finds 2, and row 2 becomes current. If X is
               // found neither by item nor by uri, index stays -1 and no row is selected.
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                  audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1)
                     {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }
               // An index outside newPlaylist, including -1, leaves its current index unchanged.
               if (newPlaylist.isValidIndex(index))
               {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // Copying the state lets the rows show playing or paused right after the swap.
            newPlaylist.playbackState = audioService.getState();
         }
         // Also reached when the service had no list. In that case newPlaylist is handed over
         // without any index or state carried across.
         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }

   /**
    * The group id encodes the action and the item id carries the row, which is how
    * onContextItemSelected tells actions apart and finds the row: 6 is track info, 1 ringtone, 2
    * notification, 3 alarm and 4 share. Rows outside the playlist get no menu entries.
    */
   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int position)
   {
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            // Track info
            menu.add(6, position, 0,
                  R.string.audio_context_menu_track_info);
            menu.setHeaderTitle(item.title);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (showRingtoneMenu)
         {
            // The ringtone entry is offered only on devices with telephony, matching the check in
            // startSetRingtone.
            if (isCellularDevice())
            {
               menu.add(1, position, 0,
                     R.string.audio_context_menu_ringtone);
            }
         }
         if (showNotificationMenu)
         {
            menu.add(2, position, 0,
                  R.string.audio_context_menu_notification_sound);
         }
         if (showAlarmMenu)
         {
            menu.add(3, position, 0,
                  R.string.audio_context_menu_alarm_sound);
         }
         if (showShareMenu)
         {
            menu.add(4, position, 0,
                  R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // The class names come from the activity_000_classes string array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentResolver.isReachable(this, "material");
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * A titleColor of -1 means no swatch color, so the controls bar background stays as it is.
    * bodyTextColor goes to applyThemeColors, where -1 selects the theme's text color.
    */
   @Override
   protected void onToolbarSwatchReady(int titleColor, int bodyTextColor)
   {
      if (titleColor != -1)
      {
         toolbarColor = titleColor;
         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if (layout != null)
         {
            layout.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(bodyTextColor);
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // The restored showingTrackInfo, also true when a track info fetch was pending,
      // even if the dialog itself was not showing, and is only read by the maximum-age choice
      // further down.
      boolean restoringTrackInfo = false;      
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio222367_activity_title);

      // The controls are loaded from music_controls through the stub. With NO_ID as the inflated
      // id, the inflated root keeps the id from its own layout, which onToolbarSwatchReady later
      // looks up as a LinearLayout.
      ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
      if (musicControlsStub != null)
      {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         musicControlsStub.setInflatedId(View.NO_ID);
         View musicControlsView = musicControlsStub.inflate();
         if (musicControlsView == null)
         {
            musicControlsStub.setVisibility(View.GONE);
         }
      }
      // All transport buttons share onClick, which tells them apart by view id.
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null)
      {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         repeatButton.setOnClickListener(this);
      }
      // Several methods call getAdapter on trackRecycler without a null check, so the layout must
      // provide the recycler.
      trackRecycler = (RecyclerView)findViewById(R.id.recycler);
      //
      // The RecyclerView's size does not depend on its content.
      //
      trackRecycler.setHasFixedSize(true);

      trackLayoutManager = new LinearLayoutManager(this);
      trackRecycler.setLayoutManager(trackLayoutManager);
      
      if (defaultColor == -1)
      {
         defaultColor = ColorNames.getDefaultIndex(this);
      }

      if (savedInstanceState != null)
      {
         // restoringTrackInfo is also set when a fetch was pending, so the playlist load below can
         // tell that info was being shown or fetched.
         restoringTrackInfo = showingTrackInfo
            = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
         pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingInfoItem != null)
         {
            restoringTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         // The saved title is shown at once, before the service connects and supplies its own.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // reloadPending is cleared on every create, so a reload happens only when requested later.
      reloadPending = false;
      // When the manager is idle, an expandable list is loaded from its saved file, and any other
      // list is built directly from resources. When the manager is busy, its cached list is shown
      // and its broadcast supplies the final one.
      if (!Audio222367_PlaylistManager.isLoadingOrExpanding(this))
      {
         // The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms. 0 is passed instead while track
         // info is being restored.
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio222367_track_types,
            R.array.Audio222367_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            //
            // Use a maximum age of one day unless track info is showing.
            //
            loadPlaylistService(showingTrackInfo || restoringTrackInfo ? 0 : 24 * 60 * 60 * 1000);
         }
         else
         {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // This is the same id that expandPlaylist gives its builder.
            builder.id = "Audio222367/playlist_701493_633959_222367";
            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
               R.array.Audio222367_track_files,
               R.array.Audio222367_track_titles,
               R.array.Audio222367_track_descriptions,
               R.array.Audio222367_track_types);
            // Modes come from preferences, so the built list starts with the user's last choice.
            resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
            resourceBuilder.playMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.className = getClass().getName();
            playlist = resourceBuilder.build();
            //
            // Populate the track list.
            //
            refreshTrackList();
         }
      }
      else
      {
         // On a fresh start the expandable flag is computed. On a restore, the saved value read
         // above is kept.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio222367_track_types,
                  R.array.Audio222367_track_files);
            needRefreshAction = playlistExpandable;
         }
         // The manager's last playlist shows until its broadcast brings the new one, which may
         // have gone out before the receiver is registered in onStart.
         playlist = Audio222367_PlaylistManager.getCachedPlaylist();
         // refreshTrackList accepts a null list here. The adapter receives whatever the manager
         // currently holds.
         refreshTrackList();
         //
         // Show the refresh animation while the playlist is expanding.
         //
         if (Audio222367_PlaylistManager.isExpanding(this))
         {
            // The spinner is requested now. If the menu is not built yet, startRefreshAnimation
            // defers it to onCreateOptionsMenu.
            startRefreshAnimation();
         }
      }

      //
      // Allow the user to adjust media volume.
      //
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      
      // The display rotation at creation is stored in lastRotation.
      WindowManager wm = (WindowManager)
         getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null)
      {
         lastRotation = display.getRotation();
      }
      
      // -1 selects the theme's text color until onToolbarSwatchReady supplies a swatch color.
      applyThemeColors(-1);
   }

   @Override
   protected void onUserLeaveHint() 
   {
   }

   /**
    * Binds the playback and cache services once per start, registers four receivers and refreshes
    * the seek bar. Each receiver is registered only while its field is null, and onStop
    * unregisters it and sets the field back to null, so the two calls pair up.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      playbackType = PodcastPreferences.getPlayerType(this);
      //
      // Bind to media player service.
      //
      if (!serviceBound && !bindRequested)
      {
         bindRequested = true;
         Intent intent = new Intent("com.brarovex.ringtonelucu.terbaru.audio.action.START", null, this,
                  AudioService.class);
         // The start intent asks for player type 0, the same value the play button sends.
         intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.PLAYER_TYPE", 0);
         bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
         // cacheServiceBound takes bindService's return value, so onStop unbinds an accepted cache
         // binding even if it has not connected yet.
         cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }
      
      if (audioServiceReceiver == null)
      {
         IntentFilter filter
            = new IntentFilter("com.brarovex.ringtonelucu.terbaru.broadcast.STATE_CHANGED");
         filter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.POSITION_CHANGED");
         filter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.TRACK_CHANGED");
         filter.addAction("com.brarovex.ringtonelucu.terbaru.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (setRingtoneReceiver == null)
      {
         IntentFilter filter
            = new IntentFilter("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.brarovex.ringtonelucu.terbaru.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
         {
            registerReceiver(setRingtoneReceiver, filter);
         }
      }
      if (playlistManagerReceiver == null)
      {
         IntentFilter filter
            = new IntentFilter("com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
         {
            registerReceiver(playlistManagerReceiver, filter);
         }
      }
      if (audioCacheServiceReceiver == null)
      {
         IntentFilter filter
            = new IntentFilter("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.ERROR");
         filter.addAction("com.brarovex.ringtonelucu.terbaru.AudioCache.broadcast.CANCELLED");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         registerReceiver(audioCacheServiceReceiver, filter);
      }
      // If the service has not connected yet, the bar is disabled here and configured again from
      // onServiceConnected.
      updateSeekBar();
   }
   
   @Override
   protected void onResume()
   {
      super.onResume();
   }
   
   /**
    * Stores the scroll position and the playlist state whenever the activity leaves the
    * foreground.
    */
   @Override
   protected void onPause()
   {
      super.onPause();
      savePreferences();
      // Reset on each pause and set again by onRetainCustomNonConfigurationInstance.
      retainingInstance = false;
   }
   
   @Override
   protected void onStop()
   {
      super.onStop();
      // Only expandable lists are saved here, and nothing is sent while the manager is already
      // saving or expanding.
      if (playlistExpandable)
      {
         //
         // Save the playlist if it has not been saved yet.
         //
         if (!Audio222367_PlaylistManager.isSavingOrExpanding(this))
         {
            savePlaylist();
         }
      }
      // The cache status task holds this activity, so it is cancelled when the activity stops.
      if (cacheStatusTask != null)
      {
         cacheStatusTask.cancel(true);
         cacheStatusTask = null;
      }
      // A binding that has not connected yet, or whose service disconnected, is released too.
      // Unbinding clears both flags so the next onStart binds again.
      if (bindRequested)
      {
         unbindService(playbackConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null)
      {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null)
      {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      if (cacheServiceBound)
      {
         unbindService(cacheConnection);
         cacheServiceBound = false;
      }
      if (audioCacheServiceReceiver != null)
      {
         unregisterReceiver(audioCacheServiceReceiver);
         audioCacheServiceReceiver = null;
      }
      // The views are forgotten so that setTrackTitle and updateSeekBar look them up again in the
      // current layout.
      trackTitleView = null;
      seekBar = null;
      // A spinner left running would otherwise stay on the menu item after the receiver that stops
      // it has been unregistered.
      stopRefreshAnimation();
   }
   
   /**
    * After a restart, an expandable list is refreshed according to the manager's status. EXPANDED
    * starts a new expand, SAVED loads the saved file with a one-day max age, and any other status
    * does nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (playlistExpandable)
      {
         AdHelper.resume();
         final PlaylistStatus status
            = Audio222367_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            //
            // Load the saved playlist with a maximum age of one day.
            //
            loadPlaylistService(24 * 60 * 60 * 1000);
         }
      }
   }
   
   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Routes the controls. Play hands the list to the service and plays the current index, and
    * pause and stop go to the service. Prev and next go to the service only while it plays this
    * list; otherwise they move just the local selection.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         switch (view.getId())
         {
         case R.id.play:
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               Intent intent = new Intent(audioService.getActionPlay(),
                  null, this, audioService.getClass());
               // With no local list, the index sent is 0.
               intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.TRACK_INDEX", playlist != null ?
                  playlist.currentIndex() : 0);
               intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.PLAYER_TYPE", 0);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
            break;

         case R.id.pause:
            if (audioService != null)
            {
               startService(new Intent(audioService.getActionPause(),
                  null, this, audioService.getClass()));
            }
            break;

         case R.id.stop:
            if (audioService != null)
            {
               startService(new Intent(audioService.getActionStop(),
                  null, this, audioService.getClass()));
            }
            break;

         case R.id.prev:
            // While the service plays this list it handles rewind itself. Otherwise the selection
            // moves back one row in the local list and the rows are redrawn, without playback
            // starting.
            if (isPlayingPlaylist())
            {
               startService(new Intent(audioService.getActionRewind(),
                  null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = trackRecycler.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

         case R.id.next:
            if (isPlayingPlaylist())
            {
               startService(new Intent(audioService.getActionSkip(),
                  null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
               // MANUAL is the advance reason for a user's press of next. The local list moves to
               // its next row without playback starting.
               playlist.advance(AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = trackRecycler.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

         // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
         case R.id.indicator_shuffle:
            if (getShuffleMode() == PlayMode.SEQUENTIAL)
            {
               setPlaylistMode(PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setPlaylistMode(PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;

         // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
         case R.id.indicator_repeat:
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
            case OFF:
               setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;

            case ONE_TRACK:
               setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;

            case ALL_TRACKS:
               setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;

            default:
               break;
            }
            break;

         default:
            break;
         }
      }
   }

   /**
    * Writes the track info and status fields under the keys onCreate reads back. The scroll offset
    * is captured only while the info dialog shows. Otherwise nothing is stored under that key, and
    * onCreate restores 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // Written only while a fetch is pending, so a null value on restore means there is no fetch
      // to resume.
      if (pendingInfoItem != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingInfoItem);
      }
      outState.putString("LastBad7Html", lastBadStreamUrl);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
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
   protected void onRestoreInstanceState(Bundle inState)
   {
      super.onRestoreInstanceState(inState);
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      switch (item.getItemId())
      {
      // When the service has a track, the shared text is "listening to" plus the title, unless the
      // title is the no_track text, followed by the uri of a sharable current item. Otherwise the
      // text is built from the local list's current item. If both give nothing, the default color
      // name fills the format string.
      case R.id.share:
         String sharedText = "";
         if (audioService != null && audioService.hasTrack())
         {
            String title = audioService.getTitle();
            if (title != null && title.length() > 0)
            {
               if (!title.equals(getString(R.string.no_track)))
               {
                  sharedText = getString(R.string.listening_to, title);
               }
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
               if (currentItem.isSharableLink())
               {
                  if (sharedText.length() > 0)
                  {
                     sharedText += " ";
                  }
                  sharedText += currentItem.uri;
               }
            }
         }
         else
         {
            // A currentIndex of -1 means no row is selected, so no text is built from the list.
            if (playlist != null && playlist.currentIndex() != -1)
            {
               sharedText = buildNowPlayingText(
                  playlist.currentItem());
            }
         }
         if (sharedText.length() == 0)
         {
            sharedText = getString(R.string.listening_to,
               ColorNames.getName(this, defaultColor));
         }
         
         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, sharedText);
         startActivity(intent);
         handled = true;
         break;

      case R.id.stop:
         if (audioService != null)
         {
            startService(new Intent(audioService.getActionStop(),
               null, this, audioService.getClass()));
         }
         handled = true;
         break;
         
      // Preferences are saved before the expand so that the scroll position is kept through the
      // refresh.
      case R.id.refresh: 
         savePreferences();
         expandPlaylist();
         handled = true;
         getEventName();
         getActivityTitleForAnalytics();
         break;

      case R.id.shuffle_mode_on:
         setPlaylistMode(PlayMode.SHUFFLE, null);
         break;

      case R.id.shuffle_mode_off:
         setPlaylistMode(PlayMode.SEQUENTIAL, null);
         break;

      // The repeat items count as handled only when a playlist exists. Otherwise they go on to the
      // superclass.
      case R.id.repeat_mode_off:
         if (playlist != null)
         {
            setRepeatMode(RepeatMode.OFF, null);
            handled = true;
         }
         break;

      case R.id.repeat_mode_single:
         if (playlist != null)
         {
            setRepeatMode(RepeatMode.ONE_TRACK, null);
            handled = true;
         }
         break;

      case R.id.repeat_mode_all:
         if (playlist != null)
         {
            setRepeatMode(RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
         break;

      // This item answers with the no_current_track toast in every case.
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      }
      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Decodes the menus built by onCreateTrackContextMenu: the item id is the row and the group id
    * is the action. Items with id -1 go to the superclass, and so do unknown groups through the
    * default branch. Every other group is reported as handled, even when its checks let nothing
    * happen.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean handled;
      int rowIndex = item.getItemId();
      if (rowIndex != -1)
      {
         int groupId = item.getGroupId();
         switch (groupId)
         {
         // Ringtone
         case 1:
            if (showRingtoneMenu)
            {
               // Setting a sound needs the write-settings permission first and the storage
               // permission second. Without the first, the settings screen is requested, and
               // onActivityResult continues with the storage step.
               if (canWriteSettings())
               {
                  requestRingtonePermission(REQUEST_CODE_STORAGE_FOR_RINGTONE, rowIndex);
               }
               else
               {
                  requestWriteSettingsPermission(REQUEST_CODE_STORAGE_FOR_RINGTONE, rowIndex);
               }
            }
            break;

         // Notification sound
         case 2:
            if (showNotificationMenu)
            {
               if (canWriteSettings())
               {
                  requestRingtonePermission(REQUEST_CODE_STORAGE_FOR_NOTIFICATION, rowIndex);
               }
               else
               {
                  requestWriteSettingsPermission(REQUEST_CODE_STORAGE_FOR_NOTIFICATION, rowIndex);
               }
            }
            break;

         // Alarm sound
         case 3:
            if (showAlarmMenu)
            {
               if (canWriteSettings())
               {
                  requestRingtonePermission(REQUEST_CODE_STORAGE_FOR_ALARM, rowIndex);
               }
               else
               {
                  requestWriteSettingsPermission(REQUEST_CODE_STORAGE_FOR_ALARM, rowIndex);
               }
            }
            break;

         // Share
         case 4:
            if (showShareMenu)
            {
               Intent intent;
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(rowIndex);
                  if (audioItem != null)
                  {
                     String nowPlayingText = buildNowPlayingText(audioItem);
                     String sharedText = nowPlayingText.length() == 0 ?
                        getString(R.string.listening_to,
                           ColorNames.getName(this, defaultColor)) : nowPlayingText;
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                     intent = null;
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  intent = null;
               }
               if (intent != null)
               {
                  startActivity(intent);
               }
            }
            break;

         // Track info
         case 6:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(rowIndex);
               if (audioItem != null)
               {
                  audioItem.trackType.isLiveStream();
                  pendingInfoItem = audioItem;
                  // showDialog leads to onPrepareDialog for this id, which starts the fetch for
                  // pendingInfoItem.
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            break;

         //
         // Downloads the track and plays it once downloaded.
         //
         case 11:
            // Download and play applies only to downloadable, non-live tracks. With the cache
            // service bound, the call goes to it directly. Otherwise a DOWNLOAD intent with
            // AUTOPLAY true starts the service. Group 12 does the same without autoplay.
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(rowIndex);
               if (audioItem != null && (audioItem.isDownloadable() &&
                  !audioItem.trackType.isLiveStream()))
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.download(audioItem.uri, false, true);
                  }
                  else
                  {
                     Intent intent = new Intent("com.brarovex.ringtonelucu.terbaru.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                     intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.AUTOPLAY", true);
                     startService(intent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
               }
            }
            break;

         // Download
         case 12:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(rowIndex);
               if (audioItem != null && (audioItem.isDownloadable() &&
                  !audioItem.trackType.isLiveStream()))
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.download(audioItem.uri, false, false);
                  }
                  else
                  {
                     Intent intent = new Intent("com.brarovex.ringtonelucu.terbaru.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                     intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.brarovex.ringtonelucu.terbaru.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            break;

         // Cancel download
         case 13:
            // Cancelling needs the bound cache service. No intent is sent in its place.
            if (playlist != null && audioCacheService != null)
            {
               AudioItem audioItem = playlist.getItem(rowIndex);
               if (audioItem != null)
               {
                  audioCacheService.cancelDownload(audioItem.uri);
               }
            }
            break;

         // Play
         case 14:
         case 15:
            // Groups 14 and 15 both play the row.
            playTrack(rowIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;

         // Pause
         case 16:
            // Pause, and stop below, act only when the service plays this list and the row is
            // playable. startPosition and autoplay are reset first.
            if (audioService != null && playlist != null &&
               playlist.matches(audioService.getPlaylist()) &&
                  playlist.isPlayable(rowIndex))
            {
               audioService.startPosition = 0;
               audioService.setAutoplay(false);
               startService(new Intent(audioService.getActionPause(),
                  null, this, audioService.getClass()));
            }
            break;

         // Stop
         case 17:
            if (audioService != null && playlist != null &&
               playlist.matches(audioService.getPlaylist()) &&
               playlist.isPlayable(rowIndex))
            {
               audioService.startPosition = 0;
               audioService.setAutoplay(false);
               startService(new Intent(audioService.getActionStop(),
                  null, this, audioService.getClass()));
            }
            break;

         // Start at beginning
         case 18:
            // When the service plays this row's list, the service seeks to 0 and the cached
            // progress for the row's uri is set to 0. Otherwise only the cached progress is reset.
            // The rows are redrawn only when something was changed.
            if (audioService != null && playlist != null)
            {
               boolean updateView = false;
               if (playlist.matches(audioService.getPlaylist()) &&
                   playlist.isPlayable(rowIndex))
               {
                  audioService.startPosition = 0;
                  audioService.setAutoplay(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null)
                  {
                     audioCacheService.setProgress(playlist.getTrackUri(rowIndex), 0);
                  }
                  updateView = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setProgress(playlist.getTrackUri(rowIndex), 0);
                  updateView = true;
               }
               if (updateView)
               {
                  RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;

         // Delete
         case 19:
            // Deletes the row's cached file through the bound cache service, or through a DELETE
            // intent when the service is not bound.
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(rowIndex);
               if (audioItem != null)
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.deleteItem(audioItem.uri);
                  }
                  else
                  {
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
         // Reached by every group except the default, so those items count as handled whether or
         // not their checks passed.
         handled = true;
      }
      else
      {
         handled = super.onContextItemSelected(item);
      }
      return handled;
   }

   /**
    * Builds the toolbar menu. Share is pinned as an action when showShareAction is set, and
    * refresh is kept only when needRefreshAction is set. A spinner requested before the menu
    * existed starts here, now that refreshMenuItem is assigned.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (showShareAction)
      {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null)
         {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null)
            {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);         
      }
      
      // The superclass's three-argument overload receives the inflater and the filled menu.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Each time the menu opens, checks the shuffle and repeat submenu items that match the modes
    * stored in preferences. An unexpected repeat mode checks the off item.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleModeItem != null)
      {
         SubMenu subMenu = shuffleModeItem.getSubMenu();
         if (subMenu != null)
         {
            PlayMode mode = getShuffleMode();
            int checkedItemId = mode == PlayMode.SEQUENTIAL ?
               R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem menuItem = subMenu.findItem(checkedItemId);
            if (menuItem != null)
            {
               menuItem.setChecked(true);
            }
         }
      }
      MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeItem != null)
      {
         SubMenu subMenu = repeatModeItem.getSubMenu();
         if (subMenu != null)
         {
            RepeatMode mode = getRepeatMode();
            int checkedItemId = -1;
            switch (mode)
            {
            case OFF:
               checkedItemId = R.id.repeat_mode_off;
               break;
               
            case ONE_TRACK:
               checkedItemId = R.id.repeat_mode_single;
               break;
               
            case ALL_TRACKS:
               checkedItemId = R.id.repeat_mode_all;
               break;
               
            default:
               checkedItemId = R.id.repeat_mode_off;
               break;
            }
            MenuItem menuItem = subMenu.findItem(checkedItemId);
            if (menuItem != null)
            {
               menuItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * A running info fetch is cancelled and its pending item dropped.
    */
   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingInfoItem = null;
      audioService = null;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks a configuration change in progress. onPause resets it.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Applies the mode to the service, the local list and the indicator, then stores it under
    * REPEAT_MODE, the key getRepeatMode reads. A null or empty message shows no toast.
    */
   private void setRepeatMode(RepeatMode mode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      SharedPreferences prefs = getSharedPreferences(
         "com.brarovex.ringtonelucu.terbaru.AudioActivity", MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * OFF and any unknown mode use the plain repeat icon in the inactive color. ONE_TRACK switches
    * to the repeat-one icon, and ALL_TRACKS keeps the plain icon; both use the active color.
    */
   private void updateRepeatIndicator(RepeatMode mode)
   {
      ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView != null)
      {
         switch (mode)
         {
         case OFF:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;

         case ONE_TRACK:
            //
            // Repeat one song.
            //
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;

         case ALL_TRACKS:
            //
            // Repeat all songs.
            //
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            int colorPrimary = ThemeUtils.getColorAttr(this, R.attr.colorPrimary);
            imageView.setColorFilter(colorPrimary);
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
            
         default:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }

   /**
    * SHUFFLE changes only the tint and keeps whatever drawable the button has. The other modes
    * reset it to the shuffle icon in the inactive color.
    */
   private void updateShuffleIndicator(PlayMode mode)
   {
      ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (imageButton != null)
      {
         switch (mode)
         {
         case SEQUENTIAL:
            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;

         case SHUFFLE:
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
            
         default:
            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }

   /**
    * Asks the manager to load this screen's saved list file. The answer arrives as PLAYLIST_LOADED
    * or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. maxAgeMillis is passed on unchanged, for
    * example 86,400,000 for one day.
    */
   private void loadPlaylistService(long maxAgeMillis)
   {
      Intent serviceIntent = new Intent("com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager.action.LOAD",
         null, this, Audio222367_PlaylistManager.class);
      serviceIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME",
         "Audio222367_playlist.json");
      serviceIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAgeMillis);
      startService(serviceIntent);
   }
   
   /**
    * Starts an expand of the resource track list in the manager. A playlist with the same id,
    * modes and class name as in onCreate, but built without track arrays, goes into the manager's
    * cache first. The intent then carries the four resource array ids and the file name, and the
    * spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
    */
   private void expandPlaylist()
   {
      Intent serviceIntent = new Intent("com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Audio222367_PlaylistManager.class);
      PlaylistBuilder builder = new PlaylistBuilder(this);
      builder.id = "Audio222367/playlist_701493_633959_222367";
      builder.expandMode = ExpandMode.AUTOMATIC;
      builder.playMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.className = getClass().getName();
      Audio222367_PlaylistManager.setCachedPlaylist(builder.build());
      serviceIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio222367_track_files);
      serviceIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio222367_track_titles);
      serviceIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio222367_track_descriptions);
      serviceIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio222367_track_types);
      serviceIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.FILENAME",
         "Audio222367_playlist.json");
      //
      // Save the playlist once it has been expanded.
      //
      serviceIntent.putExtra("com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(serviceIntent);
      startRefreshAnimation();
   }

   /**
    * Replaces the refresh item's icon with an indeterminate ProgressBar. If the item does not
    * exist yet, the request is remembered in startProgressWhenReady.
    */
   private void startRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
         startProgressWhenReady = false;
      }
      else
      {
         //
         // Start the animation once the refresh menu item exists.
         //
         startProgressWhenReady = true;
      }
   }

   /**
    * Removing the action view brings back the item's icon. The deferred request is cleared in both
    * cases, so a menu built later does not start a spinner.
    */
   void stopRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
      }
      startProgressWhenReady = false;
   }

   /**
    * Creates the adapter once and afterwards only points it at the current list. It then scrolls
    * to the row that savePreferences saved under "listIndex", or to 0 when none was saved.
    */
   void refreshTrackList()
   {
      if (trackRecycler != null)
      {
         if (trackRecycler.getAdapter() == null)
         {
            trackRecycler.setAdapter(new PlaylistAdapter(this, this,
               this, playlist, R.layout.audio_list_row_audio222367));
         }
         else
         {
            PlaylistAdapter adapter = (PlaylistAdapter)trackRecycler.getAdapter();
            if (adapter != null)
            {
               adapter.setPlaylist(playlist);
            }
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            int listIndex = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null)
            {
               trackLayoutManager.scrollToPosition(listIndex);
            }
         }
         // A pending reload plays the first track only if the service is preparing, or is paused
         // on another list. In both cases the request is consumed.
         if (reloadPending && playlist != null && audioService != null)
         {
            boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isPreparing() || (audioService.isPaused() && !isCurrentPlaylist))
            {
               playTrack(0);
            }
            reloadPending = false;
         }
      }
   }

   /**
    * The stored PLAYLIST_MODE wins and defaults to SEQUENTIAL when absent, so the fallbacks below
    * are reached only when no preferences object is returned. A stored name that is not a PlayMode
    * constant makes valueOf throw.
    */
   private PlayMode getShuffleMode()
   {
      PlayMode mode = null;
      SharedPreferences prefs = getSharedPreferences(
         "com.brarovex.ringtonelucu.terbaru.AudioActivity", MODE_PRIVATE);
      if (prefs != null)
      {
         mode = PlayMode.valueOf(prefs.getString("PLAYLIST_MODE",
            PlayMode.SEQUENTIAL.name()));
      }
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.playMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getPlayMode();
         }
         else
         {
            mode = PlayMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   /**
    * Follows the same scheme as getShuffleMode, with REPEAT_MODE as the key and OFF as the
    * default.
    */
   private RepeatMode getRepeatMode()
   {
      RepeatMode mode = null;
      SharedPreferences prefs = getSharedPreferences(
         "com.brarovex.ringtonelucu.terbaru.AudioActivity", MODE_PRIVATE);
      if (prefs != null)
      {
         mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
            RepeatMode.OFF.name()));
      }
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getRepeatMode();
         }
         else
         {
            mode = RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * Stores the first completely visible row, or 0 when there is none, together with the list's
    * playback state and current index, in this activity's private preferences.
    */
   private void savePreferences()
   {
      //
      // Nothing is saved without a layout manager.
      //
      if (trackLayoutManager != null)
      {
         // NO_POSITION is returned, for example, when the list is empty or no row fits completely
         // on screen.
         int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION)
         {
            listIndex = 0;
         }
   
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", listIndex);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.currentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Builds the two managed dialogs. The info dialog wraps trackInfoView and clears
    * showingTrackInfo on OK or cancel. The progress dialog is indeterminate, and cancelling it
    * cancels the running fetch.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      LayoutInflater inflater;

      switch (id)
      {
      case DIALOG_TRACK_INFO:
         inflater = LayoutInflater.from(this);
         trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
         dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  showingTrackInfo = false;
               }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            })
            .create();
         break;

      case DIALOG_GETTING_TRACK_INFO:
         final ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               // Only a running task is cancelled. The pending item is then dropped so a restart
               // does not resume the fetch, and the dialog is removed so it is built fresh next
               // time.
               if (trackInfoTask != null)
               {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingInfoItem = null;
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
         });
         break;

      default:
         dialog = super.onCreateDialog(id);
         break;
      }
      return dialog;
   }

   /**
    * Fills the dialogs each time they are shown. In the info dialog, each optional section
    * (artist, album, year, stream info and description) appears with its heading and divider only
    * when its text is non-empty; otherwise all three are hidden. For the progress dialog, the
    * fetch for pendingInfoItem starts here.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
      case DIALOG_TRACK_INFO:
         // If showingTrackInfo was cleared, the dialog keeps its previous contents.
         if (showingTrackInfo && trackInfoView != null)
         {
            final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null)
            {
               // A missing title shows the track_has_no_title text instead of an empty line.
               boolean hasTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0);
               if (hasTitle)
               {
                  titleView.setText(trackInfoTitle);
               }
               else
               {
                  titleView.setText(getString(R.string.track_has_no_title));
               }
            }
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView    = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText       = (TextView)trackInfoView.findViewById(R.id.artist_text);
            boolean hasArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
            if (hasArtist)
            {
               if (artistHeadingView != null)
               {
                  artistHeadingView.setVisibility(View.VISIBLE);
               }
               if (artistLineView != null)
               {
                  artistLineView.setVisibility(View.VISIBLE);
               }
               if (artistText != null)
               {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeadingView != null)
               {
                  artistHeadingView.setVisibility(View.GONE);
               }
               if (artistLineView != null)
               {
                  artistLineView.setVisibility(View.GONE);
               }
               if (artistText != null)
               {
                  artistText.setVisibility(View.GONE);
               }
            }
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView    = trackInfoView.findViewById(R.id.album_line);
            TextView albumText       = (TextView)trackInfoView.findViewById(R.id.album_text);
            boolean hasAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
            if (hasAlbum)
            {
               if (albumHeadingView != null)
               {
                  albumHeadingView.setVisibility(View.VISIBLE);
               }
               if (albumLineView != null)
               {
                  albumLineView.setVisibility(View.VISIBLE);
               }
               if (albumText != null)
               {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeadingView != null)
               {
                  albumHeadingView.setVisibility(View.GONE);
               }
               if (albumLineView != null)
               {
                  albumLineView.setVisibility(View.GONE);
               }
               if (albumText != null)
               {
                  albumText.setVisibility(View.GONE);
               }
            }
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView    = trackInfoView.findViewById(R.id.year_line);
            TextView yearText       = (TextView)trackInfoView.findViewById(R.id.year_text);
            boolean hasYear = (trackInfoYear != null && trackInfoYear.length() > 0);
            if (hasYear)
            {
               if (yearHeadingView != null)
               {
                  yearHeadingView.setVisibility(View.VISIBLE);
               }
               if (yearLineView != null)
               {
                  yearLineView.setVisibility(View.VISIBLE);
               }
               if (yearText != null)
               {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeadingView != null)
               {
                  yearHeadingView.setVisibility(View.GONE);
               }
               if (yearLineView != null)
               {
                  yearLineView.setVisibility(View.GONE);
               }
               if (yearText != null)
               {
                  yearText.setVisibility(View.GONE);
               }
            }
            View shoutCastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutCastLineView    = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutCastText       = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            boolean hasShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
            if (hasShoutcast)
            {
               if (shoutCastHeadingView != null)
               {
                  shoutCastHeadingView.setVisibility(View.VISIBLE);
               }
               if (shoutCastLineView != null)
               {
                  shoutCastLineView.setVisibility(View.VISIBLE);
               }
               if (shoutCastText != null)
               {
                  shoutCastText.setText(trackInfoShoutcast);
                  shoutCastText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutCastHeadingView != null)
               {
                  shoutCastHeadingView.setVisibility(View.GONE);
               }
               if (shoutCastLineView != null)
               {
                  shoutCastLineView.setVisibility(View.GONE);
               }
               if (shoutCastText != null)
               {
                  shoutCastText.setVisibility(View.GONE);
               }
            }
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView    = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText       = (TextView)trackInfoView.findViewById(R.id.description_text);
            boolean hasDescription = (trackInfoDescription != null && trackInfoDescription.length() > 0);
            if (hasDescription)
            {
               if (descriptionHeadingView != null)
               {
                  descriptionHeadingView.setVisibility(View.VISIBLE);
               }
               if (descriptionLineView != null)
               {
                  descriptionLineView.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so that it runs after the scroll view has been laid out
                  // with the new description text.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (descriptionHeadingView != null)
               {
                  descriptionHeadingView.setVisibility(View.GONE);
               }
               if (descriptionLineView != null)
               {
                  descriptionLineView.setVisibility(View.GONE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
         break;

      case DIALOG_GETTING_TRACK_INFO:
         // Held in a final local so that the posted runnables below can still reach the item after
         // pendingInfoItem is cleared.
         final AudioItem item = pendingInfoItem;
         if (item != null)
         {
            // Live streams fetch stream info unless the uri equals lastBadStreamUrl; in that case an
            // empty info is shown straight away without a fetch.
            if (item.trackType.isLiveStream())
            {
               if (isNotLastBadStream(item.uri))
               {
                  pendingInfoItem = item;
                  TrackInfoLoader.ResultListener listener = new Audio222367_TrackInfoResultListener(this, item);
                  ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                  trackInfoTask = task;
                  task.execute(new String[]{ item.uri });
               }
               else
               {
                  mainHandler.post(new Audio222367_TrackInfoPendingRunnable(this, item));
               }
            }
            else
            {
               // Items inside the app's assets are read through AssetInfoTask. Other non-live
               // items go to FileMetadataTask with their uri.
               pendingInfoItem = item;
               TrackInfoListener listener = new Audio222367_TrackInfoLoadedListener(this, item);

               if (item.isAsset())
               {
                  AssetInfoTask task = new AssetInfoTask(listener);
                  trackInfoTask = task;
                  try
                  {
                     String uri = item.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     // Example: folder "tones" and uri "a.mp3" give "tones/a.mp3". A null or empty
                     // folder leaves the uri alone.
                     String filepath = (folder != null && !"".equals(folder)) ?
                        folder + "/" + uri : uri;
                     task.execute(new AssetFileDescriptor[]{ getAssets().openFd(filepath) });
                  }
                  catch (IOException e)
                  {
                     // If the asset cannot be opened, the progress dialog is removed and the item
                     // is tried as a stream instead. When its uri equals lastBadStreamUrl, the
                     // empty-info runnable runs instead.
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingInfoItem = null;
                     if (mainHandler != null)
                     {
                        mainHandler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              removeDialog(DIALOG_GETTING_TRACK_INFO);
                              if (isNotLastBadStream(item.uri))
                              {
                                 pendingInfoItem = item;
                                 TrackInfoLoader.ResultListener shoutcastInfoListener
                                    = new Audio222367_TrackInfoResultListener(Audio222367.this, item);
                                 ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastInfoListener);
                                 trackInfoTask = shoutcastTask;
                                 shoutcastTask.execute(new String[]{ item.uri });
                              }
                              else
                              {
                                 mainHandler.post(new Audio222367_TrackInfoPendingRunnable(Audio222367.this, item));
                              }
                           }
                        });
                     }
                  }
               }
               else
               {
                  FileMetadataTask task = new FileMetadataTask(listener);
                  trackInfoTask = task;
                  task.execute(new String[]{ item.uri });
               }
            }
         }
         else
         {
            // With no pending item, the progress dialog is removed in a posted runnable, after the
            // current showDialog call has returned.
            if (mainHandler != null)
            {
               mainHandler.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                     showingTrackInfo = false;
                  }
               });
            }
         }
         break;
      }
   }

   /**
    * Handles the return from the write-settings screen. If the permission is now held, the storage
    * step runs for the pending request; if not, the pending request is dropped. Other request
    * codes reach only the superclass.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
      case REQUEST_CODE_WRITE_SETTINGS:
         if (canWriteSettings())
         {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1)
            {
               requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
         break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * The row comes from pendingTrackIndex, which was set before the request was made. A denial or
    * an empty result array does nothing. The pending fields are cleared on every path, including
    * codes handled by the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
      case REQUEST_CODE_STORAGE_FOR_RINGTONE:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
         {
            startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;

      case REQUEST_CODE_STORAGE_FOR_NOTIFICATION:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
         {
            startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;

      case REQUEST_CODE_STORAGE_FOR_ALARM:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
         {
            startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
         
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Below API 23 there is no separate write-settings permission, so true is returned.
    */
   private boolean canWriteSettings()
   {
      boolean canWrite;
      
      //
      // Permission only needed on Marshmallow and higher.
      //
      if (Build.VERSION.SDK_INT >= 23)
      {
         canWrite = Settings.System.canWrite(this);
      }
      else
      {
         canWrite = true;
      }
      return canWrite;
   }

   /**
    * Records the request and asks the user to open the system write-settings screen for this app.
    * The result returns to onActivityResult under REQUEST_CODE_WRITE_SETTINGS. Cancel and the
    * negative button drop the request.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      String message = getString(R.string.write_settings_permission_request);
      showConfirmDialog(message, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               intent.setData(Uri.parse("package:com.brarovex.ringtonelucu.terbaru"));
               startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
               break;
   
            case DialogInterface.BUTTON_NEGATIVE:
            default:
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
               break;
            }
         }
      }, new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   /**
    * A missing TelephonyManager counts as cellular. Otherwise any phone type other than
    * PHONE_TYPE_NONE does.
    */
   private boolean isCellularDevice()
   {
      TelephonyManager tmgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      return (tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * One listener serves both buttons and reads which button was pressed from its which argument.
    * A back press or an outside tap reaches cancelListener instead.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Looks the view up once and keeps it. In a layout without the view the call does nothing.
    */
   private void setTotalTime(String time)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(time);
      }
   }

   private void setCurrentTime(String time)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(time);
      }
   }

   /**
    * statusText is stored before the view check, so the text survives in the saved state even when
    * no title view exists.
    */
   private void setTrackTitle(String statusText)
   {
      this.statusText = statusText;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(statusText);
      }
   }

   /**
    * activeColor becomes bodyTextColor, or, with -1, the primary text color of the toolbar theme;
    * if that theme attribute does not resolve, the previous activeColor stays. inactiveColor is
    * the toolbar theme's secondary color derived from activeColor, or activeColor itself without
    * that theme. Transport buttons and time labels take the active color. The shuffle and repeat
    * indicators start inactive until their mode is applied.
    */
   private void applyThemeColors(int bodyTextColor)
   {
      if (bodyTextColor == -1)
      {
         int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarThemeResId != 0)
         {
            Context themeStyle = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            activeColor = ThemeUtils.getPrimaryTextColor(themeStyle);
         }
      }
      else
      {
         activeColor = bodyTextColor;
      }

      inactiveColor = activeColor;
      int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0)
      {
         Context themeStyle = ThemeUtils.getThemedContext(this, toolbarThemeResId);
         inactiveColor = ThemeUtils.getSecondaryColor(themeStyle, activeColor);
      }

      ImageView imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null)
      {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null)
      {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null)
      {
         textView.setTextColor(activeColor);
      }
      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null)
      {
         textView.setTextColor(activeColor);
      }
      imageView = (ImageView)findViewById(R.id.prev);
      if (imageView != null)
      {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.next);
      if (imageView != null)
      {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.indicator_shuffle);
      if (imageView != null)
      {
         imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView != null)
      {
         imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null)
      {
         textView.setTextColor(activeColor);
      }
   }

   /**
    * Returns the display name of a RingtoneManager type. Any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type)
   {
      String typeName;
      switch (type)
      {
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
    * One Toast is created on first use and reused, so each new message replaces the text of the
    * same toast. Null or empty messages show nothing.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Turning shuffle on shuffles the local list, then shuffles the service's list unless
    * hasSameOrder reports that it already has the local order. When both fields hold the same
    * instance, that check stops the list from being shuffled twice. Turning shuffle off only
    * changes the mode. The mode is stored under PLAYLIST_MODE, which getShuffleMode reads.
    */
   private void setPlaylistMode(PlayMode mode, String message)
   {
      if (playlist != null)
      {
         playlist.playMode = mode;
         if (mode == PlayMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }
      
      Playlist servicePlaylist = audioService != null ?
         audioService.getPlaylist() : null;
      if (servicePlaylist != null)
      {
         servicePlaylist.playMode = mode;
            
         if (mode == PlayMode.SHUFFLE)
         {
            boolean needsShuffle;
            if (playlist != null)
            {
               needsShuffle = !servicePlaylist.hasSameOrder(playlist);
            }
            else
            {
               needsShuffle = true;
            }
            //
            // Shuffle the service's playlist unless it already has the
            // order of the local playlist.
            //
            if (needsShuffle)
            {
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(mode);
      SharedPreferences prefs = getSharedPreferences(
         "com.brarovex.ringtonelucu.terbaru.AudioActivity", MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   private boolean isNotLastBadStream(String s)
   {
      // False for null and for the uri equal to lastBadStreamUrl, which is restored from saved state.
      return s != null && !s.equals(lastBadStreamUrl);
   }
   
   /**
    * Fills the info fields from the stream info for item and shows the info dialog. The fetch
    * fields are cleared at once. The rest runs posted to the main handler, which removes the
    * progress dialog first.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
   {
      trackInfoTask = null;
      pendingInfoItem = null;
      if (mainHandler != null)
      {
         mainHandler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               // This is a reference comparison with ShoutcastInfo.empty(); any other instance counts
               // as real stream info. getStreamTitle must not return null.
               if (info != null && info != ShoutcastInfo.empty())
               {
                  String lineSeparator = System.getProperty("line.separator");
                  boolean hasTitle = info.getStreamTitle().length() > 0;
                  if (hasTitle)
                  {
                     // Example: item title "Station" and stream title "Now" give "Station", two
                     // line separators, then "Now".
                     trackInfoTitle = item.title + lineSeparator + lineSeparator +
                        info.getStreamTitle();
                  }
                  else
                  {
                     trackInfoTitle = item.title;
                  }
                  // A non-zero status reads as online. The following lines format the current and
                  // unique listeners, the peak, the maximum and the bitrate from the info's
                  // fields, each on its own line.
                  trackInfoShoutcast = getString(info.status != 0 ?
                     R.string.metadata_status_online :
                     R.string.metadata_status_offline) + lineSeparator +
                  getString(R.string.metadata_current_listeners,
                     info.currentListeners, info.uniqueListeners) + lineSeparator +
                  getString(R.string.metadata_peak_listeners,
                     info.peakListeners) + lineSeparator +
                  getString(R.string.metadata_max_listeners,
                     info.maxListeners) + lineSeparator +
                  getString(R.string.metadata_bitrate,
                     info.bitrate);
               }
               else
               {
                  //
                  // No stream info: show only the item's title.
                  //
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               // Stream info carries no artist, album or year, so those sections are hidden. The
               // description comes from the item.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNotLastBadStream(item.uri);
            }
         });
      }
   }

   /** The fetch is over and the track info fields are filled: the dialog shows them from the top. */
   void applyTrackInfo()
   {
      trackInfoTask = null;
      pendingInfoItem = null;
      trackInfoScrollY = 0;
   }

   /**
    * Evaluates to "audio_event".
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio222367_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }
   
   /**
    * Off the main thread, checks each playlist row's cache entry against the file system and the
    * service, and reports whether anything changed. No constructor sets activity, so it must be
    * assigned before execute, because doInBackground reads it at once. The loops stop early once
    * the task is cancelled.
    */
   final class CacheStatusTask extends AsyncTask
   {
      Audio222367 activity;
   
      @Override
      protected Object doInBackground(Object[ ] params)
      {
         boolean hasChange = false;
         if (activity.playlist != null && activity.audioCacheService != null)
         {
            // Both policy flags are read once per run and apply to every row.
            boolean cacheAllowed = CachePolicy.isCachingEnabled();
            boolean isQueueAllowed = CachePolicy.isAutoDownloadEnabled();
            if (activity.audioService != null)
            {
               boolean isCurrentPlaylist = activity.playlist.matches(
                  activity.audioService.getPlaylist());
               // When the service plays another list, AudioItem.empty() stands in for the current
               // item, so no row counts as current.
               AudioItem currentItem = isCurrentPlaylist ?
                  activity.audioService.getCurrentItem() : 
                  AudioItem.empty();
                     
               int size = activity.playlist.size();
               for (int i = 0; i < size && !isCancelled(); i++)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null)
                  {
                     String uri = audioItem.uri;
                     boolean isCurrentItem = audioItem.isSameItem(currentItem);
                     if (activity.audioCacheService.containsItem(uri))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.available)
                        {
                           // An entry marked available loses that mark when caching is off or its
                           // file is not at getFilePath. Example: caching is enabled but the file
                           // was deleted, so exists() is false and the entry becomes unavailable.
                           boolean fileExists = cacheAllowed &&
                              (activity.audioCacheService != null &&
                               uri != null && uri.length() > 0 &&
                                  new File(activity.audioCacheService.getFilePath(uri)).exists());
                           if (!fileExists)
                           {
                              //
                              // Mark the item unavailable if its cached file
                              // is missing or caching is not allowed.
                              //
                              activity.audioCacheService.setAvailable(uri, false);
                              hasChange = true;
                           }
                        }
                        CacheState cacheState = cacheItem.state;
                        // Queued entries are downloaded when auto-download is on, but only for
                        // downloadable, non-live tracks. Other queued entries are left as they
                        // are.
                        if (isQueueAllowed &&
                            cacheState == CacheState.QUEUED) 
                        {
                           //
                           // Auto-cache if and only if media file is
                           // downloadable and is not a live feed.
                           //
                           if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                           {
                              activity.audioCacheService.download(audioItem.uri, false, false);
                           }
                        }
                        else if (cacheState == CacheState.PLAYING ||
                                 cacheState == CacheState.STREAMING)
                        {
                           //
                           // Mark items that are no longer current as
                           // stopped.
                           //
                           if (!isCurrentPlaylist || !isCurrentItem)
                           {
                              // A row still marked playing or streaming that is not the service's
                              // current item in this list is set to STOPPED.
                              activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                              hasChange = true;
                           }
                        }
                     }
                     // The current row's status follows the service: STREAMING or PLAYING while it
                     // plays, and PAUSED while it is paused. When the service is stopped, the
                     // status is left as set above. This runs whether or not the row has a cache
                     // entry.
                     if (isCurrentPlaylist && isCurrentItem)
                     {
                        //
                        // Update the cache status of the current item.
                        //
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                              hasChange = true;
                           }
                           else
                           {
                              activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                              hasChange = true;
                           }
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                           hasChange = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without a service only the availability check runs, since no row can be current.
               int size = activity.playlist.size();
               for (int i = 0; i < size && !isCancelled(); i++)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null)
                  {
                     String uri = audioItem.uri;
                     if (activity.audioCacheService.containsItem(uri))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.available)
                        {
                           boolean fileExists = cacheAllowed &&
                              (activity.audioCacheService != null &&
                               uri != null && uri.length() > 0 &&
                                  new File(activity.audioCacheService.getFilePath(uri)).exists());
                           if (!fileExists)
                           {
                              activity.audioCacheService.setAvailable(uri, false);
                              hasChange = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         return new Boolean(hasChange);
      }
      
      @Override
      protected void onCancelled()
      {
      }
      
      @Override
      protected void onPostExecute(Object result)
      {
         // The rows are redrawn only when the run was not cancelled and changed at least one
         // entry.
         boolean hasChange = (Boolean)result;
         if (!isCancelled() && hasChange && activity.trackRecycler != null)
         {
            RecyclerView.Adapter adapter = activity.trackRecycler.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}

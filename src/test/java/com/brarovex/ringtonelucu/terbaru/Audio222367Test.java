/*
 * Runs user-level checks against the Audio222367 screen, each test on a fresh ScreenDriver. It
 * adds two checks of its own: the current-time label after half a second of playback, and a turn
 * while the playlist manager is still loading. Its track info helper sets pendingInfoItem, the
 * field this screen reads, rather than pendingItem.
 */
package com.brarovex.ringtonelucu.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Audio222367 screen, started from the start screen and used as a user does. */
@RunWith(RobolectricTestRunner.class)
public class Audio222367Test {
	private ScreenDriver<Audio222367> driver;

	@Before
	public void setUp() throws Exception {
		driver = new ScreenDriver<>(Audio222367.class);
	}

	/**
	 * Reads a row's title view, android.R.id.text1, as PlaylistAdapter binds it.
	 */
	private TextView rowTitle(final int position) {
		return (TextView) driver.row(position).findViewById(android.R.id.text1);
	}

	@Test
	public void listsItsTracksAndPlaysTheOneTapped() {
		assertEquals("Two Beeps", rowTitle(0).getText().toString());
		assertEquals("Five quick 523 Hz pulses", ((TextView) driver.row(2).findViewById(android.R.id.text2)).getText().toString());
		driver.tapRow(1);
		assertEquals(AudioService.PlaybackState.Playing, driver.audio.getState());
		assertEquals("Rising Sweep", driver.text(R.id.track_title));
		// "0:01" covers any length from 1000 to 1999 ms, since whole seconds are truncated.
		assertEquals("0:01", driver.text(R.id.time_total));
		assertEquals(Typeface.BOLD, rowTitle(1).getTypeface().getStyle());
		assertEquals(View.GONE, driver.screen.findViewById(R.id.play).getVisibility());
		// Half a second of main-looper time passes; by then the test expects the current-time
		// label hidden but still taking its space (INVISIBLE, not GONE).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, driver.screen.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void pauseNextPreviousAndStop() {
		driver.tapRow(0);
		// Pausing swaps the pause button for play.
		driver.click(R.id.pause);
		assertTrue(driver.audio.isPaused());
		assertEquals(View.VISIBLE, driver.screen.findViewById(R.id.play).getVisibility());
		// From the paused first track, next goes to row 1, and prev returns to row 0 and plays it.
		driver.click(R.id.next);
		assertEquals("Rising Sweep", driver.text(R.id.track_title));
		driver.click(R.id.prev);
		assertEquals("Two Beeps", driver.audio.getTitle());
		assertTrue(driver.audio.isPlaying());
		driver.click(R.id.stop);
		assertTrue(driver.audio.isStopped());
		// Stopping shows the position as "0:00".
		assertEquals("0:00", driver.text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatButtonsAreRemembered() {
		final ImageView shuffle = (ImageView) driver.screen.findViewById(R.id.indicator_shuffle);
		final ImageView repeat = (ImageView) driver.screen.findViewById(R.id.indicator_repeat);
		// Kept so later checks can tell the off filter from the on one.
		final Object shuffleOff = shuffle.getColorFilter();
		driver.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(shuffleOff, shuffle.getColorFilter());
		// Each repeat click moves one step: current track, all tracks, then off after the turn.
		driver.click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		driver.click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

		// Modes set before the turn must apply to the next track played and show in the options
		// menu.
		driver.rotate();
		driver.tapRow(2);
		assertEquals(Playlist.PlayMode.SHUFFLE, driver.audio.getPlayMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getRepeatMode());
		assertTrue(shadowOf(driver.screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		driver.click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		driver.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		// Found again because the turn rebuilt the views; turning shuffle off restores the first
		// filter.
		assertEquals(shuffleOff, ((ImageView) driver.screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
	}

	@Test
	public void shareSendsTheTrack() {
		driver.tapRow(2);
		driver.menu(R.id.share);
		Intent send = shadowOf(driver.screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Pulse", send.getStringExtra(Intent.EXTRA_TEXT));
		// The row's own track is shared from its context menu, not the playing one.
		driver.contextMenu(0, R.string.audio_context_menu_share);
		send = shadowOf(driver.screen).getNextStartedActivity();
		assertEquals("Listening to Two Beeps", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setsTheRingtoneOnceTheUserAllowsItThenTheAlarmAtOnce() {
		final AppOpsManager appOps = driver.app.getSystemService(AppOpsManager.class);
		// Write-settings starts denied, so the ringtone choice goes through the explanation dialog
		// and the system settings screen.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		driver.contextMenu(0, R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.idle();
		final Intent settings = shadowOf(driver.screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Back from settings with access allowed, the screen asks for storage next; the grant
		// comes back with request code 1.
		shadowOf(driver.screen).receiveResult(settings, Activity.RESULT_OK, null);
		final String[] storage = shadowOf(driver.screen).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage[0]);
		shadowOf(driver.app).grantPermissions(storage);
		driver.screen.onRequestPermissionsResult(1, storage, new int[] { PackageManager.PERMISSION_GRANTED });
		driver.idle();
		// The toast is the success message SetRingtoneService builds from the title and the type
		// name.
		assertEquals("Two Beeps is now your ringtone", ShadowToast.getTextOfLatestToast());
		// Both are allowed now: the alarm sound is set without asking.
		driver.contextMenu(1, R.string.audio_context_menu_alarm_sound);
		assertEquals("Rising Sweep is now your alarm sound", ShadowToast.getTextOfLatestToast());
	}

	private void assertTrackInfo(final String title, final String artist, final String album, final String year) {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals(artist, ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals(album, ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
		assertEquals(year, ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
	}

	@Test
	public void trackInfoShowsTheTagsAndSurvivesARotation() throws Exception {
		// Tags are keyed by the asset path under the screen's folder.
		driver.tag("Audio222367/pulse.wav", "The Beepers", "Signals", "2023");
		driver.tapRow(0);
		driver.contextMenu(2, R.string.audio_context_menu_track_info);
		assertTrackInfo("Pulse", "The Beepers", "Signals", "2023");
		// The dialog keeps its fields through the turn, and the first track keeps playing.
		driver.rotate();
		assertTrackInfo("Pulse", "The Beepers", "Signals", "2023");
		assertEquals("Two Beeps", driver.text(R.id.track_title));
		assertTrue(driver.audio.isPlaying());
	}

	@Test
	public void liveStreamInfoComesFromItsServerAndABadPageIsNotAskedAgain() throws Exception {
		final AtomicInteger asked = new AtomicInteger();
		final String[] page = { "<html><body>7,1,20,50,5,64,Evening News</body></html>" };
		final HttpServer server = ScreenDriver.statusPage(page, asked);
		try {
			// Points at the local server, so ShoutcastInfoTask fetches its /7.html.
			final AudioItem radio = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Radio", "Live", AudioItem.TrackType.STREAM);
			final String separator = System.getProperty("line.separator");
			askTrackInfo(radio);
			// Shows the title, a blank line, then the stream title from the page's seventh field;
			// a stream has no tags.
			assertTrackInfo("Radio" + separator + separator + "Evening News", "", "", "");
			// Stripped of tags this is one field, so the parse fails with -3 and the screen gets
			// ShoutcastInfo.empty().
			page[0] = "<html>Not found</html>";
			for (int i = 0; i < 2; i++) {
				// Reset each round so the check shows the title was set again.
				driver.screen.trackInfoTitle = null;
				askTrackInfo(radio);
				assertEquals("Radio", driver.screen.trackInfoTitle);
				assertEquals("", driver.screen.trackInfoShoutcast);
			}
			// One request for the good page and one for the first bad; the repeat ask about the
			// same failed stream is not sent.
			assertEquals(2, asked.get());
		} finally {
			// Frees the port even after a failed assertion.
			server.stop(0);
		}
	}

	/** What choosing "Track info" on the track's row does. */
	private void askTrackInfo(final AudioItem item) {
		// Dialog 3 waits for the info; idle lets the fetch and its callbacks run.
		driver.screen.pendingInfoItem = item;
		driver.screen.showDialog(3);
		driver.idle();
	}

	/** Turned while its playlist manager loads: the manager's last playlist shows until the load ends. */
	@Test
	public void turnedWhileItsManagerLoadsShowsItsPlaylist() {
		// The manager's cached playlist is static, so it is set here and cleared in finally to
		// keep other tests unaffected.
		Audio222367_PlaylistManager.setCachedPlaylist(driver.audio.getPlaylist());
		// "LOADING" is PlaylistStatus.LOADING by name, the form the managers keep in this
		// preference file.
		driver.app.getSharedPreferences("com.brarovex.ringtonelucu.terbaru.Audio222367.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		try {
			driver.rotate();
			// After the turn the list must show the cached playlist rather than nothing.
			assertEquals("Two Beeps", rowTitle(0).getText().toString());
		} finally {
			Audio222367_PlaylistManager.setCachedPlaylist(null);
		}
	}
}

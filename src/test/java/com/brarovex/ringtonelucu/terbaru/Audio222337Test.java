/*
 * Drives the Audio222337 screen through a fresh ScreenDriver per test under Robolectric. The tests
 * act on rows, buttons, menus and dialogs and check what the list, the controls, the audio
 * service, toasts and started intents show. Steps that hand work to tasks, the service or
 * permission callbacks are followed by driver.idle() before their results are checked. The track
 * info tests use a local status-page server, and the test changes its answer between requests.
 */
package com.brarovex.ringtonelucu.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Audio222337 screen, started from the start screen and used as a user does. */
@RunWith(RobolectricTestRunner.class)
public class Audio222337Test {
	private ScreenDriver<Audio222337> driver;

	@Before
	public void setUp() throws Exception {
		driver = new ScreenDriver<>(Audio222337.class);
	}

	/**
	 * Reads android.R.id.text1, the view where PlaylistAdapter puts the title.
	 */
	private TextView rowTitle(final int position) {
		return (TextView) driver.row(position).findViewById(android.R.id.text1);
	}

	@Test
	public void listsItsTracksAndPlaysTheOneTapped() {
		assertEquals("Double Beep", rowTitle(0).getText().toString());
		assertEquals("A 220 Hz tone pulsing four times a second", ((TextView) driver.row(2).findViewById(android.R.id.text2)).getText().toString());
		driver.tapRow(1);
		assertEquals(AudioService.PlaybackState.Playing, driver.audio.getState());
		assertEquals("Rising Sweep", driver.text(R.id.track_title));
		// TimeFormatter truncates, so "0:01" means a track between 1000 and 1999 ms long.
		assertEquals("0:01", driver.text(R.id.time_total));
		// Bold marks the current row, the one PlaylistAdapter binds as playable.
		assertEquals(Typeface.BOLD, rowTitle(1).getTypeface().getStyle());
		// While playing only the pause button shows; after a pause, play shows again.
		assertEquals(View.GONE, driver.screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void pauseNextPreviousAndStop() {
		driver.tapRow(0);
		driver.click(R.id.pause);
		assertTrue(driver.audio.isPaused());
		assertEquals(View.VISIBLE, driver.screen.findViewById(R.id.play).getVisibility());
		// next and prev move one row either way from the paused track, and prev leaves it playing.
		driver.click(R.id.next);
		assertEquals("Rising Sweep", driver.text(R.id.track_title));
		driver.click(R.id.prev);
		assertEquals("Double Beep", driver.audio.getTitle());
		assertTrue(driver.audio.isPlaying());
		driver.click(R.id.stop);
		assertTrue(driver.audio.isStopped());
		// Stop puts the position back to 0, shown as "0:00".
		assertEquals("0:00", driver.text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatButtonsAreRemembered() {
		final ImageView shuffle = (ImageView) driver.screen.findViewById(R.id.indicator_shuffle);
		final ImageView repeat = (ImageView) driver.screen.findViewById(R.id.indicator_repeat);
		// The off filter is kept to compare against after the toggle.
		final Object shuffleOff = shuffle.getColorFilter();
		driver.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(shuffleOff, shuffle.getColorFilter());
		// Repeat cycles off, current track, all tracks and back to off, one step per click, as the
		// toasts show.
		driver.click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		driver.click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

		// After the turn both modes must still hold: they reach the service when row 2 plays, and
		// the options menu shows all tracks checked.
		driver.rotate();
		driver.tapRow(2);
		assertEquals(Playlist.PlayMode.SHUFFLE, driver.audio.getPlayMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getRepeatMode());
		assertTrue(shadowOf(driver.screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		driver.click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		driver.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTrack() {
		driver.tapRow(2);
		driver.menu(R.id.share);
		Intent send = shadowOf(driver.screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Low Pulse", send.getStringExtra(Intent.EXTRA_TEXT));
		// The context menu shares its own row's track, not the playing one.
		driver.contextMenu(0, R.string.audio_context_menu_share);
		send = shadowOf(driver.screen).getNextStartedActivity();
		assertEquals("Listening to Double Beep", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setsTheSoundsOnceTheUserAllowsIt() {
		final AppOpsManager appOps = driver.app.getSystemService(AppOpsManager.class);
		// With write-settings denied, choosing a ringtone must first show the explanation dialog
		// and then open the system's write-settings screen.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		driver.contextMenu(0, R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.idle();
		final Intent settings = shadowOf(driver.screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Returning from that screen with access now allowed leads on to the storage permission
		// request, answered here with request code 1.
		shadowOf(driver.screen).receiveResult(settings, Activity.RESULT_OK, null);
		final String[] storage = shadowOf(driver.screen).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage[0]);
		shadowOf(driver.app).grantPermissions(storage);
		driver.screen.onRequestPermissionsResult(1, storage, new int[] { PackageManager.PERMISSION_GRANTED });
		driver.idle();
		// The toast reads the ringtone_set message, built from the title and the type name.
		assertEquals("Double Beep is now your ringtone", ShadowToast.getTextOfLatestToast());
		// Once allowed, the sound is set straight away.
		driver.contextMenu(1, R.string.audio_context_menu_notification_sound);
		assertEquals("Rising Sweep is now your notification sound", ShadowToast.getTextOfLatestToast());
		driver.contextMenu(2, R.string.audio_context_menu_alarm_sound);
		assertEquals("Low Pulse is now your alarm sound", ShadowToast.getTextOfLatestToast());
	}

	private void assertTrackInfo(final String title, final String artist, final String album, final String year) {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals(artist, ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals(album, ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
		assertEquals(year, ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
	}

	/** The tags come through AssetInfoTask and TrackInfoLoadedListener. */
	@Test
	public void trackInfoShowsTheTagsAndSurvivesARotation() throws Exception {
		// Tags are keyed by the asset path, folder plus file name, the same form that openAudio
		// builds.
		driver.tag("Audio222337/low_pulse.wav", "The Beepers", "Signals", "2023");
		driver.tapRow(0);
		driver.contextMenu(2, R.string.audio_context_menu_track_info);
		assertTrackInfo("Low Pulse", "The Beepers", "Signals", "2023");
		// The dialog and its fields outlive the turn, and the playing track is untouched.
		driver.rotate();
		assertTrackInfo("Low Pulse", "The Beepers", "Signals", "2023");
		assertEquals("Double Beep", driver.text(R.id.track_title));
		assertTrue(driver.audio.isPlaying());
	}

	/** TrackInfoErrorRunnable tells the user. (Robolectric's removeDialog leaves the waiting dialog shown.) */
	@Test
	public void trackInfoOfAMissingAssetFails() {
		askTrackInfo(new AudioItem("gone.wav", "Gone", "", AudioItem.TrackType.ASSET));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// A failed lookup leaves no dialog marked as showing.
		assertFalse(driver.screen.showingTrackInfo);
	}

	/** TrackInfoResultListener shows what the server says; after a failure TrackInfoPendingRunnable shows the track alone. */
	@Test
	public void liveStreamInfoComesFromItsServer() throws Exception {
		final AtomicInteger asked = new AtomicInteger();
		final String[] page = { "<html><body>7,1,20,50,5,64,Beep Radio Hour</body></html>" };
		final HttpServer server = ScreenDriver.statusPage(page, asked);
		try {
			// The stream URL points at the local server, whose /7.html is what ShoutcastInfoTask
			// asks for.
			final AudioItem radio = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Beep FM", "Live", AudioItem.TrackType.STREAM);
			final String separator = System.getProperty("line.separator");
			askTrackInfo(radio);
			// For a stream the title field shows the item's title, a blank line and the server's
			// stream title; the tag fields stay empty.
			assertTrackInfo("Beep FM" + separator + separator + "Beep Radio Hour", "", "", "");
			final TextView status = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
			// From "7,1,20,50,5,64,...": listeners 7, status 1 (up), peak 20, most 50, unique 5,
			// bit rate 64.
			assertEquals("The stream is up" + separator + "Listeners: 7 (5 unique)" + separator + "Peak listeners: 20" + separator
					+ "Most listeners: 50" + separator + "Bit rate: 64 kbit/s", status.getText().toString());

			// Once its tags are stripped this page is one field, so the task reports code -3 and
			// hands back ShoutcastInfo.empty().
			page[0] = "<html>Not found</html>";
			for (int i = 0; i < 2; i++) {
				// Cleared so the next assertion proves the title is written again on each ask.
				driver.screen.trackInfoTitle = null;
				askTrackInfo(radio);
				assertEquals("Beep FM", driver.screen.trackInfoTitle);
				// An empty status still opens the dialog, with the track title alone.
				assertEquals("", driver.screen.trackInfoShoutcast);
				assertTrue(driver.screen.showingTrackInfo);
			}
			// Two requests are counted: the good page and the first bad one. Asking again about
			// the same failed stream sends none.
			assertEquals(2, asked.get());
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			server.stop(0);
		}
	}

	/** What choosing "Track info" on the track's row does. */
	private void askTrackInfo(final AudioItem item) {
		// Dialog 3 is the waiting dialog for the info; idle lets the task and its callbacks
		// finish.
		driver.screen.pendingItem = item;
		driver.screen.showDialog(3);
		driver.idle();
	}
}

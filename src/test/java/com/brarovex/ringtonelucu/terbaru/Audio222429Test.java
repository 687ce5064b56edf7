/*
 * Drives the Audio222429 screen in a single test. It plays a row, shows an asset's tags through
 * the row's context menu, then asks for a live stream's info from a local status server whose page
 * is swapped during the run. Stream results are read from the screen's trackInfoTitle and
 * trackInfoShoutcast fields, because the dialog is already on screen by then.
 */
package com.brarovex.ringtonelucu.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Audio222429 screen, started from the start screen: its tracks play, and track info comes through its $16-$18. */
@RunWith(RobolectricTestRunner.class)
public class Audio222429Test {
	/**
	 * Set inside the test, as this class has no setUp.
	 */
	private ScreenDriver<Audio222429> driver;

	@Test
	public void playsItsTracksAndShowsTheirInfo() throws Exception {
		driver = new ScreenDriver<>(Audio222429.class);
		assertEquals("Warble", ((TextView) driver.row(1).findViewById(android.R.id.text1)).getText().toString());
		driver.tapRow(1);
		assertTrue(driver.audio.isPlaying());
		assertEquals("Warble", driver.text(R.id.track_title));

		// An asset's tags.
		driver.tag("Audio222429/soft_ding.wav", "The Chimers", "Bells", "2024");
		// Row 2's asset, just tagged, is described while row 1 keeps playing.
		driver.contextMenu(2, R.string.audio_context_menu_track_info);
		assertTrackInfo(R.id.title_text, "Soft Ding");
		assertTrackInfo(R.id.artist_text, "The Chimers");
		assertTrackInfo(R.id.album_text, "Bells");
		assertTrackInfo(R.id.year_text, "2024");

		// A live stream's server tells its status page; a server without one is asked once.
		final AtomicInteger asked = new AtomicInteger();
		// In order, the fields give 3 listeners, 9 peak, 100 most, 2 unique and 128 kbit/s, then
		// the song.
		final String[] page = { "<html><body>3,1,9,100,2,128,Morning Chimes</body></html>" };
		// asked counts the server's answers, and page[0] is what it returns.
		final HttpServer server = ScreenDriver.statusPage(page, asked);
		try {
			final AudioItem radio = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Bell Radio", "Live", AudioItem.TrackType.STREAM);
			final String separator = System.getProperty("line.separator");
			askTrackInfo(radio);
			// The dialog is on screen already: Robolectric shows it again without preparing it.
			assertEquals("Bell Radio" + separator + separator + "Morning Chimes", driver.screen.trackInfoTitle);
			// Each status line is joined with the platform separator, the same one the screen
			// uses.
			assertEquals(String.join(separator, "The stream is up", "Listeners: 3 (2 unique)", "Peak listeners: 9",
					"Most listeners: 100", "Bit rate: 128 kbit/s"), driver.screen.trackInfoShoutcast);
			page[0] = "<html>Not found</html>";
			// After the swap, this first ask reaches the server and gets the bad page; the next
			// ask must not reach it.
			askTrackInfo(radio);
			askTrackInfo(radio);
			assertEquals("Bell Radio", driver.screen.trackInfoTitle);
			assertEquals("", driver.screen.trackInfoShoutcast);
			// Two requests in all: one for the good page and one for the bad page.
			assertEquals(2, asked.get());
		} finally {
			// Stops at once, even after a failed assertion, so the server does not outlive the
			// test.
			server.stop(0);
		}
	}

	private void assertTrackInfo(final int viewId, final String text) {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(text, ((TextView) dialog.findViewById(viewId)).getText().toString());
	}

	/** What choosing "Track info" on a row of the stream does. */
	private void askTrackInfo(final AudioItem item) {
		// Cleared so that each ask must set it again; this screen keeps the item to describe in
		// pendingInfoItem.
		driver.screen.trackInfoTitle = null;
		driver.screen.pendingInfoItem = item;
		driver.screen.showDialog(3);
		// Idling runs what showing the dialog posted before the caller reads the fields.
		driver.idle();
	}
}

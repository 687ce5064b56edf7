/*
 * Runs one job sequence against each screen's playlist manager, calling onHandleIntent directly on
 * the test thread instead of through the service's worker queue. A playlist saved through
 * Playlist.FileStore is loaded first. It is then expanded from the Audio222438 arrays and saved
 * under a new name. Stale, missing and unreadable files each end in PLAYLIST_NOT_LOADED with their
 * own status, and after CANCEL both a load and an expand end in ERROR. Each step is checked by the
 * last broadcast and by the STATUS string the manager writes to its screen's preferences.
 */
package com.brarovex.ringtonelucu.terbaru;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Each playlist manager through its intents, as a screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys are shared by all managers; action and broadcast names carry the per-screen
	 * prefix built in runJobs.
	 */
	private static final String EXTRA = "com.brarovex.ringtonelucu.terbaru.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void manager337() throws Exception {
		runJobs(Audio222337_PlaylistManager.class, "Audio222337");
	}

	@Test
	public void manager367() throws Exception {
		runJobs(Audio222367_PlaylistManager.class, "Audio222367");
	}

	@Test
	public void manager414() throws Exception {
		runJobs(Audio222414_PlaylistManager.class, "Audio222414");
	}

	@Test
	public void manager429() throws Exception {
		runJobs(Audio222429_PlaylistManager.class, "Audio222429");
	}

	@Test
	public void manager438() throws Exception {
		runJobs(Audio222438_PlaylistManager.class, "Audio222438");
	}

	@Test
	public void manager443() throws Exception {
		runJobs(Audio222443_PlaylistManager.class, "Audio222443");
	}

	/**
	 * LOAD of a saved file, EXPAND of the loaded playlist from the Audio222438 arrays with a SAVE after
	 * it, a stale, a missing and a broken file, and a LOAD and an EXPAND after CANCEL.
	 */
	private void runJobs(final Class<? extends IntentService> type, final String screen) throws Exception {
		// Only created; handle feeds it one intent at a time, so the test fixes the job order.
		final IntentService manager = Robolectric.buildIntentService(type).create().get();
		final String base = "com.brarovex.ringtonelucu.terbaru." + screen + ".PlaylistManager.";
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen + "/list", "List");
		builder.author = "Me";
		// One track by author Me; the expanded file must keep the id and author but hold exactly
		// the three array tracks.
		new Playlist.FileStore(builder.addTracks(new String[] {"a.ogg"}, new String[] {"A"}, new String[] {""},
				new String[] {"asset"}).build()).save(app, "saved.json");

		handle(manager, load(base, "saved.json"));
		assertLast(base, screen, "PLAYLIST_LOADED", "FRESH");

		// The four resource ids name the arrays that supply the tracks; SAVE_AFTER_EXPANDING makes
		// the manager write expanded.json and broadcast PLAYLIST_SAVED after PLAYLIST_EXPANDED.
		final Intent expand = new Intent(base + "action.EXPAND").putExtra(EXTRA + "FILENAME", "expanded.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio222438_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio222438_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio222438_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio222438_track_types);
		handle(manager, expand);
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Second to last, because PLAYLIST_SAVED follows it.
		assertEquals(base + "broadcast.PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
		assertLast(base, screen, "PLAYLIST_SAVED", "SAVED");
		final Playlist.FileStore store = new Playlist.FileStore();
		store.load(app, "expanded.json");
		final Playlist expanded = store.getPlaylist(app);
		assertEquals(screen + "/list", expanded.id);
		assertEquals("Me", expanded.author);
		assertEquals(3, expanded.size());
		// Item 1 is the second entry of the files array.
		assertEquals("tone_c_sharp.wav", expanded.getItem(1).uri);

		// Ensures saved.json is more than 1 ms old when the MAX_AGE_MILLISECS check runs, so it
		// counts as STALE.
		Thread.sleep(5);
		handle(manager, load(base, "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertLast(base, screen, "PLAYLIST_NOT_LOADED", "STALE");

		handle(manager, load(base, "missing.json"));
		assertLast(base, screen, "PLAYLIST_NOT_LOADED", "NOT_FOUND");

		// Mode 0 is MODE_PRIVATE; the file exists but holds no playlist, so the status is
		// ERROR_LOADING rather than NOT_FOUND.
		try (OutputStream out = app.openFileOutput("broken.json", 0)) {
			out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		}
		handle(manager, load(base, "broken.json"));
		assertLast(base, screen, "PLAYLIST_NOT_LOADED", "ERROR_LOADING");

		// CANCEL goes through onStartCommand rather than handle; each job handled after it ends in
		// ERROR with a cancelled status.
		manager.onStartCommand(new Intent(base + "action.CANCEL"), 0, 1);
		handle(manager, load(base, "saved.json"));
		assertLast(base, screen, "ERROR", "CANCELLED_LOADING");
		final int before = shadowOf(app).getBroadcastIntents().size();
		handle(manager, expand);
		assertLast(base, screen, "ERROR", "CANCELLED_EXPANDING");
		// The cancelled expand sends only its ERROR broadcast: no PLAYLIST_EXPANDED and no
		// PLAYLIST_SAVED.
		assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size());
	}

	private static Intent load(final String base, final String filename) {
		return new Intent(base + "action.LOAD").putExtra(EXTRA + "FILENAME", filename);
	}

	/** What the manager's worker thread does with each queued intent. */
	private static void handle(final IntentService manager, final Intent intent) {
		// Reflection reaches the protected onHandleIntent and runs the job synchronously, so its
		// broadcasts are recorded by the time handle returns.
		ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ClassParameter.from(Intent.class, intent));
	}

	/** The last broadcast, and the status that the screens read back from the preferences. */
	private void assertLast(final String base, final String screen, final String broadcast, final String status) {
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The shadow records broadcasts in order, so the last entry is the job's final one.
		assertEquals(base + "broadcast." + broadcast, sent.get(sent.size() - 1).getAction());
		// Each screen's manager has its own preferences file; STATUS holds the outcome of the last
		// job.
		assertEquals(status, app.getSharedPreferences("com.brarovex.ringtonelucu.terbaru." + screen
				+ ".PlaylistManager", 0).getString("STATUS", null));
	}
}

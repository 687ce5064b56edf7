/*
 * Checks Playlist behaviour on small playlists of asset tracks built by the playlist helper. It
 * covers how advance and previous move the current index under each repeat mode, and that shuffle
 * visits every track once starting from the current one. It checks that a FileStore save and load
 * round trip keeps order, index, repeat mode and item tags, and how the store reports missing,
 * broken and cancelled files. It also shows how a builder expands m3u playlist tracks. The tests
 * share only the Robolectric application, whose files and cache directories they write to.
 */
package com.brarovex.ringtonelucu.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import com.brarovex.ringtonelucu.terbaru.Playlist.AdvanceReason;
import com.brarovex.ringtonelucu.terbaru.Playlist.PlayMode;
import com.brarovex.ringtonelucu.terbaru.Playlist.PlaylistBuilder;
import com.brarovex.ringtonelucu.terbaru.Playlist.RepeatMode;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Playlist rules that the screens and the playback service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * FileStore saves into and loads from this application's files directory, and the expansion
	 * test writes its m3u file to its cache directory.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Asset tracks 0.ogg, 1.ogg, ... of the playlist "Audio222438/list". */
	private static Playlist playlist(final int size, final RepeatMode repeatMode) {
		final String[] files = new String[size];
		final String[] titles = new String[size];
		final String[] types = new String[size];
		// Track i always gets the uri i.ogg, which indexOfUri and getTrackUri look up later; the
		// titles array fills both the title argument and the one after it.
		for (int i = 0; i < size; i++) {
			files[i] = i + ".ogg";
			titles[i] = "Track " + i;
			types[i] = "asset";
		}
		final PlaylistBuilder builder = new PlaylistBuilder("Audio222438/list", "List").addTracks(files, titles, titles, types);
		// repeatMode is a builder field set after the tracks are added and before build, so the
		// built playlist starts with it.
		builder.repeatMode = repeatMode;
		return builder.build();
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		// With OFF, previous at index 0 and advance at the last index both fail and leave the
		// index where it was, for a completed track as well as a manual skip; previous from 2 then
		// moves to 1.
		final Playlist off = playlist(3, RepeatMode.OFF);
		assertFalse(off.previous());
		off.setCurrentIndex(2);
		assertFalse(off.advance(AdvanceReason.COMPLETED));
		assertFalse(off.advance(AdvanceReason.MANUAL));
		assertEquals(2, off.currentIndex());
		assertTrue(off.previous());
		assertEquals(1, off.currentIndex());

		// With ALL_TRACKS both ends wrap: previous from 0 goes to 2, and a completed advance from
		// 2 goes back to 0.
		final Playlist all = playlist(3, RepeatMode.ALL_TRACKS);
		assertTrue(all.previous());
		assertEquals(2, all.currentIndex());
		assertTrue(all.advance(AdvanceReason.COMPLETED));
		assertEquals(0, all.currentIndex());

		// With ONE_TRACK a completed track replays at index 0, while a manual advance still moves
		// on to 1.
		final Playlist one = playlist(3, RepeatMode.ONE_TRACK);
		assertTrue(one.advance(AdvanceReason.COMPLETED));
		assertEquals(0, one.currentIndex());
		assertTrue(one.advance(AdvanceReason.MANUAL));
		assertEquals(1, one.currentIndex());

		// An empty playlist does not advance, even with ALL_TRACKS wrapping.
		assertFalse(playlist(0, RepeatMode.ALL_TRACKS).advance(AdvanceReason.MANUAL));
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
		final Playlist shuffled = playlist(10, RepeatMode.OFF);
		shuffled.playMode = PlayMode.SHUFFLE;
		shuffled.setCurrentIndex(4);
		// currentIndex is the track's position in the list, which shuffle leaves at 4; only the
		// play order that advance walks is changed.
		shuffled.shuffle();
		assertEquals(4, shuffled.currentIndex());
		final Set<Integer> played = new HashSet<>();
		played.add(4);
		// Under OFF, advance fails once the shuffled order runs out, and every step must land on
		// an index not played yet, so 10 distinct indices show each track played exactly once,
		// with 4 first.
		while (shuffled.advance(AdvanceReason.MANUAL)) {
			assertTrue(played.add(shuffled.currentIndex()));
		}
		assertEquals(10, played.size());
		// hasSameOrder compares the play order with an unshuffled list of the same 10 tracks.
		assertFalse(shuffled.hasSameOrder(playlist(10, RepeatMode.OFF)));
	}

	@Test
	public void savedPlaylistLoadsBackAsTheSamePlaylist() throws Exception {
		// The save covers the shuffled order, the current index 3 and an artist set on an item
		// after the build.
		final Playlist saved = playlist(10, RepeatMode.ALL_TRACKS);
		saved.playMode = PlayMode.SHUFFLE;
		saved.setCurrentIndex(3);
		saved.shuffle();
		saved.getItem(3).artist = "Artist";
		new Playlist.FileStore(saved).save(app, "list.json");
		final Playlist.FileStore store = new Playlist.FileStore();
		store.load(app, "list.json");
		// The store records the save time; a load right after the save must show a timestamp less
		// than 60000 ms old.
		assertTrue(System.currentTimeMillis() - store.timestamp < 60000);
		final Playlist loaded = store.getPlaylist(app);

		// The loaded copy matches the saved playlist and keeps its order, while isSame is false
		// for this separate object.
		assertTrue(loaded.matches(saved));
		assertFalse(loaded.isSame(saved));
		assertTrue(loaded.hasSameOrder(saved));
		assertEquals(3, loaded.currentIndex());
		assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
		// The folder is the part of the playlist id before the slash: "Audio222438/list" gives
		// "Audio222438".
		assertEquals("Audio222438", loaded.folder);
		assertEquals("Artist", loaded.currentItem().artist);
		assertEquals(3, loaded.indexOf(saved.getItem(3)));
		// Indices stay in list order after the shuffle, so 5.ogg is still found at 5.
		assertEquals(5, loaded.indexOfUri("5.ogg"));
		assertEquals("5.ogg", loaded.getTrackUri(5));
		assertTrue(loaded.isPlayable(3));
		assertFalse(loaded.isPlayable(5));
		// A playlist with another id and no tracks does not match.
		assertFalse(loaded.matches(new PlaylistBuilder("Audio222337/list", "List").build()));
		// Shuffling the loaded copy again gives it a different order, so hasSameOrder compares
		// order and not just the set of tracks.
		loaded.shuffle();
		assertFalse(loaded.hasSameOrder(saved));

		// The item is written to a Parcel and read back from position 0 through CREATOR; the copy
		// keeps the artist set after the build and is the same item as the loaded one.
		final Parcel parcel = Parcel.obtain();
		saved.getItem(3).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(AudioItem.areSame(copy, loaded.getItem(3)));
		assertEquals("Artist", copy.artist);
		assertFalse(copy.isSameItem(AudioItem.empty()));
	}

	@Test
	public void storeReportsMissingBrokenAndCancelledFiles() throws Exception {
		// For a file that was never saved, load throws FileNotFoundException rather than marking
		// the store failed.
		try {
			new Playlist.FileStore().load(app, "missing.json");
			throw new AssertionError("no FileNotFoundException");
		} catch (FileNotFoundException expected) {
			// a missing file is NOT_FOUND to the managers
		}
		// A JSON file holding only a timestamp loads without throwing, but it leaves the store in
		// the failed state.
		try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
			out.write("{\"timestamp\":1}".getBytes(StandardCharsets.UTF_8));
		}
		final Playlist.FileStore broken = new Playlist.FileStore();
		broken.load(app, "broken.json");
		assertTrue(broken.hasFailed());

		// With state set to CANCELLED before the call, save throws InterruptedIOException and
		// leaves no file behind.
		final Playlist.FileStore cancelled = new Playlist.FileStore(playlist(1, RepeatMode.OFF));
		cancelled.state = Playlist.FileStore.State.CANCELLED;
		try {
			cancelled.save(app, "cancelled.json");
			throw new AssertionError("a cancelled save went through");
		} catch (InterruptedIOException expected) {
			assertFalse(new File(app.getFilesDir(), "cancelled.json").exists());
		}
	}

	@Test
	public void buildExpandsPlaylistTracks() throws Exception {
		// The m3u holds a stream titled by an EXTINF line, a blank line and an untitled stream,
		// and is added by its file URI as a track of type playlist.
		final File m3u = new File(app.getCacheDir(), "radio.m3u");
		Files.write(m3u.toPath(), "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://radio.test/one\n\nhttp://radio.test/two\n"
				.getBytes(StandardCharsets.UTF_8));
		final String[] types = {"asset", "playlist"};
		final Playlist expanded = new PlaylistBuilder("Audio222438/list", "List").addTracks(
				new String[] {"a.ogg", m3u.toURI().toString()}, new String[] {"A", "Radio"}, new String[] {"", "Live"},
				types).build();
		// The one asset plus the two m3u entries make three items; the blank line adds none.
		assertEquals(3, expanded.size());
		assertTrue(expanded.getItem(0).isAsset());
		// An entry with an EXTINF line takes the title after the comma; the entry without one
		// takes the playlist track's own title, Radio.
		assertEquals("Radio One", expanded.getItem(1).title);
		assertEquals("Radio", expanded.getItem(2).title);
		assertEquals("http://radio.test/two", expanded.getItem(2).uri);
		// Expanded entries are live streams and their http links are sharable, unlike the asset.
		assertTrue(expanded.getItem(2).trackType.isLiveStream());
		assertTrue(expanded.getItem(2).isSharableLink());
		assertFalse(expanded.getItem(0).isSharableLink());
		// isExpandable reads the resource arrays of track types and files, and it is false for
		// these app arrays.
		assertFalse(Playlist.isExpandable(app, R.array.Audio222438_track_types, R.array.Audio222438_track_files));

		// Once the m3u file is gone, build returns null rather than a playlist without those
		// tracks.
		m3u.delete();
		assertNull(new PlaylistBuilder("Audio222438/list", "List").addTracks(new String[] {m3u.toURI().toString()},
				new String[] {"Radio"}, new String[] {""}, new String[] {"playlist"}).build());
		final PlaylistBuilder cancelled = new PlaylistBuilder("Audio222438/list", "List").addTracks(new String[] {"a.ogg"},
				new String[] {"A"}, new String[] {""}, new String[] {"asset"});
		// The builder is still pending after addTracks, and a cancel before build makes build
		// return null.
		assertTrue(cancelled.isPending());
		cancelled.cancel();
		assertNull(cancelled.build());
	}
}

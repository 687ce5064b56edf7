/*
 * Holds a screen's tracks, a play order and a cursor, plus the settings copied in by
 * PlaylistBuilder. step() moves the cursor through items directly, or through order in SHUFFLE
 * mode, and wraps with a modulo when the repeat mode allows. PlaylistBuilder turns parallel string
 * arrays into AudioItems and expands M3U playlist tracks over the network. FileStore writes the
 * whole object to JSON, cursor and order included, and rebuilds it. All access belongs on the main
 * thread, which verify() checks.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks with a cursor, the current track, that moves in play order: the list order,
 * or the shuffled order in SHUFFLE mode, wrapping round unless the repeat mode is OFF.
 * PlaylistBuilder makes one from the screen's resource arrays, and FileStore saves it to the app's
 * private files and reads it back.
 */
public class Playlist {

	/**
	 * OFF stops at either end. ONE_TRACK repeats only on COMPLETED, while a MANUAL advance still
	 * moves and wraps. ALL_TRACKS wraps.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlayMode { SEQUENTIAL, SHUFFLE }

	/** AUTOMATIC: build() expands the tracks that are playlists. */
	public enum ExpandMode { AUTOMATIC }

	/** MANUAL: the user asked for the next track. COMPLETED: the current track played to its end. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	private static final Random RANDOM = new Random();

	String id;
	String name;
	String className;
	/** The assets folder of the asset tracks, or null for the assets' root. */
	String folder;
	String description;
	String author;
	String category;
	String version;
	String url;
	String genre;
	String imageUrl;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlayMode playMode = PlayMode.SEQUENTIAL;
	ExpandMode expandMode = ExpandMode.AUTOMATIC;
	/** The state of the service playing this playlist, which the screens copy and save. */
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** The shuffled play order: order[position] is an index into items. */
	private final int[] order;
	/** -1 only when there are no tracks. */
	private int currentIndex;

	/**
	 * Starts with the identity order and the first track current, or -1 when the list is empty.
	 */
	Playlist(final List<AudioItem> items) {
		// The list is kept, not copied, so later changes to it reach this playlist; its size at
		// this point fixes the length of order.
		this.items = items;
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * Playlists are shared by the screens and the playback service, so they are compared and
	 * changed on the main thread only.
	 */
	static void verify() {
		// Throws rather than returning false, so a caller off the main thread fails at once.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Playlist used off the main thread");
		}
	}

	/**
	 * True when the screen's arrays hold a playlist track: expanding it reads the network, so the
	 * screen has its manager load or expand the playlist in the background.
	 */
	static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
		final String[] types = context.getResources().getStringArray(typesRes);
		final String[] files = context.getResources().getStringArray(filesRes);
		// The loop is bounded by both arrays, so types past the end of the files are ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(final int index) {
		// An out-of-range index, including -1 for an empty playlist, gives null instead of
		// throwing; getTrackUri does the same.
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getTrackUri(final int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	int currentIndex() {
		return currentIndex;
	}

	AudioItem currentItem() {
		return getItem(currentIndex);
	}

	void setCurrentIndex(final int index) {
		// An invalid index is ignored, so the cursor stays within the item range, or at -1.
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	/** Whether the row is the current track, the one that pause, stop and rewind act on. */
	boolean isPlayable(final int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	int indexOf(final AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// The match uses isSameItem, and the first equal item wins when a track appears twice.
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(final String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches nothing and gives -1.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist, perhaps another copy of it (loaded, expanded): the same id. */
	boolean matches(final Playlist other) {
		// A playlist without an id never matches, not even itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same object, so its cursor is already the other's. */
	boolean isSame(final Playlist other) {
		return this == other;
	}

	/** Both play the same tracks in the same order. */
	boolean hasSameOrder(final Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		// Walks both playlists in play order, so the same items under a different shuffle do not
		// count as the same order.
		for (int p = 0; p < order.length; p++) {
			if (!AudioItem.areSame(items.get(order[p]), other.items.get(other.order[p]))) {
				return false;
			}
		}
		return true;
	}

	/** A new play order that starts at the current track, so the rest follow it once each. */
	void shuffle() {
		// A Fisher–Yates shuffle of the whole order: each position, from the end down, swaps with
		// a random position at or below it.
		for (int i = order.length - 1; i > 0; i--) {
			final int j = RANDOM.nextInt(i + 1);
			final int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		// Then the current track's slot swaps with slot 0, so order [1, 2, 0] with current 0
		// becomes [0, 2, 1]. With no tracks the loop does not run.
		for (int p = 0; p < order.length; p++) {
			if (order[p] == currentIndex) {
				order[p] = order[0];
				order[0] = currentIndex;
			}
		}
	}

	/**
	 * Moves to the next track in play order. A track that played to its end under ONE_TRACK plays
	 * again. Returns false when there is no next track: past the end with repeat OFF.
	 */
	boolean advance(final AdvanceReason reason) {
		// Replaying needs no move: the cursor stays where it is, and the result is true unless the
		// list is empty.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			return currentIndex != -1;
		}
		return step(1);
	}

	/** Moves to the previous track in play order; false before the first with repeat OFF. */
	boolean previous() {
		return step(-1);
	}

	private boolean step(final int by) {
		if (currentIndex == -1) {
			return false;
		}
		// In SEQUENTIAL mode the item index is the play position; in SHUFFLE mode the position is
		// found by a linear search of order for the current index.
		int position = currentIndex;
		if (playMode == PlayMode.SHUFFLE) {
			position = 0;
			while (order[position] != currentIndex) {
				position++;
			}
		}
		// Example with three tracks: from current 2, a step of 1 gives 3, which ALL_TRACKS wraps
		// to (3 + 3) % 3 = 0; previous() from 0 gives (-1 + 3) % 3 = 2.
		position += by;
		if (position < 0 || position >= order.length) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = (position + order.length) % order.length;
		}
		// In SHUFFLE mode the new position maps back through order: with order [2, 0, 1] and
		// current 0 at position 1, the next position is 2, so the current index becomes 1.
		currentIndex = playMode == PlayMode.SHUFFLE ? order[position] : position;
		return true;
	}

	/**
	 * Makes a Playlist from tracks given as four parallel arrays (files, titles, descriptions,
	 * track types), from a screen's resources or a manager's. build() expands each playlist track
	 * into the live streams it lists, reading it over the network, so a manager runs it on its
	 * worker thread, where cancel() can stop it.
	 */
	public static class PlaylistBuilder {
		String id;
		String name;
		String className;
		String description;
		String author;
		String category;
		String version;
		String url;
		String genre;
		String imageUrl;
		ExpandMode expandMode = ExpandMode.AUTOMATIC;
		PlayMode playMode = PlayMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * These flags are volatile because cancel() and the state queries come from other threads
		 * while build() runs on the worker.
		 */
		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean built;

		/** A screen's builder: the screen sets the id and the modes on its fields. */
		PlaylistBuilder(final Context context) {
		}

		PlaylistBuilder(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		PlaylistBuilder fromResources(final Context context, final int files, final int titles,
				final int descriptions, final int types) {
			final Resources resources = context.getResources();
			return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
					resources.getStringArray(descriptions), resources.getStringArray(types));
		}

		PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] types) {
			// The other three arrays must be at least as long as files; any extra entries in them
			// are ignored.
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.of(types[i])));
			}
			return this;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		/** Not built yet. */
		boolean isPending() {
			// built is set even when build() returns null, so a cancelled or failed builder is
			// never pending again.
			return !running && !built && !cancelled;
		}

		boolean isRunning() {
			return running;
		}

		/**
		 * Returns null when cancelled or when a playlist track cannot be read. The folder is the
		 * id's part before its last '/': the id "Audio222438/playlist" keeps its assets in the
		 * assets folder "Audio222438".
		 */
		Playlist build() {
			running = true;
			try {
				final List<AudioItem> items = new ArrayList<>();
				// The cancel is checked before each track, so a cancel between tracks returns null
				// without building.
				for (final AudioItem track : tracks) {
					if (cancelled) {
						return null;
					}
					// Only playlist tracks are replaced by their entries; every other track is
					// kept as given, in its place.
					if (track.trackType == AudioItem.TrackType.PLAYLIST && expandMode == ExpandMode.AUTOMATIC) {
						if (!expand(track, items)) {
							return null;
						}
					} else {
						items.add(track);
					}
				}
				final Playlist playlist = new Playlist(items);
				playlist.id = id;
				playlist.name = name;
				playlist.className = className;
				// A slash at position 0 also gives no folder, so "/x" has none.
				final int slash = id != null ? id.lastIndexOf('/') : -1;
				playlist.folder = slash > 0 ? id.substring(0, slash) : null;
				playlist.description = description;
				playlist.author = author;
				playlist.category = category;
				playlist.version = version;
				playlist.url = url;
				playlist.genre = genre;
				playlist.imageUrl = imageUrl;
				playlist.expandMode = expandMode;
				playlist.playMode = playMode;
				playlist.repeatMode = repeatMode;
				// The shuffle happens at build time with the first item current, so that item
				// plays first.
				if (playMode == PlayMode.SHUFFLE) {
					playlist.shuffle();
				}
				return playlist;
			} finally {
				// Clears running and marks built on every exit: a playlist, null or an exception.
				running = false;
				built = true;
			}
		}

		/**
		 * Reads the M3U playlist at the track's uri: each entry becomes a live stream, titled by
		 * its #EXTINF line or else by the track.
		 */
		private boolean expand(final AudioItem track, final List<AudioItem> items) {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(track.uri).openStream(), "UTF-8"))) {
				String title = track.title;
				// The cancel is checked per line, so a cancel stops the read at the next line.
				for (String line; !cancelled && (line = in.readLine()) != null; ) {
					line = line.trim();
					// "#EXTINF:-1,Evening News" sets the title "Evening News" for the next entry
					// only; after that entry the title falls back to the track's own.
					if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
						title = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						items.add(new AudioItem(line, title, track.description, AudioItem.TrackType.STREAM));
						title = track.title;
					}
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Saves a playlist as JSON to a file in the app's private files, stamped with the time of
	 * saving, and reads it back: load() reads the file and its timestamp, getPlaylist() gives the
	 * playlist. Setting state to CANCELLED from another thread stops a read or a write.
	 */
	public static class FileStore {
		/**
		 * CANCELLED is final: moveTo never leaves it, so a store once cancelled stays cancelled
		 * for every later load or save.
		 */
		enum State { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		/**
		 * This is volatile so that a cancel from another thread is seen by the read loop and by
		 * the check in save.
		 */
		volatile State state = State.IDLE;
		long timestamp;
		private Playlist playlist;

		FileStore() {
		}

		FileStore(final Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isReading() {
			return state == State.READING;
		}

		boolean isWriting() {
			return state == State.WRITING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** The file was read but holds no playlist, or the read stopped on an error. */
		boolean hasFailed() {
			return state == State.FAILED;
		}

		private void moveTo(final State next) {
			if (state != State.CANCELLED) {
				state = next;
			}
		}

		/** Throws FileNotFoundException when there is no such file. */
		void load(final Context context, final String filename) throws IOException {
			moveTo(State.READING);
			try (InputStream in = context.openFileInput(filename)) {
				final ByteArrayOutputStream data = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				// The cancel is checked per 8 KB chunk; a cancelled read skips parsing and leaves
				// playlist and timestamp as they were.
				for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
					data.write(buffer, 0, n);
				}
				if (!isCancelled()) {
					final JSONObject json = new JSONObject(data.toString("UTF-8"));
					playlist = fromJson(json);
					timestamp = json.getLong("timestamp");
					moveTo(State.DONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Still being READING here means neither DONE nor a cancel was reached, so any
				// exception on the way marks the store FAILED.
				if (isReading()) {
					state = State.FAILED;
				}
			}
		}

		Playlist getPlaylist(final Context context) {
			// Null until a load succeeds, unless the store was made with a playlist.
			return playlist;
		}

		/** A cancelled save throws InterruptedIOException and leaves any earlier file as it was. */
		void save(final Context context, final String filename) throws IOException {
			moveTo(State.WRITING);
			try {
				// One time value goes into both the file and timestamp, so a later load reads back
				// the same number.
				final long now = System.currentTimeMillis();
				final byte[] data = toJson(playlist).put("timestamp", now).toString().getBytes("UTF-8");
				// The check comes before openFileOutput, which truncates any existing file, so a
				// save cancelled by this point never touches it.
				if (isCancelled()) {
					throw new InterruptedIOException("Saving " + filename + " was cancelled");
				}
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(data);
				}
				timestamp = now;
				moveTo(State.DONE);
			} catch (JSONException e) {
				// JSON errors are rethrown as IOException, so callers handle one exception type,
				// and the finally marks the store FAILED.
				throw new IOException(e);
			} finally {
				if (isWriting()) {
					state = State.FAILED;
				}
			}
		}

		private static JSONObject toJson(final Playlist playlist) throws JSONException {
			final JSONArray tracks = new JSONArray();
			// Null values make put drop the key, and text() reads a missing key back as null.
			for (final AudioItem item : playlist.items) {
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("artist", item.artist).put("album", item.album)
						.put("year", item.year).put("type", item.trackType.name()));
			}
			final JSONArray order = new JSONArray();
			// Saving order and currentIndex lets a reload resume the same shuffle at the same
			// track.
			for (final int index : playlist.order) {
				order.put(index);
			}
			return new JSONObject().put("id", playlist.id).put("name", playlist.name)
					.put("className", playlist.className).put("folder", playlist.folder)
					.put("description", playlist.description).put("author", playlist.author)
					.put("category", playlist.category).put("version", playlist.version).put("url", playlist.url)
					.put("genre", playlist.genre).put("imageUrl", playlist.imageUrl)
					.put("repeatMode", playlist.repeatMode.name()).put("playMode", playlist.playMode.name())
					.put("expandMode", playlist.expandMode.name()).put("currentIndex", playlist.currentIndex)
					.put("order", order).put("tracks", tracks);
		}

		private static Playlist fromJson(final JSONObject json) throws JSONException {
			final JSONArray tracks = json.getJSONArray("tracks");
			final List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < tracks.length(); i++) {
				final JSONObject track = tracks.getJSONObject(i);
				final AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"),
						text(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
				item.artist = text(track, "artist");
				item.album = text(track, "album");
				item.year = text(track, "year");
				items.add(item);
			}
			final Playlist playlist = new Playlist(items);
			playlist.id = text(json, "id");
			playlist.name = text(json, "name");
			playlist.className = text(json, "className");
			playlist.folder = text(json, "folder");
			playlist.description = text(json, "description");
			playlist.author = text(json, "author");
			playlist.category = text(json, "category");
			playlist.version = text(json, "version");
			playlist.url = text(json, "url");
			playlist.genre = text(json, "genre");
			playlist.imageUrl = text(json, "imageUrl");
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.playMode = PlayMode.valueOf(json.getString("playMode"));
			playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
			playlist.currentIndex = json.getInt("currentIndex");
			final JSONArray order = json.getJSONArray("order");
			// The saved order needs at least as many entries as there are tracks, or getInt throws
			// JSONException and the load fails.
			for (int p = 0; p < playlist.order.length; p++) {
				playlist.order[p] = order.getInt(p);
			}
			return playlist;
		}

		/** A string value, or null where the key is missing (JSONObject drops null values). */
		private static String text(final JSONObject json, final String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}
	}
}

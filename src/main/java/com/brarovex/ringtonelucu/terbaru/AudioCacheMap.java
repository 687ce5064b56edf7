/*
 * Keeps one CacheItem per source URI in a ConcurrentHashMap and implements both AudioCache and
 * Parcelable. Every setter goes through itemFor, so a setter called with an unknown URI creates
 * the item. Readers go through getItem, which never adds anything and gives CacheItem.empty() for
 * an unknown URI. The Parcel and the cache file share one record layout, so both are parsed by the
 * DataInput constructor. Only setStatus notifies the listener, and only when the state actually
 * changes.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.brarovex.ringtonelucu.terbaru.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache as a map from source URI to CacheItem. The setters add an item that is not
 * there yet. Cached files live in the app's cache directory on external storage. The map is
 * written in one format to a Parcel and to the cache file (writeTo and the DataInput constructor).
 * The screens' scan tasks read and write it off the main thread, hence the concurrent map.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Unpacks the byte array that writeToParcel stored and parses it with the DataInput
	 * constructor. A Creator cannot throw checked exceptions, so an IOException is rethrown as
	 * IllegalStateException.
	 */
	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel in) {
			try {
				return new AudioCacheMap(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};

	/**
	 * ConcurrentHashMap rejects null keys and values, so a null fromUri makes get and put throw
	 * NullPointerException.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	/**
	 * Holds at most one listener. A later setStatusListener call replaces it, and passing null
	 * turns notification off.
	 */
	private StatusListener listener;

	public AudioCacheMap() {
	}

	/** Reads a map that writeTo wrote. */
	AudioCacheMap(final DataInput in) throws IOException {
		// The layout is a leading count, then per item the key, file path, state name, progress
		// and available flag, in that order. It must stay in step with writeTo. A count of zero or
		// less reads no records, and a count of 2 reads two full records.
		for (int count = in.readInt(); count > 0; count--) {
			final String fromUri = in.readUTF();
			final CacheItem item = new CacheItem();
			item.filePath = in.readUTF();
			// The state is stored by name, so renaming a CacheState constant makes older data fail
			// to read here.
			item.state = CacheState.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.available = in.readBoolean();
			items.put(fromUri, item);
		}
	}

	void writeTo(final DataOutput out) throws IOException {
		// writeUTF throws on null and state.name() needs a state, so every stored item needs a
		// non-null filePath and state before it is written. writeUTF also fails on strings longer
		// than 65535 encoded bytes.
		out.writeInt(items.size());
		for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.filePath);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
			out.writeBoolean(item.available);
		}
	}

	/**
	 * Returns the stored item, first creating and storing an empty one when the URI is unknown, so
	 * each setter changes the item that the map keeps.
	 */
	private CacheItem itemFor(final String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public void setStatusListener(final StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(final String fromUri, final int progress) {
		itemFor(fromUri).progress = progress;
	}

	@Override
	public void setProgressAndStatus(final String fromUri, final int progress, final CacheState status) {
		// Progress is stored first, so a listener told of the new status already sees the new
		// progress.
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	@Override
	public void setStatus(final String fromUri, final CacheState status) {
		final CacheItem item = itemFor(fromUri);
		// Compared by identity, since CacheState is an enum, so setting the same status again
		// sends no callback.
		if (item.state != status) {
			item.state = status;
			if (listener != null) {
				// The listener runs on the caller's thread, inside this call.
				listener.onStatusChanged(fromUri, status);
			}
		}
	}

	@Override
	public void setFilePath(final String fromUri, final String path) {
		itemFor(fromUri).filePath = path;
	}

	@Override
	public void setAvailable(final String fromUri, final boolean isAvailable) {
		itemFor(fromUri).available = isAvailable;
	}

	@Override
	public CacheItem getItem(final String fromUri) {
		final CacheItem item = items.get(fromUri);
		// Unknown URIs get a placeholder, so isCached, getStatus and getFilePath never see null
		// from the map. Use containsItem to tell an absent item from a stored one.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public boolean containsItem(final String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(final String fromUri) {
		return getItem(fromUri).available;
	}

	@Override
	public CacheState getStatus(final String fromUri) {
		return getItem(fromUri).state;
	}

	@Override
	public String getFilePath(final String fromUri) {
		return getItem(fromUri).filePath;
	}

	/** The app's own cache directory on external storage, which needs no storage permission. */
	@Override
	public String getCacheDirectory() {
		// The path is built anew on each call from the current external storage root. The
		// directory itself is not created here.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.brarovex.ringtonelucu.terbaru/cache").getPath();
	}

	/** A name of its own for each URI, keeping the URI's file extension for the player. */
	@Override
	public String getFileName(final String fromUri) {
		// getFileExtensionFromUrl gives an empty string when it finds no extension, so the dot is
		// added only when there is one. For example, a URI whose hashCode is 255 and which ends in
		// .mp3 gives "ff.mp3". A negative hashCode gives eight hex digits, because toHexString
		// treats the value as unsigned.
		final String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
		return Integer.toHexString(fromUri.hashCode()) + (extension.length() > 0 ? "." + extension : "");
	}

	@Override
	public String generateFilePath(final String fromUri) {
		return new File(getCacheDirectory(), getFileName(fromUri)).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The map goes in as one byte array, so createFromParcel can read it back with the same
		// parser that reads the file.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			writeTo(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}
}

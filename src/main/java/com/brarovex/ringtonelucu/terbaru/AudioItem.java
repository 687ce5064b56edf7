/*
 * Tracks are compared with isSameItem and areSame, not equals, and only the fields that come from
 * the resource arrays count. A Parcel carries all seven fields in a fixed order, with the track
 * type written by name, and createFromParcel reads them back in that same order.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.util.Locale;

/**
 * One track of a Playlist: where it is (uri), what the screen's resource arrays say of it, the
 * artist, album and year that track info fills in, and its track type. Screens hand it to
 * services inside intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

	/**
	 * The values of the screens' R.array.*_track_types, written in lower case there: "asset" (a
	 * file in the app's assets, under the playlist folder), "remote" (an audio file on the web,
	 * which can be downloaded), "stream" (a live stream) and "playlist" (an M3U playlist on the
	 * web, which PlaylistBuilder expands into its live streams).
	 */
	public enum TrackType {
		ASSET, REMOTE, STREAM, PLAYLIST;

		/**
		 * Only STREAM counts as live. PLAYLIST does not.
		 */
		boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Trims and upper-cases with Locale.US, so " stream " maps to STREAM whatever the device
		 * locale is. A locale-dependent upper-casing could turn "i" into a dotted capital and miss
		 * the constant. An unknown name throws IllegalArgumentException.
		 */
		static TrackType of(final String name) {
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	/**
	 * The fields are package-private and mutable. Artist, album and year start out null and are
	 * filled in later.
	 */
	String uri;
	String title;
	String description;
	String artist;
	String album;
	String year;
	TrackType trackType;

	AudioItem(final String uri, final String title, final String description, final TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** An item that stands for no track: it is the same item as no real one. */
	static AudioItem empty() {
		// Empty strings and the ASSET type, so isDownloadable and isSharableLink are both false
		// for it.
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** Anything not shipped in the assets can be fetched into the download cache. */
	boolean isDownloadable() {
		return !isAsset();
	}

	/** An http or https address, which a share text can carry. */
	boolean isSharableLink() {
		return URLUtil.isNetworkUrl(uri);
	}

	/**
	 * The same track from the resource arrays: location, title, description and type. Artist,
	 * album and year are left out, as track info fills them in later.
	 */
	boolean isSameItem(final AudioItem other) {
		// TextUtils.equals treats two nulls as equal, so items with null fields can still match.
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
				&& TextUtils.equals(description, other.description) && trackType == other.trackType;
	}

	static boolean areSame(final AudioItem first, final AudioItem second) {
		// Two nulls count as the same. A null and an item never do, from either side, because
		// isSameItem rejects a null other.
		return first == null ? second == null : first.isSameItem(second);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// The write order must match the read order in createFromParcel exactly.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// trackType must not be null here, since name() is called on it.
		out.writeString(trackType.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			// The type is passed as null and set after the three optional fields, so the reads
			// follow the write order: uri, title, description, artist, album, year, type.
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}

/*
 * Filled by TrackInfoLoader.readTags, one retriever lookup per field.
 */
package com.brarovex.ringtonelucu.terbaru;

/** A track's tags, as its file holds them; a tag that the file lacks is null. */
public class TrackInfo {
	String artist;
	String album;
	String year;
}

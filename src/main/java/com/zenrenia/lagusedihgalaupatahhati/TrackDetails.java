/*
 * Reads the artist, album and year tags of a song's file with MediaMetadataRetriever. Missing tags
 * are held as empty strings.
 */
package com.zenrenia.lagusedihgalaupatahhati;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a song's audio file.
 */
public class TrackDetails {

    public final String artist;
    public final String album;
    public final String year;

    public TrackDetails(String artist, String album, String year) {
        // Null tags become empty strings, so readers need no null checks.
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.year = year == null ? "" : year;
    }

    /**
     * Returns null when the file can't be read or has none of these tags.
     */
    static TrackDetails read(String source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path that can't be opened throws a RuntimeException here, which read turns into
            // null.
            retriever.setDataSource(source);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackDetails(artist, album, year);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on every path, including the early returns. The catch is needed because
                // release is declared to throw IOException. The tags are already read by then, so
                // the failure is ignored.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}

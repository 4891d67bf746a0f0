package com.zenrenia.lagusedihgalaupatahhati;

/**
 * What TrackInfoLoader found out about a song: its URL and the downloaded file that its audio can
 * be read from, or null when it has none.
 */
public class TrackInfo {

    public final String path;
    public final String source;

    public TrackInfo(String path, String source) {
        this.path = path;
        this.source = source;
    }
}

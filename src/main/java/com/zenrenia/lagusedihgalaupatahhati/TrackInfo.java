package com.zenrenia.lagusedihgalaupatahhati;

/**
 * What TrackInfoLoader found out about a song: the downloaded file that its audio can be read
 * from, or null when it has none.
 */
public class TrackInfo {

    public final String source;

    public TrackInfo(String source) {
        this.source = source;
    }
}

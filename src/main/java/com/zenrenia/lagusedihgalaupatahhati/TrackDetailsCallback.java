package com.zenrenia.lagusedihgalaupatahhati;

public interface TrackDetailsCallback {
    /**
     * details is null when the song's file has none.
     */
    void onTrackDetails(TrackDetails details);
}

package com.zenrenia.lagusedihgalaupatahhati;

import android.app.PendingIntent;

/**
 * What a bound client calls on the audio cache.
 */
public interface CacheManager {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    void setActiveFile(String filename);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean isDownloaded(String uri);

    String getFilePath(String uri);
}

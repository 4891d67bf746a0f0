/*
 * Works on the worker thread. It uses the map registered with AudioCacheService when there is one,
 * reads the file when there is not, and starts a new map when the file does not exist either. It
 * then marks the key and writes the whole map back under the same filename.
 */
package com.zenrenia.lagusedihgalaupatahhati;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the map of the cache file
 * AUDIO_CACHE_FILENAME (the registered one, else the file), saves it, and answers SAVED,
 * CANCELLED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends BroadcastingService {

    private static final String ACTION_SET_DOWNLOADED = "com.example.lagusedihgalaupatahhati.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.lagusedihgalaupatahhati.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.example.lagusedihgalaupatahhati.extra.KEY";
    private static final String EXTRA_PATH = "com.example.lagusedihgalaupatahhati.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Id 3, so its notification stays apart from the one AudioCacheSaver posts under id 2.
        startForeground(3);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action ends here and sends no broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        // Starts as ERROR, so an IOException from load or save is reported as ERROR.
        String result = "ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // This new map is saved but not registered with AudioCacheService.
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Path and flag are set before the status, so a statusListener on the registered
                // map sees the item complete when it is notified.
                cacheMap.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
                cacheMap.setFlag(key, true);
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                cacheMap.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        send(result, intent);
    }
}

package com.zenrenia.lagusedihgalaupatahhati;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers it with
 * AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, with
 * FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends BroadcastingService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap cacheMap = AudioCacheMap.load(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        send(result, intent);
    }
}

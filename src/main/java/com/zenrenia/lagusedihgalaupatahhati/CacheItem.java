package com.zenrenia.lagusedihgalaupatahhati;

/**
 * One entry of an AudioCacheMap: where a song's file is kept, whether it is downloaded, and how
 * far its download has got.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    /**
     * Set once the file at path holds the whole download.
     */
    public boolean flag;
    public String path = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}

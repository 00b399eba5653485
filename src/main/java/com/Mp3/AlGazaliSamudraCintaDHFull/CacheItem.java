/*
 * AudioCacheMap changes these fields under its own lock. A new item has an empty path, size 0 and
 * status READY, and it is unpinned.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

/**
 * One cached audio file: where it is, how big it is, how far its download got, and whether it is
 * kept out of eviction.
 */
public class CacheItem {

    /**
     * Saved cache files store these by name, so renaming a constant breaks reading older files.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public int size;
    public Status status = Status.READY;
    public boolean pinned;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

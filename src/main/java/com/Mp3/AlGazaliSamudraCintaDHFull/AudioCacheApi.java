/*
 * Declares the calls a bound client makes on the cache service, every one keyed by the source URI
 * string, so a client needs no other handle on an item. Queries return an item, its path, its file
 * name or its state, and the setters change single fields of one CacheItem, using CacheItem.Status
 * values.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService. Items are keyed by the URI they come from.
 */
public interface AudioCacheApi {
    String getCacheDirectory();
    boolean download(String fromUri);
    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean delete(String fromUri);
    CacheItem getItem(String fromUri);
    boolean isDownloading(String fromUri);
    boolean isCached(String fromUri);
    String getItemPath(String fromUri);
    String getItemFileName(String fromUri);
    void setItemPinned(String fromUri, boolean pinned);
    void setItemStatus(String fromUri, CacheItem.Status status);
    void setItemSizeAndStatus(String fromUri, int size, CacheItem.Status status);
    void setItemSize(String fromUri, int size);
}

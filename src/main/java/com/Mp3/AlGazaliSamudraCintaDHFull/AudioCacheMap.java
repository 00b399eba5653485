/*
 * Keeps the URI-to-CacheItem index in an access-ordered LinkedHashMap, guarded by the map's own
 * lock. Setters create an item on first use through item(), which can trigger evictPastCapacity;
 * eviction deletes the item's file and reports to evictionListener. statusListener hears only real
 * status changes. writeTo and readFrom form the binary round trip that the loader, saver and
 * updater services use.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's index: a CacheItem for each URI, kept in order of use. Past its capacity the least
 * recently used unpinned item is dropped and its file deleted. The service and its helper services
 * share one map across threads, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface EvictionListener {
        void onEvicted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * With capacity 0, any item that item() adds is evicted at once, so setters leave EMPTY empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public EvictionListener evictionListener;
    public StatusListener statusListener;

    private final int capacity;
    /**
     * In access order, so iteration starts at the least recently used item.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    /**
     * Unlike get, containsKey does not count as a use, so it leaves the eviction order unchanged.
     */
    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * An empty item for an unknown URI.
     */
    public synchronized CacheItem getItem(String fromUri) {
        // get moves a known item to the most recently used end, so even reading an item protects
        // it from the next eviction.
        CacheItem item = items.get(fromUri);
        return (item != null ? item : CacheItem.empty());
    }

    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    public String getFileName(String fromUri) {
        return AudioCacheService.fileNameOf(getPath(fromUri));
    }

    /**
     * A folder in the app's cache area, which Android names in java.io.tmpdir.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A path in getDirectory() that no other URI gets, ending in the URI's own file name.
     */
    public String createFileName(String fromUri) {
        // The UUID comes from the URI's bytes alone, so one URI gets the same path each time and a
        // new download of it lands on the old file. Two URIs that share a file name still differ
        // by the UUID prefix.
        String name = AudioCacheService.fileNameOf(Uri.parse(fromUri).getPath());
        return new File(getDirectory(), UUID.nameUUIDFromBytes(fromUri.getBytes()) + "_" + name).getPath();
    }

    public boolean isDownloading(String fromUri) {
        CacheItem.Status status = getItem(fromUri).status;
        // QUEUED counts as well, so an item reads as downloading before its transfer has started.
        return (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING);
    }

    public synchronized void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = item(fromUri);
        // Setting the same status twice fires the listener once, and the listener runs while this
        // map's lock is held.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.accept(fromUri, status);
            }
        }
    }

    public synchronized void setPinned(String fromUri, boolean pinned) {
        item(fromUri).pinned = pinned;
    }

    public synchronized void setSize(String fromUri, int size) {
        item(fromUri).size = size;
    }

    /**
     * Both changes happen in one hold of the lock, so no other thread sees the new size with the
     * old status; the nested synchronized calls re-enter the same lock.
     */
    public synchronized void setSizeAndStatus(String fromUri, int size, CacheItem.Status status) {
        setSize(fromUri, size);
        setStatus(fromUri, status);
    }

    /**
     * Adds the other map's items, which replace this map's items for the same URIs.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // Copying under the other map's lock and then merging under this one holds only one lock
        // at a time, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // In an access-ordered map, putAll makes every merged URI most recently used, in the
            // other map's order, so the eviction that follows removes this map's older unpinned
            // items first.
            items.putAll(otherItems);
            evictPastCapacity();
        }
    }

    /**
     * Callers already hold the lock. A new item goes in as most recently used, so it is evicted at
     * once only when every older item is pinned.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
            evictPastCapacity();
        }
        return item;
    }

    private void evictPastCapacity() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Walks from the least recently used end and skips pinned items; when only pinned items
        // remain, the loop ends with the map still over capacity. Example: with capacity 2 and
        // items A (pinned), B and C in that order, A is skipped, B is removed, and the loop stops
        // at size 2.
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if ( ! item.pinned) {
                iterator.remove();
                File file = new File(item.path);
                // deleted is true when the file was already absent or was removed, and false only
                // when delete failed.
                boolean deleted = ( ! file.exists() || file.delete());
                if (evictionListener != null) {
                    evictionListener.onEvicted(entry.getKey(), item.path, deleted);
                }
            }
        }
    }

    public synchronized void writeTo(OutputStream stream) throws IOException {
        // The stream is only flushed here, never closed, so the caller's stream stays open for the
        // caller to close.
        DataOutputStream output = new DataOutputStream(new BufferedOutputStream(stream));
        // The layout is the item count, then for each item its URI, path, size, status name and
        // pinned flag. Entries go least recently used first, so readFrom's inserts rebuild the
        // same use order.
        output.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            output.writeUTF(entry.getKey());
            output.writeUTF(item.path);
            output.writeInt(item.size);
            output.writeUTF(item.status.name());
            output.writeBoolean(item.pinned);
        }
        output.flush();
    }

    /**
     * A new map, with the service's capacity and no listeners, of what writeTo wrote.
     */
    public static AudioCacheMap readFrom(InputStream stream) throws IOException {
        DataInputStream input = new DataInputStream(new BufferedInputStream(stream));
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int count = input.readInt(); count > 0; count--) {
            String fromUri = input.readUTF();
            CacheItem item = new CacheItem();
            item.path = input.readUTF();
            item.size = input.readInt();
            item.status = CacheItem.Status.valueOf(input.readUTF());
            item.pinned = input.readBoolean();
            // Goes straight into items, bypassing item(), so no eviction or listener runs while
            // loading. A file with more entries than capacity keeps them all until the next insert
            // or merge.
            map.items.put(fromUri, item);
        }
        return map;
    }
}

/*
 * Exercises AudioCacheService directly on the instance bindAudioCache returns, and AudioCacheMap
 * on its own: item fields and their status broadcasts, deletion, eviction past capacity, skipping
 * cached downloads, merging and serialization. Files the service must find are made by cachedFile,
 * which writes three bytes under the cache directory and records the path in cacheMap, as a
 * finished download would. Broadcasts are checked only after idle or waitFor, since they arrive
 * through the main looper.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends AndroidHost
{
    static final String BROADCAST = PREFIX + "AudioCache.broadcast.";
    static final String EXTRA = PREFIX + "extra.";
    private static final String URI = "http://example.invalid/album/song.mp3";
    /**
     * JUnit builds a new test instance for each test method, so every test starts with a fresh
     * service.
     */
    private final AudioCacheService audioCache = bindAudioCache();

    /**
     * A file of that name in the cache directory, as a download leaves it, recorded for uri.
     */
    private File cachedFile(String uri, String name) throws Exception
    {
        final File file = new File(audioCache.getCacheDirectory(), name);
        // mkdirs lets names with a folder part, such as folder/inner.mp3, be created.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        audioCache.cacheMap.setPath(uri, file.getPath());
        return file;
    }

    @Test public void itemsGiveBackWhatWasSetAndEachStatusChangeIsBroadcast()
    {
        final List<Intent> changes = listen(BROADCAST + "STATUS_CHANGE");
        assertFalse(audioCache.isCached(URI));
        // Setting size and status on an unknown URI adds the item, so isCached turns true, and
        // QUEUED counts as downloading.
        audioCache.setItemSizeAndStatus(URI, 10, CacheItem.Status.QUEUED);
        audioCache.setItemPinned(URI, true);
        assertTrue(audioCache.isCached(URI));
        assertTrue(audioCache.isDownloading(URI));
        assertEquals(10, audioCache.getItem(URI).size);
        assertTrue(audioCache.getItem(URI).pinned);

        audioCache.setItemStatus(URI, CacheItem.Status.DOWNLOADING);
        assertTrue(audioCache.isDownloading(URI));
        // The repeated DOWNLOADING, the size change and the pin broadcast nothing, which leaves
        // three changes in all: QUEUED, DOWNLOADING and ERROR.
        audioCache.setItemStatus(URI, CacheItem.Status.DOWNLOADING);
        audioCache.setItemSize(URI, 20);
        audioCache.setItemStatus(URI, CacheItem.Status.ERROR);
        assertFalse(audioCache.isDownloading(URI));
        assertEquals(20, audioCache.getItem(URI).size);
        // Status changes arrive through the main looper, so idle must run before they are counted.
        idle();
        assertEquals(3, changes.size());
        assertEquals("DOWNLOADING", changes.get(1).getStringExtra(EXTRA + "STATUS"));
        // The FILE extra carries the URI, not a path.
        assertEquals(URI, changes.get(2).getStringExtra(EXTRA + "FILE"));
    }
    @Test public void deleteRemovesTheFileAndUnpinsTheItemOrReportsWhyNot() throws Exception
    {
        final List<Intent> broadcasts = listen(BROADCAST + "DELETED", BROADCAST + "ERROR");
        final File file = cachedFile(URI, "delete.mp3");
        audioCache.setItemSizeAndStatus(URI, 3, CacheItem.Status.DOWNLOADED);
        audioCache.setItemPinned(URI, true);
        // delete returns true once the deletion is under way; the outcome arrives later as DELETED
        // or ERROR, hence the waitFor.
        assertTrue(audioCache.delete(URI));
        waitFor(() -> broadcasts.size() == 1);
        assertEquals(BROADCAST + "DELETED", broadcasts.get(0).getAction());
        assertFalse(file.exists());
        assertFalse(audioCache.getItem(URI).pinned);
        // The item stays in the map after deletion, unpinned and READY.
        assertEquals(CacheItem.Status.READY, audioCache.getItem(URI).status);

        // An unknown URI yields false and no broadcast, as the count of two further down confirms.
        assertFalse(audioCache.delete("http://example.invalid/unknown.mp3"));

        // a folder that still holds a file can't be deleted
        final File folder = cachedFile(URI, "folder/inner.mp3").getParentFile();
        // With the item's path pointing at the non-empty folder, delete still returns true, and
        // the failure arrives as an ERROR naming the folder.
        audioCache.cacheMap.setPath(URI, folder.getPath());
        assertTrue(audioCache.delete(URI));
        waitFor(() -> broadcasts.size() == 2);
        assertEquals(BROADCAST + "ERROR", broadcasts.get(1).getAction());
        assertEquals("Unable to delete " + folder, broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
    @Test public void pastCapacityTheLeastRecentlyUsedUnpinnedItemGoesWithItsFile() throws Exception
    {
        final List<Intent> deleted = listen(BROADCAST + "DELETED");
        audioCache.setItemPinned("pinned", true);
        final File file = cachedFile("oldest", "oldest.mp3");
        // With a capacity of N, the loop adds item2 to item(N-1), N-2 items, so together with
        // pinned and oldest the map holds exactly N; for N = 5 that is pinned, oldest, item2,
        // item3 and item4.
        for(int i = 2; i < AudioCacheService.defaultCacheSize(); i++)
            audioCache.setItemSize("item" + i, i);
        assertTrue(audioCache.isCached("oldest"));

        // Item N+1 forces one eviction: pinned is older but exempt, so oldest, the least recently
        // used unpinned item, goes along with its file.
        audioCache.setItemSize("one too many", 1);
        // Delivers the DELETED broadcast read below.
        idle();
        assertFalse(audioCache.isCached("oldest"));
        assertFalse(file.exists());
        assertTrue(audioCache.isCached("pinned"));
        assertTrue(audioCache.isCached("one too many"));
        assertEquals("oldest", deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
    }
    @Test public void aCachedFileIsNotDownloadedAgain() throws Exception
    {
        final List<Intent> broadcasts = listen(BROADCAST + "ALREADY_IN_CACHE");
        cachedFile(URI, "cached.mp3");
        audioCache.setItemStatus(URI, CacheItem.Status.DOWNLOADED);
        // With the file recorded and the item DOWNLOADED, startDownload answers true yet queues no
        // downloader and shows no foreground notification; it broadcasts ALREADY_IN_CACHE and sets
        // the item READY.
        assertTrue(audioCache.startDownload(URI, false, false, null));
        idle();
        assertEquals(1, broadcasts.size());
        assertEquals(CacheItem.Status.READY, audioCache.getItem(URI).status);
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(audioCache).getLastForegroundNotification());

        // asked to overwrite, it is fetched again and the downloader is told so
        assertTrue(audioCache.startDownload(URI, true, false, null));
        // The downloader intent is now queued, with OVERWRITE set to true.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra(EXTRA + "OVERWRITE", false));
    }
    @Test public void aMergeKeepsTheNewerItemsAndAWrittenMapReadsBackEqual() throws Exception
    {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        final AudioCacheMap newer = new AudioCacheMap(10, null);
        map.setSizeAndStatus("a", 1, CacheItem.Status.READY);
        map.setPath("b", "/cache/b.mp3");
        newer.setSizeAndStatus("a", 2, CacheItem.Status.DOWNLOADED);
        newer.setPinned("c", true);
        // For a URI held in both maps, the merged item takes newer's size and status; b, only in
        // map, stays, and c, only in newer, is added.
        map.mergeFrom(newer);
        assertEquals(2, map.getItem("a").size);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("a").status);
        assertTrue(map.contains("b"));
        assertTrue(map.getItem("c").pinned);

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        map.writeTo(bytes);
        // Writing to bytes and reading them back checks that the format keeps path, size, status
        // and pin for every item.
        final AudioCacheMap read = AudioCacheMap.readFrom(new ByteArrayInputStream(bytes.toByteArray()));
        for(String uri : new String[] { "a", "b", "c" })
        {
            assertEquals(map.getPath(uri), read.getPath(uri));
            assertEquals(map.getItem(uri).size, read.getItem(uri).size);
            assertEquals(map.getItem(uri).status, read.getItem(uri).status);
            assertEquals(map.getItem(uri).pinned, read.getItem(uri).pinned);
        }
        // The file name is the last part of the stored path, here b.mp3 from /cache/b.mp3.
        assertEquals("b.mp3", read.getFileName("b"));
    }
}

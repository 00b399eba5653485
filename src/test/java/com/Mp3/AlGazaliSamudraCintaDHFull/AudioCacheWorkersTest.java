/*
 * Runs AudioCacheService's background work end to end: a JDK HttpServer on the loopback interface
 * answers the downloads, and runStartedServices carries out the LOAD_CACHE and SAVE_CACHE intents
 * and the downloader services. Each test queues work through the service's API and drains the
 * started-service queue. It then checks the broadcasts in order, the files written, and the saved
 * index, read back from app storage with AudioCacheMap.readFrom. The server starts in the
 * constructor and stops after each test, so every test gets its own port.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

import static com.Mp3.AlGazaliSamudraCintaDHFull.AudioCacheServiceTest.BROADCAST;
import static com.Mp3.AlGazaliSamudraCintaDHFull.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest extends AndroidHost
{
    private final HttpServer server;
    private final List<String> acceptHeaders = new ArrayList<>();
    private final AudioCacheService audioCache = bindAudioCache();

    public AudioCacheWorkersTest() throws Exception
    {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }
    @After public void stopServer()
    {
        server.stop(0);
    }
    /**
     * The URI at which the test's server answers with this code, type and body.
     */
    private String serve(String path, int code, String type, byte[] body)
    {
        server.createContext(path, exchange -> {
            // Records each request's Accept header in arrival order, so a test can check what the
            // downloader asked for.
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", type);
            // Any status code is sent with its body, so error answers such as the 404 have content
            // too.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The port is the one the system chose when the server was created.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
    private AudioCacheMap read(String filename) throws Exception
    {
        // openFileInput reads the app's private files, where the service saves its index under the
        // name given to loadCacheFor.
        try(InputStream input = app.openFileInput(filename))
        {
            return AudioCacheMap.readFrom(input);
        }
    }

    private Intent loadCache(String filename)
    {
        // With no filename, as loadCache(null) gives, the test below expects the current file to
        // be reloaded.
        return new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", filename);
    }

    @Test public void aDownloadLandsInTheCacheAndTheIndexIsSavedAfterIt() throws Exception
    {
        final byte[] audio = new byte[150000];
        // A fixed seed keeps the payload the same on every run, and the byte-for-byte comparison
        // below checks that the whole file was written.
        new Random(1).nextBytes(audio);
        final String uri = serve("/music/song.mp3", 200, "audio/mpeg", audio);
        // Names the index file that the save after the download writes; it is read back at the
        // end.
        audioCache.loadCacheFor("downloads", false);
        final List<Intent> broadcasts = listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "SAVED");
        final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), 0);
        // The item comes out pinned, and the PendingIntent is sent, as the autoplay broadcast
        // checked below shows.
        assertTrue(audioCache.startDownload(uri, false, true, autoplay));
        // The item counts as downloading as soon as the request is queued, before any service has
        // run.
        assertTrue(audioCache.isDownloading(uri));
        runStartedServices(audioCache);

        // The index is saved only after the download is done: DOWNLOADING, then DOWNLOADED, then
        // SAVED.
        assertEquals(List.of(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "SAVED"), actions(broadcasts));
        assertEquals("audio/*", acceptHeaders.get(0));
        final String path = audioCache.getItemPath(uri);
        assertTrue(path.startsWith(audioCache.getCacheDirectory()));
        assertTrue(audioCache.getItemFileName(uri).endsWith("song.mp3"));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, audioCache.getItem(uri).status);
        assertTrue(audioCache.getItem(uri).pinned);
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The foreground notification is taken down once the download has finished.
        assertTrue(shadowOf(audioCache).isForegroundStopped());
        // The index on disk, not only the map in memory, records the item as DOWNLOADED.
        assertEquals(CacheItem.Status.DOWNLOADED, read("downloads").getItem(uri).status);
    }
    @Test public void aSavedIndexLoadsBackBesideWhatWasAddedMeanwhile() throws Exception
    {
        final List<Intent> broadcasts = listen(BROADCAST + "SAVED", BROADCAST + "LOADED");
        // No index exists yet, so this first load broadcasts no LOADED; the expected list below
        // starts with SAVED.
        audioCache.loadCacheFor("index", false);
        runStartedServices(audioCache);
        audioCache.setItemSizeAndStatus("saved", 5, CacheItem.Status.DOWNLOADED);
        // SAVE_CACHE writes the current map, including the item saved, to the index file.
        app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        runStartedServices(audioCache);

        // the next start of the app
        audioCache.onDestroy();
        AudioCacheService.putCacheMap("index", null);
        final AudioCacheService next = bindAudioCache();
        next.loadCacheFor("index", false);
        // added is set before the queued load runs, and the checks below show that both it and the
        // loaded saved item remain.
        next.setItemStatus("added", CacheItem.Status.QUEUED);
        runStartedServices(next);

        assertEquals(List.of(BROADCAST + "SAVED", BROADCAST + "LOADED"), actions(broadcasts));
        assertEquals(5, next.getItem("saved").size);
        assertEquals(CacheItem.Status.DOWNLOADED, next.getItem("saved").status);
        assertTrue(next.isDownloading("added"));

        // a load that ends after its file stopped being current is dropped, and a reload still runs
        next.loadCacheFor("other", false);
        // This load of index is queued while other is current, so by the time it runs, its file is
        // no longer current.
        app.startService(loadCache("index"));
        runStartedServices(next);
        next.loadCacheFor("index", false);
        app.startService(loadCache(null));
        runStartedServices(next);
        // Both runs together add only one LOADED, so the out-of-date load contributed none.
        assertEquals(List.of(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "LOADED"), actions(broadcasts));
    }
    @Test public void aDownloadForACacheFileNoLongerCurrentIsRecordedInThatFile() throws Exception
    {
        final String uri = serve("/other.mp3", 200, "audio/mpeg", new byte[] { 1, 2 });
        final List<Intent> downloaded = listen(BROADCAST + "DOWNLOADED");
        audioCache.loadCacheFor("before", false);
        // The fetch is queued while before is current, and the switch to after happens before any
        // service runs, so the result must go to before's file.
        audioCache.download(uri);
        audioCache.loadCacheFor("after", false);
        runStartedServices(audioCache);

        assertEquals(uri, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        final AudioCacheMap before = read("before");
        assertEquals(CacheItem.Status.DOWNLOADED, before.getItem(uri).status);
        assertTrue(before.getItem(uri).pinned);
        // The path in before's index points at the downloaded file, which exists.
        assertTrue(new File(before.getPath(uri)).exists());
        // The current map, now after's, never gets the item.
        assertFalse(audioCache.isCached(uri));
    }
    @Test public void refusedAnswersAndMissingFilesAreReportedAsErrors() throws Exception
    {
        // A 200 answer with an HTML type is refused for its content type, and a 404 for its
        // status; both are queued before anything runs.
        final String page = serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        final String gone = serve("/gone.mp3", 404, "text/plain", "not here".getBytes());
        final List<Intent> errors = listen(BROADCAST + "ERROR");
        audioCache.download(page);
        audioCache.download(gone);
        runStartedServices(audioCache);
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // Each failed item ends as ERROR, and neither its target file nor the .part file beside it
        // remains.
        for(String uri : new String[] { page, gone })
        {
            assertEquals(CacheItem.Status.ERROR, audioCache.getItem(uri).status);
            assertFalse(new File(audioCache.getItemPath(uri)).exists());
            assertFalse(new File(audioCache.getItemPath(uri) + ".part").exists());
        }

        // Loading an index file that doesn't exist is reported as an ERROR too, the third.
        app.startService(loadCache("missing"));
        runStartedServices(audioCache);
        assertEquals(3, errors.size());
    }
}

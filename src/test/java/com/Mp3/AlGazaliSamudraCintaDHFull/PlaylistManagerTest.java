/*
 * Drives the playlist manager service through intents. run clears the broadcast list, starts one
 * intent, drains the started-service queue and returns the last broadcast, so each call sees only
 * its own. The tests cover load, expansion from resource arrays, save, cancel, the persisted
 * status helpers and error reporting. The current playlist is a static shared with AudioService,
 * so each test sets it before the step that reads it.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest extends AndroidHost
{
    /**
     * Dropping the final dot gives the name of the manager's SharedPreferences, as the status test
     * uses it.
     */
    private static final String MANAGER = "com.Mp3.AlGazaliSamudraCintaDHFull.Audioplayer_1582472112_a32441e0e4.PlaylistManager.";
    private static final String LOADED = MANAGER + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = MANAGER + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = MANAGER + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = MANAGER + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = MANAGER + "broadcast.ERROR";
    /**
     * Created with the test instance, so the receiver is registered before any intent of the test
     * is sent.
     */
    private final List<Intent> broadcasts = listen(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);

    private static Playlist playlist(String id)
    {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Title " + id);
        expander.artist = "Artist";
        expander.album = "Album";
        // Each array holds one value per track: file, title, description and type.
        return expander.addTracks(new String[] { "a.mp3" }, new String[] { "A" }, new String[] { "first" }, new String[] { "audio/mpeg" }).build();
    }
    private Intent intent(String action)
    {
        return new Intent(MANAGER + action, null, app, Audioplayer_1582472112_a32441e0e4_PlaylistManager.class);
    }
    private Intent expandIntent()
    {
        // Each extra names a resource array by id; the expanded playlist takes its tracks from
        // them, three in this app's resources.
        return intent("action.EXPAND")
            .putExtra(Audioplayer_1582472112_a32441e0e4_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
            .putExtra(Audioplayer_1582472112_a32441e0e4_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
            .putExtra(Audioplayer_1582472112_a32441e0e4_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
            .putExtra(Audioplayer_1582472112_a32441e0e4_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
    }
    private Intent run(Intent intent) throws Exception
    {
        broadcasts.clear();
        app.startService(intent);
        // Passing null relies on the manager starting no AudioCacheService command.
        runStartedServices(null);
        // The last broadcast is the outcome; the call throws if the run broadcast nothing.
        return broadcasts.get(broadcasts.size() - 1);
    }
    private Intent save(Playlist playlist, String filename) throws Exception
    {
        Audioplayer_1582472112_a32441e0e4_PlaylistManager.setCurrentPlaylist(playlist);
        // Save writes the static current playlist, so it is set first; with a null playlist the
        // save fails.
        return run(intent("action.SAVE").putExtra(Audioplayer_1582472112_a32441e0e4_PlaylistManager.EXTRA_FILENAME, filename));
    }
    private static String status(Intent broadcast)
    {
        return broadcast.getStringExtra(Audioplayer_1582472112_a32441e0e4_PlaylistManager.EXTRA_STATUS);
    }

    @Test public void loadMakesTheSavedPlaylistCurrentAndHandsItToThePlayer() throws Exception
    {
        save(playlist("p1"), "p1.json");
        // Clearing the current playlist after saving makes the load below its only source.
        Audioplayer_1582472112_a32441e0e4_PlaylistManager.setCurrentPlaylist(null);

        final Intent loaded = run(Audioplayer_1582472112_a32441e0e4_PlaylistManager.createLoadIntent(app, "p1.json"));
        assertEquals(LOADED, loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(Audioplayer_1582472112_a32441e0e4_PlaylistManager.EXTRA_PLAYLIST_ID));
        final Playlist current = Audioplayer_1582472112_a32441e0e4_PlaylistManager.getCurrentPlaylist();
        assertEquals("Title p1", current.title);
        assertEquals("A", current.tracks.get(0).title);
        // The load also hands this same Playlist object to AudioService.
        assertSame(current, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1582472112_a32441e0e4_PlaylistManager.readStatus(app));
    }
    @Test public void expandBuildsThePlaylistFromTheArraysThenSavesIt() throws Exception
    {
        // The expanded playlist keeps this playlist's id and artist but takes the three tracks
        // from the arrays; with no current playlist, expansion fails.
        Audioplayer_1582472112_a32441e0e4_PlaylistManager.setCurrentPlaylist(playlist("p2"));
        run(expandIntent()
            .putExtra(Audioplayer_1582472112_a32441e0e4_PlaylistManager.EXTRA_FILENAME, "p2.json")
            .putExtra(Audioplayer_1582472112_a32441e0e4_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        // With EXTRA_SAVE_AFTER_EXPANDING set, the save to EXTRA_FILENAME follows in the same run,
        // after EXPANDED.
        assertEquals(List.of(EXPANDED, SAVED), actions(broadcasts));

        final Playlist expanded = Audioplayer_1582472112_a32441e0e4_PlaylistManager.getCurrentPlaylist();
        assertEquals("p2", expanded.id);
        assertEquals("Artist", expanded.artist);
        assertEquals(3, expanded.tracks.size());
        assertEquals("track2.mp3", expanded.tracks.get(1).file);
        assertEquals("Track 3", expanded.tracks.get(2).title);
        assertSame(expanded, AudioService.playlist);
        assertTrue(app.getFileStreamPath("p2.json").exists());
    }
    @Test public void saveWritesAFileThatLoadsBackEqualWithItsSaveTime() throws Exception
    {
        final long before = System.currentTimeMillis();
        assertEquals(SAVED, save(playlist("p3"), "p3.json").getAction());

        // Reading through PlaylistStore directly, not through the manager, checks the file format
        // itself.
        final Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "p3.json");
        final Playlist loaded = new Playlist(store, app);
        assertEquals("Title p3", loaded.title);
        assertEquals("Album", loaded.album);
        // No artwork was set, so it reads back null.
        assertNull(loaded.artwork);
        assertEquals("first", loaded.tracks.get(0).description);
        assertEquals("audio/mpeg", loaded.tracks.get(0).type);
        // The stored timestamp falls between the time taken before the save and now, so it is
        // taken at save time.
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());
    }
    @Test public void afterACancelLoadAndExpandReportCancelled() throws Exception
    {
        Audioplayer_1582472112_a32441e0e4_PlaylistManager.setCurrentPlaylist(playlist("p4"));
        final ServiceController<Audioplayer_1582472112_a32441e0e4_PlaylistManager> manager =
            Robolectric.buildService(Audioplayer_1582472112_a32441e0e4_PlaylistManager.class).create();
        // The commands go straight to one instance; CANCEL comes first, and both later jobs end
        // cancelled.
        manager.get().onStartCommand(intent("action.CANCEL"), 0, 1);
        manager.get().onStartCommand(Audioplayer_1582472112_a32441e0e4_PlaylistManager.createLoadIntent(app, "p4.json"), 0, 2);
        manager.get().onStartCommand(expandIntent(), 0, 3);
        // The jobs finish off the main thread; waitFor idles the looper until both ERROR
        // broadcasts arrive.
        waitFor(() -> broadcasts.size() == 2);
        manager.destroy();
        assertEquals(List.of(ERROR, ERROR), actions(broadcasts));
        assertEquals("CANCELLED_LOADING", status(broadcasts.get(0)));
        assertEquals("CANCELLED_EXPANDING", status(broadcasts.get(1)));
        // The persisted status is the outcome of the last job.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1582472112_a32441e0e4_PlaylistManager.readStatus(app));
    }
    @Test public void theStatusHelpersReadTheLastPersistedStatus() throws Exception
    {
        // Saving a null playlist fails, and ERROR_SAVING counts as neither saving nor expanding.
        save(null, "none.json");
        assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_1582472112_a32441e0e4_PlaylistManager.readStatus(app));
        assertFalse(Audioplayer_1582472112_a32441e0e4_PlaylistManager.isSavingOrExpanding(app));

        // as left by a manager that was stopped while it expanded
        app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1582472112_a32441e0e4_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1582472112_a32441e0e4_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audioplayer_1582472112_a32441e0e4_PlaylistManager.isSavingOrExpanding(app));
    }
    @Test public void loadExpandAndSaveReportTheirErrors() throws Exception
    {
        // An empty filename is an error, unlike a missing file, which gives NOT_LOADED with
        // NOT_FOUND.
        assertEquals("ERROR_LOADING", status(run(Audioplayer_1582472112_a32441e0e4_PlaylistManager.createLoadIntent(app, ""))));
        final Intent missing = run(Audioplayer_1582472112_a32441e0e4_PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals(NOT_LOADED, missing.getAction());
        assertEquals("NOT_FOUND", status(missing));

        // The file holds text that isn't valid JSON, so the load reports ERROR_LOADING.
        try(FileOutputStream output = app.openFileOutput("broken.json", 0))
        {
            output.write("{ not json".getBytes());
        }
        assertEquals("ERROR_LOADING", status(run(Audioplayer_1582472112_a32441e0e4_PlaylistManager.createLoadIntent(app, "broken.json"))));

        save(playlist("p5"), "p5.json");
        // The 5 ms sleep makes the file at least 5 ms old, older than the 1 ms maximum age set
        // below, so the load reports STALE instead of loading.
        Thread.sleep(5);
        final Intent stale = run(Audioplayer_1582472112_a32441e0e4_PlaylistManager.createLoadIntent(app, "p5.json")
            .putExtra(Audioplayer_1582472112_a32441e0e4_PlaylistManager.EXTRA_BASE + "extra.MAX_AGE_MILLISECS", 1L));
        assertEquals(NOT_LOADED, stale.getAction());
        assertEquals("STALE", status(stale));

        Audioplayer_1582472112_a32441e0e4_PlaylistManager.setCurrentPlaylist(null);
        // Expanding with no current playlist fails with ERROR_EXPANDING.
        final Intent notExpanded = run(expandIntent());
        assertEquals(ERROR, notExpanded.getAction());
        assertEquals("ERROR_EXPANDING", status(notExpanded));

        // Saving fails both with an empty filename and with no playlist.
        assertEquals("ERROR_SAVING", status(save(playlist("p6"), "")));
        assertEquals("ERROR_SAVING", status(save(null, "p6.json")));
    }
}

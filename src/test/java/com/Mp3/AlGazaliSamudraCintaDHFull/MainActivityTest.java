/*
 * Starts MainActivity twice with one bound AudioCacheService and reads the titles its grid shows.
 * On the first start no playlist is current, so the bundled one is expanded and saved to
 * PLAYLIST_FILE. On the second start, after the current playlist is cleared again, the same titles
 * come back and the manager's persisted status is FRESH.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AndroidHost
{
    private List<String> start(AudioCacheService audioCache) throws Exception
    {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup brings the activity up to resumed; the services it started run only now, before
        // the grid is read.
        runStartedServices(audioCache);
        final RecyclerView grid = (RecyclerView)((ViewGroup)controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // The grid is measured and laid out by hand so that its children exist.
        grid.measure(480, 800);
        grid.layout(0, 0, 480, 800);
        final List<String> titles = new ArrayList<>();
        // Every grid child is expected to be a TextView, and only children laid out within the 800
        // px are counted.
        for(int i = 0; i < grid.getChildCount(); i++)
            titles.add(((TextView)grid.getChildAt(i)).getText().toString());
        System.out.println("MainActivity came up showing " + titles);
        controller.destroy();
        return titles;
    }
    @Test public void firstStartExpandsAndSavesTheBundledPlaylistAndTheNextLoadsIt() throws Exception
    {
        final AudioCacheService audioCache = bindAudioCache();
        // Clearing the static current playlist makes the activity start without one.
        Audioplayer_1582472112_a32441e0e4_PlaylistManager.setCurrentPlaylist(null);
        final List<String> expected = List.of("Track 1", "Track 2", "Track 3");
        assertEquals(expected, start(audioCache));
        // The activity points the audio cache at its CACHE_FILE.
        assertEquals(MainActivity.CACHE_FILE, audioCache.currentFile);
        assertTrue(app.getFileStreamPath(MainActivity.PLAYLIST_FILE).exists());

        Audioplayer_1582472112_a32441e0e4_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(expected, start(audioCache));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1582472112_a32441e0e4_PlaylistManager.readStatus(app));
    }
}

/*
 * Holds one playlist's metadata and tracks, and offers two ways to produce one. PlaylistStore
 * loads a playlist from a JSON file or saves it to one, and PlaylistExpander assembles one from
 * arrays. Both helpers keep a volatile state that another thread can read or set to CANCELLED, and
 * a step already under way keeps a CANCELLED state rather than replacing it. The public
 * constructor copies a store's loaded playlist into a new object.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Playlist
{
    public String id;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String artwork;
    public final List<Track> tracks = new ArrayList<>();
    /**
     * The fields are final, so copies of a playlist can share Track objects.
     */
    public static class Track
    {
        public final String file;
        public final String title;
        public final String description;
        public final String type;
        public Track(String file, String title, String description, String type)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }
    /**
     * Private, so empty playlists are made only inside PlaylistStore.load and PlaylistExpander.
     */
    private Playlist()
    {
    }
    /**
     * Builds the playlist that the store has loaded.
     */
    public Playlist(PlaylistStore store, Context context)
    {
        // store.playlist is set only by a successful load or by the PlaylistStore(Playlist)
        // constructor; with neither, it is null and this line throws NullPointerException.
        final Playlist loaded = store.playlist;
        id = loaded.id;
        title = loaded.title;
        description = loaded.description;
        artist = loaded.artist;
        album = loaded.album;
        artwork = loaded.artwork;
        // The new playlist gets its own list, holding the same Track objects.
        tracks.addAll(loaded.tracks);
    }
    /**
     * Reads and writes a playlist as one JSON object in an app-private file, with the time it was
     * saved under "timestamp".
     */
    public static class PlaylistStore
    {
        public enum PlaylistStoreState
        {
            PENDING,
            RUNNING,
            COMPLETED,
            FAILED,
            CANCELLED
        }
        /**
         * Volatile, so another thread sees each change and can set CANCELLED while load or save
         * runs.
         */
        public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        /**
         * Milliseconds since the epoch, written by save and read back by load.
         */
        public long timestamp;
        private Playlist playlist;
        public PlaylistStore()
        {
        }
        public PlaylistStore(Playlist playlist)
        {
            this.playlist = playlist;
        }
        public boolean isCancelled()
        {
            return state == PlaylistStoreState.CANCELLED;
        }
        /**
         * A missing file throws FileNotFoundException, one that can't be parsed IOException.
         */
        public void load(Context context, String filename) throws IOException
        {
            // Set without any check, so a store that was cancelled before the call runs anyway.
            state = PlaylistStoreState.RUNNING;
            try(InputStream input = context.openFileInput(filename))
            {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // The whole file is collected before parsing, because JSONObject needs the
                // complete text; it is decoded as UTF-8 to match save.
                for(int count; (count = input.read(buffer)) > 0; )
                    bytes.write(buffer, 0, count);
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final Playlist loaded = new Playlist();
                // Missing keys give null. This matches save, which leaves null fields out.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.artist = json.optString("artist", null);
                loaded.album = json.optString("album", null);
                loaded.artwork = json.optString("artwork", null);
                // tracks and timestamp are required: without them the get calls throw
                // JSONException, which is rethrown as IOException.
                final JSONArray tracks = json.getJSONArray("tracks");
                for(int i = 0; i < tracks.length(); i++)
                {
                    final JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file", null), track.optString("title", null), track.optString("description", null), track.optString("type", null)));
                }
                timestamp = json.getLong("timestamp");
                // Assigned only after every field has parsed, so a failed load keeps the earlier
                // playlist and timestamp.
                playlist = loaded;
                // Only RUNNING moves to COMPLETED, so a CANCELLED state set in the meantime stays.
                if(state == PlaylistStoreState.RUNNING)
                    state = PlaylistStoreState.COMPLETED;
            }
            catch(JSONException exception)
            {
                throw new IOException(exception);
            }
            finally
            {
                // Any exception leaves the state RUNNING, which becomes FAILED here. This includes
                // the FileNotFoundException from openFileInput, because this statement's finally
                // also covers its resource.
                if(state == PlaylistStoreState.RUNNING)
                    state = PlaylistStoreState.FAILED;
            }
        }
        /**
         * Needs a playlist, from the PlaylistStore(Playlist) constructor or an earlier load.
         */
        public void save(Context context, String filename) throws IOException
        {
            state = PlaylistStoreState.RUNNING;
            try(OutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                final JSONArray tracks = new JSONArray();
                for(Track track : playlist.tracks)
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title).put("description", track.description).put("type", track.type));
                // Set before writing, so even a failed write leaves the store's timestamp at this
                // attempt's time.
                timestamp = System.currentTimeMillis();
                // put with a null value drops the key, so null metadata is left out and load reads
                // it back as null.
                final JSONObject json = new JSONObject()
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("description", playlist.description)
                    .put("artist", playlist.artist)
                    .put("album", playlist.album)
                    .put("artwork", playlist.artwork)
                    .put("tracks", tracks)
                    .put("timestamp", timestamp);
                output.write(json.toString().getBytes("UTF-8"));
                if(state == PlaylistStoreState.RUNNING)
                    state = PlaylistStoreState.COMPLETED;
            }
            catch(JSONException exception)
            {
                throw new IOException(exception);
            }
            finally
            {
                if(state == PlaylistStoreState.RUNNING)
                    state = PlaylistStoreState.FAILED;
            }
        }
    }
    /**
     * Builds a new playlist with the given id and title, the metadata set on its fields and the
     * tracks added to it.
     */
    public static class PlaylistExpander
    {
        public enum ExpanderState
        {
            PENDING,
            RUNNING,
            COMPLETED,
            CANCELLED
        }
        /**
         * Volatile, so a cancel from another thread stops the loop in addTracks between tracks.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String description;
        public String artist;
        public String album;
        public String artwork;
        private final Playlist playlist = new Playlist();
        public PlaylistExpander(String id, String title)
        {
            playlist.id = id;
            playlist.title = title;
        }
        public void cancel()
        {
            state = ExpanderState.CANCELLED;
        }
        public boolean isCancelled()
        {
            return state == ExpanderState.CANCELLED;
        }
        /**
         * One track for each entry of files, with the entries at the same index of the other arrays.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // Only PENDING becomes RUNNING, so a cancelled or completed expander keeps its state.
            if(state == ExpanderState.PENDING)
                state = ExpanderState.RUNNING;
            // Each track takes index i from all four arrays, so the other arrays need at least
            // files.length entries. Example: files {a.mp3, b.mp3} with titles {A, B} gives the
            // tracks a.mp3/A and b.mp3/B.
            for(int i = 0; i < files.length && !isCancelled(); i++)
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            // Returns this, so calls can be chained before build.
            return this;
        }
        /**
         * Returns null once cancelled.
         */
        public Playlist build()
        {
            if(isCancelled())
                return null;
            // Metadata is copied at build time, so fields set after addTracks still apply.
            playlist.description = description;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            state = ExpanderState.COMPLETED;
            // This is always the same Playlist object, so a later addTracks call adds to a
            // playlist that has already been handed out.
            return playlist;
        }
    }
}

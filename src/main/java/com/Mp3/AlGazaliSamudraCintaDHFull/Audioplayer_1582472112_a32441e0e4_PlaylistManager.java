/*
 * Runs playlist loading, expansion and saving as queued background work in an IntentService, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action.
 * Loading reads a Playlist.PlaylistStore from a file and checks its age; expanding builds a new
 * playlist from the current one plus string-array resources; saving writes the current playlist
 * back through a store. A successfully loaded or expanded playlist is kept in a static field that
 * other components read through getCurrentPlaylist, and AudioService is told of it before the
 * result broadcast. Every status change goes both to a volatile field and to shared preferences,
 * and cancellation arrives through onStartCommand, which flags the running store and expander.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582472112_a32441e0e4_PlaylistManager extends IntentService
{
    /**
     * Every action string has this prefix, and the broadcast actions reuse it through
     * BROADCAST_BASE, so getActionPrefix lets a receiver match any action or broadcast by prefix.
     */
    private static final String ACTION_BASE = "com.Mp3.AlGazaliSamudraCintaDHFull.Audioplayer_1582472112_a32441e0e4.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    static final String EXTRA_BASE = "com.Mp3.AlGazaliSamudraCintaDHFull.PlaylistManager.";
    static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_BASE = ACTION_BASE;
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
   
    public static String getActionPrefix()
    {
        return ACTION_BASE;
    }
    /**
     * Static, so it outlives each service instance. It is replaced after a successful load or
     * expansion and by setCurrentPlaylist, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by onStartCommand and read by onHandleIntent on the worker thread,
     * hence volatile. It is never reset, so once it is set, every later load or expand handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the store and expander in use so onStartCommand and onDestroy can mark them cancelled
     * from another thread. Each load or save replaces the store, and each expansion replaces the
     * expander.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    public Audioplayer_1582472112_a32441e0e4_PlaylistManager()
    {
        super(Audioplayer_1582472112_a32441e0e4_PlaylistManager.class.getSimpleName());
    }
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582472112_a32441e0e4_PlaylistManager.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            // A max age of 0 turns off the staleness check in loadPlaylist; the one-day default
            // applies only when this extra is absent.
            intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns a playlist only when the store finished without cancellation or failure and is young
     * enough. Every other path returns null and records the reason in status, except a cancelled
     * store, which leaves status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        playlistStore = new Playlist.PlaylistStore();
        Playlist playlist = null;
        try
        {
            long start = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if( ! playlistStore.isCancelled() &&  ! (playlistStore.state == Playlist.PlaylistStore.PlaylistStoreState.FAILED))
            {
                // With maxAge 86400000, a store timestamped 90000000 ms before start gives elapsed
                // 90000000 and is STALE. A timestamp later than start gives a negative elapsed,
                // which is also treated as STALE.
                long elapsed = start - playlistStore.timestamp;
                if(maxAge > 0L && (elapsed < 0 || elapsed > maxAge))
                    setStatus(PlaylistStatus.STALE);
                else
                {
                    playlist = new Playlist(playlistStore, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before onHandleIntent sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else if(playlistStore.state == Playlist.PlaylistStore.PlaylistStoreState.FAILED)
                setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch(FileNotFoundException exception)
        {
            // A missing file gets its own NOT_FOUND status. This catch has to come before the
            // IOException one because FileNotFoundException is a subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException exception)
        {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    @Override public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    /**
     * Stops unfinished work when the service ends. A pending or running store is left alone while
     * status is SAVING, so a save in progress is not marked cancelled here; the expander is
     * cancelled whenever it is pending or running.
     */
    @Override public void onDestroy()
    {
            if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.state == Playlist.PlaylistStore.PlaylistStoreState.PENDING || playlistStore.state == Playlist.PlaylistStore.PlaylistStoreState.RUNNING))
                playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            if(playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
                playlistExpander.cancel();
        super.onDestroy();
    }
    /**
     * Runs on the IntentService worker thread one intent at a time, so two actions never overlap.
     * Each action except cancel sets a starting status, does its work and sends one result
     * broadcast. Expansion with saving sends the expanded broadcast and then a saved or error
     * broadcast.
     */
    @Override protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                        // Cancellation is checked at three levels: the service flag, the store's
                        // own state, and the expander left from any earlier expansion, since
                        // playlistExpander is never cleared between intents.
                        if(cancelled)
                        {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                        else
                        {
                            if(playlistStore == null || !playlistStore.isCancelled())
                            {
                                if(playlistExpander == null || !playlistExpander.isCancelled())
                                {
                                    if(playlist == null)
                                    {
                                        Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // The status name tells receivers why no playlist came
                                        // back: STALE, NOT_FOUND or ERROR_LOADING, as set by
                                        // loadPlaylist.
                                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                        broadcastManager.sendBroadcast(broadcastIntent);
                                    }
                                    else
                                    {
                                        Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // The static playlist is replaced before the broadcast so
                                        // that receivers calling getCurrentPlaylist see the new
                                        // one.
                                        currentPlaylist = playlist;
                                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                        broadcastManager.sendBroadcast(broadcastIntent);
                                    }
                                }
                                else
                                {
                                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                                    broadcastError(filename, null);
                                }
                            }
                            else
                            {
                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                broadcastError(filename, null);
                            }
                        }
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist, so a load or
                // setCurrentPlaylist must have happened first.
                final Playlist playlist = currentPlaylist;
                if(playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    Playlist newPlaylist = null;
                    // A missing resource id defaults to 0 and is passed unchanged to
                    // getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off here. A null filename passes this test,
                    // and the save then ends in savePlaylist's ERROR_SAVING path.
                    boolean saveAfterExpanding =  !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else
                    {
                        Resources resources = getResources();
                        if(resources == null)
                            newPlaylist = null;
                        else
                        {
                            // The new expander copies the current playlist's id, title and
                            // metadata, takes the four resource arrays, and build produces a
                            // separate Playlist; the current playlist itself is only read.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = playlist.description;
                            playlistExpander.artist = playlist.artist;
                            playlistExpander.album = playlist.album;
                            playlistExpander.artwork = playlist.artwork;
                            newPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                        // A cancel that arrives during addTracks or build is caught here, so a
                        // cancelled expansion never replaces currentPlaylist even if build
                        // returned a playlist.
                        if(playlistExpander == null || !playlistExpander.isCancelled())
                        {
                            if(newPlaylist == null)
                            {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlist.id);
                            }
                            else
                            {
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService is told before the static playlist changes and
                                // before the broadcast. Saving, if requested, follows the
                                // broadcast, so receivers learn of the expansion first.
                                AudioService.onPlaylistExpanded(newPlaylist);
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                                if(saveAfterExpanding)
                                    savePlaylist(newPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    }
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Saves whichever playlist is current; savePlaylist reports ERROR_SAVING for a
                // null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    /**
     * Wraps the playlist in a new store and writes it. Success returns early with SAVED; a null
     * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
            if(playlist != null && filename != null && !"".equals(filename))
            {
                setStatus(PlaylistStatus.SAVING);
                // Replacing the shared store field lets onStartCommand mark this save cancelled,
                // while onDestroy skips it because status is SAVING.
                playlistStore = new Playlist.PlaylistStore(playlist);
                try
                {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch(IOException exception)
                {
                    exception.printStackTrace();
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    }
    /**
     * Runs on the main thread for every start, before the intent is queued. Cancellation is
     * handled here because a queued cancel would only run after the work it is meant to stop. The
     * cancel intent is still passed to super and later reaches onHandleIntent, where it does
     * nothing.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        boolean cancelRequested = false;
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
                cancelRequested = true;
        }
        if(cancelRequested)
        {
            cancelled = true;
            if(playlistStore != null)
                playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            if(playlistExpander != null)
               playlistExpander.cancel();
            // stopSelf leads to onDestroy, which cancels any store or expander that is still
            // pending or running.
            stopSelf();
        }
       return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Keeps the in-memory status used by this instance's broadcasts and persists the same value so
     * other components can read it through readStatus.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(STATUS_NAME, status);
    }
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.Mp3.AlGazaliSamudraCintaDHFull.Audioplayer_1582472112_a32441e0e4.PlaylistManager";
    private static final String STATUS_NAME = "STATUS";
    private void putStatus(String name, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if(preferencesEditor != null)
            {
                preferencesEditor.putString(name, status.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before the action's next step runs.
                preferencesEditor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN until a status has been stored. After that it returns the last status
     * written by setStatus, even one from a service instance that has since ended.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
            SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
            if(prefs != null)
                if(prefs.contains(STATUS_NAME))
                    status = PlaylistStatus.valueOf(prefs.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    /**
     * The filename and playlist id are added only when non-null, so receivers must treat both
     * extras as optional. The status extra is always present and carries the specific failure.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ERROR);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            if(filename != null)
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            if(playlistId != null)
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * These helpers read the persisted status rather than the field, so any component holding a
     * context can call them.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}

/*
 * onCreate sets up a two-column RecyclerView over the local tracks list and registers for the
 * playlist manager's LOADED, NOT_LOADED and EXPANDED broadcasts. It then starts that manager with
 * a load intent for PLAYLIST_FILE and binds AudioCacheService. A NOT_LOADED reply starts an expand
 * from the resource arrays. The EXPANDED reply, like LOADED, refreshes the list from the manager's
 * current playlist. Once the binding is up, the cache service is asked to load CACHE_FILE;
 * onDestroy undoes both the binding and the registration.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the playlist's track titles in a grid. On the first run there is no saved playlist, so the
 * bundled one is expanded from the resource arrays and saved for the next start.
 */
public class MainActivity extends Activity
{
    /**
     * File names passed to the playlist manager and to the cache service.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio_cache";
    /**
     * Only touched on the main thread, where both the receiver below and the adapter run.
     */
    private final List<Playlist.Track> tracks = new ArrayList<>();
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>()
    {
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // The root view of simple_list_item_1 is a TextView, which onBindViewHolder relies on
            // when it casts itemView.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false)) { };
        }
        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            ((TextView)holder.itemView).setText(tracks.get(position).title);
        }
        @Override public int getItemCount()
        {
            return tracks.size();
        }
    };
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            if(Audioplayer_1582472112_a32441e0e4_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
            {
                // Installs a playlist with the package name as its id, the app name as its title
                // and no tracks yet, so a current playlist exists while the expand runs.
                Audioplayer_1582472112_a32441e0e4_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(getPackageName(), getString(R.string.app_name)).build());
                // EXTRA_FILENAME set to PLAYLIST_FILE, with the save flag, names the same file
                // that the load in onCreate reads.
                startService(new Intent(Audioplayer_1582472112_a32441e0e4_PlaylistManager.ACTION_EXPAND, null, MainActivity.this, Audioplayer_1582472112_a32441e0e4_PlaylistManager.class)
                    .putExtra(Audioplayer_1582472112_a32441e0e4_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                    .putExtra(Audioplayer_1582472112_a32441e0e4_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                    .putExtra(Audioplayer_1582472112_a32441e0e4_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                    .putExtra(Audioplayer_1582472112_a32441e0e4_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                    .putExtra(Audioplayer_1582472112_a32441e0e4_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                    .putExtra(Audioplayer_1582472112_a32441e0e4_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            }
            else
            {
                // Runs for both LOADED and EXPANDED. The list is replaced as a whole rather than
                // merged, so a repeated broadcast shows no duplicates.
                tracks.clear();
                tracks.addAll(Audioplayer_1582472112_a32441e0e4_PlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };
    private final ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cast needs the service to return a LocalBinder<AudioCacheService>, which works
            // only within this process.
            @SuppressWarnings("unchecked")
            final AudioCacheService audioCache = ((LocalBinder<AudioCacheService>)binder).getService();
            // The cache load is requested only here, because the service object is reachable only
            // once the connection is up.
            audioCache.loadCacheFor(CACHE_FILE, false);
        }
        @Override public void onServiceDisconnected(ComponentName name)
        {
        }
    };
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);
        final IntentFilter filter = new IntentFilter(Audioplayer_1582472112_a32441e0e4_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1582472112_a32441e0e4_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1582472112_a32441e0e4_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so no reply can arrive while no receiver is in
        // place.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1582472112_a32441e0e4_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected is called
        // later on the main thread.
        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
    }
    @Override protected void onDestroy()
    {
        // Pairs with the bind and the registration in onCreate; both the connection and the
        // receiver are inner objects that hold this activity.
        unbindService(audioCacheConnection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }
}

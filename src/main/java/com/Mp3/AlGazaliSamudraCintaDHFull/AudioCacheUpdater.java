/*
 * Handles only SET_DOWNLOADED intents. It picks a cache map, records KEY's item as downloaded at
 * PATH and pinned, and writes the whole map back to the named app-private file. When
 * AudioCacheService has a map registered under that name, that shared instance is changed in place
 * and its listeners fire; otherwise a map read from the file, or a new one, is changed and then
 * left behind after writing. The outcome is a local SAVED or ERROR broadcast.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

import static android.content.Intent.CATEGORY_DEFAULT;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME when
 * that file is not the service's current one. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    private static final int NOTIFICATION_ID = 3;

    private static final String INTENT_PREFIX = "com.Mp3.AlGazaliSamudraCintaDHFull.";

    private static final String ACTION_SET_DOWNLOADED = INTENT_PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String EXTRA_PREFIX = INTENT_PREFIX + "extra.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
    private static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";

    private static final String BROADCAST_PREFIX = INTENT_PREFIX + "AudioCacheUpdater.broadcast.";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build());
        // startForeground runs before this check, so an intent with any other action still puts
        // the service in the foreground and then ends without a broadcast.
        if ( ! ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = BROADCAST_ERROR;
        try {
            // The map registered for the file, else the file's contents, else a new map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try (InputStream input = openFileInput(filename)) {
                    map = AudioCacheMap.readFrom(input);
                }
                catch (FileNotFoundException cause) {
                    // A missing file is not an error: the first recorded download starts a new map
                    // with the service's capacity.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // setPath runs first because item() may create the entry there. Pinning right after
            // keeps the entry from later evictions, and setting the status last means a status
            // listener already sees the path and the pin.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The file is rewritten in full from the map.
            try (OutputStream output = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(output);
            }
            action = BROADCAST_SAVED;
        }
        catch (IOException cause) {
            // Read errors other than a missing file, and any write error, leave the action as
            // ERROR; a registered map has still been changed in memory.
            cause.printStackTrace();
        }

        // The start intent's extras go back: KEY, PATH and the autoplay ones among them.
        Intent result = new Intent(action);
        result.addCategory(CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

/*
 * For each intent, on the IntentService worker thread, the service enters the foreground with a
 * notification. It then looks up the map that AudioCacheService has registered under the given
 * file name and writes all of it over that app-private file. On success it clears the not-found
 * mark, and the outcome goes out as a local SAVED or ERROR broadcast carrying the file name.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

import static android.content.Intent.CATEGORY_DEFAULT;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCacheMap) to the app file of that
 * name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREF_NO_FILE = "notfound_";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    private static final int NOTIFICATION_ID = 2;

    private static final String INTENT_PREFIX = "com.Mp3.AlGazaliSamudraCintaDHFull.";

    private static final String EXTRA_FILENAME = INTENT_PREFIX + "extra.FILENAME";

    private static final String BROADCAST_PREFIX = INTENT_PREFIX + "AudioCacheSaver.broadcast.";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override protected void onHandleIntent(Intent intent) {
        // Called first on every intent, with the same notification id each time, so repeated
        // intents update one notification instead of adding more.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build());

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR unless the write completes. When no map is registered under the name, the
        // file is not opened at all.
        String action = BROADCAST_ERROR;
        if (map != null) {
            // MODE_PRIVATE replaces any earlier content. writeTo only flushes, so closing here is
            // what finishes the file.
            try (OutputStream output = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(output);
                // The file is there again, so the mark that markNotFound left goes.
                getSharedPreferences("AudioCacheService", MODE_PRIVATE).edit().remove(PREF_NO_FILE + filename).apply();
                action = BROADCAST_SAVED;
            }
            catch (IOException cause) {
                cause.printStackTrace();
            }
        }

        Intent result = new Intent(action);
        result.addCategory(CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

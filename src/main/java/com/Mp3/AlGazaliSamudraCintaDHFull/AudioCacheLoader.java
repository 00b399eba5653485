/*
 * Runs on the IntentService worker thread, one intent at a time. It takes the cache file name from
 * the intent and skips the read when shared preferences mark that name as not found. Otherwise it
 * parses the file with AudioCacheMap.readFrom and registers the new map with AudioCacheService.
 * Every intent ends in exactly one local broadcast, LOADED, FILE_NOT_FOUND or ERROR, which carries
 * the file name and the merge flag back.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

import static android.content.Intent.CATEGORY_DEFAULT;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new map and registers it under that name
 * (AudioCacheService.putCacheMap). A file marked not found counts as missing.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREF_NO_FILE = "notfound_";

    private static final String INTENT_PREFIX = "com.Mp3.AlGazaliSamudraCintaDHFull.";

    private static final String EXTRA_PREFIX = INTENT_PREFIX + "extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = EXTRA_PREFIX + "MERGE_AND_DELETE";

    private static final String BROADCAST_PREFIX = INTENT_PREFIX + "AudioCacheLoader.broadcast.";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = BROADCAST_PREFIX + "FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Stays FILE_NOT_FOUND both when the preference mark is set and when openFileInput throws
        // FileNotFoundException, so receivers cannot tell the two apart.
        String action = BROADCAST_FILE_NOT_FOUND;
        if ( ! getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean(PREF_NO_FILE + filename, false)) {
            try (InputStream input = openFileInput(filename)) {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(input));
                action = BROADCAST_LOADED;
            }
            catch (FileNotFoundException cause) {
            }
            catch (IOException cause) {
                // Any other read failure gives ERROR and registers no map; for example, a
                // truncated file makes readInt or readUTF throw EOFException.
                cause.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }

        Intent result = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT, because an intent matches only filters
        // that contain all of its categories.
        result.addCategory(CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // The merge flag is only passed through, defaulting to false; the loader itself does
        // nothing with it.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

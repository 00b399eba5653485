/*
 * Keeps a cache of downloaded audio, held in an AudioCacheMap keyed by source URI, and coordinates
 * it with the helper services FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. It starts those services with intents and learns their results through four
 * local-broadcast receivers. Each result is re-broadcast under the AudioCache.broadcast prefix for
 * the rest of the app. Shared state ties this together: cacheMap and currentFile name the active
 * map, and savingFile, loadingFile and queuedFile keep each save or load from being started twice.
 * pendingDownloads and activeDownloadCount decide when the foreground download notification ends.
 * onCreate must run first, because every broadcast needs the broadcastManager it sets and the
 * receivers it registers.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

import static android.content.Intent.CATEGORY_DEFAULT;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Prefix for a SharedPreferences boolean key written by markNotFound; for a cache file named
     * "a.cache" the key becomes "notfound_a.cache".
     */
    private static final String PREF_NO_FILE = "notfound_";

    /**
     * The same id is used to create the notification channel on Android O and later and to build
     * every download notification, so both must stay equal.
     */
    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Every action, extra and broadcast name below is built from this prefix, so the helper
     * services must use exactly the same strings for intents to match.
     */
    private static final String INTENT_PREFIX = "com.Mp3.AlGazaliSamudraCintaDHFull.";

    /**
     * Commands dispatched in onStartCommand; the START and SET_ITEM branches there currently
     * perform no work.
     */
    private static final String ACTION_START = INTENT_PREFIX + "AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = INTENT_PREFIX + "AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = INTENT_PREFIX + "AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = INTENT_PREFIX + "AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = INTENT_PREFIX + "AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = INTENT_PREFIX + "AudioCache.action.DELETE";

    /**
     * Extra keys shared by outgoing service intents and incoming broadcasts; a helper must read
     * and write the same keys.
     */
    private static final String EXTRA_PREFIX = INTENT_PREFIX + "extra.";

    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    private static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
    private static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
    private static final String EXTRA_ONLY_IF_CHANGED = EXTRA_PREFIX + "ONLY_IF_CHANGED";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_MERGE_AND_DELETE = EXTRA_PREFIX + "MERGE_AND_DELETE";


    /**
     * Broadcasts this service sends to the app, each with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PREFIX = INTENT_PREFIX + "AudioCache.broadcast.";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    private static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";

    /**
     * EXTRA_AUDIO_CACHE_FILENAME carries the cache file that was current when a download started,
     * which FileDownloaderReceiver compares with currentFile.
     */
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";

    /**
     * Broadcasts from FileDownloader; onCreate registers downloaderReceiver for all five.
     */
    private static final String FILE_DOWNLOADER_BROADCAST_PREFIX = INTENT_PREFIX + "FileDownloader.broadcast.";
    private static final String FILE_DOWNLOADER_BROADCAST_DOWNLOADING = FILE_DOWNLOADER_BROADCAST_PREFIX + "DOWNLOADING";
    private static final String FILE_DOWNLOADER_BROADCAST_DOWNLOADED = FILE_DOWNLOADER_BROADCAST_PREFIX + "DOWNLOADED";
    private static final String FILE_DOWNLOADER_BROADCAST_PROGRESS = FILE_DOWNLOADER_BROADCAST_PREFIX + "PROGRESS";
    private static final String FILE_DOWNLOADER_BROADCAST_CANCELLED = FILE_DOWNLOADER_BROADCAST_PREFIX + "CANCELLED";
    private static final String FILE_DOWNLOADER_BROADCAST_ERROR = FILE_DOWNLOADER_BROADCAST_PREFIX + "ERROR";

    /**
     * Results from AudioCacheSaver, matched against savingFile by AudioCacheSaverReceiver.
     */
    private static final String AUDIO_CACHE_SAVER_BROADCAST_PREFIX = INTENT_PREFIX + "AudioCacheSaver.broadcast.";
    private static final String AUDIO_CACHE_SAVER_BROADCAST_SAVED = AUDIO_CACHE_SAVER_BROADCAST_PREFIX + "SAVED";
    private static final String AUDIO_CACHE_SAVER_BROADCAST_CANCELLED = AUDIO_CACHE_SAVER_BROADCAST_PREFIX + "CANCELLED";
    private static final String AUDIO_CACHE_SAVER_BROADCAST_ERROR = AUDIO_CACHE_SAVER_BROADCAST_PREFIX + "ERROR";

    /**
     * Results from AudioCacheLoader, matched against loadingFile or handled as merge-and-delete by
     * AudioCacheLoaderReceiver.
     */
    private static final String AUDIO_CACHE_LOADER_BROADCAST_PREFIX = INTENT_PREFIX + "AudioCacheLoader.broadcast.";
    private static final String AUDIO_CACHE_LOADER_BROADCAST_LOADED = AUDIO_CACHE_LOADER_BROADCAST_PREFIX + "LOADED";
    private static final String AUDIO_CACHE_LOADER_FILE_NOT_FOUND = AUDIO_CACHE_LOADER_BROADCAST_PREFIX + "FILE_NOT_FOUND";
    private static final String AUDIO_CACHE_LOADER_BROADCAST_CANCELLED = AUDIO_CACHE_LOADER_BROADCAST_PREFIX + "CANCELLED";
    private static final String AUDIO_CACHE_LOADER_BROADCAST_ERROR = AUDIO_CACHE_LOADER_BROADCAST_PREFIX + "ERROR";

    /**
     * Action used to hand a finished download to AudioCacheUpdater when it belongs to a cache file
     * other than the current one.
     */
    private static final String AUDIO_CACHE_UPDATER_ACTION_SET_DOWNLOADED = INTENT_PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Results from AudioCacheUpdater, handled by AudioCacheUpdaterReceiver.
     */
    private static final String AUDIO_CACHE_UPDATER_BROADCAST_PREFIX = INTENT_PREFIX + "AudioCacheUpdater.broadcast.";
    private static final String AUDIO_CACHE_UPDATER_BROADCAST_SAVED = AUDIO_CACHE_UPDATER_BROADCAST_PREFIX + "SAVED";
    private static final String AUDIO_CACHE_UPDATER_BROADCAST_CANCELLED = AUDIO_CACHE_UPDATER_BROADCAST_PREFIX + "CANCELLED";
    private static final String AUDIO_CACHE_UPDATER_BROADCAST_ERROR = AUDIO_CACHE_UPDATER_BROADCAST_PREFIX + "ERROR";

    /**
     * Capacity argument passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() { return 1024; }



    /**
     * Null until onCreate; every broadcast helper and receiver registration depends on it.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * Name of the cache file the active cacheMap belongs to; stays empty until loadCacheFor sets
     * it, and startDownload stamps it into each download intent.
     */
    String currentFile = "";

    /**
     * Millisecond timestamps compared by hasChangedSinceSave; lastChangeTime moves on status
     * changes and loads, lastSaveTime moves only when a save is confirmed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the file being saved, or empty; startSaving refuses a second save of the same name
     * until a saver result clears it.
     */
    private String savingFile;
    /**
     * A file whose load waits for the current save to finish; the saver receiver loads it and
     * resets it to empty.
     */
    private String queuedFile = "";
    /**
     * Name of the file being loaded, or empty; loadCache refuses a duplicate load of the same
     * name, and loader results clear it.
     */
    private String loadingFile;

    /**
     * Counts foreground starts not yet finished; each download end lowers it, and at zero the
     * cache is saved and foreground mode stops.
     */
    private int activeDownloadCount;
    private StatusListener externalStatusListener;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each caller overwrites only the fields
     * it sets.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each call raises the count by one; all calls share one notification id, so repeated starts
     * replace a single notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Called by AudioCacheMap with the URI, the file path and whether the file was removed;
     * success is reported as DELETED, failure as an error whose message includes the path.
     */
    private AudioCacheMap.EvictionListener evictionListener = (fromUri, toPath, deleted) -> {
        if (deleted) {
            broadcastDeleted(fromUri, toPath);
        }
        else {
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Created at construction; onCreate replaces it only when it is null or the EMPTY sentinel.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), evictionListener);

    /**
     * URIs whose download this service started or saw begin; it is created lazily and set back to
     * null whenever it empties, so null means none pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Creates the set on first use; adding a URI already present has no effect.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Saves the active map under the given name, which need not equal currentFile; startSaving
     * ignores empty names.
     */
    void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Process-wide registry of maps by cache file name, created lazily as a ConcurrentHashMap;
     * being static, entries outlive a single service instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Empty or null names are ignored; a null map removes the entry, anything else replaces it.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (map != null) {
            cacheMaps.put(filename, map);
        }
        else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any map was registered, or when the name is absent.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() == 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Records that a cache file is gone by storing true under PREF_NO_FILE plus the name in the
     * "AudioCacheService" preferences; apply writes asynchronously, and empty names are skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }

        editor.putBoolean(PREF_NO_FILE + filename, true);
        editor.apply();
    }

    /**
     * Adopts a loaded map as the active one, merges the current map's entries into it, registers
     * it under currentFile, then deletes the old file and forgets its name. Returns false with no
     * change when the name is empty, is the current file, or has no registered map.
     */
    private boolean mergeAndDeleteCache(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(currentFile)) {
            return false;
        }

        AudioCacheMap oldMap = getCacheMap(filename);
        if (oldMap == null) {
            return false;
        }

        // Re-attaching both listeners makes eviction and status events of the adopted map reach
        // this service.
        oldMap.evictionListener = evictionListener;
        oldMap.statusListener = statusListener;
        if (oldMap != cacheMap && cacheMap != null) {
            oldMap.mergeFrom(cacheMap);
        }
        // After this swap the adopted map serves currentFile, and the later removal of its old
        // name leaves it registered only under currentFile.
        cacheMap = oldMap;
        putCacheMap(currentFile, cacheMap);

        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = getFileStreamPath(filename);
        String filePath = file.getAbsolutePath();
        if (file.exists()) {
            // Deletion runs asynchronously, and its result is ignored by the empty callback.
            new FileDeleter((deleted) -> { } ).execute(filePath);
        }

        // Marked not found and unregistered even if no file existed on disk.
        markNotFound(this, filename);
        putCacheMap(filename, null);
        return true;
    }


    /**
     * Used after the last download ends and in onDestroy, so an unchanged cache is not rewritten.
     */
    private void saveCurrentIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Makes filename the current cache. With no registered map it starts an empty one, registers
     * it and asks AudioCacheLoader to fill it; otherwise it reuses the registered map, merging the
     * current one in when asked. For example, switching from "a" to an unregistered "b" leaves an
     * empty map for "b", a load of "b" under way, and currentFile equal to "b".
     */
    void loadCacheFor(String filename, boolean mergeOldIntoNew) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), evictionListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            // The loader's LOADED result is accepted only when its name equals currentFile, which
            // this method sets below before returning.
            loadCache(filename);
        }
        else {
            newMap.evictionListener = evictionListener;
            newMap.statusListener = statusListener;
            if (mergeOldIntoNew && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFile = filename;
    }

    /**
     * Registers the map under the name and then starts AudioCacheSaver as a foreground service
     * with only that name. Only a second save of the same name is refused; a different name can
     * start while another save is running.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0 || map == null || filename.equals(savingFile)) {
            return;
        }

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, map);
        saverIntent.putExtra(EXTRA_FILENAME, filename);
        savingFile = filename;
        // savingFile is set before the start so that a repeat request arriving meanwhile is
        // rejected.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Tells listeners that a requested URI was already on disk, so no download was started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads of the active map and for results forwarded back by
     * AudioCacheUpdater.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }


    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both timestamps start at zero, so this is false until something changes; for example, a
     * change at 1300 after a save at 1200 returns true.
     */
    private boolean hasChangedSinceSave() {
        // lastChangeTime is time anything in the cacheMap changed
        // lastSaveTime is time the cacheMap was last saved
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Generic error without a message; EXTRA_FILE is sent as an empty string.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error carrying a message and the URI or file name it concerns.
     */
    void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Safe to call with a null URI or before any download, returning false in both cases.
     */
    boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Starts AudioCacheLoader for the name unless it is empty or already loading. loadingFile is
     * set first so a repeat call is ignored, and a matching queued load is cleared because it is
     * now running.
     */
    void loadCache(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(loadingFile)) {
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadingFile = filename;
        startService(loadIntent);
        if (filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * Returns the part after the last separator; for example "/music/song.mp3" becomes "song.mp3".
     * A backslash is tried only when no forward slash exists, a name without a separator is
     * returned unchanged, and null gives an empty string.
     */
    static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int lastIndex = path.lastIndexOf('/');
        if (lastIndex < 0) {
            lastIndex = path.lastIndexOf('\\');
        }
        if (lastIndex >= 0) {
            path = path.substring(lastIndex + 1);
        }
        return path;
    }

    /**
     * Lazily builds one ongoing, low-key builder with a download icon and no timestamp, which
     * startDownload and the progress handler then reuse.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each bind hands out a new LocalBinder wrapping this service, so bound clients can call the
     * AudioCacheApi methods directly.
     */
    @Override public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel, the active map and the four
     * receivers. Each receiver is registered only if not already present, so a repeated call does
     * not register twice.
     */
    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the channel is low importance, hidden
        // on the lock screen, and has no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioCacheChannel =
                new NotificationChannel(
                    AUDIO_CACHE_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioCacheChannel);
        }

        // Ensures a usable map even when the field holds the EMPTY sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), evictionListener);
        }
        // Routes every status change of the active map through statusListener, which records the
        // change time and broadcasts it.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filters = new IntentFilter(FILE_DOWNLOADER_BROADCAST_DOWNLOADED);
            filters.addAction(FILE_DOWNLOADER_BROADCAST_DOWNLOADING);
            filters.addAction(FILE_DOWNLOADER_BROADCAST_PROGRESS);
            filters.addAction(FILE_DOWNLOADER_BROADCAST_CANCELLED);
            filters.addAction(FILE_DOWNLOADER_BROADCAST_ERROR);
            filters.addCategory(CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filters);
        }

        if (saverReceiver == null) {
            IntentFilter filters = new IntentFilter(AUDIO_CACHE_SAVER_BROADCAST_SAVED);
            filters.addAction(AUDIO_CACHE_SAVER_BROADCAST_CANCELLED);
            filters.addAction(AUDIO_CACHE_SAVER_BROADCAST_ERROR);
            filters.addCategory(CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filters);
            // Resetting the guard together with registration means no stale save name can block
            // new saves.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filters = new IntentFilter(AUDIO_CACHE_LOADER_BROADCAST_LOADED);
            filters.addAction(AUDIO_CACHE_LOADER_FILE_NOT_FOUND);
            filters.addAction(AUDIO_CACHE_LOADER_BROADCAST_CANCELLED);
            filters.addAction(AUDIO_CACHE_LOADER_BROADCAST_ERROR);
            filters.addCategory(CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filters);
            // Likewise clears any stale load name so loadCache is not blocked.
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filters = new IntentFilter(AUDIO_CACHE_UPDATER_BROADCAST_SAVED);
            filters.addAction(AUDIO_CACHE_UPDATER_BROADCAST_CANCELLED);
            filters.addAction(AUDIO_CACHE_UPDATER_BROADCAST_ERROR);
            filters.addCategory(CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filters);
        }
    }

    /**
     * Dispatches on the intent's action. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {

        }

        else if (action.equals(ACTION_SAVE_CACHE)) {
            // allows us to explicitly request the cache to be saved
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no name given, the request falls back to the current cache file; if that is
            // empty too, saveCache ignores the empty name.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // ONLY_IF_CHANGED defaults to false, so the save is unconditional unless the flag is
            // set and nothing changed since the last save.
            if ( ! intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChangedSinceSave()) {
                saveCache(filename);
            }
        }

        else if (action.equals(ACTION_LOAD_CACHE)) {
            // allows us to explicitly request the cache to be loaded
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback to currentFile as the save request; loadCache then drops empty names
            // and loads already running.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadCache(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // Missing boolean extras default to false, and a missing autoplay PendingIntent stays
            // null, which startDownload accepts.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            // Deletes only the downloaded file for the URI; the outcome arrives as a DELETED or
            // error broadcast.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            delete(fromUri);
        }
        return START_NOT_STICKY;
    }


    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so no helper result arrives during teardown. Clearing
     * savingFile lets the final save-if-changed start even if an earlier save of the same file
     * never reported back.
     */
    @Override public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaving also registers the map, so the saver can still find it after this service is
        // gone.
        saveCurrentIfChanged();

        // Detaching the listeners stops the map, which may stay in the static registry, from
        // calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.evictionListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * Handles AudioCacheSaver results. Each outcome is ignored unless its name matches savingFile,
     * so stale results cannot clear a newer save; matching outcomes clear the guard and then run
     * any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() { super(); }
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AUDIO_CACHE_SAVER_BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Recording the save time makes hasChangedSinceSave false until the next
                    // status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_SAVED);
                    localIntent.addCategory(CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                    savingFile = "";
                    // The queued load runs only now, after the save that was in progress has
                    // ended.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }

                }
            }
            else if (AUDIO_CACHE_SAVER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled save is reported with the file name and leaves lastSaveTime
                // unchanged, so the cache still counts as changed.
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if (AUDIO_CACHE_SAVER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A failed save sends only the generic error and also leaves lastSaveTime
                // unchanged.
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results, which come in two kinds: normal loads of the current file,
     * and merge-and-delete loads that fold an old cache file into the active map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() { super(); }
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AUDIO_CACHE_LOADER_BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // Merge-and-delete loads are applied by mergeAndDeleteCache; when it declines,
                    // nothing is broadcast and no timestamps change.
                    if (mergeAndDelete) {
                        if ( ! mergeAndDeleteCache(filename)) {
                            return;
                        }
                    }
                    else {
                        // A load for a file that is no longer current is dropped, so a slow load
                        // cannot replace the active map; the file may still be loaded again.
                        if ( ! filename.equals(currentFile)) {
                            if (filename.equals(loadingFile)) {
                                loadingFile = "";
                            }
                            return;
                        }
                        // Reuses the loaded map registered under this name and merges the
                        // previously active map's entries into it.
                        loadCacheFor(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                    }
                    // Counting the load as a change makes the next save-if-changed write the
                    // merged result.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // Merge loads never claimed loadingFile, so only a normal load clears it.
                    if ( ! mergeAndDelete) {
                        loadingFile = "";
                    }
                }
            }

            else if (AUDIO_CACHE_LOADER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Cancellation is reported only for the load in progress.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            else if (AUDIO_CACHE_LOADER_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // A missing old file in merge mode is only recorded as not found; no error reaches
                // listeners.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            else if (AUDIO_CACHE_LOADER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge-and-delete loads are dropped without any broadcast.
                if ( ! mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader progress. A broadcast counts as active when its cache file name
     * equals currentFile, meaning the download started for the current map. Otherwise it is
     * processed only if the current map reports the URI as downloading, and every branch requires
     * a non-empty URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean active = filename != null && filename.equals(currentFile);
            if (FILE_DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (active ||  cacheMap.isDownloading(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Marks the item DOWNLOADING and tracks it as pending before telling
                    // listeners.
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);

                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_DOWNLOADING);
                    localIntent.addCategory(CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    localIntent.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(localIntent);
                }
            }

            if (FILE_DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {

                    if (active || cacheMap.isDownloading(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The finished item is pinned and set DOWNLOADED in the active map.
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                // A cancelled autoplay target is ignored so the rest of the
                                // completion still runs.
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException cause) {
                                }
                            }
                        }

                        // Read before the URI is removed from the set, because afterwards
                        // isPendingDownload would return false.
                        boolean pendingDownload = (active || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads this service counted lower the counter; at zero the cache
                        // is saved if changed and the notification is removed with foreground
                        // mode.
                        if (pendingDownload) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download for another cache file is passed to AudioCacheUpdater to update
                    // that file's map; its results come back through AudioCacheUpdaterReceiver.
                    // This also runs when the block above ran because the current map had the URI
                    // downloading.
                    if ( ! active) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && filename.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            toPath != null && toPath.length() > 0)
                        {
                            Intent serviceIntent =
                                new Intent(
                                    AUDIO_CACHE_UPDATER_ACTION_SET_DOWNLOADED,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);

                            // All original extras, including autoplay, are copied first; the
                            // explicit puts that follow overwrite the file name, key and path.
                            serviceIntent.putExtras(intent.getExtras());

                            serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            serviceIntent.putExtra(EXTRA_KEY, fromUri);
                            serviceIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            else if (FILE_DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (active || cacheMap.isDownloading(fromUri))) {
                    // Missing byte counts default to zero, which gives an empty progress bar.
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String filenameOnly = (toPath != null ? fileNameOf(toPath) : "");

                    // The bar shows progress out of total; for example 1,048,576 of 5,242,880
                    // bytes fills it one fifth.
                    Notification notification =
                        getNotificationBuilder()
                            .setContentText(filenameOnly)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Posts under the foreground notification's id, so the same notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }
            }

            else if (FILE_DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (active || cacheMap.isDownloading(fromUri))) {
                    // Sets the item CANCELLED and sends no broadcast of its own; statusListener
                    // still reports the status change.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (active || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Balances the earlier foreground start; at zero the cache is saved if
                        // changed and foreground mode stops.
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if (FILE_DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (active || cacheMap.isDownloading(fromUri))) {
                    // Sets the item to ERROR, then reports the downloader's message when present,
                    // otherwise the generic error.
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_ERROR);
                        localIntent.addCategory(CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        localIntent.putExtra(EXTRA_FILE, fromUri);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    else {
                        broadcastError();
                    }

                    // Same counter bookkeeping as for cancellation.
                    if (active || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            }

        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded because they belonged to another
     * cache file. Only pending keys change the counters.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() { super(); }

        @Override public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (AUDIO_CACHE_UPDATER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0) {
                    return;
                }
                String path = intent.getStringExtra(EXTRA_PATH);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                // Autoplay is triggered here for forwarded downloads, just as the downloader
                // receiver does for active ones.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException cause) {
                        }
                    }
                }

                // DOWNLOADED is broadcast whether or not the key was pending; only a pending key
                // also lowers the counter and may end foreground mode.
                boolean pendingDownload = isPendingDownload(key);
                if (pendingDownload) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(key, path);
                }
            }
            else if (AUDIO_CACHE_UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // A cancelled update sends no broadcast and only releases a pending key and its
                // counter slot.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if (AUDIO_CACHE_UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // An update error is handled the same way: no broadcast, only pending bookkeeping.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Invoked by the active map on each status change. It stamps lastChangeTime so later saves
     * happen, broadcasts the status by enum name with the URI, and forwards the change to the
     * external listener when one is set.
     */
    private StatusListener statusListener = (fromUri, status) -> {
        lastChangeTime = System.currentTimeMillis();

        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_STATUS_CHANGE);
        localIntent.addCategory(CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(localIntent);
        if (externalStatusListener != null) {
            externalStatusListener.accept(fromUri, status);
        }
    };

    // AudioCacheApi
    @Override
    public String getCacheDirectory() {
        // Returns an empty string when no map exists, as after onDestroy.
        return (cacheMap != null ? cacheMap.getDirectory() : "");
    }
    @Override
    public boolean download(String fromUri) {
        // Plain download: no overwrite and no autoplay.
        return startDownload(fromUri, false, false, null);
    }
    /**
     * Returns true when the URI is already pending, already on disk, or newly queued. Returns
     * false for an empty URI, a missing map, or no connectivity. The pending check comes first and
     * accepts null, so a repeated request never starts a second download.
     */
    @Override
    public boolean startDownload(
        String fromUri,
        boolean overwrite,
        boolean autoplay,
        PendingIntent autoplayIntent)
    {
        // if we are already attempting to download it, return true
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }

        // unless overwriting, if we have it, and it's on disk
        // we already have it cached, so we broadcast that and return true
        if ( ! overwrite && cacheMap.contains(fromUri)) {
            // An entry whose file is missing from disk is not treated as cached and falls through
            // to a fresh download.
            String toPath = cacheMap.getPath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // we can't download any files if we don't have connectivity
        // so return false for failure
        if ( ! ConnectivityChecker.isConnected()) {
            return false;
        }

        // any time we start a download, we start a foreground notification
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        // here we know we don't have it
        // and we don't have a file already on disk at that location
        // and we are connected to the internet, so we can queue it up

        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
        // Makes sure the cache directory exists before FileDownloader writes into it.
        File dir = new File(cacheMap.getDirectory());
        dir.mkdirs();
        // The target path comes from the map and is stored on the entry, so the downloader and
        // later lookups agree on it.
        final String toPath = cacheMap.createFileName(fromUri);
        cacheMap.setPath(fromUri, toPath);

        Intent serviceIntent = new Intent(this, FileDownloader.class);
        serviceIntent.putExtra(EXTRA_FROM_URI, fromUri);
        serviceIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
        serviceIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        serviceIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Stamping the current cache file lets FileDownloaderReceiver tell active downloads from
        // those of another cache.
        serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
        serviceIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
            serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        serviceIntent.putExtra(EXTRA_OVERWRITE, overwrite);
        ArrayList<String> badTypes = new ArrayList<>();
        badTypes.add("text/html");
        serviceIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, badTypes);
        startService(serviceIntent);
        // Marked pending after the start, so a repeat call returns true at the top.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Removes only the downloaded file, unpins the entry and sets it READY. It returns false
     * without connectivity, a map or a known URI. Otherwise it returns true before deletion
     * finishes; the outcome arrives as DELETED or an error broadcast.
     */
    @Override
    public boolean delete(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }
        if ( ! ConnectivityChecker.isConnected()) {
            return false;
        }
        if ( ! cacheMap.contains(fromUri)) {
            return false;
        }

        String toPath = cacheMap.getPath(fromUri);
        // An entry with an empty path is left untouched, yet the call still returns true.
        if (toPath != null && toPath.length() > 0) {
            File file = new File(toPath);
            if (file.exists()) {
                new FileDeleter((deleted) -> {
                    if (deleted) {
                        cacheMap.setPinned(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastDeleted(fromUri, toPath);
                    }
                    else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                    }
                }).execute(toPath);
            }
            else {
                // When the file is already gone, the entry is reset directly and nothing is
                // broadcast.
                cacheMap.setPinned(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        // Without a map, an empty CacheItem is returned instead of null.
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean isDownloading(String fromUri) {
        // These accessors check for a missing map, which lets them run after onDestroy without
        // failing.
        return (cacheMap != null ? cacheMap.isDownloading(fromUri) : false);
    }

    @Override
    public boolean isCached(String fromUri) {
        return (cacheMap != null ? cacheMap.contains(fromUri) : false);
    }

    @Override
    public String getItemPath(String fromUri) {
        return (cacheMap != null ? cacheMap.getPath(fromUri) : "");
    }

    @Override
    public String getItemFileName(String fromUri) {
        return (cacheMap != null ? cacheMap.getFileName(fromUri) : "");
    }

    @Override
    public void setItemPinned(String fromUri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(fromUri, pinned);
        }
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public void setItemSizeAndStatus(String fromUri, int size, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(fromUri, size, status);
        }
    }

    @Override
    public void setItemSize(String fromUri, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(fromUri, size);
        }
    }




}

/*
 * Keeps one current AudioCacheMap of audio downloads, tied to a named cache file, and runs its
 * loading, saving and downloading through helper services that report back by local broadcasts.
 * setCacheFile and startLoader load a file through AudioCacheLoader, and its LOADED reply makes
 * the loaded map current. download starts FileDownloader under a foreground notification, and each
 * DOWNLOADED, CANCELLED or ERROR reply counts down activeDownloads. When the count reaches zero
 * the map is saved if it changed and the notification is removed. Saves run through
 * AudioCacheSaver, and maps pass to and from the helper services through the static cacheMaps
 * registry, keyed by file name.
 */
package com.cyrevik.ayat_alkursi;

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

import com.cyrevik.ayat_alkursi.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a bound service, where onBind wraps this instance in a LocalBinder for direct
 * calls, and as a started service, where onStartCommand dispatches action intents. Results of
 * asynchronous work are never returned; they go out as local broadcasts through broadcastManager,
 * so callers must register a receiver for them.
 */
public class AudioCacheService extends Service implements ActionDialog {
    /**
     * Registry of maps by cache file name, shared by every instance of this class. It is created
     * on the first put. A ConcurrentHashMap rejects null keys and values, so putCacheMap turns a
     * null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * An empty or null name is ignored, a null map removes the entry for that name, and any other
     * map replaces the entry.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (cacheMap != null) {
                    AudioCacheService.cacheMaps.put(fileName, cacheMap);
                } else {
                    AudioCacheService.cacheMaps.remove(fileName);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, when nothing was ever registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
            return AudioCacheService.cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Name of the cache file the current map belongs to, "" until one is chosen. It tags outgoing
     * downloads and is the default file for SAVE_CACHE and LOAD_CACHE.
     */
    private String currentFile = "";
    /**
     * Given to every map this service adopts, so a deletion reported by the map becomes a DELETED
     * broadcast, or an ERROR broadcast carrying the failed path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map every accessor and receiver works on. It is replaced when the cache file changes or
     * another file is merged in, and it is null after onDestroy, which is why each public method
     * checks it first.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Optional second listener that gets each status change after the broadcast; it is skipped
     * while null.
     */
    private StatusListener listener;
    /**
     * Attached to each map the service adopts. It turns every item state change into a
     * STATUS_CHANGE broadcast that carries the state's enum name and the item key.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheState state) {
            // Stamping the change time makes hasChanged true, so the next saveCurrent writes the
            // map.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(intent_action_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(intent_extra_STATUS, state.name());
            intent.putExtra(intent_extra_FILE, key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Writes only when something changed since the start of the last confirmed save. It is called
     * when the last active download ends and on destroy.
     */
    private void saveCurrent() {
        if (hasChanged()) {
            startSaver(currentFile, cache);
        }
    }

    LocalBroadcastManager broadcastManager;
    /**
     * Wall-clock milliseconds of the last item change, loaded file or merge.
     */
    private long lastChangeTime;

    /**
     * lastSaveTime is set when the saver reports SAVED, to the time that save started, so changes
     * made while it ran still count. Both times are wall-clock milliseconds.
     */
    private long lastSaveTime;
    /**
     * Start time of the save in flight; copied into lastSaveTime only when that save reports
     * SAVED.
     */
    private long pendingSaveTime;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file being saved, "" when none. A second save of the same name is dropped while
     * it is set, and saver replies for any other name are ignored.
     */
    private String pendingSaveFile;

    /**
     * Stores a true flag under the not-found prefix plus the key in private preferences.
     * mergeCache reads that flag so it never asks again for a file that is gone. An empty or null
     * key is ignored.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(config_filename, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean(config_notfound_prefix + key, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, "" when none. Repeated requests for it are dropped, and loader
     * CANCELLED, FILE_NOT_FOUND and ERROR replies count only when they match it.
     */
    private String loadingFile;
    /**
     * Starts AudioCacheLoader for fileName unless that same name is already loading. If the file
     * was queued, the queue is cleared so the saver receivers do not start it a second time.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(this.loadingFile)) {
                Intent loaderService = new Intent(this, AudioCacheLoader.class);
                loaderService.putExtra(intent_extra_FILENAME, fileName);
                this.loadingFile = fileName;
                startService(loaderService);
                if (fileName.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Receives the results of AudioCacheUpdater runs, which are started for downloads that belong
     * to a cache file other than the current one.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * With no map registered under fileName, a fresh map is registered (holding the outgoing map's
     * entries when saveCurrentCache is true) and a load from disk starts; LOADED later calls back
     * here with saveCurrentCache true. Otherwise the registered map is adopted. When
     * saveCurrentCache is true, the outgoing map is first merged into it so that entries not yet
     * saved are kept. The identity check stops a map being merged into itself.
     */
    private void setCurrentCache(String fileName, boolean saveCurrentCache) {
        AudioCacheMap newMap = getCacheMap(fileName);
        if (newMap == null) {
            AudioCacheMap outgoing = cache;
            cache = new AudioCacheMap(deleteListener);
            if (saveCurrentCache && outgoing != null) {
                cache.merge(outgoing);
            }
            cache.statusListener = statusListener;
            // Registering before the load means LOADED finds an entry under fileName. If the
            // loader has put a loaded map there, that map differs from cache and gets merged;
            // otherwise it is this same map and the identity check skips the merge.
            putCacheMap(fileName, cache);
            startLoader(fileName);
        } else {
            newMap.deleteCallback = deleteListener;
            newMap.statusListener = statusListener;
            if (saveCurrentCache && cache != null) {
                if (newMap != cache) {
                    newMap.merge(cache);
                }
            }
            cache = newMap;
        }
        currentFile = fileName;
    }
    /**
     * Example: a save starts at 1000 and sets pendingSaveTime to 1000, a status change comes at
     * 1500, and SAVED arrives at 2000, setting lastSaveTime to 1000. Because 1500 > 1000 this
     * returns true and the next saveCurrent writes again. Both times start at 0, so this is false
     * until the first change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Keys of downloads counted by this service; set to null whenever it becomes empty, so
     * isPendingDownload's null check also covers the empty case.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads keeping the service in the foreground. It is raised in download and
     * lowered on each finish, cancel or error for a counted key. It is clamped at zero, and
     * reaching zero saves and removes the notification.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Built once and reused, so each PROGRESS event only changes the text and the bar. The builder
     * is marked ongoing and alert-once, so updates neither disturb the user nor can be swiped
     * away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    notification_channel_id)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * SAVED fires any autoplay intent and re-broadcasts DOWNLOADED for the key, counting it off if
     * it was pending. CANCELLED and ERROR only do the pending bookkeeping and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.ayat_alkursi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String originalUrl = intent.getStringExtra("com.cyrevik.ayat_alkursi.extra.KEY");
                if (originalUrl != null && originalUrl.length() > 0) {
                    String newPath = intent.getStringExtra("com.cyrevik.ayat_alkursi.extra.PATH");

                    // A cancelled PendingIntent is swallowed, so a target that is gone does not
                    // stop the bookkeeping below.
                    boolean autoplay = intent.getBooleanExtra(intent_extra_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(intent_extra_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }

                    }
                    // Example: two downloads are started, so activeDownloads is 2. The first SAVED
                    // for a pending key makes it 1 and nothing else happens. The second makes it
                    // 0, which saves the current map if it changed and calls stopForeground(true),
                    // which also removes the notification.
                    if (isPendingDownload(originalUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(originalUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(originalUrl, newPath);
                        activeDownloads--;
                        // Clamping keeps the counter at zero or above, so the next download's
                        // increment again brings it to exactly one.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(originalUrl, newPath);
                    }
                }
            } else if ("com.cyrevik.ayat_alkursi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String originalUrl = intent.getStringExtra("com.cyrevik.ayat_alkursi.extra.KEY");
                if (originalUrl != null && originalUrl.length() > 0) {
                    if (isPendingDownload(originalUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(originalUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cyrevik.ayat_alkursi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String originalUrl = intent.getStringExtra("com.cyrevik.ayat_alkursi.extra.KEY");
                if (originalUrl != null && originalUrl.length() > 0) {
                    if (isPendingDownload(originalUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(originalUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing once the service is destroyed and cache is null.
     */
    public final void setPosition(String key, int position) {
        if (cache != null) {
            cache.setPosition(key, position);
        }
    }

    /**
     * The MERGE_AND_DELETE extra selects between two modes: a plain load of the current file, or
     * the merging of some other file into the current map, after which that file is deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.ayat_alkursi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(intent_extra_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.cyrevik.ayat_alkursi.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (fileName != null && fileName.length() > 0) {
                            // A merge of the file that is already current is ignored.
                            if (!fileName.equals(currentFile)) {
                                // The loaded map is taken from the registry under the merged
                                // file's name; if it is missing, the reply has no effect.
                                AudioCacheMap oldMap = getCacheMap(fileName);
                                if (oldMap != null) {
                                    oldMap.deleteCallback = deleteListener;
                                    oldMap.statusListener = statusListener;
                                    // The current map's entries are merged into the loaded map,
                                    // which then becomes the current map; the identity check stops
                                    // a map being merged into itself.
                                    if (oldMap != cache && cache != null) {
                                        oldMap.merge(cache);
                                    }
                                    cache = oldMap;
                                    // Registered under the current name, so later saves and
                                    // lookups under currentFile use the merged map.
                                    putCacheMap(currentFile, cache);

                                    // the merged cache file is deleted and marked as not found
                                    File file = getFileStreamPath(fileName);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // The callback ignores the result, so a failed deletion is
                                        // not reported; the not-found mark below still stops any
                                        // further merges of this file.
                                        DeleteFileTask deleteFileTask = new DeleteFileTask(
                                                new DeleteFileTask.DeleteFileCallback() {
                                                    @Override
                                                    public final void onDeleteFinished(boolean deleted) {

                                                    }
                                                });

                                        deleteFileTask.execute(path);
                                    }
                                    // Marking the file as not found makes mergeCache skip it from
                                    // now on, whether or not the delete succeeds.
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (fileName != null && fileName.length() > 0) {
                                        if (AudioCacheService.cacheMaps != null) {
                                            // The merged file's registry entry is dropped, since
                                            // its contents now live under currentFile.
                                            AudioCacheService.cacheMaps.remove(fileName);
                                        }
                                    }
                                    // Counts as a change, so the merged result is written on the
                                    // next saveCurrent.
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(fileName);
                                }
                            }
                        }
                    } else if (fileName.equals(currentFile)) {
                        // Passing true merges entries made while the load ran into the loaded map
                        // instead of losing them.
                        setCurrentCache(fileName, true);
                        if (fileName.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // loadingFile is cleared only after the map is adopted, so a new request
                        // for the same file in between is still dropped as a duplicate.
                        loadingFile = "";
                    }
                }
            } else if ("com.cyrevik.ayat_alkursi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Acted on only for the load in flight; a reply for an earlier, replaced load is
                // ignored.
                String fileName = intent.getStringExtra(intent_extra_FILENAME);
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.cyrevik.ayat_alkursi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(intent_extra_FILENAME);
                // For a merge, a missing file is only marked not found, so later mergeCache calls
                // skip it. For a plain load of the file in flight, a generic error is broadcast.
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyrevik.ayat_alkursi.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.cyrevik.ayat_alkursi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(intent_extra_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyrevik.ayat_alkursi.extra.MERGE_AND_DELETE", false);
                // Errors while merging another file are dropped; the current map stays as it was
                // and no flag is set, so a later mergeCache may try the file again.
                if (mergeAndDelete) {
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Does nothing once the service is destroyed and cache is null.
     */
    public final void setState(String key, CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    /**
     * Every outcome that matches pendingSaveFile clears it and then starts any queued load, so a
     * load never overlaps a save. Only SAVED moves lastSaveTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.ayat_alkursi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(intent_extra_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    lastSaveTime = pendingSaveTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(intent_action_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(intent_extra_FILENAME, fileName);
                    // The saver's reply is re-broadcast under this service's own SAVED action for
                    // local listeners.
                    broadcastManager.sendBroadcast(broadcastIntent);
                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.cyrevik.ayat_alkursi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(intent_extra_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    broadcastCancelled(fileName);
                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.cyrevik.ayat_alkursi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(intent_extra_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Generic error with an empty FILE extra and no message text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(intent_action_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(intent_extra_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Error naming the item key in FILE, with a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(intent_action_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(intent_extra_ERROR_MESSAGE, message);
        intent.putExtra(intent_extra_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(intent_action_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(intent_extra_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(intent_action_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(intent_extra_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * DOWNLOADED and DELETED use the same pair of extras: the item key as FROM_URI and the local
     * file path as TO_PATH.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(intent_action_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(intent_extra_FROM_URI, key);
        intent.putExtra(intent_extra_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(intent_action_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(intent_extra_FROM_URI, key);
        intent.putExtra(intent_extra_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An event counts as forCurrentFile when the downloader echoes the current cache file name,
     * which download stamps on every request. Otherwise an event is handled for the current map
     * only if that map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean forCurrentFile = false;
            String file = intent.getStringExtra(intent_extra_AUDIO_CACHE_FILENAME);
            if (file != null && file.equals(currentFile)) {
                forCurrentFile = true;
            }
            // Marks the item DOWNLOADING and records it as pending, so the later outcome events
            // remove it from the pending set.
            if ("com.cyrevik.ayat_alkursi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(intent_extra_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean downloadStarted = false;
                    if (forCurrentFile) {
                        downloadStarted = true;
                    } else {
                        downloadStarted = cache.hasItem(fromUri);
                    }
                    if (downloadStarted) {
                        String toPath = intent.getStringExtra(intent_extra_TO_PATH);
                        cache.setState(fromUri, CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);


                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(AudioCacheService.intent_action_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(AudioCacheService.intent_extra_FROM_URI, fromUri);
                        broadcastIntent.putExtra(AudioCacheService.intent_extra_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.cyrevik.ayat_alkursi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(intent_extra_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean downloadFound = false;
                    if (forCurrentFile) {
                        downloadFound = true;
                    } else {
                        if (cache.hasItem(fromUri)) {
                            downloadFound = true;
                        }
                    }
                    if (downloadFound) {
                        String toPath = intent.getStringExtra(intent_extra_TO_PATH);
                        // The downloaded flag is set before the state, so listeners reacting to
                        // the DOWNLOADED status already see the item as downloaded.
                        cache.setDownloaded(fromUri, true);
                        cache.setState(fromUri, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(intent_extra_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(intent_extra_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }

                        }
                        // The pending check must run before the key is removed from
                        // pendingDownloads below, or a download started from another file would
                        // never be counted off.
                        boolean decrement = false;
                        if (forCurrentFile || isPendingDownload(fromUri)) {
                            decrement = true;
                        }
                        // The key is removed here even when no count-down follows, unlike the
                        // cancel and error branches.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the event belongs to another cache file, AudioCacheUpdater is started
                    // as a foreground service to record the download in that file on disk. The
                    // intent carries all the downloader's extras plus KEY and PATH, and the reply
                    // comes back to updaterReceiver. This branch also runs when the current map
                    // holds the same URI.
                    if (!forCurrentFile) {
                        // the download belongs to another cache file, which is updated by AudioCacheUpdater
                        String cacheFileName = intent.getStringExtra(intent_extra_AUDIO_CACHE_FILENAME);
                        String originalUrl = intent.getStringExtra(intent_extra_FROM_URI);
                        String newPath = intent.getStringExtra(intent_extra_TO_PATH);
                        if (cacheFileName != null && !cacheFileName.isEmpty() && originalUrl != null && !originalUrl.isEmpty() && newPath != null && !newPath.isEmpty()) {
                            Intent updaterIntent = new Intent(ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(intent_extra_AUDIO_CACHE_FILENAME, cacheFileName);
                            updaterIntent.putExtra("com.cyrevik.ayat_alkursi.extra.KEY", originalUrl);
                            updaterIntent.putExtra("com.cyrevik.ayat_alkursi.extra.PATH", newPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.cyrevik.ayat_alkursi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(intent_extra_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean downloadFound = false;
                    if (forCurrentFile) {
                        downloadFound = true;
                    } else {
                        if (cache.hasItem(fromUri)) {
                            downloadFound = true;
                        }
                    }
                    if (downloadFound) {
                        // Both values default to 0 when absent, and both are cast to int for
                        // setProgress.
                        long progress = intent.getLongExtra("com.cyrevik.ayat_alkursi.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.cyrevik.ayat_alkursi.extra.TOTAL_BYTES", 0);
                        String text = "";
                        // The notification shows only the last path segment. For example,
                        // "/data/files/a.mp3" shows "a.mp3". A '\\' is tried when there is no '/',
                        // the whole path is shown when neither is found, and a null path shows "".
                        String path = intent.getStringExtra(intent_extra_TO_PATH);
                        if (path != null) {
                            text = path;
                            int slashIndex = text.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = text.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                text = text.substring(slashIndex + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.cyrevik.ayat_alkursi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(intent_extra_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean downloadFound = false;
                    if (forCurrentFile) {
                        downloadFound = true;
                    } else {
                        if (cache.hasItem(fromUri)) {
                            downloadFound = true;
                        }
                    }
                    if (downloadFound) {
                        // The pending entry is removed only together with the count-down, so an
                        // uncounted key stays in pendingDownloads.
                        cache.setState(fromUri, CacheState.CANCELLED);
                        boolean decrement = false;
                        if (forCurrentFile || isPendingDownload(fromUri)) {
                            decrement = true;
                        }
                        if (decrement) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.cyrevik.ayat_alkursi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(intent_extra_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean downloadFound = false;
                    if (forCurrentFile) {
                        downloadFound = true;
                    } else {
                        if (cache.hasItem(fromUri)) {
                            downloadFound = true;
                        }
                    }
                    if (downloadFound) {
                        cache.setState(fromUri, CacheState.ERROR);
                        // The downloader's own message is forwarded with the URI when present;
                        // otherwise the generic empty error is sent.
                        String message = intent.getStringExtra(intent_extra_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(intent_action_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(intent_extra_ERROR_MESSAGE, message);
                            broadcastIntent.putExtra(intent_extra_FILE, fromUri);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        boolean decrement = false;
                        if (forCurrentFile || isPendingDownload(fromUri)) {
                            decrement = true;
                        }
                        if (decrement) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Each bind returns a fresh LocalBinder around this same instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when a client binds again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; this one uses low importance and is
        // hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(notification_channel_id, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A fresh map replaces a missing map or the AudioCacheMap.NULL value, and the status
        // listener is attached in either case.
        if (cache == null || cache == AudioCacheMap.NULL) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is registered at most once. Registering the saver and loader receivers
        // also resets their in-flight names, since no reply from an earlier instance would be
        // matched.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.ayat_alkursi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyrevik.ayat_alkursi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyrevik.ayat_alkursi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyrevik.ayat_alkursi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.ayat_alkursi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.ayat_alkursi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyrevik.ayat_alkursi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.ayat_alkursi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.ayat_alkursi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyrevik.ayat_alkursi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyrevik.ayat_alkursi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.ayat_alkursi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.ayat_alkursi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyrevik.ayat_alkursi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.ayat_alkursi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * START and SET_ITEM do nothing beyond starting the service. START_NOT_STICKY means the system
     * does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(intent_action_START)) {
        } else if (action.equals(intent_action_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(intent_extra_FILENAME);
            // A missing or empty file name falls back to the current cache file.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(intent_extra_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, the save is skipped unless an item changed since the start
            // of the last confirmed save.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals(intent_action_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(intent_extra_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            startLoader(fileName);
        } else if (action.equals(intent_action_SET_ITEM)) {
        } else if (action.equals(intent_action_DOWNLOAD)) {
            String url = intent.getStringExtra(intent_extra_FROM_URI);
            boolean forceRetry = intent.getBooleanExtra(intent_extra_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(intent_extra_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(intent_extra_AUTOPLAY_INTENT);
            download(url, forceRetry, autoplay, autoplayIntent);
        } else if (action.equals(intent_action_DELETE)) {
            String url = intent.getStringExtra(intent_extra_FROM_URI);
            deleteDownload(url);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so no broadcast reaches a half-destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing pendingSaveFile before saveCurrent below stops an in-flight save of the
            // same file from suppressing this final save.
            pendingSaveFile = "";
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
        saveCurrent();
        // The map may remain in the static registry, so its callbacks are detached from this dying
        // service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Saves without checking hasChanged.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Name of a load waiting for the current save to finish, "" when none. Any saver outcome
     * starts it, and starting it in any way clears it.
     */
    private String queuedFile = "";

    /**
     * The map is registered under fileName before the saver starts, so the save can look it up by
     * name. Example: while "a" is saving, another save of "a" is dropped. A save of "b" starts at
     * once and replaces pendingSaveFile, so the later reply for "a" is ignored.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null) {
            if (!fileName.equals(pendingSaveFile)) {
                Intent saverService = new Intent(this, AudioCacheSaver.class);
                putCacheMap(fileName, map);
                saverService.putExtra(intent_extra_FILENAME, fileName);
                pendingSaveFile = fileName;
                pendingSaveTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saverService);
            }
        }
    }
    /**
     * Uses the cached file when present, does not autoplay and has no callback intent.
     */
    public final boolean download(String key) {
        return download(key, false, false, null);
    }
    /**
     * Returns true when the key is already pending, already cached with its file on disk, or newly
     * queued. Returns false for an empty key, a destroyed service, or no network. forceRetry skips
     * the on-disk check, so an existing file is downloaded again.
     */
    public final boolean download(String key, boolean forceRetry, boolean autoplay, PendingIntent autoplayIntent) {
        boolean isPending = isPendingDownload(key);
        if (isPending) {
            return true;
        }

        Intent service;

        if (cache != null && key != null && key.length() > 0) {
            if (!forceRetry) {
                if (cache.isDownloaded(key)) {
                    String path = cache.getPath(key);
                    File file = new File(path);
                    if (file.exists()) {
                        // A cached hit is reported as READY with an ALREADY_IN_CACHE broadcast; no
                        // download starts and the counter is untouched.
                        cache.setState(key, CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction(intent_action_ALREADY_IN_CACHE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(intent_extra_FROM_URI, key);
                        intent.putExtra(intent_extra_TO_PATH, path);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
            }
            if (NetworkUtils.isAvailable()) {
                cache.setState(key, CacheState.QUEUED);
                // The cache directory is created, if needed, before the downloader writes into it.
                File dir = new File(cache.getDirectory());
                dir.mkdirs();

		        String originalKey = key;
		        // A local file name is assigned first, so getPath(key) below gives the download's
		        // destination.
		        String newKey = cache.createFileName(key);

		        cache.setFileName(originalKey, newKey);

                service = new Intent(this, FileDownloader.class);
                service.putExtra(intent_extra_FROM_URI, key);
                service.putExtra(intent_extra_TO_PATH, cache.getPath(key));
                service.putExtra("com.cyrevik.ayat_alkursi.extra.ACCEPT_HEADER", "audio/*");
                service.putExtra(intent_extra_AUTOPLAY, autoplay);
                // The current file name travels with the request and comes back in every
                // downloader event; this is how the receiver decides forCurrentFile.
                service.putExtra(intent_extra_AUDIO_CACHE_FILENAME, currentFile);
                service.putExtra("com.cyrevik.ayat_alkursi.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    service.putExtra(intent_extra_AUTOPLAY_INTENT, autoplayIntent);
                }
		        service.putExtra(intent_extra_OVERWRITE, false);
		        // HTML responses are listed as unacceptable, so a page returned in place of audio
		        // is not stored as the file.
		        ArrayList<String> blacklisted = new ArrayList<>();
		        blacklisted.add("text/html");
		        service.putStringArrayListExtra("com.cyrevik.ayat_alkursi.extra.UNACCEPTABLE_MIME_TYPES", blacklisted);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter is raised before startForeground, and the key is added to pending
                // after the service starts, so a second call for the same key returns early.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(service);
                addPendingDownload(key);

                return true;
            }
        }
        return false;
    }

    /**
     * A cancel is sent only for items still QUEUED or DOWNLOADING; the outcome arrives later as a
     * CANCELLED event from the downloader.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheState cs = cache.getState(key);
            if (cs == CacheState.QUEUED || cs == CacheState.DOWNLOADING) {
                Intent service = new Intent(ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                service.putExtra(intent_extra_FROM_URI, key);
                service.putExtra("com.cyrevik.ayat_alkursi.extra.TIMESTAMP", System.currentTimeMillis());
                service.putExtra(intent_extra_AUDIO_CACHE_FILENAME, currentFile);
                startService(service);
            }
        }
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    // loads another cache file to merge it into the current one, unless it was already found missing
    public final void mergeCache(String fileName) {
        // fileName must be non-null, since length() is called on it; an empty name is ignored.
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(config_filename, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(config_notfound_prefix + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFile)) {
                Intent loaderService = new Intent(this, AudioCacheLoader.class);
                loaderService.putExtra(intent_extra_FILENAME, fileName);
                loaderService.putExtra("com.cyrevik.ayat_alkursi.extra.MERGE_AND_DELETE", true);
                startService(loaderService);
            }
        }
    }

    /**
     * Choosing the file that is already current does nothing. When no file is set yet, the new
     * file's map absorbs the entries gathered so far. Otherwise the outgoing map is registered and
     * saved under its old name, and the new file is adopted without merging. fileName must be
     * non-null.
     */
    public final void setCacheFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentCache(fileName, true);
                    return;
                }
                putCacheMap(currentFile, cache);
                saveCache(currentFile);
            }
            setCurrentCache(fileName, false);
        }
    }

    /**
     * Needs a live cache, a non-empty key, network availability and the downloaded flag, or it
     * returns false. An existing file is deleted in the background, and its callback resets the
     * flags and broadcasts the result. A file already gone only has its flags reset. A null or
     * empty path still returns true.
     */
    public final boolean deleteDownload(final String key) {
        if (cache != null && key != null && key.length() > 0 && NetworkUtils.isAvailable() && cache.isDownloaded(key)) {
            final String path = cache.getPath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                        @Override
                        public final void onDeleteFinished(boolean deleted) {
                            if (deleted) {
                                cache.setDownloaded(key, false);
                                cache.setState(key, CacheState.READY);
                                broadcastDeleted(key, path);
                                return;
                            }
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                }
                cache.setDownloaded(key, false);
                cache.setState(key, CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty(), "" or false once cache is null after destroy.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    public final boolean isDownloaded(String key) {
        if (cache != null) {
            return cache.isDownloaded(key);
        }
        return false;
    }

    public final String getPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    /**
     * Absolute path of fileName in the cache directory, or "" without a cache.
     */
    public final String getFilePath(String fileName) {
        // Joins fileName to the directory of the current map.
        if (cache != null) {
            return new File(cache.getDirectory(), fileName).getAbsolutePath();
        }
        return "";
    }

    /**
     * A small ArraySet holds the few keys in flight, created on the first add.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPendingDownload(String key) {
        if (pendingDownloads != null) {
            if (key != null) {
                if (pendingDownloads.contains(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final String notification_channel_id = "audio_cache";
    public static final String config_filename = "AudioCacheService";
    /**
     * Prefix of the preference keys that mark cache files as not found; the full key is this
     * prefix plus the file name.
     */
    public static final String config_notfound_prefix = "notfound_";

    public static final String intent_action_START = "com.cyrevik.ayat_alkursi.AudioCache.action.START";
    public static final String intent_action_LOAD_CACHE = "com.cyrevik.ayat_alkursi.AudioCache.action.LOAD_CACHE";
    public static final String intent_action_SAVE_CACHE = "com.cyrevik.ayat_alkursi.AudioCache.action.SAVE_CACHE";
    public static final String intent_action_SET_ITEM = "com.cyrevik.ayat_alkursi.AudioCache.action.SET_ITEM";
    public static final String intent_action_DOWNLOAD = "com.cyrevik.ayat_alkursi.AudioCache.action.DOWNLOAD";
    public static final String intent_action_DELETE = "com.cyrevik.ayat_alkursi.AudioCache.action.DELETE";

    public static final String intent_extra_FILENAME = "com.cyrevik.ayat_alkursi.extra.FILENAME";
    public static final String intent_extra_FILE = "com.cyrevik.ayat_alkursi.extra.FILE";
    public static final String intent_extra_ERROR_MESSAGE = "com.cyrevik.ayat_alkursi.extra.ERROR_MESSAGE";
    public static final String intent_extra_FROM_URI = "com.cyrevik.ayat_alkursi.extra.FROM_URI";
    public static final String intent_extra_TO_PATH = "com.cyrevik.ayat_alkursi.extra.TO_PATH";
    public static final String intent_extra_ONLY_IF_CHANGED = "com.cyrevik.ayat_alkursi.extra.ONLY_IF_CHANGED";
    public static final String intent_extra_OVERWRITE = "com.cyrevik.ayat_alkursi.extra.OVERWRITE";
    public static final String intent_extra_AUTOPLAY = "com.cyrevik.ayat_alkursi.extra.AUTOPLAY";
    public static final String intent_extra_AUTOPLAY_INTENT = "com.cyrevik.ayat_alkursi.extra.AUTOPLAY_INTENT";
    public static final String intent_extra_STATUS = "com.cyrevik.ayat_alkursi.extra.STATUS";

    public static final String broadcast_action_SAVED = "com.cyrevik.ayat_alkursi.AudioCache.broadcast.SAVED";
    public static final String broadcast_action_LOADED = "com.cyrevik.ayat_alkursi.AudioCache.broadcast.LOADED";
    public static final String broadcast_action_CANCELLED = "com.cyrevik.ayat_alkursi.AudioCache.broadcast.CANCELLED";
    public static final String broadcast_action_ERROR = "com.cyrevik.ayat_alkursi.AudioCache.broadcast.ERROR";
    public static final String broadcast_action_DOWNLOADING = "com.cyrevik.ayat_alkursi.AudioCache.broadcast.DOWNLOADING";
    public static final String broadcast_action_DOWNLOADED = "com.cyrevik.ayat_alkursi.AudioCache.broadcast.DOWNLOADED";
    public static final String broadcast_action_ALREADY_IN_CACHE = "com.cyrevik.ayat_alkursi.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String broadcast_action_DELETED = "com.cyrevik.ayat_alkursi.AudioCache.broadcast.DELETED";
    public static final String broadcast_action_STATUS_CHANGE = "com.cyrevik.ayat_alkursi.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Each of these names has the same value as the broadcast_action constant it is set from, so
     * either name may be used to register for a broadcast.
     */
    public static final String intent_action_SAVED = broadcast_action_SAVED;
    public static final String intent_action_LOADED = broadcast_action_LOADED;
    public static final String intent_action_CANCELLED = broadcast_action_CANCELLED;
    public static final String intent_action_ERROR = broadcast_action_ERROR;
    public static final String intent_action_DOWNLOADING = broadcast_action_DOWNLOADING;
    public static final String intent_action_DOWNLOADED = broadcast_action_DOWNLOADED;
    public static final String intent_action_ALREADY_IN_CACHE = broadcast_action_ALREADY_IN_CACHE;
    public static final String intent_action_DELETED = broadcast_action_DELETED;
    public static final String intent_action_STATUS_CHANGE = broadcast_action_STATUS_CHANGE;

    public static final String intent_extra_AUDIO_CACHE_FILENAME = "com.cyrevik.ayat_alkursi.extra.AUDIO_CACHE_FILENAME";
    /**
     * Private actions used only to start AudioCacheUpdater and to cancel a running FileDownloader
     * request.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.cyrevik.ayat_alkursi.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_CANCEL = "com.cyrevik.ayat_alkursi.FileDownloader.action.CANCEL";
}

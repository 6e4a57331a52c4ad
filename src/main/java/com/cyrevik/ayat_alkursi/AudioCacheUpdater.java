package com.cyrevik.ayat_alkursi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one. Action SET_DOWNLOADED
 * with KEY, PATH and AUDIO_CACHE_FILENAME marks KEY downloaded (file name from PATH): in the map
 * registered under that name (on the main thread, when one is) and in the file, which is then
 * written on a worker thread. Broadcasts SAVED or ERROR with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.cyrevik.ayat_alkursi.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.cyrevik.ayat_alkursi.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.cyrevik.ayat_alkursi.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_KEY = "com.cyrevik.ayat_alkursi.extra.KEY";
    static final String EXTRA_PATH = "com.cyrevik.ayat_alkursi.extra.PATH";
    private static final int NOTIFICATION_ID = 0x0CAC0D7E;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static void markDownloaded(AudioCacheMap map, String key, String path) {
        map.setDownloaded(key, true);
        map.setFileName(key, new File(path).getName());
        map.setState(key, CacheItem.CacheState.DOWNLOADED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
        if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String key = intent.getStringExtra(EXTRA_KEY);
            String path = intent.getStringExtra(EXTRA_PATH);
            AudioCacheMap map = AudioCacheService.getCacheMap(intent.getStringExtra(AudioCacheService.intent_extra_AUDIO_CACHE_FILENAME));
            if (map != null && map != AudioCacheMap.NULL && !isEmpty(key) && !isEmpty(path)) {
                markDownloaded(map, key, path);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.intent_extra_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent reply = new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && !isEmpty(fileName) && !isEmpty(key) && !isEmpty(path)) {
            File file = getFileStreamPath(fileName);
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null || map == AudioCacheMap.NULL) {
                    map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
                    markDownloaded(map, key, path);
                }
                map.writeTo(file);
                reply.setAction(BROADCAST_SAVED);
            } catch (IOException ignored) {
                // reported as ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

/*
 * Loads a saved cache map on the IntentService worker thread and hands it to the main thread.
 * onHandleIntent picks the reply action from the file name and the read result, then posts one
 * runnable that registers any loaded map and broadcasts the reply within the app. Requests are
 * handled one at a time, in the order they arrive.
 */
package com.cyrevik.ayat_alkursi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files on a worker thread, registers the
 * map with AudioCacheService.putCacheMap, then broadcasts LOADED; or FILE_NOT_FOUND or ERROR.
 * Every reply echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Reply actions, sent through LocalBroadcastManager so only receivers in this app's process
     * get them.
     */
    static final String BROADCAST_LOADED = "com.cyrevik.ayat_alkursi.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.cyrevik.ayat_alkursi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.cyrevik.ayat_alkursi.AudioCacheLoader.broadcast.ERROR";
    /**
     * Copied from the request into the reply, default false, so the receiver gets back the flag it
     * sent.
     */
    static final String EXTRA_MERGE_AND_DELETE = "com.cyrevik.ayat_alkursi.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent there is no file name and nothing to reply to.
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(AudioCacheService.intent_extra_FILENAME);
        final Intent reply = new Intent()
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.intent_extra_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        AudioCacheMap map = null;
        // An absent or empty name is an error rather than a missing file, since there is no path
        // to check.
        if (fileName == null || fileName.length() == 0) {
            reply.setAction(BROADCAST_ERROR);
        } else {
            // The name resolves inside the app's private files directory.
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                reply.setAction(BROADCAST_FILE_NOT_FOUND);
            } else {
                try {
                    map = AudioCacheMap.readFrom(file);
                    reply.setAction(BROADCAST_LOADED);
                } catch (IOException e) {
                    reply.setAction(BROADCAST_ERROR);
                }
            }
        }
        // The registry belongs to the main thread: register and reply there, in that order.
        final AudioCacheMap loaded = map;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loaded != null) {
                    // Registered before the broadcast so a receiver of LOADED can already find the
                    // map.
                    AudioCacheService.putCacheMap(fileName, loaded);
                }
                LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(reply);
            }
        });
    }
}

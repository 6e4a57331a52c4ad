package com.cyrevik.ayat_alkursi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's private files on a worker thread, and broadcasts SAVED or ERROR with FILENAME. Started
 * as a foreground service, so it still runs after AudioCacheService is gone.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.cyrevik.ayat_alkursi.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.cyrevik.ayat_alkursi.AudioCacheSaver.broadcast.ERROR";
    private static final int NOTIFICATION_ID = 0x0CAC5A7E;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A quiet notification on AudioCacheService's channel, for startForeground. */
    static Notification workNotification(IntentService service) {
        return new NotificationCompat.Builder(service, AudioCacheService.notification_channel_id)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.intent_extra_FILENAME);
        Intent reply = new Intent(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.intent_extra_FILENAME, fileName);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map != null && map != AudioCacheMap.NULL) {
            try {
                map.writeTo(getFileStreamPath(fileName));
                reply.setAction(BROADCAST_SAVED);
            } catch (IOException ignored) {
                // reported as ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

/*
 * Runs HTTP downloads as a started service. Each start intent that carries a source address
 * becomes a Download on a cached thread pool, keyed by that address in the downloads map, so a
 * second start for a running address is ignored. Workers stream the body into a ".part" file
 * beside the target, check a volatile cancel flag between reads, and rename the file into place
 * only when it is complete. Each stage is sent as a local broadcast that copies the request's
 * extras. The service stops itself when the map is empty, checked on the main thread after each
 * start and after each download ends.
 */
package com.cyrevik.ayat_alkursi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one worker thread per download, and reports each step
 * as a local broadcast carrying the request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). The action CANCEL stops the
 * download of FROM_URI. The body is written to TO_PATH + ".part" and renamed when complete.
 */
public class FileDownloader extends Service {
    static final String ACTION_CANCEL = "com.cyrevik.ayat_alkursi.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.cyrevik.ayat_alkursi.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.cyrevik.ayat_alkursi.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_PROGRESS = "com.cyrevik.ayat_alkursi.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_CANCELLED = "com.cyrevik.ayat_alkursi.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.cyrevik.ayat_alkursi.FileDownloader.broadcast.ERROR";
    static final String EXTRA_ACCEPT_HEADER = "com.cyrevik.ayat_alkursi.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.cyrevik.ayat_alkursi.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.cyrevik.ayat_alkursi.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.cyrevik.ayat_alkursi.extra.TOTAL_BYTES";

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * Minimum gap in milliseconds between two PROGRESS broadcasts of one download, so a fast
     * stream does not send one broadcast for every 16 KB read.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /** Running downloads by FROM_URI. */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private ExecutorService executor;
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept so that stopIfIdle can pass the newest start id: stopSelf(int) ends the service only if
     * that id is still the latest one delivered.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newCachedThreadPool();
        mainHandler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null) {
            String fromUri = intent.getStringExtra(AudioCacheService.intent_extra_FROM_URI);
            // A cancel only raises the running download's flag; the worker sees it at its next
            // read and sends CANCELLED itself.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                Download download = (fromUri != null) ? downloads.get(fromUri) : null;
                if (download != null) {
                    download.cancelled = true;
                } else {
                    // Nothing runs for that address (never started or already over).
                    send(BROADCAST_CANCELLED, intent);
                }
            } else if (fromUri == null || fromUri.length() == 0) {
                send(new Intent(BROADCAST_ERROR).putExtras(intent)
                        .putExtra(AudioCacheService.intent_extra_ERROR_MESSAGE, "no address to download"));
            } else if (!downloads.containsKey(fromUri)) {
                Download download = new Download(intent);
                downloads.put(fromUri, download);
                executor.execute(download);
            }
        }
        // Runs after every command, so a cancel or an error that started no download lets an idle
        // service stop at once.
        stopIfIdle();
        // With START_NOT_STICKY the system does not restart the service after its process is
        // killed, so unfinished downloads are not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Downloads are only flagged, not interrupted: shutdown() lets running workers finish
        // their current read, leave the loop and report.
        for (Download download : downloads.values()) {
            download.cancelled = true;
        }
        executor.shutdown();
        super.onDestroy();
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private void send(String action, Intent request) {
        send(new Intent(action).putExtras(request));
    }

    private void send(Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(broadcast);
    }

    private final class Download implements Runnable {
        final Intent request;
        final String fromUri;
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            this.fromUri = request.getStringExtra(AudioCacheService.intent_extra_FROM_URI);
        }

        @Override
        public void run() {
            String outcome;
            String message = null;
            try {
                outcome = download();
            } catch (IOException e) {
                // A failure after the flag was raised counts as a cancel; the message is built in
                // every case but is attached only to ERROR.
                outcome = cancelled ? BROADCAST_CANCELLED : BROADCAST_ERROR;
                message = "Unable to download " + fromUri + ": " + e.getMessage();
            }
            Intent reply = new Intent(outcome).putExtras(request);
            if (BROADCAST_ERROR.equals(outcome)) {
                reply.putExtra(AudioCacheService.intent_extra_ERROR_MESSAGE, message);
            }
            // Removed before the broadcast goes out, so a receiver that reacts by starting the
            // same address again is not dropped by the containsKey check in onStartCommand.
            downloads.remove(fromUri);
            send(reply);
            // stopIfIdle is posted to the main thread so that it runs in turn with onStartCommand,
            // which writes lastStartId on that thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopIfIdle();
                }
            });
        }

        /** Returns the broadcast action of the outcome; a failure throws. */
        private String download() throws IOException {
            String toPath = request.getStringExtra(AudioCacheService.intent_extra_TO_PATH);
            if (toPath == null || toPath.length() == 0) {
                throw new IOException("no local path");
            }
            File target = new File(toPath);
            boolean overwrite = request.getBooleanExtra(AudioCacheService.intent_extra_OVERWRITE, false);
            // Sent before the existing-file check, so DOWNLOADING precedes DOWNLOADED even when no
            // request is made.
            send(BROADCAST_DOWNLOADING, request);
            if (target.exists() && !overwrite) {
                // Only complete downloads are renamed to the target, so it is already whole.
                return BROADCAST_DOWNLOADED;
            }
            // The body goes to a side file, so a broken or cancelled download never leaves a
            // truncated file at toPath that the early return above would later accept.
            File part = new File(toPath + ".part");
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Any 2xx code passes: 200 or 206 divided by 100 gives 2, while 304 gives 3 and
                // 404 gives 4, and both throw.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code);
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                // Only the media type before any parameters is compared, lower-cased: "Audio/MPEG;
                // charset=x" is checked as "audio/mpeg", so the listed types must be lower case to
                // match.
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    throw new IOException("unacceptable content type " + type);
                }
                // Stays -1 when the header is absent or is not a number, and is sent that way as
                // TOTAL_BYTES for an unknown size.
                long total = -1;
                String length = connection.getHeaderField("Content-Length");
                if (length != null) {
                    try {
                        total = Long.parseLong(length.trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
                // The parent directories are created for the target; the ".part" file lives in the
                // same directory, so its stream needs them too.
                File dir = target.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                long done = 0;
                // Starting from 0 makes the first chunk always send a PROGRESS, because the
                // current time is far more than 500 ms past the epoch.
                long lastProgress = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    // The flag is checked before each read, so a cancel takes effect only after
                    // the current read returns, which can take up to READ_TIMEOUT.
                    for (int n; !cancelled && (n = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        if (now - lastProgress >= PROGRESS_INTERVAL) {
                            lastProgress = now;
                            send(new Intent(BROADCAST_PROGRESS).putExtras(request)
                                    .putExtra(EXTRA_PROGRESS_BYTES, done)
                                    .putExtra(EXTRA_TOTAL_BYTES, total));
                        }
                    }
                }
                if (cancelled) {
                    part.delete();
                    return BROADCAST_CANCELLED;
                }
                // The target can exist here only when OVERWRITE was set, because an existing
                // target without it returned earlier; it is removed so that the rename has a free
                // name.
                if (target.exists()) {
                    target.delete();
                }
                if (!part.renameTo(target)) {
                    throw new IOException("cannot write " + toPath);
                }
                return BROADCAST_DOWNLOADED;
            } catch (IOException e) {
                // Any failure on this path, including a failed rename, deletes the partial file
                // before run maps the exception to ERROR or CANCELLED.
                part.delete();
                throw e;
            } finally {
                connection.disconnect();
            }
        }
    }
}

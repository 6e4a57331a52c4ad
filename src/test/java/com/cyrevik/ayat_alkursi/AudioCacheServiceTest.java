/*
 * Tests AudioCacheService the way the screens use it: bound first, then started by intent. A
 * BroadcastReceiver records each cache broadcast, and count() filters them by action and by key or
 * file name. runUntil() hands the running map and otherStarts to ScreenTestSupport.runUntil. That
 * helper runs the services the cache service starts until a broadcast count or a state reaches its
 * expected value. Each test downloads from the StubServer that is shared by the class. It then
 * checks the cached bytes, the item state, the foreground notification, or the restart path
 * through the saved cache file.
 */
package com.cyrevik.ayat_alkursi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stub.StubServer;

/**
 * AudioCacheService as the screens use it (bound, then by intent), with its downloader, loader
 * and saver run as the system would run the services it starts, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The per-screen cache file set with setCacheFile, which receives the SAVED and LOADED
     * broadcasts.
     */
    private static final String CACHE_FILE = "Audio23818_cache.dat";
    /**
     * The shared cache file merged in before the per-screen one is set.
     */
    private static final String SHARED_FILE = "audio_cache.dat";
    /**
     * One server for the whole class, started before the first test and stopped after the last.
     */
    private static StubServer server;

    private Application app;
    private AudioCacheService cacheService;
    /**
     * Services run by runUntil, keyed by class name; the cache service itself is stored here so
     * the restart test can swap it and tearDown can destroy it.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Intents of started services that are not in running, such as the AudioService PLAY sent by a
     * download's autoplay PendingIntent.
     */
    private final List<Intent> otherStarts = new ArrayList<>();

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void bindAsTheScreensDo() {
        app = RuntimeEnvironment.getApplication();
        ScreenTestSupport.forgetCacheMaps(CACHE_FILE, SHARED_FILE);
        IntentFilter filter = new IntentFilter();
        // The filter covers every cache action the tests count, plus the loader's file-not-found.
        for (String action : new String[] {"SAVED", "LOADED", "ERROR", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE"}) {
            filter.addAction("com.cyrevik.ayat_alkursi.AudioCache.broadcast." + action);
        }
        filter.addAction(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND);
        // An IntentFilter matches an intent only if it lists every category the intent carries, so
        // the DEFAULT category is needed for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), controller);
        IBinder binder = controller.get().onBind(new Intent(app, AudioCacheService.class));
        // The binder is a LocalBinder whose serviceReference yields the same instance the
        // controller created.
        cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
        cacheService.mergeCache(SHARED_FILE);
        cacheService.setCacheFile(CACHE_FILE);
        // A first start: neither cache file exists yet.
        runUntil(() -> count(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND, null) == 2);
        // Clearing here makes every count in the tests start at zero.
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Destroys whatever is in running at the end, including a service swapped in by the
        // restart test.
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
    }

    @Test
    public void downloadsTrackIntoCacheFileSavedAndLoadedBack() throws Exception {
        String key = download("/audio/recitation_18.wav");
        // Exactly one DOWNLOADING broadcast is allowed for a single request.
        assertEquals(1, count(AudioCacheService.broadcast_action_DOWNLOADING, key));
        String path = cacheService.getPath(key);
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/audio/recitation_18.wav").toPath()),
                Files.readAllBytes(new File(path).toPath()));
        // getPath(key) and getFilePath(fileName) must agree on the same file.
        assertEquals(path, cacheService.getFilePath(cacheService.getItem(key).fileName));
        // The new instance below can only load the map once the SAVED broadcast shows it has been
        // written.
        runUntil(() -> count(AudioCacheService.broadcast_action_SAVED, CACHE_FILE) == 1);

        // A new service instance (say after a restart) loads the saved file.
        running.remove(AudioCacheService.class.getName()).destroy();
        // Clearing the map held for CACHE_FILE makes the LOADED check below depend on reading the
        // saved file.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), controller);
        AudioCacheService restarted = (AudioCacheService) ((LocalBinder) controller.get().onBind(null)).serviceReference.get();
        restarted.setCacheFile(CACHE_FILE);
        runUntil(() -> count(AudioCacheService.broadcast_action_LOADED, CACHE_FILE) == 1);
        assertTrue(restarted.isDownloaded(key));
        assertEquals(path, restarted.getPath(key));
    }

    @Test
    public void secondRequestIsAlreadyInCacheAndLeavesNoNotification() {
        String key = download("/audio/recitation_19.wav");
        // A repeat request is still accepted (true); the service answers with ALREADY_IN_CACHE and
        // does not download again.
        assertTrue(cacheService.download(key));
        runUntil(() -> count(AudioCacheService.broadcast_action_ALREADY_IN_CACHE, key) == 1);
        assertEquals(CacheItem.CacheState.READY, cacheService.getItem(key).state);
        // The early return must neither count a download nor keep the notification up.
        assertTrue(shadowOf(cacheService).isForegroundStopped());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelsRunningDownload() {
        // The /stream path keeps the download running long enough for the cancel to arrive
        // mid-transfer.
        String key = server.url("/stream");
        assertTrue(cacheService.download(key));
        runUntil(() -> count(AudioCacheService.broadcast_action_DOWNLOADING, key) == 1);
        cacheService.cancelDownload(key);
        // The cancel completes while runUntil pumps the services, so the test polls the item state
        // rather than a broadcast.
        runUntil(() -> cacheService.getItem(key).state == CacheItem.CacheState.CANCELLED);
        String path = cacheService.getPath(key);
        assertFalse(new File(path).exists());
        // Neither the finished file nor its ".part" file may be left behind.
        assertFalse(new File(path + ".part").exists());
        assertFalse(cacheService.isDownloaded(key));
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void deletesCachedFileByIntent() {
        String key = download("/audio/recitation_20.wav");
        String path = cacheService.getPath(key);
        // The delete goes through the intent path, which carries the key in FROM_URI, rather than
        // through the bound method.
        app.startService(new Intent(AudioCacheService.intent_action_DELETE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.intent_extra_FROM_URI, key));
        runUntil(() -> count(AudioCacheService.broadcast_action_DELETED, key) == 1);
        assertFalse(new File(path).exists());
        assertFalse(cacheService.isDownloaded(key));
    }

    @Test
    public void downloadAndPlayByIntentSendsAutoplayIntent() {
        String key = server.url("/audio/recitation_16.wav");
        Intent play = new Intent("com.cyrevik.ayat_alkursi.audio.action.PLAY")
                .setClassName(app, "com.cyrevik.ayat_alkursi.AudioService")
                .putExtra("com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", 1);
        PendingIntent autoplay = PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(AudioCacheService.intent_action_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.intent_extra_FROM_URI, key)
                .putExtra(AudioCacheService.intent_extra_AUTOPLAY, true)
                .putExtra(AudioCacheService.intent_extra_AUTOPLAY_INTENT, autoplay));
        // AudioService is not in running, so the autoplay start shows up in otherStarts; the loop
        // stops at the first one.
        runUntil(() -> !otherStarts.isEmpty());
        assertEquals(1, count(AudioCacheService.broadcast_action_DOWNLOADED, key));
        // Only one start is allowed: the download's autoplay PendingIntent fires once.
        assertEquals(1, otherStarts.size());
        assertEquals("com.cyrevik.ayat_alkursi.audio.action.PLAY", otherStarts.get(0).getAction());
        // The PLAY intent keeps the track index set when the PendingIntent was built.
        assertEquals(1, otherStarts.get(0).getIntExtra("com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", -1));
    }

    @Test
    public void reportsErrorForAddressThatFails() {
        // The server answers this path with 404, which must reach the error message.
        String key = server.url("/audio/missing.wav");
        assertTrue(cacheService.download(key));
        runUntil(() -> count(AudioCacheService.broadcast_action_ERROR, key) == 1);
        assertEquals(CacheItem.CacheState.ERROR, cacheService.getItem(key).state);
        // The ERROR broadcast is the last one received, since runUntil stopped as soon as it
        // arrived.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertTrue(error.getStringExtra(AudioCacheService.intent_extra_ERROR_MESSAGE).contains("404"));
        assertFalse(cacheService.isDownloaded(key));
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    /** Downloads a stand-in server path through the bound service and returns its key. */
    private String download(String path) {
        String key = server.url(path);
        assertTrue(cacheService.download(key));
        runUntil(() -> count(AudioCacheService.broadcast_action_DOWNLOADED, key) == 1);
        assertTrue(cacheService.isDownloaded(key));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getItem(key).state);
        return key;
    }

    /** Broadcasts of action naming value (a key or file name) in FROM_URI, FILE or FILENAME. */
    private int count(String action, String value) {
        // A null value counts every broadcast of the action; otherwise the value must equal the
        // FROM_URI, FILE or FILENAME extra.
        int n = 0;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction()) && (value == null
                    || value.equals(intent.getStringExtra(AudioCacheService.intent_extra_FROM_URI))
                    || value.equals(intent.getStringExtra(AudioCacheService.intent_extra_FILE))
                    || value.equals(intent.getStringExtra(AudioCacheService.intent_extra_FILENAME)))) {
                n++;
            }
        }
        return n;
    }

    /** Runs started services, worker replies and main-thread work until the condition holds. */
    private void runUntil(BooleanSupplier condition) {
        ScreenTestSupport.runUntil(running, otherStarts, condition);
    }
}

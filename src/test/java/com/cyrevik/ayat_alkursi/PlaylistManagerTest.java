/*
 * Runs each of the five AudioNNNNN_PlaylistManager services the way its screen does, with names
 * for actions, files and arrays built from the number nn. Before an EXPAND, the manager's static
 * current playlist is seeded through reflection. The test then sends EXPAND, LOAD, SAVE or CANCEL
 * intents and reads the result back through the same static getter. The managers reply from a
 * worker thread with local broadcasts. await() idles the main looper and polls until the expected
 * broadcast arrives, so every send() must be followed by the await for its reply. A StubServer on
 * the default port serves the remote lists and is restarted for every test.
 */
package com.cyrevik.ayat_alkursi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stub.StubServer;

/**
 * The five playlist managers, each started by intent as its screen starts it (23817 has no screen
 * and no arrays of its own: it is given 23816's). Remote lists come from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Each manager number; 23817 borrows 23816's arrays throughout.
     */
    private static final String[] MANAGERS = {"23816", "23817", "23818", "23819", "23820"};
    private static final String EXTRA = "com.cyrevik.ayat_alkursi.PlaylistManager.extra.";

    private StubServer server;
    private Context context;
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        // Started on the default port for each test, because the track arrays point the remote
        // lists at that port; tearDown stops it.
        server = StubServer.start(StubServer.DEFAULT_PORT);
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // One filter for the five action prefixes, so a broadcast that the wrong manager sends can
        // still be received and named in await's failure message.
        for (String nn : MANAGERS) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix(nn) + "broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void expandSaveAndLoad() throws Exception {
        for (String nn : MANAGERS) {
            ServiceController<? extends Service> manager = start(nn);
            Playlist expanded = expand(manager, nn);
            await(nn, "PLAYLIST_SAVED");
            // Only these three managers' arrays have a playlist entry that expands.
            boolean expandable = nn.equals("23816") || nn.equals("23817") || nn.equals("23819");
            // a `playlist` entry gives way to the two tracks of its remote list
            int arrayLength = context.getResources().getStringArray(array(nn, "files")).length;
            // One playlist entry is replaced by its two remote tracks, so an array of n entries
            // gives n - 1 + 2 = n + 1 tracks; for example, 3 entries give 4.
            assertEquals(nn, expandable ? arrayLength + 1 : arrayLength, expanded.size());
            assertEquals(nn, Playlist.ASSET_FOLDER, expanded.folder);

            // A maximum age of 86400000 ms (24 × 60 × 60 × 1000, one day); the file was just
            // saved, so it loads.
            send(manager, action(nn, "LOAD").putExtra(EXTRA + "FILENAME", file(nn))
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
            await(nn, "PLAYLIST_LOADED");
            Playlist loaded = current(nn);
            // The loaded list must match the expanded one both in track order and in content.
            assertTrue(nn, loaded.sharesOrderWith(expanded));
            assertTrue(nn, loaded.isSameAs(expanded));
            assertEquals(nn, AudioItem.TrackType.ASSET, loaded.getItem(0).trackType);

            // the screens save the loaded list back
            send(manager, action(nn, "SAVE").putExtra(EXTRA + "FILENAME", file(nn)));
            await(nn, "PLAYLIST_SAVED");
        }
    }

    @Test
    public void missingUnreadableAndOldFilesAreNotLoaded() throws Exception {
        for (String nn : MANAGERS) {
            ServiceController<? extends Service> manager = start(nn);
            send(manager, action(nn, "LOAD").putExtra(EXTRA + "FILENAME", file(nn))
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
            // Before anything is saved, the load reports NOT_FOUND.
            assertEquals(nn, "NOT_FOUND", await(nn, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            File saved = context.getFileStreamPath(file(nn));
            // Text that is not JSON makes the next load report ERROR_LOADING.
            Files.write(saved.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
            send(manager, action(nn, "LOAD").putExtra(EXTRA + "FILENAME", file(nn))
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
            assertEquals(nn, "ERROR_LOADING", await(nn, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            expand(manager, nn);
            await(nn, "PLAYLIST_SAVED");
            JSONObject doc = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            // The timestamp is set two days back, older than the one-day limit, so the load
            // reports STALE.
            doc.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
            Files.write(saved.toPath(), doc.toString().getBytes(StandardCharsets.UTF_8));
            send(manager, action(nn, "LOAD").putExtra(EXTRA + "FILENAME", file(nn))
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
            assertEquals(nn, "STALE", await(nn, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelEndsARunningExpand() throws Exception {
        // The remote list answers only once the test is over, so each expand is still running
        // when CANCEL arrives.
        final Semaphore requested = new Semaphore(0);
        final CountDownLatch release = new CountDownLatch(1);
        // Every manager is given 23816's arrays below, so each expand fetches this list.
        server.server.createContext("/playlists/Audio23816.m3u", exchange -> {
            requested.release();
            try {
                // Waits up to 30 s, then closes the exchange without sending a response.
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        try {
            for (String nn : MANAGERS) {
                ServiceController<? extends Service> manager = start(nn);
                setCurrent(nn, seed(nn));
                send(manager, expandIntent(nn, "23816"));
                // The cancel is sent only after the request reaches the server, so it always hits
                // a running expand.
                assertTrue(nn, requested.tryAcquire(10, TimeUnit.SECONDS));
                send(manager, action(nn, "CANCEL"));
                assertEquals(nn, "CANCELLED_EXPANDING", await(nn, "ERROR").getStringExtra(EXTRA + "STATUS"));
            }
        } finally {
            // Releasing the held handlers in finally lets them finish even when an assertion
            // fails.
            release.countDown();
        }
    }

    /** Seeds the manager as the screen's expandPlaylist() does and sends its EXPAND. */
    private Playlist expand(ServiceController<? extends Service> manager, String nn) throws Exception {
        setCurrent(nn, seed(nn));
        // 23817 expands from 23816's arrays but saves under its own file name.
        send(manager, expandIntent(nn, nn.equals("23817") ? "23816" : nn));
        await(nn, "PLAYLIST_EXPANDED");
        Playlist expanded = current(nn);
        assertNotNull(nn, expanded);
        return expanded;
    }

    /**
     * An automatically loaded playlist with the screen's id and path, set as the manager's current
     * playlist before each EXPAND.
     */
    private Playlist seed(String nn) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audio" + nn + "/playlist_233669_62321_" + nn;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.id = "com.cyrevik.ayat_alkursi.Audio" + nn;
        return builder.build();
    }

    private Intent expandIntent(String nn, String arrays) throws Exception {
        return action(nn, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array(arrays, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(arrays, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(arrays, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(arrays, "types"))
                .putExtra(EXTRA + "FILENAME", file(nn))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private int array(String nn, String kind) {
        String name = "Audio" + (nn.equals("23817") ? "23816" : nn) + "_track_" + kind;
        // getIdentifier returns 0 when no array has this name.
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }

    private static String prefix(String nn) {
        return "com.cyrevik.ayat_alkursi.Audio" + nn + ".PlaylistManager.";
    }

    private static String file(String nn) {
        return "Audio" + nn + "_playlist.json";
    }

    private Intent action(String nn, String name) throws Exception {
        return new Intent(prefix(nn) + "action." + name, null, context, managerClass(nn));
    }

    private static Class<? extends Service> managerClass(String nn) throws Exception {
        // asSubclass fails with ClassCastException if the class found is not a Service.
        return Class.forName("com.cyrevik.ayat_alkursi.Audio" + nn + "_PlaylistManager").asSubclass(Service.class);
    }

    private ServiceController<? extends Service> start(String nn) throws Exception {
        return Robolectric.buildService(managerClass(nn)).create();
    }

    /**
     * Incremented on each send so every command has its own start id.
     */
    private int startId;

    private void send(ServiceController<? extends Service> manager, Intent intent) {
        // Clearing before the send means await() sees only the replies to this command.
        received.clear();
        manager.withIntent(intent).startCommand(0, ++startId);
    }

    /** Waits for the manager's worker thread to send the broadcast. */
    private Intent await(String nn, String broadcast) throws InterruptedException {
        String wanted = prefix(nn) + "broadcast." + broadcast;
        // Gives the worker thread up to 20 s; idling the main looper on each pass delivers its
        // broadcasts to the receiver.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // Iterates over a copy, since the match is removed from received inside the loop.
            for (Intent intent : new ArrayList<Intent>(received)) {
                if (wanted.equals(intent.getAction())) {
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(nn + ": no " + broadcast + "; got " + received);
    }

    private static Playlist current(String nn) throws Exception {
        Method get = managerClass(nn).getDeclaredMethod("getCurrentPlaylist");
        get.setAccessible(true);
        // getCurrentPlaylist is static, so it is invoked with a null receiver; setAccessible
        // allows the call even if the method is not public.
        return (Playlist) get.invoke(null);
    }

    private static void setCurrent(String nn, Playlist playlist) throws Exception {
        Method set = managerClass(nn).getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        set.setAccessible(true);
        set.invoke(null, playlist);
    }
}

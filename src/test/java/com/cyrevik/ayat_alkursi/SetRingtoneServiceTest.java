/*
 * Checks that SetRingtoneService copies a track into a file, records it in the media store and
 * makes it the default sound for a ringtone type, or broadcasts an error instead.
 * MediaStoreStandIn takes the media store's authority so the inserted rows can be read back. setUp
 * registers it, a local receiver that collects broadcast actions, and a StubServer on a free port.
 * setAsSound runs the service and idles the main looper, so the broadcast is in the list when it
 * returns.
 */
package com.cyrevik.ayat_alkursi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.cyrevik.ayat_alkursi.SetRingtoneService.";

    /** Stand-in for the system's media store: keeps the inserted rows, answers their MIME type. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static, so the test can read the rows the service inserted through the resolver;
         * onCreate empties it, so rows from an earlier test do not shift the ids.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            rows.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids are 1-based positions in rows: the first insert returns the given URI with /1
            // appended and the third with /3, and getType and the test map id 3 back to
            // rows.get(2).
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds actions in arrival order; the tests look them up by position.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private StubServer server;

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY routes the resolver's calls for media store URIs
        // to this provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent matches only if every category it carries is in the filter, so adding the
        // default category keeps broadcasts that carry it from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // Port 0 lets the system pick a free port; server.url builds addresses on it.
        server = StubServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the service with the extras the screens send and delivers its broadcast. */
    private void setAsSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "audio");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread, so the copy is done when it returns; the local
        // broadcasts it sends are only queued for the main looper, which the next line drains.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void eachTypeGetsTheCopiedTrackAsDefault() throws Exception {
        // a bundled asset, a remote file, and a remote address whose download the cache keeps
        String cachedUrl = "http://localhost:1/audio/kept.wav";
        NetworkUtils.init(context);
        // Named the way AudioCacheMap.NULL names a cached URL, inside its directory, so a lookup
        // of cachedUrl finds this file.
        File cached = new File(AudioCacheMap.NULL.getDirectory(), AudioCacheMap.NULL.createFileName(cachedUrl));
        // The cache directory may not exist yet, so it is created before the write.
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "kept download".getBytes("UTF-8"));
        AudioItem[] items = {
            new AudioItem("Asset", "", "ayat_alkursi_1.wav", AudioItem.TrackType.ASSET),
            new AudioItem("Remote", "", server.url("/audio/recitation_18.wav"), AudioItem.TrackType.REMOTE),
            new AudioItem("Cached", "", cachedUrl, AudioItem.TrackType.REMOTE),
        };
        byte[][] sources = {
            read(context.getAssets().open("audio/ayat_alkursi_1.wav")),
            Files.readAllBytes(new File("stubs/www/audio/recitation_18.wav").toPath()),
            "kept download".getBytes("UTF-8"),
        };
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

        for (int i = 0; i < types.length; i++) {
            setAsSound(items[i], types[i]);

            // Each run adds one broadcast, so run i's result sits at index i.
            assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(i));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            // The default URI's id leads back to the inserted row the same way getType does, and
            // the row's DATA column names the copied file.
            ContentValues row = MediaStoreStandIn.rows.get((int) ContentUris.parseId(uri) - 1);
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertArrayEquals(sources[i], Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void unreadableTrackEndsInError() {
        // No asset has this name, so reading it fails; the test expects a single ERROR broadcast
        // and no default ringtone.
        setAsSound(new AudioItem("Missing", "", "missing.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "ERROR", broadcasts.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}

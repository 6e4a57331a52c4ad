/*
 * Tests the lookups that report on a track: ShoutcastInfoTask reading a stream's status from the
 * StubServer or failing on a closed port, and AssetInfoTask and ItemInfoTask reading tags through
 * Robolectric's metadata shadow. Both listeners append to one calls list, so the tests can check
 * the order of callbacks. setUp makes each task's background step run inside execute(), which
 * leaves only the callbacks for the main looper to deliver.
 */
package com.cyrevik.ayat_alkursi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private StubServer server;
    /**
     * Holds StreamInfo, TrackInfo or String entries; each test casts by what it expects at each
     * index.
     */
    private final List<Object> calls = new ArrayList<>();

    /** Records the callbacks in order: the StreamInfo (or "null"), then "error url code". */
    private final ShoutcastInfoTask.DownloadListener streamListener = new ShoutcastInfoTask.DownloadListener() {
        @Override
        public void onStreamInfo(StreamInfo info) {
            calls.add(info != null ? info : "null");
        }

        @Override
        public void onError(String url, int errorCode) {
            calls.add("error " + url + " " + errorCode);
        }
    };

    private final TrackInfoListener tagListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }
    };

    @Before
    public void setUp() {
        // lookups run inside execute(); their callbacks wait for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = StubServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void streamLookupReturnsTheServersFigures() throws Exception {
        HttpURLConnection listener = (HttpURLConnection) new URL(server.url("/stream")).openConnection();
        InputStream in = listener.getInputStream();
        // Reading the 44-byte WAV header waits until the server has counted this client, since it
        // counts before writing the header; the status then reports current, peak and unique
        // listeners of 1.
        in.read(new byte[44]);

        new ShoutcastInfoTask(streamListener).execute(server.url("/stream"));
        shadowOf(Looper.getMainLooper()).idle();
        // Disconnected only after the lookup, so the listener stays counted while the status is
        // read.
        listener.disconnect();

        assertEquals(1, calls.size());
        // The figures follow the status body: status 1, maximum 32 and bitrate 64 are fixed, and
        // the listener counts come from the open connection.
        StreamInfo info = (StreamInfo) calls.get(0);
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(1, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Stub tone, 400 Hz", info.getSongTitle());
    }

    @Test
    public void streamWithoutServerGivesBadAddressThenNoInfo() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String url = "http://localhost:" + port + "/stream";

        new ShoutcastInfoTask(streamListener).execute(url);
        shadowOf(Looper.getMainLooper()).idle();

        // The expected order is the error with code -1 for the address, then onStreamInfo with
        // null.
        assertEquals(2, calls.size());
        assertEquals("error " + url + " -1", calls.get(0));
        assertEquals("null", calls.get(1));
    }

    @Test
    public void tagReadersReturnTheTagsOfAnAssetAndOfARemoteFile() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/ayat_alkursi_1.wav");
        // The shadow keys metadata by data source, so this one uses the asset's descriptor, start
        // offset and length, as AssetInfoTask is expected to pass them.
        DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bundled");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        String url = server.url("/audio/recitation_18.wav");
        // Keyed by the URL with an empty header map; no year is added, so the remote track's year
        // is expected as an empty string.
        DataSource remote = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote reciter");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Online");

        new AssetInfoTask(tagListener).execute(fd);
        new ItemInfoTask(tagListener).execute(url);
        // The executor runs both tasks inline in order, so one idle delivers the asset's result
        // first and the URL's second.
        shadowOf(Looper.getMainLooper()).idle();

        TrackInfo fromAsset = (TrackInfo) calls.get(0);
        assertEquals("Reciter", fromAsset.artist);
        assertEquals("Bundled", fromAsset.album);
        assertEquals("2019", fromAsset.year);
        TrackInfo fromUrl = (TrackInfo) calls.get(1);
        assertEquals("Remote reciter", fromUrl.artist);
        assertEquals("Online", fromUrl.album);
        assertEquals("", fromUrl.year);
    }
}

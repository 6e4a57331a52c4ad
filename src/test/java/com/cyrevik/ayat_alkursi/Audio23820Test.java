package com.cyrevik.ayat_alkursi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.StubServer;

/** The Radio screen (Audio23820), opened as the launcher opens it, with its services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio23820Test {
    private static final String ASSET = "ayat_alkursi_4.wav";
    private static final String REMOTE = "http://localhost:8089/audio/recitation_20.wav";
    private static final String FROM_URI = "com.cyrevik.ayat_alkursi.extra.FROM_URI";
    private static final String AUTOPLAY = "com.cyrevik.ayat_alkursi.extra.AUTOPLAY";

    private Application app;
    private AudioService audioService;
    private AudioCacheService cacheService;

    @Before
    public void bindServices() {
        app = RuntimeEnvironment.getApplication();
        // A fresh process holds no cache map yet.
        AudioCacheService.putCacheMap("Audio23820_cache.dat", null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    @After
    public void stopServices() {
        audioService.onDestroy();
        cacheService.onDestroy();
    }

    @Test
    public void showsTheCategoryTracks() {
        Audio23820 screen = launch();
        assertEquals(3, list(screen).getAdapter().getItemCount());
        assertEquals("Radio jingle", text(row(screen, 0), R.id.row_title));
        assertEquals("Radio programme", text(row(screen, 1), R.id.row_title));
        assertEquals("Radio live", text(row(screen, 2), R.id.row_title));
    }

    @Test
    public void rowTapPlaysTheTrack() {
        Audio23820 screen = launch();
        row(screen, 1).performClick();
        Intent play = nextService(AudioService.class, audioService.getPlayAction());
        assertEquals(1, play.getIntExtra("com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", -1));
        run(play);

        assertTrue(audioService.isPlaying());
        assertEquals("Radio programme", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsPauseSkipSeekAndStop() {
        Audio23820 screen = launch();
        row(screen, 1).performClick();
        run(nextService(AudioService.class, audioService.getPlayAction()));

        screen.findViewById(R.id.pause).performClick();
        run(nextService(AudioService.class, audioService.getPauseAction()));
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.next).performClick();
        run(nextService(AudioService.class, audioService.getNextAction()));
        assertEquals("Radio live", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        run(nextService(AudioService.class, audioService.getPreviousAction()));
        assertEquals("Radio programme", text(screen, R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(3000, audioService.getPosition());
        assertEquals("0:03", text(screen, R.id.time_current));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        run(nextService(AudioService.class, audioService.getStopAction()));
        assertTrue(audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesAreSavedAndShownAgain() {
        Audio23820 screen = launch();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());

        Audio23820 again = launch();
        Menu menu = new MenuBuilder(again);
        again.onCreateOptionsMenu(menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub reciter");
        Audio23820 screen = launch();
        choose(screen, 1, R.string.audio_context_menu_track_info);

        Dialog dialog = awaitTrackInfo();
        assertEquals("Radio programme", text(dialog, R.id.title_text));
        assertEquals("Stub reciter", text(dialog, R.id.artist_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("Programme to download", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() {
        StubServer server = StubServer.start(StubServer.DEFAULT_PORT);
        try {
            Audio23820 screen = launch();
            choose(screen, 2, R.string.audio_context_menu_track_info);

            Dialog dialog = awaitTrackInfo();
            assertTrue(text(dialog, R.id.title_text).startsWith("Radio live"));
            assertTrue(text(dialog, R.id.title_text).endsWith("Stub tone, 400 Hz"));
            String status = text(dialog, R.id.shoutcast_text);
            assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
            assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 64)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void sharesTheListeningToText() {
        Audio23820 screen = launch();
        choose(screen, 1, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Radio programme " + REMOTE, send.getStringExtra(Intent.EXTRA_TEXT));

        // Nothing chosen yet: the options menu shares the app name.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to " + screen.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsANotificationSoundAfterThePermissionFlow() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio23820 screen = launch();
        choose(screen, 0, R.string.audio_context_menu_notification_sound);

        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", asked[0]);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});

        Intent set = nextService(SetRingtoneService.class, null);
        AudioItem item = set.getParcelableExtra("com.cyrevik.ayat_alkursi.SetRingtoneService.AUDIO_ITEM");
        assertEquals(ASSET, item.uri);
        assertEquals("audio", set.getStringExtra("com.cyrevik.ayat_alkursi.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                set.getIntExtra("com.cyrevik.ayat_alkursi.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void cacheEntriesFollowTheRowsCacheState() {
        Audio23820 screen = launch();
        String download = screen.getString(R.string.s20_context_menu_download);
        assertFalse(labels(screen, 2).contains(download));

        choose(screen, 1, R.string.s20_context_menu_download);
        Intent request = nextService(FileDownloader.class, null);
        assertEquals(REMOTE, request.getStringExtra(FROM_URI));
        assertFalse(request.getBooleanExtra(AUTOPLAY, true));
        assertFalse(labels(screen, 1).contains(download));
        choose(screen, 1, R.string.s20_context_menu_cancel_download);
        Intent cancel = nextService(FileDownloader.class, "com.cyrevik.ayat_alkursi.FileDownloader.action.CANCEL");
        assertEquals(REMOTE, cancel.getStringExtra(FROM_URI));
        downloaderReports("CANCELLED", request);

        choose(screen, 1, R.string.s20_context_menu_download_and_play);
        request = nextService(FileDownloader.class, null);
        PendingIntent autoplay = request.getParcelableExtra("com.cyrevik.ayat_alkursi.extra.AUTOPLAY_INTENT");
        Intent play = shadowOf(autoplay).getSavedIntent();
        assertEquals(audioService.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra("com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", -1));
        downloaderReports("DOWNLOADED", request);

        choose(screen, 1, R.string.s20_context_menu_delete_download);
        assertFalse(cacheService.isDownloaded(REMOTE));
        assertTrue(labels(screen, 1).contains(download));
    }

    @Test
    public void onConnectingTheRowsDropACachedCopyWhoseFileIsGone() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setFileName(ASSET, "kept.wav");
        saved.setDownloaded(ASSET, true);
        saved.setFileName(REMOTE, "gone.wav");
        saved.setDownloaded(REMOTE, true);
        new File(saved.getDirectory()).mkdirs();
        assertTrue(new File(saved.getDirectory(), "kept.wav").createNewFile());
        AudioCacheService.putCacheMap("Audio23820_cache.dat", saved);

        Audio23820 screen = launch();
        for (int i = 0; i < 400 && cacheService.isDownloaded(REMOTE); i++) {
            Thread.sleep(25);
        }
        shadowOf(getMainLooper()).idle();
        assertFalse(cacheService.isDownloaded(REMOTE));
        assertEquals(View.GONE, row(screen, 1).findViewById(R.id.row_state).getVisibility());
        assertEquals(screen.getString(R.string.ui_cache_downloaded), text(row(screen, 0), R.id.row_state));
    }

    // ---- helpers ----

    private Audio23820 launch() {
        Audio23820 screen = Robolectric.buildActivity(Audio23820.class, new Intent(app, Audio23820.class))
                .setup().get();
        shadowOf(getMainLooper()).idle();
        return screen;
    }

    /** Hands a screen's intent to the service, as the system would, and lets its work run. */
    private void run(Intent intent) {
        audioService.onStartCommand(intent, 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    /** The next service started for cls (with that action, if given), skipping others. */
    private Intent nextService(Class<?> cls, String action) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (cls.getName().equals(intent.getComponent().getClassName())
                    && (action == null || action.equals(intent.getAction()))) {
                return intent;
            }
        }
        fail("no " + cls.getSimpleName() + " " + action + " started");
        return null;
    }

    /** What FileDownloader (not run here) broadcasts about a request. */
    private void downloaderReports(String what, Intent request) {
        Intent report = new Intent("com.cyrevik.ayat_alkursi.FileDownloader.broadcast." + what);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(app).sendBroadcast(report);
        shadowOf(getMainLooper()).idle();
    }

    private static RecyclerView list(Audio23820 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static View row(Audio23820 screen, int position) {
        RecyclerView.ViewHolder holder = list(screen).findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Audio23820 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The row's context menu, built the way a long press builds it. */
    private static Menu contextMenu(Audio23820 screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    private static List<String> labels(Audio23820 screen, int position) {
        Menu menu = contextMenu(screen, position);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            labels.add(menu.getItem(i).getTitle().toString());
        }
        return labels;
    }

    private static void choose(Audio23820 screen, int position, int labelRes) {
        Menu menu = contextMenu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (screen.getString(labelRes).equals(item.getTitle().toString())) {
                assertTrue(screen.onContextItemSelected(item));
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        fail("no context-menu entry " + screen.getString(labelRes) + " on row " + position);
    }

    /** Waits for the lookup's worker thread, then for the track-info dialog. */
    private static Dialog awaitTrackInfo() {
        for (int i = 0; i < 400; i++) {
            shadowOf(getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("no track-info dialog");
        return null;
    }
}

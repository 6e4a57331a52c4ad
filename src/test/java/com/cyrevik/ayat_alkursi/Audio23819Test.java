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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import stub.StubServer;

/**
 * The Audio23819 screen, opened as the launcher opens it, with its services bound. Its list is
 * expandable: the playlist manager loads it, else expands it from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio23819Test {
    private static final String REMOTE = "http://localhost:8089/audio/recitation_19.wav";
    private static final String STREAM = "http://localhost:8089/stream";
    private static final String MANAGER = "com.cyrevik.ayat_alkursi.Audio23819.PlaylistManager.action.";
    private static final String FROM_URI = "com.cyrevik.ayat_alkursi.extra.FROM_URI";

    private Application app;
    private final List<ActivityController<Audio23819>> screens = new ArrayList<>();
    private StubServer server;
    private AudioService audioService;
    private AudioCacheService cacheService;

    @Before
    public void bindServices() {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(StubServer.DEFAULT_PORT);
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
        // Screens left open would still hear the next test's broadcasts.
        for (ActivityController<Audio23819> screen : screens) {
            screen.pause().stop().destroy();
        }
        audioService.onDestroy();
        cacheService.onDestroy();
        server.stop();
    }

    @Test
    public void showsTheListTheManagerExpanded() {
        Audio23819 screen = launch();
        assertEquals(5, list(screen).getAdapter().getItemCount());
        assertEquals("Morning supplication", text(row(screen, 0), R.id.row_title));
        assertEquals("Live supplications", text(row(screen, 2), R.id.row_title));
        assertEquals("Night supplication", text(row(screen, 3), R.id.row_title));
        assertEquals("Travel supplication", text(row(screen, 4), R.id.row_title));
    }

    @Test
    public void refreshExpandsTheListAgain() {
        Audio23819 screen = launch();
        // The remote list has gained a track since.
        server.server.createContext("/playlists/Audio23819.m3u", exchange -> {
            byte[] body = ("#EXTM3U\n#EXTINF:-1,Night supplication\n" + server.url("/audio/recitation_19a.wav")
                    + "\n#EXTINF:-1,Travel supplication\n" + server.url("/audio/recitation_19b.wav")
                    + "\n#EXTINF:-1,Dawn supplication\n" + server.url("/audio/recitation_19.wav") + "\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        manage(nextService(Audio23819_PlaylistManager.class, MANAGER + "EXPAND"));
        assertEquals(6, list(screen).getAdapter().getItemCount());
        assertEquals("Dawn supplication", text(row(screen, 5), R.id.row_title));

        // Opened again, the screen loads the saved list instead of expanding it.
        Audio23819 again = open();
        manage(nextService(Audio23819_PlaylistManager.class, MANAGER + "LOAD"));
        assertEquals(6, list(again).getAdapter().getItemCount());
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(intent.toString(), (MANAGER + "EXPAND").equals(intent.getAction()));
        }
    }

    @Test
    public void rowTapPlaysTheTrack() {
        Audio23819 screen = launch();
        row(screen, 1).performClick();
        Intent play = nextService(AudioService.class, audioService.getPlayAction());
        assertEquals(1, play.getIntExtra("com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", -1));
        run(play);

        assertTrue(audioService.isPlaying());
        assertEquals("Evening supplication", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() {
        Audio23819 screen = launch();
        row(screen, 1).performClick();
        run(nextService(AudioService.class, audioService.getPlayAction()));

        screen.findViewById(R.id.pause).performClick();
        run(nextService(AudioService.class, audioService.getPauseAction()));
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        run(nextService(AudioService.class, audioService.getPlayAction()));
        assertTrue(audioService.isPlaying());

        screen.findViewById(R.id.next).performClick();
        run(nextService(AudioService.class, audioService.getNextAction()));
        assertEquals("Live supplications", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        run(nextService(AudioService.class, audioService.getPreviousAction()));
        assertEquals("Evening supplication", text(screen, R.id.track_title));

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
        Audio23819 screen = launch();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());

        Audio23819 again = open();
        Menu menu = new MenuBuilder(again);
        again.onCreateOptionsMenu(menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub reciter");
        Audio23819 screen = launch();
        choose(screen, 1, R.string.audio_context_menu_track_info);

        Dialog dialog = awaitTrackInfo();
        assertEquals("Evening supplication", text(dialog, R.id.title_text));
        assertEquals("Stub reciter", text(dialog, R.id.artist_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("Supplication to download", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() {
        Audio23819 screen = launch();
        choose(screen, 2, R.string.audio_context_menu_track_info);

        Dialog dialog = awaitTrackInfo();
        assertTrue(text(dialog, R.id.title_text).startsWith("Live supplications"));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void aStreamWhoseServerIsDownIsNotAskedAgain() {
        Audio23819 screen = launch();
        server.stop();
        choose(screen, 2, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitTrackInfo();
        assertEquals("Live supplications", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(STREAM, screen.lastBadUrl);
        dialog.dismiss();

        // Back up, the server is not asked: the dialog again shows no station status.
        server = StubServer.start(StubServer.DEFAULT_PORT);
        choose(screen, 2, R.string.audio_context_menu_track_info);
        dialog = awaitTrackInfo();
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void sharesTheListeningToText() {
        Audio23819 screen = launch();
        choose(screen, 1, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Evening supplication " + REMOTE, send.getStringExtra(Intent.EXTRA_TEXT));

        // Nothing chosen yet: the options menu shares the app name.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to " + screen.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsAnAlarmAfterThePermissionFlow() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio23819 screen = launch();
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);

        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", asked[0]);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});

        Intent set = nextService(SetRingtoneService.class, null);
        AudioItem item = set.getParcelableExtra("com.cyrevik.ayat_alkursi.SetRingtoneService.AUDIO_ITEM");
        assertEquals("ayat_alkursi_3.wav", item.uri);
        assertEquals("audio", set.getStringExtra("com.cyrevik.ayat_alkursi.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_ALARM,
                set.getIntExtra("com.cyrevik.ayat_alkursi.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void contextMenuDownloadsAndCancels() {
        Audio23819 screen = launch();
        String download = screen.getString(R.string.Audio23819_context_menu_download);
        assertFalse(labels(screen, 2).contains(download));

        choose(screen, 1, R.string.Audio23819_context_menu_download);
        Intent request = nextService(FileDownloader.class, null);
        assertEquals(REMOTE, request.getStringExtra(FROM_URI));

        assertFalse(labels(screen, 1).contains(download));
        choose(screen, 1, R.string.Audio23819_context_menu_cancel_download);
        Intent cancel = nextService(FileDownloader.class, "com.cyrevik.ayat_alkursi.FileDownloader.action.CANCEL");
        assertEquals(REMOTE, cancel.getStringExtra(FROM_URI));
    }

    @Test
    public void downloadAndPlayAsksTheServiceToPlayTheRowWhenDone() {
        Audio23819 screen = launch();
        choose(screen, 3, R.string.Audio23819_context_menu_download_and_play);

        Intent request = nextService(FileDownloader.class, null);
        assertEquals("http://localhost:8089/audio/recitation_19a.wav", request.getStringExtra(FROM_URI));
        assertTrue(request.getBooleanExtra("com.cyrevik.ayat_alkursi.extra.AUTOPLAY", false));
        PendingIntent autoplay = request.getParcelableExtra("com.cyrevik.ayat_alkursi.extra.AUTOPLAY_INTENT");
        Intent play = shadowOf(autoplay).getSavedIntent();
        assertEquals(audioService.getPlayAction(), play.getAction());
        assertEquals(3, play.getIntExtra("com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", -1));
        assertEquals(Audio23819_PlaylistManager.getActionPrefix(),
                play.getStringExtra("com.cyrevik.ayat_alkursi.extra.PLAYLIST_MANAGER_PREFIX"));
    }

    @Test
    public void aDownloadedCopyCanBePlayedAndDeleted() throws Exception {
        Audio23819 screen = launch();
        AudioCacheMap cache = AudioCacheService.getCacheMap("Audio23819_cache.dat");
        cache.setFileName(REMOTE, "recitation_19.wav");
        cache.setDownloaded(REMOTE, true);
        File file = new File(cache.getPath(REMOTE));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());

        List<String> labels = labels(screen, 1);
        assertTrue(labels.contains(screen.getString(R.string.Audio23819_context_menu_play_downloaded)));
        assertFalse(labels.contains(screen.getString(R.string.Audio23819_context_menu_download)));
        choose(screen, 1, R.string.Audio23819_context_menu_delete_download);
        for (int i = 0; i < 400 && cacheService.isDownloaded(REMOTE); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(cacheService.isDownloaded(REMOTE));
        assertFalse(file.exists());
    }

    @Test
    public void theCacheCheckDropsAKeptCopyWhoseFileIsGone() throws Exception {
        ActivityController<Audio23819> controller = controller();
        manage(nextService(Audio23819_PlaylistManager.class, MANAGER + "LOAD"));
        manage(nextService(Audio23819_PlaylistManager.class, MANAGER + "EXPAND"));
        cacheService.setDownloaded(REMOTE, true);

        // The check runs each time the screen connects to the cache.
        controller.pause().stop().restart().resume();
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < 400 && cacheService.isDownloaded(REMOTE); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(cacheService.isDownloaded(REMOTE));
    }

    // ---- helpers ----

    /** Opens the screen from the launcher's intent and lets the manager load, else expand, its list. */
    private Audio23819 launch() {
        Audio23819 screen = open();
        manage(nextService(Audio23819_PlaylistManager.class, MANAGER + "LOAD"));
        manage(nextService(Audio23819_PlaylistManager.class, MANAGER + "EXPAND"));
        return screen;
    }

    private Audio23819 open() {
        return controller().get();
    }

    private ActivityController<Audio23819> controller() {
        ActivityController<Audio23819> controller =
                Robolectric.buildActivity(Audio23819.class, new Intent(app, Audio23819.class)).setup();
        screens.add(controller);
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    /** Runs a playlist manager request on this thread, then delivers its broadcasts. */
    private void manage(Intent intent) {
        Audio23819_PlaylistManager manager = Robolectric.buildService(Audio23819_PlaylistManager.class).create().get();
        manager.onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();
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

    private static RecyclerView list(Audio23819 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static View row(Audio23819 screen, int position) {
        RecyclerView list = list(screen);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Audio23819 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The row's context menu, built the way a long press builds it. */
    private static Menu contextMenu(Audio23819 screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    private static List<String> labels(Audio23819 screen, int position) {
        Menu menu = contextMenu(screen, position);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            labels.add(menu.getItem(i).getTitle().toString());
        }
        return labels;
    }

    private static void choose(Audio23819 screen, int position, int labelRes) {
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

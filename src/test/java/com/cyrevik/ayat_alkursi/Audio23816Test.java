package com.cyrevik.ayat_alkursi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/**
 * The Audio23816 screen, opened as the launcher opens it, with its services bound. Its list is
 * expandable: the playlist manager loads it, else expands it from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio23816Test {
    private static final String REMOTE = "http://localhost:8089/audio/recitation_16.wav";
    private static final String MANAGER = "com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.action.";
    private static final String FROM_URI = "com.cyrevik.ayat_alkursi.extra.FROM_URI";
    private static final String RINGTONE = "com.cyrevik.ayat_alkursi.SetRingtoneService.";

    private Application app;
    private StubServer server;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;
    private final List<ActivityController<Audio23816>> screens = new ArrayList<>();

    @Before
    public void bindServices() {
        app = RuntimeEnvironment.getApplication();
        // Static state another test may have left
        AudioCacheService.putCacheMap("Audio23816_cache.dat", null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Audio23816_PlaylistManager.setCurrentPlaylist(null);
        server = StubServer.start(StubServer.DEFAULT_PORT);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = cache.get();
        running.put(AudioCacheService.class.getName(), cache);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    @After
    public void stopServices() {
        // Closed, the screens leave the shared LocalBroadcastManager for the next test.
        for (ActivityController<Audio23816> screen : screens) {
            screen.close();
        }
        audioService.onDestroy();
        cacheService.onDestroy();
        server.stop();
    }

    @Test
    public void showsTheListTheManagerExpanded() {
        Audio23816 screen = launch();
        assertEquals(5, list(screen).getAdapter().getItemCount());
        assertEquals("Ayat al-Kursi", text(row(screen, 0), R.id.row_title));
        assertEquals("Live recitation", text(row(screen, 2), R.id.row_title));
        assertEquals("Recitation (second reader)", text(row(screen, 3), R.id.row_title));
        assertEquals("Recitation (third reader)", text(row(screen, 4), R.id.row_title));
    }

    @Test
    public void refreshExpandsTheListAgain() {
        Audio23816 screen = launch();
        // The remote list has gained a track since.
        server.server.createContext("/playlists/Audio23816.m3u", exchange -> {
            byte[] body = ("#EXTM3U\n#EXTINF:-1,Recitation (second reader)\n" + server.url("/audio/recitation_16a.wav")
                    + "\n#EXTINF:-1,Recitation (fourth reader)\n" + server.url("/audio/recitation_16b.wav") + "\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        manage(nextService(Audio23816_PlaylistManager.class, MANAGER + "EXPAND"));
        assertEquals(5, list(screen).getAdapter().getItemCount());
        assertEquals("Recitation (fourth reader)", text(row(screen, 4), R.id.row_title));

        // Opened again, the screen loads the saved list instead of expanding it.
        Audio23816 again = open();
        manage(nextService(Audio23816_PlaylistManager.class, MANAGER + "LOAD"));
        assertEquals("Recitation (fourth reader)", text(row(again, 4), R.id.row_title));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(intent.toString(), (MANAGER + "EXPAND").equals(intent.getAction()));
        }
    }

    @Test
    public void rowTapPlaysTheTrack() {
        Audio23816 screen = launch();
        row(screen, 1).performClick();
        Intent play = nextService(AudioService.class, audioService.getPlayAction());
        assertEquals(1, play.getIntExtra("com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", -1));
        run(play);

        assertTrue(audioService.isPlaying());
        assertEquals("Recitation", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsPlayPauseSkipSeekAndStop() {
        Audio23816 screen = launch();
        row(screen, 1).performClick();
        run(nextService(AudioService.class, audioService.getPlayAction()));

        screen.findViewById(R.id.pause).performClick();
        run(nextService(AudioService.class, audioService.getPauseAction()));
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        Intent play = nextService(AudioService.class, audioService.getPlayAction());
        assertEquals(1, play.getIntExtra("com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", -1));
        run(play);
        assertTrue(audioService.isPlaying());

        screen.findViewById(R.id.next).performClick();
        run(nextService(AudioService.class, audioService.getNextAction()));
        assertEquals("Live recitation", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        run(nextService(AudioService.class, audioService.getPreviousAction()));
        assertEquals("Recitation", text(screen, R.id.track_title));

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
    public void contextMenuPausesRewindsAndStopsTheCurrentTrack() {
        Audio23816 screen = launch();
        row(screen, 1).performClick();
        run(nextService(AudioService.class, audioService.getPlayAction()));
        // Only the row being played offers pause and stop.
        assertFalse(labels(screen, 0).contains(screen.getString(R.string.pause)));

        choose(screen, 1, R.string.pause);
        run(nextService(AudioService.class, audioService.getPauseAction()));
        assertTrue(audioService.isPaused());

        audioService.seekTo(5000);
        choose(screen, 1, R.string.Audio23816_context_menu_seek_to_start);
        assertEquals(0, audioService.getPosition());

        choose(screen, 1, R.string.stop);
        run(nextService(AudioService.class, audioService.getStopAction()));
        assertTrue(audioService.isStopped());
    }

    @Test
    public void shuffleAndRepeatModesAreSavedAndShownAgain() {
        Audio23816 screen = launch();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        // The shuffle entries are also passed on to the superclass, which leaves them unhandled.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getShuffleMode());

        Audio23816 again = open();
        manage(nextService(Audio23816_PlaylistManager.class, MANAGER + "LOAD"));
        Menu menu = new MenuBuilder(again);
        again.onCreateOptionsMenu(menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub reader");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub album");
        Audio23816 screen = launch();
        choose(screen, 1, R.string.audio_context_menu_track_info);

        Dialog dialog = awaitTrackInfo();
        assertEquals("Recitation", text(dialog, R.id.title_text));
        assertEquals("Stub reader", text(dialog, R.id.artist_text));
        assertEquals("Stub album", text(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
        assertEquals("Recitation to download", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() {
        Audio23816 screen = launch();
        choose(screen, 2, R.string.audio_context_menu_track_info);

        Dialog dialog = awaitTrackInfo();
        assertTrue(text(dialog, R.id.title_text).startsWith("Live recitation"));
        assertTrue(text(dialog, R.id.title_text).endsWith("Stub tone, 400 Hz"));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void aStreamWhoseServerWasNotThereIsNotAskedAgain() {
        Audio23816 screen = launch();
        server.stop();
        choose(screen, 2, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitTrackInfo();
        assertEquals("Live recitation", text(dialog, R.id.title_text));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        server = StubServer.start(StubServer.DEFAULT_PORT);
        choose(screen, 2, R.string.audio_context_menu_track_info);
        dialog = awaitTrackInfo();
        assertEquals("Live recitation", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void sharesTheListeningToText() {
        Audio23816 screen = launch();
        choose(screen, 1, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Recitation " + REMOTE, send.getStringExtra(Intent.EXTRA_TEXT));

        // Nothing chosen yet: the options menu shares the app name.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to " + screen.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsRingtoneNotificationSoundAndAlarmAfterThePermissionFlow() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio23816 screen = launch();
        int[] labels = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < labels.length; i++) {
            choose(screen, 0, labels[i]);
            if (i == 0) {
                // Granted once, the permission is not asked for again.
                grantStorage(screen);
            }

            Intent set = nextService(SetRingtoneService.class, null);
            AudioItem item = set.getParcelableExtra(RINGTONE + "AUDIO_ITEM");
            assertEquals("ayat_alkursi_1.wav", item.uri);
            assertEquals("audio", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
            assertEquals(types[i], set.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        }
    }

    @Test
    public void asksForTheSettingsPermissionFirstWhenItIsMissing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio23816 screen = launch();
        choose(screen, 1, R.string.audio_context_menu_ringtone);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), text(confirm, android.R.id.message));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        grantStorage(screen);
        Intent set = nextService(SetRingtoneService.class, null);
        assertEquals(REMOTE, ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).uri);
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio23816 screen = launch();
        choose(screen, 2, R.string.audio_context_menu_alarm_sound);
        grantStorage(screen);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()));
        }
    }

    @Test
    public void downloadsPlaysFromAndDeletesTheCache() {
        Audio23816 screen = launch();
        // A live stream offers no download.
        assertFalse(labels(screen, 2).contains(screen.getString(R.string.Audio23816_context_menu_download)));

        choose(screen, 1, R.string.Audio23816_context_menu_download);
        runUntil(() -> cacheService.isDownloaded(REMOTE));
        assertTrue(new File(cacheService.getPath(REMOTE)).exists());

        List<String> labels = labels(screen, 1);
        assertFalse(labels.contains(screen.getString(R.string.Audio23816_context_menu_download)));
        choose(screen, 1, R.string.Audio23816_context_menu_play_downloaded);
        run(nextService(AudioService.class, audioService.getPlayAction()));
        assertTrue(audioService.isPlaying());
        assertFalse(audioService.isStreaming());

        choose(screen, 1, R.string.stop);
        run(nextService(AudioService.class, audioService.getStopAction()));
        String path = cacheService.getPath(REMOTE);
        choose(screen, 1, R.string.Audio23816_context_menu_delete_download);
        runUntil(() -> !cacheService.isDownloaded(REMOTE));
        assertFalse(new File(path).exists());
        assertTrue(labels(screen, 1).contains(screen.getString(R.string.Audio23816_context_menu_download)));
    }

    @Test
    public void downloadAndPlayAsksTheServiceToPlayTheRowWhenDoneAndCanBeCancelled() {
        Audio23816 screen = launch();
        choose(screen, 3, R.string.Audio23816_context_menu_download_and_play);

        Intent request = nextService(FileDownloader.class, null);
        assertEquals("http://localhost:8089/audio/recitation_16a.wav", request.getStringExtra(FROM_URI));
        PendingIntent autoplay = request.getParcelableExtra("com.cyrevik.ayat_alkursi.extra.AUTOPLAY_INTENT");
        Intent play = shadowOf(autoplay).getSavedIntent();
        assertEquals(audioService.getPlayAction(), play.getAction());
        assertEquals(3, play.getIntExtra("com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", -1));
        assertEquals(Audio23816.class.getName(), play.getStringExtra("com.cyrevik.ayat_alkursi.extra.PLAYLIST_ID"));
        assertEquals(Audio23816_PlaylistManager.getActionPrefix(),
                play.getStringExtra("com.cyrevik.ayat_alkursi.extra.PLAYLIST_MANAGER_PREFIX"));

        choose(screen, 3, R.string.Audio23816_context_menu_cancel_download);
        Intent cancel = nextService(FileDownloader.class, "com.cyrevik.ayat_alkursi.FileDownloader.action.CANCEL");
        assertEquals("http://localhost:8089/audio/recitation_16a.wav", cancel.getStringExtra(FROM_URI));
    }

    @Test
    public void theCacheCheckDropsAKeptCopyWhoseFileIsGone() throws Exception {
        ActivityController<Audio23816> controller = controller();
        manage(nextService(Audio23816_PlaylistManager.class, MANAGER + "LOAD"));
        manage(nextService(Audio23816_PlaylistManager.class, MANAGER + "EXPAND"));
        cacheService.setDownloaded(REMOTE, true);

        // The check runs each time the screen connects to the cache.
        controller.pause().stop().restart().start().resume();
        runUntil(() -> !cacheService.isDownloaded(REMOTE));
    }

    // ---- helpers ----

    /** Opens the screen from the launcher's intent and lets the manager load, else expand, its list. */
    private Audio23816 launch() {
        Audio23816 screen = open();
        manage(nextService(Audio23816_PlaylistManager.class, MANAGER + "LOAD"));
        manage(nextService(Audio23816_PlaylistManager.class, MANAGER + "EXPAND"));
        return screen;
    }

    private Audio23816 open() {
        return controller().get();
    }

    private ActivityController<Audio23816> controller() {
        ActivityController<Audio23816> controller =
                Robolectric.buildActivity(Audio23816.class, new Intent(app, Audio23816.class)).setup();
        screens.add(controller);
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    /** Runs a playlist manager request on this thread, then delivers its broadcasts. */
    private void manage(Intent intent) {
        Audio23816_PlaylistManager manager = Robolectric.buildService(Audio23816_PlaylistManager.class).create().get();
        manager.onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();
    }

    /** Hands a screen's intent to the audio service, as the system would, and lets its work run. */
    private void run(Intent intent) {
        audioService.onStartCommand(intent, 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    /** Sets whether this app may write system settings. */
    private void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** Grants the storage permission the screen asked for. */
    private static void grantStorage(Audio23816 screen) {
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", asked[0]);
        shadowOf(screen).grantPermissions(asked);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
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

    /** Runs the started cache services and main-thread work until the condition holds. */
    private void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                String name = next.getComponent().getClassName();
                // Robolectric lists the screens' binds too: those have no action.
                if (next.getAction() == null && name.equals(AudioCacheService.class.getName())
                        || !name.startsWith(AudioCacheService.class.getName().replace("Service", ""))
                        && !name.equals(FileDownloader.class.getName())) {
                    continue;
                }
                ServiceController<? extends Service> controller = running.get(name);
                if (controller == null) {
                    try {
                        controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    running.put(name, controller);
                }
                controller.withIntent(next).startCommand(0, ++startId);
            }
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        }
        fail("timed out");
    }

    private static RecyclerView list(Audio23816 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static View row(Audio23816 screen, int position) {
        RecyclerView.ViewHolder holder = list(screen).findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Audio23816 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The row's context menu, built the way a long press builds it. */
    private static Menu contextMenu(Audio23816 screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    private static List<String> labels(Audio23816 screen, int position) {
        Menu menu = contextMenu(screen, position);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            labels.add(menu.getItem(i).getTitle().toString());
        }
        return labels;
    }

    private static void choose(Audio23816 screen, int position, int labelRes) {
        Menu menu = contextMenu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (screen.getString(labelRes).equals(item.getTitle().toString())) {
                assertTrue(screen.onContextItemSelected(item));
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        fail("no context-menu entry " + screen.getString(labelRes) + " on row " + position + ": " + labels(screen, position));
    }

    /** Waits for the lookup's worker thread, then for the track-info dialog. */
    private static Dialog awaitTrackInfo() {
        for (int i = 0; i < 400; i++) {
            shadowOf(getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            sleep();
        }
        fail("no track-info dialog");
        return null;
    }

    private static void sleep() {
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}

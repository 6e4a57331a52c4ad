package com.cyrevik.ayat_alkursi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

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
import org.robolectric.shadows.util.DataSource;

import stub.StubServer;

/** The Lessons screen (Audio23818), opened as the launcher opens it, with its services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio23818Test {
    private static final String REMOTE = "http://localhost:8089/audio/recitation_18.wav";
    private static final String FROM_URI = "com.cyrevik.ayat_alkursi.extra.FROM_URI";

    private Application app;
    private AudioService audioService;
    private AudioCacheService cacheService;

    @Before
    public void bindServices() {
        app = RuntimeEnvironment.getApplication();
        // The cache maps are static: drop the one an earlier test left behind.
        AudioCacheService.putCacheMap("Audio23818_cache.dat", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // names an asset's descriptor without reflecting into java.io (closed on JDK 17)
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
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
        Audio23818 screen = launch();
        assertEquals(3, list(screen).getAdapter().getItemCount());
        assertEquals("First lesson", text(row(screen, 0), R.id.row_title));
        assertEquals("Second lesson", text(row(screen, 1), R.id.row_title));
        assertEquals("Live lesson", text(row(screen, 2), R.id.row_title));
    }

    @Test
    public void rowTapPlaysTheTrack() {
        Audio23818 screen = launch();
        row(screen, 0).performClick();
        Intent play = nextService(AudioService.class, audioService.getPlayAction());
        assertEquals(0, play.getIntExtra("com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", -1));
        run(play);

        assertTrue(audioService.isPlaying());
        assertEquals("First lesson", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsPauseSkipSeekAndStop() {
        Audio23818 screen = launch();
        screen.findViewById(R.id.play).performClick();
        run(nextService(AudioService.class, audioService.getPlayAction()));

        screen.findViewById(R.id.pause).performClick();
        run(nextService(AudioService.class, audioService.getPauseAction()));
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.next).performClick();
        run(nextService(AudioService.class, audioService.getNextAction()));
        assertEquals("Second lesson", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        run(nextService(AudioService.class, audioService.getPreviousAction()));
        assertEquals("First lesson", text(screen, R.id.track_title));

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
        Audio23818 screen = launch();
        row(screen, 1).performClick();
        run(nextService(AudioService.class, audioService.getPlayAction()));
        assertFalse(labels(screen, 0).contains(screen.getString(R.string.pause)));

        choose(screen, 1, R.string.pause);
        run(nextService(AudioService.class, audioService.getPauseAction()));
        assertTrue(audioService.isPaused());

        audioService.seekTo(5000);
        choose(screen, 1, R.string.Audio23818_context_menu_seek_to_start);
        assertEquals(0, audioService.getPosition());

        choose(screen, 1, R.string.stop);
        run(nextService(AudioService.class, audioService.getStopAction()));
        assertTrue(audioService.isStopped());
    }

    @Test
    public void shuffleAndRepeatModesAreSavedAndShownAgain() {
        Audio23818 screen = launch();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());

        Audio23818 again = launch();
        Menu menu = new MenuBuilder(again);
        again.onCreateOptionsMenu(menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // A plain list has nothing to refresh.
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub teacher");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Audio23818 screen = launch();
        choose(screen, 1, R.string.audio_context_menu_track_info);

        Dialog dialog = awaitTrackInfo();
        assertEquals("Second lesson", text(dialog, R.id.title_text));
        assertEquals("Stub teacher", text(dialog, R.id.artist_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("Lesson to download", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() {
        StubServer server = StubServer.start(8089);
        try {
            Audio23818 screen = launch();
            choose(screen, 2, R.string.audio_context_menu_track_info);

            Dialog dialog = awaitTrackInfo();
            assertTrue(text(dialog, R.id.title_text).startsWith("Live lesson"));
            assertTrue(text(dialog, R.id.title_text).endsWith("Stub tone, 400 Hz"));
            String status = text(dialog, R.id.shoutcast_text);
            assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
            assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 64)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aStreamWhoseServerWasNotThereIsNotAskedAgain() {
        Audio23818 screen = launch();
        choose(screen, 2, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitTrackInfo();
        assertEquals("Live lesson", text(dialog, R.id.title_text));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        StubServer server = StubServer.start(8089);
        try {
            choose(screen, 2, R.string.audio_context_menu_track_info);
            dialog = awaitTrackInfo();
            assertEquals("Live lesson", text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    public void sharesTheListeningToText() {
        Audio23818 screen = launch();
        choose(screen, 1, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Second lesson " + REMOTE, send.getStringExtra(Intent.EXTRA_TEXT));

        // Nothing chosen yet: the options menu shares the app name.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to " + screen.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsAnAlarmSoundAfterThePermissionFlow() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio23818 screen = launch();
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);

        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", asked[0]);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});

        Intent set = nextService(SetRingtoneService.class, null);
        AudioItem item = set.getParcelableExtra("com.cyrevik.ayat_alkursi.SetRingtoneService.AUDIO_ITEM");
        assertEquals("ayat_alkursi_2.wav", item.uri);
        assertEquals("audio", set.getStringExtra("com.cyrevik.ayat_alkursi.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_ALARM,
                set.getIntExtra("com.cyrevik.ayat_alkursi.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void contextMenuDownloadsAndCancels() {
        Audio23818 screen = launch();
        String download = screen.getString(R.string.Audio23818_context_menu_download);
        assertFalse(labels(screen, 2).contains(download));

        choose(screen, 1, R.string.Audio23818_context_menu_download);
        Intent request = nextService(FileDownloader.class, null);
        assertEquals(REMOTE, request.getStringExtra(FROM_URI));

        assertFalse(labels(screen, 1).contains(download));
        choose(screen, 1, R.string.Audio23818_context_menu_cancel_download);
        Intent cancel = nextService(FileDownloader.class, "com.cyrevik.ayat_alkursi.FileDownloader.action.CANCEL");
        assertEquals(REMOTE, cancel.getStringExtra(FROM_URI));
    }

    @Test
    public void downloadAndPlayAsksTheServiceToPlayTheRowWhenDone() {
        Audio23818 screen = launch();
        choose(screen, 1, R.string.Audio23818_context_menu_download_and_play);

        Intent request = nextService(FileDownloader.class, null);
        assertEquals(REMOTE, request.getStringExtra(FROM_URI));
        assertTrue(request.getBooleanExtra("com.cyrevik.ayat_alkursi.extra.AUTOPLAY", false));
        PendingIntent autoplay = request.getParcelableExtra("com.cyrevik.ayat_alkursi.extra.AUTOPLAY_INTENT");
        Intent play = shadowOf(autoplay).getSavedIntent();
        assertEquals(audioService.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra("com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", -1));
        assertEquals(Audio23818.class.getName(), play.getStringExtra("com.cyrevik.ayat_alkursi.extra.PLAYLIST_ID"));
    }

    @Test
    public void audio23817ShowsAStreamsStatusThroughItsHelpers() {
        StubServer server = StubServer.start(8089);
        try {
            Audio23817 screen = Robolectric.buildActivity(Audio23817.class).setup().get();
            screen.pendingTrackItem = new AudioItem("Live", "A stream", "http://localhost:8089/stream",
                    AudioItem.TrackType.STREAM);
            screen.showDialog(3);

            Dialog dialog = awaitTrackInfo();
            assertTrue(text(dialog, R.id.title_text).endsWith("Stub tone, 400 Hz"));
            assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
            assertEquals("A stream", text(dialog, R.id.description_text));
        } finally {
            server.stop();
        }
    }

    // ---- helpers ----

    private Audio23818 launch() {
        Audio23818 screen = Robolectric.buildActivity(Audio23818.class, new Intent(app, Audio23818.class))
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

    private static RecyclerView list(Audio23818 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static View row(Audio23818 screen, int position) {
        RecyclerView.ViewHolder holder = list(screen).findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Audio23818 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The row's context menu, built the way a long press builds it. */
    private static Menu contextMenu(Audio23818 screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    private static List<String> labels(Audio23818 screen, int position) {
        Menu menu = contextMenu(screen, position);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            labels.add(menu.getItem(i).getTitle().toString());
        }
        return labels;
    }

    private static void choose(Audio23818 screen, int position, int labelRes) {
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

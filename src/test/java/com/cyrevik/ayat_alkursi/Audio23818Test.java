/*
 * Drives the Lessons screen (Audio23818), whose list is fixed at three tracks, the third a live
 * stream, through AudioService playback, track info, sharing, alarm sounds and FileDownloader
 * requests. Each test runs the queued service intents itself before asserting. It also covers a
 * player that fails to prepare, and download-and-play while another screen's playlist is loaded.
 * The last test builds Audio23817 directly to check its stream status dialog.
 */
package com.cyrevik.ayat_alkursi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The Lessons screen (Audio23818), opened as the launcher opens it, with its services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio23818Test extends ScreenTestSupport<Audio23818> {
    /**
     * The URL of row 1, "Second lesson".
     */
    private static final String REMOTE = "http://localhost:8089/audio/recitation_18.wav";

    /**
     * false: this screen's list is not expanded by a manager, and its menu has no refresh item.
     */
    public Audio23818Test() {
        super(Audio23818.class, false);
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
        assertRowTapPlays(launch(), 0, "First lesson");
    }

    /**
     * With no row tapped, play starts row 0. So skipping forward gives "Second lesson" and
     * skipping back gives "First lesson".
     */
    @Test
    public void controlsPauseSkipSeekAndStop() {
        Audio23818 screen = launch();
        screen.findViewById(R.id.play).performClick();
        run(nextService(AudioService.class, audioService.getPlayAction()));

        assertPauses(screen);
        assertSkips(screen, "Second lesson", "First lesson");
        assertSeeksAndStops(screen);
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

    /**
     * Every source is given a 60000 ms duration, and -1 as the existing note says keeps it from
     * preparing. The create listener stores the player's shadow in a one-slot array, because the
     * lambda cannot assign a local variable. The error is raised while the service is Preparing.
     * After the main looper idles, the service must be stopped, the title line must read "Unable
     * to play" with the track name, and no notification may remain.
     */
    @Test
    public void aTrackThePlayerCannotPrepareLeavesItsErrorInTheTitleLine() {
        // never prepares; the player reports an error instead
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, -1));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        Audio23818 screen = launch();
        row(screen, 1).performClick();
        run(nextService(AudioService.class, audioService.getPlayAction()));
        assertEquals(AudioService.PlaybackState.Preparing, audioService.getState());

        player[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(getMainLooper()).idle();
        assertTrue(audioService.isStopped());
        assertEquals("Unable to play Second lesson", text(screen, R.id.track_title));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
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

        // launch() opens a fresh screen, and its menu must show the modes set above. SHUFFLE is
        // shown as shuffle_mode_on.
        Menu menu = optionsMenu(launch());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // A plain list has nothing to refresh.
        assertNull(menu.findItem(R.id.refresh));
    }

    /**
     * Artist and year tags are given for REMOTE, but no album, so the album line is expected gone.
     */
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
        Dialog dialog = assertStreamInfo(launch(), "Live lesson");
        assertTrue(text(dialog, R.id.title_text).endsWith("Stub tone, 400 Hz"));
    }

    @Test
    public void aStreamWhoseServerWasNotThereIsNotAskedAgain() {
        assertStreamNotAskedAgain(launch(), "Live lesson");
    }

    @Test
    public void sharesTheListeningToText() {
        assertShares(launch(), "Listening to Second lesson " + REMOTE);
    }

    /**
     * Row 0's bundled file is set as the alarm sound once storage is granted.
     */
    @Test
    public void setsAnAlarmSoundAfterThePermissionFlow() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio23818 screen = launch();
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        grantStorage(screen);
        assertSetsSound("ayat_alkursi_2.wav", RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void contextMenuDownloadsAndCancels() {
        assertDownloadsAndCancels(launch(), REMOTE, R.string.Audio23818_context_menu_download,
                R.string.Audio23818_context_menu_cancel_download);
    }

    /**
     * The request to FileDownloader must carry row 1's URL and the AUTOPLAY flag. The play intent
     * is expected to point at row 1 of this screen's playlist.
     */
    @Test
    public void downloadAndPlayAsksTheServiceToPlayTheRowWhenDone() {
        Audio23818 screen = launch();
        choose(screen, 1, R.string.Audio23818_context_menu_download_and_play);

        Intent request = nextService(FileDownloader.class, null);
        assertEquals(REMOTE, request.getStringExtra(FROM_URI));
        assertTrue(request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        Intent play = assertAutoplay(request, 1);
        assertEquals(Audio23818.class.getName(), play.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void downloadAndPlayPlaysTheRowWhileAnotherScreensListIsInThePlayer() {
        // Loads Audio23820's tracks into the service under that class name, so the player holds
        // another screen's list when download-and-play is chosen.
        Playlist.PlaylistBuilder radio = new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Audio23820_track_files,
                R.array.Audio23820_track_titles, R.array.Audio23820_track_descriptions, R.array.Audio23820_track_types);
        radio.id = Audio23820.class.getName();
        audioService.setPlaylist(radio.build());
        Audio23818 screen = launch();
        choose(screen, 1, R.string.Audio23818_context_menu_download_and_play);

        // the system's part: the screen's manager requests, then the autoplay PLAY once downloaded
        List<Intent> started = new ArrayList<>();
        // started is passed to runUntil, and the stop condition reads its last entry, so the loop
        // ends once the last intent seen is the player's play action.
        runUntil(started, () -> audioService.getPlayAction().equals(started.isEmpty() ? null
                : started.get(started.size() - 1).getAction()));
        // Intents whose action starts with the manager prefix are handed to manage() in the order
        // they were started, before the final play is run.
        for (Intent intent : started) {
            if (intent.getAction() != null && intent.getAction().startsWith(managerAction(""))) {
                manage(intent);
            }
        }
        run(started.get(started.size() - 1));
        manage("LOAD");

        // The play must switch the service to this screen's list and play row 1 from the
        // downloaded file, not stream it.
        assertTrue(audioService.isPlaying());
        assertFalse(audioService.isStreaming());
        assertEquals("Second lesson", audioService.getCurrentItem().title);
        assertEquals(Audio23818.class.getName(), audioService.getPlaylist().id);
    }

    @Test
    public void audio23817ShowsAStreamsStatusThroughItsHelpers() {
        // Audio23817 is set up directly, and its pending item is assigned by the test instead of
        // through a context menu. The dialog must show the station name, an online status line and
        // the item's description.
        Audio23817 screen = Robolectric.buildActivity(Audio23817.class).setup().get();
        screen.pendingTrackItem = new AudioItem("Live", "A stream", "http://localhost:8089/stream",
                AudioItem.TrackType.STREAM);
        screen.showDialog(3);

        Dialog dialog = awaitTrackInfo();
        assertTrue(text(dialog, R.id.title_text).endsWith("Stub tone, 400 Hz"));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals("A stream", text(dialog, R.id.description_text));
    }
}

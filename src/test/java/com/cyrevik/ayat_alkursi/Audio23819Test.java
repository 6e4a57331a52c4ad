/*
 * Drives the Audio23819 screen: fixed rows 0 to 2 (row 2 a stream at STREAM) followed by the
 * remote m3u entries. It covers refresh, playback controls, saved modes, track info, an
 * unreachable stream server, alarm sounds, and downloads kept in the screen's cache. Each test
 * runs the queued service and manager intents itself before asserting.
 */
package com.cyrevik.ayat_alkursi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import stub.StubServer;

/**
 * The Audio23819 screen, opened as the launcher opens it, with its services bound. Its list is
 * expandable: the playlist manager loads it, else expands it from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio23819Test extends ScreenTestSupport<Audio23819> {
    /**
     * The URL of row 1, "Evening supplication".
     */
    private static final String REMOTE = "http://localhost:8089/audio/recitation_19.wav";
    private static final String STREAM = "http://localhost:8089/stream";

    public Audio23819Test() {
        super(Audio23819.class, true);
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

    /**
     * The new list holds three entries, so the count grows from 5 to 6 and row 5 is "Dawn
     * supplication". A reopened screen then shows all 6 rows after LOAD, without any EXPAND.
     */
    @Test
    public void refreshExpandsTheListAgain() {
        Audio23819 screen = launch();
        // The remote list has gained a track since.
        serve("/playlists/Audio23819.m3u", "#EXTM3U\n#EXTINF:-1,Night supplication\n" + server.url("/audio/recitation_19a.wav")
                + "\n#EXTINF:-1,Travel supplication\n" + server.url("/audio/recitation_19b.wav")
                + "\n#EXTINF:-1,Dawn supplication\n" + server.url("/audio/recitation_19.wav") + "\n");
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        manage("EXPAND");
        assertEquals(6, list(screen).getAdapter().getItemCount());
        assertEquals("Dawn supplication", text(row(screen, 5), R.id.row_title));

        // Opened again, the screen loads the saved list instead of expanding it.
        Audio23819 again = open();
        manage("LOAD");
        assertEquals(6, list(again).getAdapter().getItemCount());
        assertNotStarted(null, managerAction("EXPAND"));
    }

    @Test
    public void rowTapPlaysTheTrack() {
        assertRowTapPlays(launch(), 1, "Evening supplication");
    }

    /**
     * After a pause, the play button resumes. Skipping then goes to row 2 "Live supplications" and
     * back to row 1.
     */
    @Test
    public void controlsPauseResumeSkipSeekAndStop() {
        Audio23819 screen = launch();
        row(screen, 1).performClick();
        run(nextService(AudioService.class, audioService.getPlayAction()));

        assertPauses(screen);
        screen.findViewById(R.id.play).performClick();
        run(nextService(AudioService.class, audioService.getPlayAction()));
        assertTrue(audioService.isPlaying());

        assertSkips(screen, "Live supplications", "Evening supplication");
        assertSeeksAndStops(screen);
    }

    /**
     * The menu changes repeat to all tracks but leaves shuffle on, so the reopened screen shows
     * shuffle_mode_on checked.
     */
    @Test
    public void shuffleAndRepeatModesAreSavedAndShownAgain() {
        Audio23819 screen = launch();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());

        Menu menu = optionsMenu(open());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    /**
     * Only the artist tag is given, so the album line is expected gone.
     */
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
    public void trackInfoOfABundledFileIsShownWhenTheScreenIsRecreatedBeforeItsListLoads() {
        assertBundledTrackInfoSurvivesRecreation("Morning supplication");
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() {
        assertStreamInfo(launch(), "Live supplications");
    }

    /**
     * With the server stopped, the stream's dialog shows only its title, and the screen records
     * STREAM as lastBadUrl. After the server starts again on the default port, the status line
     * stays gone, because the recorded URL is not asked again.
     */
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
        assertShares(launch(), "Listening to Evening supplication " + REMOTE);
    }

    @Test
    public void setsAnAlarmAfterThePermissionFlow() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio23819 screen = launch();
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        grantStorage(screen);
        assertSetsSound("ayat_alkursi_3.wav", RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void contextMenuDownloadsAndCancels() {
        assertDownloadsAndCancels(launch(), REMOTE, R.string.Audio23819_context_menu_download,
                R.string.Audio23819_context_menu_cancel_download);
    }

    /**
     * Row 3 is the first remote entry. The play intent for autoplay must carry this screen's
     * manager action prefix.
     */
    @Test
    public void downloadAndPlayAsksTheServiceToPlayTheRowWhenDone() {
        Audio23819 screen = launch();
        choose(screen, 3, R.string.Audio23819_context_menu_download_and_play);

        Intent request = nextService(FileDownloader.class, null);
        assertEquals("http://localhost:8089/audio/recitation_19a.wav", request.getStringExtra(FROM_URI));
        assertTrue(request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        Intent play = assertAutoplay(request, 3);
        assertEquals(Audio23819_PlaylistManager.getActionPrefix(), play.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"));
    }

    /**
     * Creates a kept copy by hand: the cache map is given a file name and a downloaded flag for
     * REMOTE, and an empty file is made at its path. The menu must then offer play-downloaded and
     * not download, and the delete must clear both the flag and the file.
     */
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
        waitUntil(() -> !cacheService.isDownloaded(REMOTE));
        assertFalse(cacheService.isDownloaded(REMOTE));
        assertFalse(file.exists());
    }

    /**
     * Marks REMOTE as downloaded with no file behind it. The pause, stop, restart and resume cycle
     * makes the screen connect to the cache again, so its check drops the record.
     */
    @Test
    public void theCacheCheckDropsAKeptCopyWhoseFileIsGone() throws Exception {
        ActivityController<Audio23819> controller = controller();
        manage("LOAD");
        manage("EXPAND");
        cacheService.setDownloaded(REMOTE, true);

        // The check runs each time the screen connects to the cache.
        controller.pause().stop().restart().resume();
        waitUntil(() -> !cacheService.isDownloaded(REMOTE));
        assertFalse(cacheService.isDownloaded(REMOTE));
    }
}

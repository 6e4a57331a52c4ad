/*
 * Drives the Audio23816 screen end to end: listing its tracks, playing and controlling them
 * through AudioService, showing track info, sharing, setting system sounds, and downloading
 * through the cache. Each test starts with launch() or open() and then pushes the queued service
 * intents through nextService and run(), or through manage() for playlist manager actions, before
 * it asserts. So a step only takes effect once its intent has been run. The screen's list has
 * fixed rows 0 to 2 (row 2 a live stream), followed by the entries read from the remote m3u.
 */
package com.cyrevik.ayat_alkursi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio23816 screen, opened as the launcher opens it, with its services bound. Its list is
 * expandable: the playlist manager loads it, else expands it from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio23816Test extends ScreenTestSupport<Audio23816> {
    /**
     * The URL of row 1, "Recitation", a plain remote file that tests use for tags, sharing,
     * setting sounds and caching.
     */
    private static final String REMOTE = "http://localhost:8089/audio/recitation_16.wav";

    /**
     * The second argument is true here and in Audio23819Test, whose lists can be refreshed.
     * Audio23818Test passes false, and its menu has no refresh item.
     */
    public Audio23816Test() {
        super(Audio23816.class, true);
    }

    /**
     * Runs before every test, so each launch starts without a current playlist held by the
     * manager's static field.
     */
    @Before
    public void forgetTheManagersList() {
        // Static state another test may have left
        Audio23816_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Rows 3 and 4 are the two entries of the remote list, after the three fixed rows.
     */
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
        // The new m3u replaces the served list with two entries, so the count stays 5 while row 4
        // changes from third reader to fourth reader.
        Audio23816 screen = launch();
        // The remote list has gained a track since.
        serve("/playlists/Audio23816.m3u", "#EXTM3U\n#EXTINF:-1,Recitation (second reader)\n" + server.url("/audio/recitation_16a.wav")
                + "\n#EXTINF:-1,Recitation (fourth reader)\n" + server.url("/audio/recitation_16b.wav") + "\n");
        // clickMenuItem returns true only if the screen handled the item, so this also proves the
        // refresh entry exists.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // The rows are only checked after the manager's EXPAND action has been run.
        manage("EXPAND");
        assertEquals(5, list(screen).getAdapter().getItemCount());
        assertEquals("Recitation (fourth reader)", text(row(screen, 4), R.id.row_title));

        // Opened again, the screen loads the saved list instead of expanding it.
        Audio23816 again = open();
        manage("LOAD");
        assertEquals("Recitation (fourth reader)", text(row(again, 4), R.id.row_title));
        // The second screen started no EXPAND intent, so its rows came from the saved list.
        assertNotStarted(null, managerAction("EXPAND"));
    }

    @Test
    public void rowTapPlaysTheTrack() {
        assertRowTapPlays(launch(), 1, "Recitation");
    }

    /**
     * Row 1 is played first, so the play button's resume intent must carry track index 1. The skip
     * checks then expect row 2 "Live recitation" next and row 1 "Recitation" back again.
     */
    @Test
    public void controlsPlayPauseSkipSeekAndStop() {
        Audio23816 screen = launch();
        row(screen, 1).performClick();
        run(nextService(AudioService.class, audioService.getPlayAction()));

        assertPauses(screen);
        screen.findViewById(R.id.play).performClick();
        Intent play = nextService(AudioService.class, audioService.getPlayAction());
        assertEquals(1, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        run(play);
        assertTrue(audioService.isPlaying());

        assertSkips(screen, "Live recitation", "Recitation");
        assertSeeksAndStops(screen);
    }

    @Test
    public void contextMenuPausesRewindsAndStopsTheCurrentTrack() {
        // The current track is row 1, and the labels of row 0 must not offer pause.
        Audio23816 screen = launch();
        row(screen, 1).performClick();
        run(nextService(AudioService.class, audioService.getPlayAction()));
        // Only the row being played offers pause and stop.
        assertFalse(labels(screen, 0).contains(screen.getString(R.string.pause)));

        choose(screen, 1, R.string.pause);
        run(nextService(AudioService.class, audioService.getPauseAction()));
        assertTrue(audioService.isPaused());

        // No service intent is run between choosing seek-to-start and reading the position, so the
        // rewind is expected to reach the service at once: 5000 becomes 0.
        audioService.seekTo(5000);
        choose(screen, 1, R.string.Audio23816_context_menu_seek_to_start);
        assertEquals(0, audioService.getPosition());

        choose(screen, 1, R.string.stop);
        run(nextService(AudioService.class, audioService.getStopAction()));
        assertTrue(audioService.isStopped());
    }

    /**
     * One tap on each indicator moves shuffle to SHUFFLE and repeat to ONE_TRACK. The menu then
     * sets shuffle off and repeat to all tracks, and a new screen must show both as checked after
     * LOAD.
     */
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
        manage("LOAD");
        Menu menu = optionsMenu(again);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    /**
     * Only artist and album tags are added for REMOTE. The absent year tag is expected to leave
     * the year line gone, while the description comes from the list rather than from the file.
     */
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
    public void trackInfoOfABundledFileIsShownWhenTheScreenIsRecreatedBeforeItsListLoads() {
        assertBundledTrackInfoSurvivesRecreation("Ayat al-Kursi");
    }

    /**
     * The dialog's title for row 2 ends with the station name that the test server reports.
     */
    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() {
        Dialog dialog = assertStreamInfo(launch(), "Live recitation");
        assertTrue(text(dialog, R.id.title_text).endsWith("Stub tone, 400 Hz"));
    }

    @Test
    public void aStreamWhoseServerWasNotThereIsNotAskedAgain() {
        assertStreamNotAskedAgain(launch(), "Live recitation");
    }

    /**
     * The shared text is "Listening to ", the title, a space, then the track's URL.
     */
    @Test
    public void sharesTheListeningToText() {
        assertShares(launch(), "Listening to Recitation " + REMOTE);
    }

    /**
     * The three labels and sound types are paired by index, and each one sets row 0's bundled
     * file. The storage grant is only given in the first pass, so passes two and three pass only
     * if the permission is not asked for again.
     */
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
            assertSetsSound("ayat_alkursi_1.wav", types[i]);
        }
    }

    /**
     * With writing settings denied, the confirm dialog comes first. Its positive button opens the
     * system settings screen for a result, and only after that result, with the mode now allowed,
     * does the storage grant lead on to SetRingtoneService with row 1's item.
     */
    @Test
    public void asksForTheSettingsPermissionFirstWhenItIsMissing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio23816 screen = launch();
        choose(screen, 1, R.string.audio_context_menu_ringtone);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), text(confirm, android.R.id.message));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's work finish before the started activity is read.
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        grantStorage(screen);
        Intent set = nextService(SetRingtoneService.class, null);
        assertEquals(REMOTE, ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).uri);
    }

    /**
     * Row 2 is the live stream. After the grant, the toast names the sound type, and no
     * SetRingtoneService intent is started.
     */
    @Test
    public void aLiveStreamIsNotSetAsASound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio23816 screen = launch();
        choose(screen, 2, R.string.audio_context_menu_alarm_sound);
        grantStorage(screen);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNotStarted(SetRingtoneService.class, null);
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
        // The path is read while the copy is still recorded, so the file can be checked after the
        // delete.
        String path = cacheService.getPath(REMOTE);
        choose(screen, 1, R.string.Audio23816_context_menu_delete_download);
        runUntil(() -> !cacheService.isDownloaded(REMOTE));
        assertFalse(new File(path).exists());
        assertTrue(labels(screen, 1).contains(screen.getString(R.string.Audio23816_context_menu_download)));
    }

    /**
     * Row 3 is the first remote entry. Its URL goes to FileDownloader, and the play intent built
     * for autoplay must name this screen's class and its manager's action prefix. The cancel entry
     * then sends FileDownloader's CANCEL action with the same URL.
     */
    @Test
    public void downloadAndPlayAsksTheServiceToPlayTheRowWhenDoneAndCanBeCancelled() {
        Audio23816 screen = launch();
        choose(screen, 3, R.string.Audio23816_context_menu_download_and_play);

        Intent request = nextService(FileDownloader.class, null);
        assertEquals("http://localhost:8089/audio/recitation_16a.wav", request.getStringExtra(FROM_URI));
        Intent play = assertAutoplay(request, 3);
        assertEquals(Audio23816.class.getName(), play.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(Audio23816_PlaylistManager.getActionPrefix(), play.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"));

        choose(screen, 3, R.string.Audio23816_context_menu_cancel_download);
        Intent cancel = nextService(FileDownloader.class, "com.cyrevik.ayat_alkursi.FileDownloader.action.CANCEL");
        assertEquals("http://localhost:8089/audio/recitation_16a.wav", cancel.getStringExtra(FROM_URI));
    }

    /**
     * Marks REMOTE as downloaded with no file behind it, then takes the screen through stop and
     * restart, so that it connects to the cache again and the record is dropped.
     */
    @Test
    public void theCacheCheckDropsAKeptCopyWhoseFileIsGone() throws Exception {
        // controller() is used instead of launch(), so the LOAD and then EXPAND manager actions
        // are run here by hand.
        ActivityController<Audio23816> controller = controller();
        manage("LOAD");
        manage("EXPAND");
        cacheService.setDownloaded(REMOTE, true);

        // The check runs each time the screen connects to the cache.
        controller.pause().stop().restart().start().resume();
        runUntil(() -> !cacheService.isDownloaded(REMOTE));
    }

    /** Sets whether this app may write system settings. */
    private void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }
}

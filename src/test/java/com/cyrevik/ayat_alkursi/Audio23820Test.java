/*
 * Launches the Radio screen through ScreenTestSupport and drives it as a user would, checking what
 * it shows and what it sends to its bound AudioService and AudioCacheService. Each test starts
 * from launch(), then acts on rows by index. Actions go through the row tap, the options menu or
 * the context menu. Results are read back from the views, from the services' getters, or from the
 * next service start that nextService() takes. Row 0 holds the bundled ASSET, row 1 the remote
 * REMOTE file and row 2 the live stream. The downloader is never run: its replies are sent by hand
 * through downloaderReports(), so each cache state change happens exactly when a test asks for it.
 */
package com.cyrevik.ayat_alkursi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The Radio screen (Audio23820), opened as the launcher opens it, with its services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio23820Test extends ScreenTestSupport<Audio23820> {
    /**
     * File name of row 0's track: the cache tests use it as that row's key, and the
     * notification-sound flow must end with this file set as the sound.
     */
    private static final String ASSET = "ayat_alkursi_4.wav";
    /**
     * Row 1's address; it is the key for the metadata, the share text and the cache entries below,
     * so it must match the screen's track array exactly.
     */
    private static final String REMOTE = "http://localhost:8089/audio/recitation_20.wav";

    public Audio23820Test() {
        super(Audio23820.class, false);
    }

    @Test
    public void showsTheCategoryTracks() {
        Audio23820 screen = launch();
        // Exactly three rows, in array order; the other tests index rows 0 to 2 by these
        // positions.
        assertEquals(3, list(screen).getAdapter().getItemCount());
        assertEquals("Radio jingle", text(row(screen, 0), R.id.row_title));
        assertEquals("Radio programme", text(row(screen, 1), R.id.row_title));
        assertEquals("Radio live", text(row(screen, 2), R.id.row_title));
    }

    @Test
    public void rowTapPlaysTheTrack() {
        assertRowTapPlays(launch(), 1, "Radio programme");
    }

    @Test
    public void controlsPauseSkipSeekAndStop() {
        Audio23820 screen = launch();
        row(screen, 1).performClick();
        // The tap only starts AudioService with its play action; taking that start and running it
        // makes the track actually play before pause, skip and seek are checked.
        run(nextService(AudioService.class, audioService.getPlayAction()));

        assertPauses(screen);
        // From row 1, skipping forward lands on row 2 ("Radio live") and skipping back returns to
        // row 1.
        assertSkips(screen, "Radio live", "Radio programme");
        assertSeeksAndStops(screen);
    }

    @Test
    public void shuffleAndRepeatModesAreSavedAndShownAgain() {
        Audio23820 screen = launch();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // clickMenuItem returns true only if the menu item was found and handled, so a missing
        // repeat entry fails here rather than at the mode check.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());

        // A second, fresh launch must show the modes chosen above as checked, which proves they
        // outlive the first screen.
        Menu menu = optionsMenu(launch());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() {
        // Only an artist tag is registered for REMOTE, so the dialog has no album and must hide
        // album_text.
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
        Dialog dialog = assertStreamInfo(launch(), "Radio live");
        // The live row shows the station status the server reports in its title, so only the end
        // of the title is compared.
        assertTrue(text(dialog, R.id.title_text).endsWith("Stub tone, 400 Hz"));
    }

    @Test
    public void sharesTheListeningToText() {
        assertShares(launch(), "Listening to Radio programme " + REMOTE);
    }

    @Test
    public void setsANotificationSoundAfterThePermissionFlow() {
        // External storage must read as mounted before the launch, or the ringtone flow cannot
        // write its copy of the asset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio23820 screen = launch();
        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        grantStorage(screen);
        assertSetsSound(ASSET, RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void cacheEntriesFollowTheRowsCacheState() {
        Audio23820 screen = launch();
        Intent request = assertDownloadsAndCancels(screen, REMOTE, R.string.s20_context_menu_download,
                R.string.s20_context_menu_cancel_download);
        // The plain download entry must send AUTOPLAY as false; the default of true makes a
        // request that lacks the extra fail here.
        assertFalse(request.getBooleanExtra(EXTRA + "AUTOPLAY", true));
        // Reporting the cancel returns row 1 to its not-cached state, so the next menu again
        // offers "download and play".
        downloaderReports("CANCELLED", request);

        choose(screen, 1, R.string.s20_context_menu_download_and_play);
        request = nextService(FileDownloader.class, null);
        // The autoplay request must point back at row 1, the row that was chosen.
        assertAutoplay(request, 1);
        // Once the screen hears DOWNLOADED, row 1 counts as cached and its menu offers the delete
        // entry.
        downloaderReports("DOWNLOADED", request);

        choose(screen, 1, R.string.s20_context_menu_delete_download);
        assertFalse(cacheService.isDownloaded(REMOTE));
        // After the delete, row 1's menu offers a fresh download again.
        assertTrue(labels(screen, 1).contains(screen.getString(R.string.s20_context_menu_download)));
    }

    @Test
    public void onConnectingTheRowsDropACachedCopyWhoseFileIsGone() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is active before the launch, so the screen starts with a
        // connection in place.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Both entries are marked downloaded, but only kept.wav is created on disk below; gone.wav
        // never exists.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setFileName(ASSET, "kept.wav");
        saved.setDownloaded(ASSET, true);
        saved.setFileName(REMOTE, "gone.wav");
        saved.setDownloaded(REMOTE, true);
        new File(saved.getDirectory()).mkdirs();
        assertTrue(new File(saved.getDirectory(), "kept.wav").createNewFile());
        // Stored under the screen's own cache file name, so the launched screen's cache service
        // finds these two entries.
        AudioCacheService.putCacheMap("Audio23820_cache.dat", saved);

        Audio23820 screen = launch();
        // The stale entry is dropped while the test is waiting, so the test polls first and then
        // idles the main looper to let the rows redraw.
        waitUntil(() -> !cacheService.isDownloaded(REMOTE));
        shadowOf(getMainLooper()).idle();
        assertFalse(cacheService.isDownloaded(REMOTE));
        // Row 1 has lost its cached copy and hides its state label, while row 0, whose file
        // exists, still reads as downloaded.
        assertEquals(View.GONE, row(screen, 1).findViewById(R.id.row_state).getVisibility());
        assertEquals(screen.getString(R.string.ui_cache_downloaded), text(row(screen, 0), R.id.row_state));
    }

    /** What FileDownloader (not run here) broadcasts about a request. */
    private void downloaderReports(String what, Intent request) {
        // The action is FileDownloader's broadcast prefix plus the status, such as CANCELLED or
        // DOWNLOADED.
        Intent report = new Intent("com.cyrevik.ayat_alkursi.FileDownloader.broadcast." + what);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets the screen match this report to the request it sent.
        report.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(app).sendBroadcast(report);
        // Idling the main looper delivers the local broadcast before the caller checks the result.
        shadowOf(getMainLooper()).idle();
    }
}

/*
 * Creates AudioService with a START intent, binds it and gives it the Audio23818 playlist. Each
 * test then drives it with the same PLAY, pause, next, previous and stop intents a screen sends.
 * command() delivers each intent through the controller and idles the main looper, so
 * Robolectric's MediaPlayer prepares, plays and reaches the end of a track. Every local broadcast
 * the service sends is recorded. take() turns the recorded broadcasts into "NAME" or "NAME:extra"
 * strings and clears them, so each assertion sees only what the last steps caused.
 */
package com.cyrevik.ayat_alkursi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService bound and driven by intent as a screen does it; the host's MediaPlayer plays. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.cyrevik.ayat_alkursi.audio.action.";
    private static final String BROADCAST = "com.cyrevik.ayat_alkursi.broadcast.";
    /**
     * Duration, in milliseconds, that every data source reports; getDuration() and finishTrack()
     * rely on it.
     */
    private static final int TRACK_MS = 10000;

    private final List<Intent> received = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Each source reports TRACK_MS as its duration and a 100 ms preparation delay, which the
        // 200 ms idle in command() covers.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 100));
        // names an asset's descriptor without reflecting into java.io (closed on JDK 17)
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);

        // as Audio23818.onStart and its onServiceConnected
        Intent bind = new Intent(ACTION + "START", null, context, AudioService.class)
                .putExtra("com.cyrevik.ayat_alkursi.extra.PLAYER_TYPE", 0);
        // Built with the START intent and a player type of 0, and bound with that same intent.
        controller = Robolectric.buildService(AudioService.class, bind).create();
        LocalBinder<?> binder = (LocalBinder<?>) controller.get().onBind(bind);
        service = (AudioService) binder.serviceReference.get();
        // Three tracks from the Audio23818 arrays: index 1 is "Second lesson", index 2 is a stream
        // and index 0 the bundled asset.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context)
                .addTracks(context, R.array.Audio23818_track_files, R.array.Audio23818_track_titles,
                        R.array.Audio23818_track_descriptions, R.array.Audio23818_track_types);
        builder.id = "com.cyrevik.ayat_alkursi.Audio23818";
        playlist = builder.build();
        service.setPlaylist(playlist);
        service.startPosition = 0;
        service.setAutoStart(false);
    }

    @Test
    public void playPauseResumeNextPreviousSeekStop() {
        play(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Order of broadcasts on a first play: Preparing, the track change and its now-playing
        // text, then Playing and a position update.
        assertEquals(list("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Second lesson",
                "STATE_CHANGED:Playing", "POSITION_CHANGED"), take());
        assertEquals(TRACK_MS, service.getDuration());

        command(service.getPauseAction());
        assertEquals(list("STATE_CHANGED:Paused"), take());
        play(1);
        // Resuming the same track sends no TRACK_CHANGED and no new now-playing text.
        assertEquals(list("STATE_CHANGED:Playing", "POSITION_CHANGED"), take());

        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        // the host's player moves on with its clock, which other tests' threads may have advanced
        assertTrue(service.getPosition() >= 4000 && service.getPosition() < 5000);
        // After the take() above, the first broadcast received is the seek's POSITION_CHANGED,
        // which carries the target position.
        assertEquals(4000, received.get(0).getIntExtra("com.cyrevik.ayat_alkursi.extra.SEEK_POSITION", 0));
        assertEquals(list("POSITION_CHANGED"), take());

        command(service.getNextAction());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        // Two steps back from index 2 lead to 1 and then 0.
        command(service.getPreviousAction());
        command(service.getPreviousAction());
        // the bundled asset
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(!service.isStreaming());
        assertTrue(take().contains("NOW_PLAYING_TEXT_CHANGED:First lesson"));

        command(service.getStopAction());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // After a stop, the position reads -1.
        assertEquals(-1, service.getPosition());
        // The now-playing text is sent as an empty string, not null, so take() renders it with a
        // trailing colon.
        assertEquals(list("STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:"), take());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        // With ONE_TRACK, the end of track 1 restarts track 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of index 2 wraps to 0, since 2 is the last track.
        play(2);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        // Clearing first means the check after the track ends sees only the broadcasts that ending
        // caused.
        take();
        finishTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(take().contains("STATE_CHANGED:Stopped"));
    }

    /** As a screen's playTrack(): the PLAY intent with the row's index. */
    private void play(int index) {
        command(service.getPlayAction(), index);
    }

    private void command(String action) {
        // -2 marks "no TRACK_INDEX extra"; any other value, 0 included, is sent as the index.
        command(action, -2);
    }

    private void command(String action, int index) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        if (index != -2) {
            intent.putExtra("com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", index);
        }
        // Delivered as start id 1 with no flags; the service is never stopped between commands.
        controller.withIntent(intent).startCommand(0, 1);
        // Idling 200 ms lets the 100 ms preparation finish and the state broadcasts arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void finishTrack() {
        // Idling 500 ms past TRACK_MS lets the player reach the end and the service act on its
        // repeat mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 500));
    }

    /** The broadcasts received so far ("NAME" or "NAME:state or text"), then forgets them. */
    private List<String> take() {
        List<String> names = new ArrayList<String>();
        for (Intent intent : received) {
            String name = intent.getAction().substring(BROADCAST.length());
            // The STATE extra takes precedence; otherwise the now-playing text is used, and a
            // broadcast with neither is shown by its name only.
            String extra = intent.hasExtra("com.cyrevik.ayat_alkursi.extra.STATE")
                    ? intent.getStringExtra("com.cyrevik.ayat_alkursi.extra.STATE")
                    : intent.getStringExtra("com.cyrevik.ayat_alkursi.extra.NOW_PLAYING_TEXT");
            names.add(extra != null ? name + ":" + extra : name);
        }
        received.clear();
        return names;
    }

    private static List<String> list(String... names) {
        // Arrays.asList compares equal to the ArrayList from take() through List.equals, element
        // by element in order.
        return java.util.Arrays.asList(names);
    }
}

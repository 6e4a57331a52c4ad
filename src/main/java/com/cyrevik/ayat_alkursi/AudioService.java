/*
 * Plays one playlist at a time and keeps the screens in step through local broadcasts.
 * onStartCommand sends each action to playTrack, pause, resume or stop. playTrack builds a fresh
 * MediaPlayer for each track and prepares it asynchronously; onPrepared starts it together with a
 * one-second position ticker, and onCompletion advances the list. setState copies each state into
 * the playlist's playerState, which setPlaylist later reads to restart a handed-over list. A PLAY
 * for a list the service does not hold is parked in the pending fields until the static
 * onPlaylistLoaded, reached through the static instance, brings that list in.
 */
package com.cyrevik.ayat_alkursi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player all screens share. Screens bind it (START or PLAY intent) for its state and drive it
 * with PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it answers with local broadcasts. It plays
 * bundled assets, remote files and live streams through MediaPlayer, moves on at the end of a
 * track as the list's repeat and shuffle modes say, and shows a playback notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * EXTRA_STATE carries name(), so renaming a constant changes the string the screens receive.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.cyrevik.ayat_alkursi.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Interval between BROADCAST_POSITION_CHANGED updates while playing.
     */
    private static final long POSITION_PERIOD_MS = 1000L;

    /** The running service, for the playlist managers' hooks (main thread only). */
    private static AudioService instance;
    /**
     * Every callback posted here runs on the main thread, together with the service's own
     * callbacks, so the fields below are read and written on that one thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Where the next prepared track starts (ms); reset to 0 at every playlist handover. */
    int startPosition;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoStart = true;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; getPosition, getDuration and seekTo check it
     * before touching the player.
     */
    private boolean prepared;
    /**
     * Set for each track in playTrack; it stays set after stop, so isStreaming also checks the
     * state.
     */
    private boolean streaming;
    private AudioItem currentItem;
    private LocalBroadcastManager broadcastManager;

    /** A PLAY from a download waits for this list to be loaded, then plays pendingIndex. */
    private String pendingPlaylistId;
    /**
     * -1 means no download-and-play is waiting.
     */
    private int pendingIndex = -1;
    private String pendingTitle;
    /**
     * Registered only while a load is pending; clearPending unregisters it.
     */
    private BroadcastReceiver pendingReceiver;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker re-posts itself only while Playing, so it lapses on its own after a pause
            // or stop; callers remove it before posting so only one copy runs.
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
                mainHandler.postDelayed(this, POSITION_PERIOD_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Lets the static hooks, called without a service reference, reach this instance.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only when it still points here, so a newer instance stays registered.
        if (instance == this) {
            instance = null;
        }
        // Unregisters any failure receiver still waiting for a list load.
        clearPending();
        mainHandler.removeCallbacks(positionTicker);
        releasePlayer();
        stopForeground(true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.id.audio_playback_notification);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and just falls through.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // A manual NEXT plays whatever index moveToNext leaves; playTrack turns an invalid
                // index into 0, so unlike onCompletion it does not stop.
                playlist.moveToNext(Playlist.AdvanceCause.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.moveToPrevious();
                playTrack(playlist.getCurrentIndex());
            }
        }
        // Not restarted by the system after it is killed; screens send a new intent.
        return START_NOT_STICKY;
    }

    /**
     * These getters hand the action strings to screens that build their own control intents.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** false: a handed-over playlist that was playing when saved does not start on its own. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        // Handing over the same instance again does nothing, so no second auto-start is scheduled.
        if (newPlaylist == playlist) {
            return;
        }
        playlist = newPlaylist;
        if (newPlaylist != null && state == PlaybackState.Stopped
                && newPlaylist.playerState == PlaybackState.Playing) {
            // Checked once the caller's handover is over, so its setAutoStart(false) counts.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Rechecked when the post runs, because another list may have been set or
                    // playback started in between.
                    if (autoStart && playlist == newPlaylist && state == PlaybackState.Stopped) {
                        playTrack(newPlaylist.getCurrentIndex());
                    }
                }
            });
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return null;
        }
        // A null or empty title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** A track is loaded, so getDuration() is valid. */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from a bundled or cached file. */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list the modes read as OFF and SEQUENTIAL, and setRepeatMode below is ignored.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Position in ms, -1 when unknown. */
    public int getPosition() {
        return prepared && player != null ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown (no track, or a live stream). */
    public int getDuration() {
        if (!prepared || player == null) {
            return -1;
        }
        int duration = player.getDuration();
        // MediaPlayer may report 0 or a negative duration; both become -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        if (prepared && player != null) {
            player.seekTo(position);
            // The requested position is broadcast at once instead of waiting up to a second for
            // the ticker.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /** The list was loaded by a playlist manager (its worker thread). */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Called on a manager's worker thread, so all work is posted; instance and the pending id
        // are read when the post runs, by which time the wait may have been cleared or replaced.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    // Must run before clearPending, which wipes the pending index and title it
                    // uses.
                    int index = service.findPendingIndex(loaded);
                    service.clearPending();
                    service.setPlaylist(loaded);
                    // The new list starts at its beginning, not at a position left from an earlier
                    // handover.
                    service.startPosition = 0;
                    service.playTrack(index);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a list into {@code expanded}; the screens hand the new list over
     * themselves, keeping the current track.
     */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    private void onPlayIntent(Intent intent) {
        // -1 means play the list's current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // From a finished download of a list the service does not hold: load it first.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the request is dropped and nothing plays.
            if (loadIntent != null) {
                // Ends any earlier wait first, so its receiver is unregistered before a new one is
                // registered.
                clearPending();
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingTitle = intent.getStringExtra(EXTRA_TITLE);
                listenForLoadFailure(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load could not be sent, so there is nothing to wait for.
                    clearPending();
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        // Same prepared track and Paused resumes; a different track, or Stopped, starts over; the
        // same track already playing is left alone.
        boolean sameTrack = prepared && AudioItem.same(currentItem, playlist.getItem(index));
        if (sameTrack && state == PlaybackState.Paused) {
            resume();
        } else if (!sameTrack || state == PlaybackState.Stopped) {
            playTrack(index);
        }
    }

    /** Drops a waiting download-and-play when its list cannot be loaded. */
    private void listenForLoadFailure(String managerPrefix) {
        // With no prefix no failure is heard; the wait ends only on a load, a new PLAY or destroy.
        if (managerPrefix == null) {
            return;
        }
        pendingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                clearPending();
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        // The category lets broadcasts that carry CATEGORY_DEFAULT match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(pendingReceiver, filter);
    }

    private void clearPending() {
        pendingPlaylistId = null;
        pendingIndex = -1;
        pendingTitle = null;
        if (pendingReceiver != null) {
            broadcastManager.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }

    /** The pending index, or the track with the pending title if the list has changed since. */
    private int findPendingIndex(Playlist loaded) {
        AudioItem item = loaded.getItem(pendingIndex);
        // With pendingIndex 3 and pending title "X": if item 3 of the loaded list is now titled
        // "Y" and "X" is item 5, it returns 5; if no title matches it returns 3, and playTrack
        // turns an out-of-range index into 0.
        if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
            for (int i = 0; i < loaded.size(); i++) {
                if (pendingTitle.equals(loaded.getItem(i).title)) {
                    return i;
                }
            }
        }
        return pendingIndex;
    }

    /** Starts track {@code index} (-1 or a bad index: the first track). */
    private void playTrack(int index) {
        if (playlist == null || playlist.size() == 0) {
            // An empty or missing list stops the service rather than playing nothing.
            stop();
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before its replacement; its late callbacks fail the mp !=
        // player checks and are ignored.
        releasePlayer();
        currentItem = playlist.getItem(index);
        String cached = cachedPath(currentItem);
        // Network playback unless the track is bundled or a cached copy was found.
        streaming = !currentItem.isAsset() && cached == null;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // A folder "sura" and uri "a.mp3" open "sura/a.mp3"; with no folder the uri is the
                // asset path.
                String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer may have the descriptor closed as soon as setDataSource returns.
                    afd.close();
                }
            } else {
                player.setDataSource(cached != null ? cached : currentItem.uri);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
            return;
        }
        // Listeners get the Preparing state, track change and text first; the notification here
        // counts Preparing as playing, so the service enters the foreground before preparation
        // starts.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        showNotification();
        // Ends in onPrepared or onError.
        player.prepareAsync();
    }

    /**
     * The downloaded copy of a remote file, or null. A screen's cache file is named after it
     * ("Audio23818_cache.dat" for the list whose id is ...Audio23818).
     */
    private String cachedPath(AudioItem item) {
        if (!item.isCacheable() || playlist.id == null) {
            return null;
        }
        // "com.cyrevik.ayat_alkursi.Audio23818" gives "Audio23818"; an id without a dot is used
        // whole, since lastIndexOf returns -1.
        String screen = playlist.id.substring(playlist.id.lastIndexOf('.') + 1);
        AudioCacheMap cache = AudioCacheService.getCacheMap(screen + "_cache.dat");
        if (cache == null || !cache.isDownloaded(item.uri)) {
            return null;
        }
        String path = cache.getPath(item.uri);
        // An empty path or a file that no longer exists falls back to streaming the uri.
        return path.length() > 0 && new File(path).isFile() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        // Applied once, then reset, so the next track starts at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
        showNotification();
        mainHandler.removeCallbacks(positionTicker);
        mainHandler.post(positionTicker);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null) {
            return;
        }
        playlist.moveToNext(Playlist.AdvanceCause.COMPLETED);
        // When moveToNext leaves an invalid index, playback stops instead of wrapping to track 0
        // as playTrack would.
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Only a playing track pauses; PAUSE while Preparing is ignored.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
            showNotification();
        }
    }

    private void resume() {
        // Only a paused player resumes, and the ticker is restarted since pause let it lapse.
        if (state == PlaybackState.Paused && player != null) {
            player.start();
            setState(PlaybackState.Playing);
            showNotification();
            mainHandler.removeCallbacks(positionTicker);
            mainHandler.post(positionTicker);
        }
    }

    private void stop() {
        // stopSelf ends the service only once no screen is bound; a bound service keeps running
        // Stopped.
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
        stopForeground(true);
        stopSelf();
    }

    /** Stops, then reports the current track as unplayable, so the screens keep the message. */
    private void fail() {
        // The name is read before stopping, and the error goes out after stop's broadcasts, so it
        // arrives last.
        String name = currentItem != null ? getNowPlayingText() : "";
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_cannot_play, name)));
    }

    private void releasePlayer() {
        // Removing the ticker here keeps it from reading a released player.
        mainHandler.removeCallbacks(positionTicker);
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Stored on the list, so a list handed to setPlaylist later knows whether it was
            // playing.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so receivers' filters must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; creating an existing channel id again is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // FLAG_IMMUTABLE is only passed from API 23 on.
        int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        // Preparing counts as playing, so the toggle offers pause and the notification stays
        // ongoing while the track loads.
        boolean playing = state == PlaybackState.Playing || state == PlaybackState.Preparing;
        String toggle = playing ? ACTION_PAUSE : ACTION_PLAY;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setOnlyAlertOnce(true)
                .setOngoing(playing)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_action_pause : R.string.audio_action_play),
                        PendingIntent.getService(this, 1, new Intent(toggle, null, this, AudioService.class), immutable))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_action_next),
                        PendingIntent.getService(this, 2, new Intent(ACTION_NEXT, null, this, AudioService.class), immutable))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_action_stop),
                        PendingIntent.getService(this, 3, new Intent(ACTION_STOP, null, this, AudioService.class), immutable));
        if (playlist != null && playlist.id != null) {
            // The playlist id is used as the activity class to open; SINGLE_TOP reuses that screen
            // when it is already on top.
            Intent open = new Intent().setClassName(this, playlist.id).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | immutable));
        }
        Notification notification = builder.build();
        // Foreground while playing or preparing; once paused it leaves the foreground but keeps
        // the same notification, now dismissible since it is no longer ongoing.
        if (playing) {
            startForeground(R.id.audio_playback_notification, notification);
        } else {
            stopForeground(false);
            manager.notify(R.id.audio_playback_notification, notification);
        }
    }
}

/*
 * Runs a screen that lists an audio playlist, plays it through a bound AudioService and manages
 * per-track downloads through a bound AudioCacheService. The list is built at once from resource
 * arrays, or, when Playlist.isExpandable says so, it is loaded or expanded by
 * Audio23818_PlaylistManager, which hands the list over through its static current playlist and
 * reports progress by local broadcasts. onStart binds both services and registers three local
 * receivers, and onStop saves the list, cancels the cache sync task, unbinds and unregisters
 * everything. Service broadcasts update the control bar (seek bar, times, title, play and pause)
 * only while isPlaybackActive holds, meaning the service's list isSameAs this screen's list.
 * Shuffle and repeat modes live in a named preferences file and are pushed to both lists. The
 * track context menu sets ringtones through a write-settings then storage permission chain, shares
 * tracks, opens track-info dialogs and drives cache downloads.
 */
package com.cyrevik.ayat_alkursi;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control-bar button wired in onCreate, and as the
 * item-click and context-menu listener passed to AudioListAdapter in refreshPlaylistView, so taps
 * and long presses on rows come back into onItemClick and onCreateItemContextMenu.
 */
public class Audio23818 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * -1 means the app name resource id has not been looked up yet; onCreate resolves it once
     * through AppResources and the share paths reuse it.
     */
    int appNameId = -1;
    /**
     * permissionRequestCode is 1, 2 or 3 (ringtone, notification sound, alarm sound) and
     * permissionRequestTrack is the track index while a permission request is outstanding; -1 in
     * both means none. They carry the request across the trip to the system settings screen or the
     * permission dialog and are read back in onActivityResult and onRequestPermissionsResult.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a quick run of shuffle or repeat taps replaces the shown
     * text instead of queuing toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both icon colours start from the same value and are replaced by applyThemeColors, first with
     * the theme colour in onCreate and again when the toolbar palette is ready.
     */
    private int normalIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * Whether the options menu keeps its refresh item; set when the list is expandable and saved
     * in the instance bundle so a recreated screen keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * starts the spinner and clears it.
     */
    private boolean startProgressPending;
    private boolean autoPlayPending;
    private boolean pausedForRetain;
    /**
     * serviceBound is set once onServiceConnected runs; serviceBinding is set when bindService is
     * called. onStop unbinds when either is true, so a bind still in flight is released as well,
     * and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Whether the playlist comes from Audio23818_PlaylistManager rather than being built directly;
     * it decides whether onStop saves the playlist file and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Flipped on each blinker tick; the current value decides whether that tick shows or hides the
     * current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none. It is
     * consumed once, either in onServiceConnected or in refreshPlaylistView, whichever finds both
     * a list and a service.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    /**
     * True while the track-info dialog (id 2) is meant to be shown; its OK and cancel handlers
     * clear it, and it is saved so a recreated screen fills the dialog again.
     */
    boolean showingTrackInfo;
    private ActionDialog pendingDialog;
    private MenuItem refreshItem;
    /**
     * The item whose info lookup is running behind the progress dialog (id 3). It is saved in the
     * bundle, so after recreation onPrepareDialog finds it and starts the lookup again.
     */
    AudioItem pendingTrackItem;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * These flags decide which entries the track context menu offers and which share action the
     * toolbar shows; onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio23818_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The control-bar views are looked up lazily by the setter helpers; onStop nulls titleView and
     * seekBar so they are found again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * the bundle and compared against the no-track string to decide whether a title may be
     * overwritten.
     */
    private String statusText;
    /**
     * The list this screen shows. After onServiceConnected finds the service holding a list that
     * isSameAs it, this field is switched to the service's own object, so both sides then work on
     * one list.
     */
    private Playlist playlist;

    /**
     * Created on the UI thread in field initialisation, so runnables posted to it run on the UI
     * thread; track-info results and dialog removals go through it.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    /**
     * Ticks once a second while the service plays, copying the service position into the seek bar
     * and the current-time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads audioService once, so the checks and calls below all use the same reference
            // even if the field is cleared in between.
            AudioService service = audioService;
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getPosition();
                    // -1 is the service's value for no position; the bar is set to it and the
                    // label falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself only while the service is playing, so a pause or stop ends
                    // the loop; refreshControls starts it again when playback resumes.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Receives the bound AudioService and reconciles its playlist with this screen's list before
     * any auto-play is done.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            LocalBinder localBinder = (LocalBinder) binder;
            audioService = (AudioService) localBinder.serviceReference.get();
            serviceBound = true;
            // Controls are refreshed as soon as the service is known, so the seek bar, times and
            // title reflect a track that was already playing.
            refreshControls();
            if (audioService != null && isPlaybackActive()) {
                // A paused track is shown by blinking the current-time label.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one is given this screen's list, positioned
                // at the start and told not to start on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds an equivalent list, this screen adopts the
                    // service's object and gives it to the adapter, so the rows show the service's
                    // current track and order; a different list is left in place on the service.
                    boolean sameAsService = playlist.isSameAs(servicePlaylist);
                    if (sameAsService) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track index from the launching intent wins over autoPlayPending; both are
                // cleared once acted on so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    Audio23818.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are redrawn from the stored modes once the service is known, since
            // getShuffleMode and getRepeatMode can fall back to the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Receives the bound AudioCacheService and starts one reconciliation pass of the cache against
     * the current list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            LocalBinder localBinder = (LocalBinder) binder;
            cacheService = (AudioCacheService) localBinder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is merged and this screen's own cache file is set before the
            // sync task starts, since the task reads cache entries through cacheService.
            cacheService.mergeCache("audio_cache.dat");
            cacheService.setCacheFile("Audio23818_cache.dat");
            // The activity is set on the task before execute, because doInBackground reads the
            // playlist and both services through this field.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio23818.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingDialog = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService state, position, title and error broadcasts into control-bar updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's list, so a
            // track from another list never moves this screen's seek bar or title.
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.cyrevik.ayat_alkursi.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cyrevik.ayat_alkursi.extra.STATE");
                intent.getIntExtra("com.cyrevik.ayat_alkursi.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; a missing or unknown name makes valueOf
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: the title comes from the service, the pause button is shown,
                    // blinking stops and the bar and label go back to zero until a position
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused: play is shown again and the current-time label blinks until
                    // resetBlinker is called.
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        // refreshControls sets the bar's maximum to the new duration and restarts
                        // the one-second progress loop.
                        refreshControls();
                        updatePlayControls(true);
                        resetBlinker();
                        break;
                    case Stopped:
                        // seekBar is nulled in onStop, so it may need looking up before it can be
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        resetBlinker();
                        // On stop the title is blanked, unless it already shows the no-track text,
                        // which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyrevik.ayat_alkursi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent, so such a broadcast resets the
                    // bar.
                    int position = intent.getIntExtra("com.cyrevik.ayat_alkursi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.cyrevik.ayat_alkursi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.cyrevik.ayat_alkursi.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A non-empty text received
                // while the service is stopped and the title holds something other than no-track
                // is replaced by an empty title, matching the Stopped case.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.cyrevik.ayat_alkursi.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.cyrevik.ayat_alkursi.broadcast.ERROR".equals(action)) {
                // The error message takes the title slot; a broadcast without a message leaves the
                // title alone.
                String error = intent.getStringExtra("com.cyrevik.ayat_alkursi.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.ayat_alkursi.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.cyrevik.ayat_alkursi.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Reacts to Audio23818_PlaylistManager broadcasts about loading, expanding and saving the list
     * kept in its static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.ayat_alkursi.Audio23818.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updatePlayer is worked out from the old playlist before it is replaced. It is true
                // when the service has no list, or its list isSameAs the one being replaced, and
                // then the service is switched over to the new list.
                boolean updatePlayer = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null) {
                        updatePlayer = true;
                    } else {
                        updatePlayer = audioServicePlaylist.isSameAs(playlist);
                    }
                }
                // The current modes are read before the list is swapped, then copied onto the new
                // list, so a reload keeps the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through its static current playlist, not through
                // the intent; nothing is changed when it has none.
                Playlist newPlaylist = Audio23818_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is written back to the playlist file, through the same static
                    // hand-off.
                    savePlaylistFile();
                    if (updatePlayer) {
                        // updatePlayer can only be true when audioService was non-null above, so
                        // the service is present here.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();
                    // A paused track from this list starts the blinking label again after the
                    // swap.
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.cyrevik.ayat_alkursi.Audio23818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no saved list was loaded, the list is rebuilt by
                // expanding the resource arrays.
                expandPlaylist();
            } else if ("com.cyrevik.ayat_alkursi.Audio23818.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, without a save here since expandPlaylist
                // already asked the manager to save after expanding; the spinner stops even when
                // no list was produced.
                boolean updatePlayer = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null) {
                        updatePlayer = true;
                    } else {
                        updatePlayer = audioServicePlaylist.isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio23818_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.cyrevik.ayat_alkursi.Audio23818.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.cyrevik.ayat_alkursi.Audio23818.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the screen, by stopping the refresh spinner;
                // loading and saving errors are ignored. An unknown status name makes valueOf
                // throw.
                String status = intent.getStringExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track if it is the same list.
    private void adoptPlaylist(Playlist newPlaylist) {
        // Nothing is done while the service is unbound or no list is given.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            // A service with no list simply receives the new list below.
            if (current != null) {
                Playlist.checkState();
                // When the service's list is not isEqualTo this screen's playlist field and not
                // isSameAs the new list, the method returns before setPlaylist, so a service
                // holding some other list keeps it.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only if it still points at the
                    // service's current item. Otherwise the item is found in the new list, first
                    // with indexOf and then by uri, and -1 results when the service has no current
                    // item.
                    int currentTrackIndex = current.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || !AudioItem.same(current.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrackIndex = newPlaylist.indexOf(item);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the new list leaves
                    // the new list's own current index as it was.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes over the service's playback state, so rows drawn from it
                // match what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Each tick flips currentTimeView between visible and invisible, making the time label blink
     * while playback is paused.
     */
    private BlinkController blinker = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Stops the blink and forces the label visible, so a blink stopped mid-cycle never leaves the
     * time hidden.
     */
    private void resetBlinker() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Wires the control bar, restores saved state, then either starts the manager loading the list
     * or builds the list directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio23818_activity_title);
        // The control bar is inflated from a ViewStub; if inflation yields no view the stub is
        // hidden.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it with the
            // stub's inflated id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton image = (ImageButton) findViewById(R.id.prev);
        if (image != null) {
            image.setOnClickListener(this);
        }
        image = (ImageButton) findViewById(R.id.next);
        if (image != null) {
            image.setOnClickListener(this);
        }
        image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setOnClickListener(this);
        }
        image = (ImageButton) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setOnClickListener(this);
        }
        // The recycler view is required; later code calls into recyclerView without checking for
        // null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppResources.getAppNameId(this);
        }
        boolean restoringTrackInfo = false;
        // A non-null bundle means the screen is being recreated, so track-info text, the pending
        // lookup, the title and the menu flags come back from onSaveInstanceState.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadUrl = bundle.getString("LastBad7Html");
            pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            // A restored pending lookup means the track-info progress dialog was open, which also
            // forces a fresh playlist load below.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no track is auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already working on this list, the screen starts the load itself
        // or builds the list; otherwise it waits for the manager's broadcasts.
        if (!Audio23818_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio23818_track_types, R.array.Audio23818_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The manager is asked for a saved list no older than a day
                // (DateUtils.DAY_IN_MILLIS, 86,400,000 ms), or with a zero max age when a
                // track-info dialog is showing or being restored.
                long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from the files, titles,
                // descriptions and types arrays, with the stored modes and this class name as its
                // id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio23818/playlist_233669_62321_23818";
                Playlist.PlaylistBuilder builder2 = builder.addTracks(this, R.array.Audio23818_track_files, R.array.Audio23818_track_titles, R.array.Audio23818_track_descriptions, R.array.Audio23818_track_types);
                builder2.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder2.shuffleMode = getShuffleMode();
                builder2.repeatMode = getRepeatMode();
                builder2.id = getClass().getName();
                playlist = builder2.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh launch still works out whether the list is
            // expandable; a recreated screen keeps the values restored from the bundle.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio23818_track_types, R.array.Audio23818_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the spinner, or marks it pending until the menu
            // exists.
            if (Audio23818_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's colours until the palette swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Text shown by the track-info dialog; showTrackInfo fills it, onPrepareDialog reads it and
     * the instance bundle carries it across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The inflated body of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The running info lookup; it is cancelled when the progress dialog is cancelled or the screen
     * is destroyed.
     */
    AsyncLoader pendingTask;

    /**
     * URL that onPrepareDialog will not query again; volatile, so a write on another thread is
     * seen by the UI thread.
     */
    volatile String lastBadUrl;

    /**
     * Request codes 1, 2 and 3 are the types passed by setRingtoneWithPermission, and map to
     * ringtone, notification and alarm sound; the track comes from the stored
     * permissionRequestTrack.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The stored request is cleared on every path, granted or not.
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL checks the off item; any other mode checks the on item.
                shuffleItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted mode check the off item.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item is always shown as an action with its icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for an expandable list; a spinner requested before the
        // menu existed is started now through startProgressPending.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            // Repeat items are handled only when a list exists; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            }
            // The shuffle cases apply the mode but leave itemHandled false, so the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.refresh: {
                // The list's scroll position is saved before the list is rebuilt by expansion.
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stopping goes through startService with the service's stop action rather
                    // than a direct call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                itemHandled = true;
                break;
            }
            case R.id.share: {
                String shareMessage = "";
                // A prepared service gives the shared text: its now-playing text unless empty or
                // the no-track string, then the item's uri when the item has a link, separated by
                // one space.
                if (audioService != null && audioService.isPrepared()) {
                    String playingText = audioService.getNowPlayingText();
                    if (playingText != null) {
                        if (playingText.length() > 0) {
                            if (!playingText.equals(getString(R.string.no_track))) {
                                shareMessage = getString(R.string.listening_to, playingText);
                            }
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasLink()) {
                            if (shareMessage.length() > 0) {
                                shareMessage = shareMessage + " ";
                            }
                            shareMessage = shareMessage + currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    // Without a prepared service, the list's current item is described instead,
                    // and only when the list has a current index.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareMessage = buildNowPlayingText(currentItem);
                    }
                }
                // When nothing else produced text, the share falls back to the listening-to
                // message with the app name.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);
                itemHandled = true;
                break;
            }
            default:
                break;
        }
        // Unhandled items go to the superclass, whose answer is returned.
        if (!itemHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        // -1 means the palette gave no vibrant colour, so the control bar keeps its background;
        // the muted colour, or -1, then sets the icon colours.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(mutedColor);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while the info is fetched; any
     * other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater vi = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = vi.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the lookup and removes
                                // the dialog, so the next showDialog(3) builds a fresh one.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog: for dialog 2 it fills the fields, for dialog 3 it starts the
     * lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (text != null) {
                            // An empty or missing title shows the track-has-no-title string.
                            text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        // Each section (artist, album, year, station block, description) has a
                        // heading, a divider and a text view; all three are shown when the field
                        // has text and hidden otherwise.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                // The saved scroll offset is applied in a posted runnable, after
                                // the dialog's views are laid out.
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                // pendingTrackItem is set by the track-info menu entry or restored from the
                // bundle.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A live stream whose URL equals lastBadUrl is not fetched again and goes
                        // straight to the dialog with StreamInfo.empty().
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackItem = item;
                            // A live stream is queried with ShoutcastInfoTask on its URL; the
                            // listener gets this screen and the item.
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio23818DownloadListener(this, item));
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoListener listener = new Audio23818TrackInfoListener(this, item);
                        // Asset tracks are read from an AssetFileDescriptor with AssetInfoTask;
                        // other tracks are looked up by uri with ItemInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                // Asset paths are prefixed with the playlist folder when it is
                                // set. For example, folder "a" and uri "b.mp3" open "a/b.mp3".
                                // With no list loaded yet, the folder every built list gets.
                                String path = item.uri;
                                String assetDir = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                                if (assetDir != null && !"".equals(assetDir)) {
                                    path = assetDir + "/" + path;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup is dropped and
                                // Audio23818ShowInfoRunnable is posted for the item instead.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio23818ShowInfoRunnable(this, item));
                                }
                            }
                        } else {
                            ItemInfoTask task = new ItemInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed in a posted runnable,
                    // after this preparation has returned.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                }
                        );
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Ends the lookup and shows the result. Its work is posted to handler, so the fields and
     * dialogs are touched on the UI thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The progress dialog is removed before the info dialog is shown.
                            removeDialog(3);
                            if (info != null) {
                                // The check is by reference against StreamInfo.empty(), the value
                                // passed for a URL that matches lastBadUrl. Such a stream shows
                                // only its title and no station block.
                                if (info == StreamInfo.empty()) {
                                    trackInfoTitle = item.title;
                                    trackInfoShoutcast = "";
                                } else {
                                    String sep = System.getProperty("line.separator");
                                    // A non-empty song title is appended after a blank line: item
                                    // "Radio" and song "Tune" give "Radio", an empty line, then
                                    // "Tune".
                                    if (info.getSongTitle().length() > 0) {
                                        trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                                    } else {
                                        trackInfoTitle = item.title;
                                    }
                                    String status;
                                    // Any non-zero streamStatus counts as online.
                                    if (info.streamStatus != 0) {
                                        status = getString(R.string.metadata_status_online);
                                    } else {
                                        status = getString(R.string.metadata_status_offline);
                                    }
                                    // The station block has five lines: status, current and unique
                                    // listeners, peak listeners, maximum listeners and bitrate.
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(status);
                                    sb.append(sep);
                                    sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                                    sb.append(sep);
                                    sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                                    sb.append(sep);
                                    sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                                    sb.append(sep);
                                    sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                                    trackInfoShoutcast = sb.toString();
                                }
                            } else {
                                // A null info shows only the item's title, with no station block.
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            // Artist, album and year are always blanked, so onPrepareDialog hides
                            // their sections; the description comes from the item.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            // The scroll offset is reset so a new result opens at the top.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isDifferentFromLastBad(item.uri);
                        }
                    }
            );
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any lookup still running, and drops the service reference so later callbacks
        // find no service.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Ends the track-info lookup, as showTrackInfo does on entry.
     */
    void clearTrackInfoState() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /**
     * True for any non-null URL other than lastBadUrl. A null URL gives false.
     */
    private boolean isDifferentFromLastBad(String url) {
        if (url != null) {
            if (!url.equals(lastBadUrl)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The pending lookup is saved only while one is running, so onCreate starts it again only
        // in that case.
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while the dialog is showing; otherwise
        // nothing is written and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, player state and current track are written to the activity's
        // preferences each time the screen pauses.
        savePlaylistState();
        pausedForRetain = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Player type is re-read each start so a change made in another screen applies.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds to AudioService unless already bound or binding; the START intent carries player
        // type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.cyrevik.ayat_alkursi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyrevik.ayat_alkursi.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound every start it is not already bound; its onServiceConnected
        // starts the sync pass.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once per start; onStop unregisters it and nulls
        // the field so the next start registers it again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.ayat_alkursi.broadcast.STATE_CHANGED");
            filter.addAction("com.cyrevik.ayat_alkursi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrevik.ayat_alkursi.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrevik.ayat_alkursi.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrevik.ayat_alkursi.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.ayat_alkursi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrevik.ayat_alkursi.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.ayat_alkursi.Audio23818.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrevik.ayat_alkursi.Audio23818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrevik.ayat_alkursi.Audio23818.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrevik.ayat_alkursi.Audio23818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrevik.ayat_alkursi.Audio23818.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Controls are drawn at once; they are refreshed again when the service connects.
        refreshControls();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved to its file unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio23818_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }
        // The sync task is cancelled first, since it reads cacheService, which is cleared below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        // The spinner is collapsed, because the broadcast that would stop it can no longer reach
        // the unregistered receiver.
        stopRefreshSpinner();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final int writeSettingsRequest = 50;
        // 50 is the request code used by requestWriteSettingsPermission when it opens the
        // write-settings screen.
        if (requestCode == writeSettingsRequest) {
            if (canWriteSettings()) {
                // With the setting now allowed, the stored request moves on to the storage
                // permission step; if it is still refused, the request is dropped.
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable list, ads refresh and the list is rebuilt or reloaded from
        // the manager's last status: EXPANDED expands again, SAVED loads a list no older than a
        // day, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio23818_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the manager to load the saved list file if it is no older than maxAgeMillis; the result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.cyrevik.ayat_alkursi.Audio23818.PlaylistManager.action.LOAD", null, this, Audio23818_PlaylistManager.class);
        intent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME", "Audio23818_playlist.json");
        intent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // Built with the application context, and the result arrives as PLAYLIST_EXPANDED or an
        // ERROR broadcast.
        Intent expandIntent = new Intent("com.cyrevik.ayat_alkursi.Audio23818.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio23818_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio23818/playlist_233669_62321_23818";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The manager gets an empty base list through its static current playlist before the
        // intent is sent; the intent carries only the resource array ids and the file name.
        Audio23818_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio23818_track_files);
        expandIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio23818_track_titles);
        expandIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio23818_track_descriptions);
        expandIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio23818_track_types);
        expandIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME", "Audio23818_playlist.json");
        // The manager is asked to save the list once it is expanded, so PLAYLIST_EXPANDED needs no
        // separate save.
        expandIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Starts the spinner now, or marks it pending until the menu exists.
        updateRefreshItem();
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            // Collapsing the refresh item's action view ends the spinner; the pending flag is also
            // cleared so a later menu does not start it again.
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, since it is saved and
        // compared elsewhere.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Starts the refresh progress on the menu item, or remembers to do so once the menu exists.
    private void updateRefreshItem() {
        // Expanding the refresh item's action view shows the progress; with no menu yet,
        // onCreateOptionsMenu does this later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, so every screen that opens a file with this name reads and
        // writes the same shuffle and repeat modes.
        return getSharedPreferences("com.cyrevik.ayat_alkursi.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String repeat = null;
        if (prefs != null) {
            // The stored enum name defaults to OFF; an unknown stored name makes valueOf throw.
            repeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        }
        Playlist.RepeatMode mode = null;
        if (repeat != null) {
            mode = Playlist.RepeatMode.valueOf(repeat);
        }
        // The list, then the service, then OFF are used only when no mode was read from
        // preferences.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String shuffle = null;
        if (prefs != null) {
            // The stored name defaults to SEQUENTIAL, read the same way as the repeat mode.
            shuffle = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        }
        Playlist.ShuffleMode mode = null;
        if (shuffle != null) {
            mode = Playlist.ShuffleMode.valueOf(shuffle);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Shows the list in the recycler view, scrolls to the saved position and handles any pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this screen as its item-click and
            // context-menu listener; later calls only swap the list.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio23818));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The activity's own preferences hold the listIndex written by savePlaylistState; 0 is
        // used when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so the track plays when the service is stopped, or
                // when it is paused on a list that is not this one; a service playing something
                // keeps playing.
                if (audioService.isStopped() || audioService.isPaused() && !matchingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matchingPlaylist) {
                    playTrack(0);
                }
            } else {
                // Without a pending track, the method returns here and autoPlayPending is left
                // unchanged.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void savePlaylistFile() {
        final String filename = "Audio23818_playlist.json";
        Intent intent = new Intent("com.cyrevik.ayat_alkursi.Audio23818.PlaylistManager.action.SAVE", null, this, Audio23818_PlaylistManager.class);
        intent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME", filename);
        // The list is handed to the manager through its static current playlist before the intent
        // is sent, since the intent carries only the file name.
        Audio23818_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible, and
            // refreshPlaylistView scrolls back to it.
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION) {
                top = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the screen
                    // goes on pausing.
                    editor.commit();
                }
            }
        }
    }

    /**
     * type is a RingtoneManager type. The track is handed to SetRingtoneService only when external
     * storage is mounted, the index is valid, the track is not a live stream and, for ringtones,
     * the device has phone service; each refusal shows a toast.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null and ends in the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService()) {
                        // Devices without phone service can still use notification and alarm
                        // sounds; only the ringtone type is refused.
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyrevik.ayat_alkursi.SetRingtoneService.AUDIO_ITEM", item);
                    // The list's folder travels with the item so the service can locate the track
                    // file.
                    intent.putExtra("com.cyrevik.ayat_alkursi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cyrevik.ayat_alkursi.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The button is looked up on every call and the method does nothing when it is missing.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int colorToApply;
            // SEQUENTIAL is tinted with inactiveIconColor, which applyThemeColors derives from the
            // theme's inactive colour. SHUFFLE is tinted with normalIconColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorToApply = inactiveIconColor;
                    break;
                case SHUFFLE:
                    colorToApply = normalIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(colorToApply, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and the service's list, redraws the icon,
     * stores the mode and shows the toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reshuffles this screen's list each time; going back to SEQUENTIAL
            // only changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differsFromUi = true;
                if (playlist != null) {
                    // The service's list is shuffled only when sharesOrderWith says it does not
                    // already follow this screen's order, so a list sharing that order is not
                    // shuffled a second time; with no list here it is always shuffled.
                    differsFromUi = !servicePlaylist.sharesOrderWith(playlist);
                }
                if (differsFromUi) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit makes the mode readable by getShuffleMode at once.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * OFF shows the repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * normal colour and ALL_TRACKS the repeat icon in the normal colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int colorToApply;
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorToApply = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorToApply = normalIconColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorToApply = normalIconColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(colorToApply, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then this screen's list, the icon and the stored
     * preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Rebuilds the control bar from the service: a full live view while this screen's list is
     * playing, otherwise a disabled bar reading 0:00 with the no-track title.
     */
    private void refreshControls() {
        // The seek bar is looked up again on every call, since onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the duration, in the same units as the positions the
                    // service reports and seekTo receives.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when nothing has set one, the view
                    // is not cached yet or it shows the no-track text, so an error message stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int time = audioService.getPosition();
                    String currentTime;
                    if (time != -1) {
                        seekBar.setProgress(time);
                        currentTime = TimeFormat.format(time);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int trackTotalTime = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTimeText(trackTotalTime != -1 ? TimeFormat.format(trackTotalTime) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the one-second loop; progressUpdater keeps reposting itself while
                        // the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh; only changes made by the user move
                // playback, and only while this screen's list is active.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlaybackActive()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayControls(audioService.isPlaying());
                return;
            }
            // Without an active service the bar is disabled and every label is reset.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinker();
            // Rows are redrawn so they can drop any playing state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void updatePlayControls(boolean playing) {
        // Pause is shown only when playing is true and this screen's list is the one the service
        // holds; otherwise play is shown. Exactly one of the two is visible.
        final boolean showControls = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showControls) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showControls) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlaybackActive() {
        // The service must be bound, this screen must have a list, and the service's list must be
        // isSameAs it; most control updates are gated on this.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise the file
        // at the cache service's path for the name must exist.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Makes trackIndex current, hands the list to the service and sends it a play intent with that
     * index; with no service bound only the list's current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter, and a null item, such as for an index out of range,
            // stops here.
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping titleView makes the next title update look the view up again.
            titleView = null;
            // If the service is not bound yet, it is bound with the same play intent and the
            // controls are refreshed when it connects.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshControls();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The service plays the list's current index, or 0 when there is no list.
                    intent.putExtra("com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.cyrevik.ayat_alkursi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.prev: {
                // While this screen's list is playing, previous and next go to the service;
                // otherwise they only move the list's current index and redraw the rows.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceCause.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap moves the mode one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // The Toast is created once with empty text and reused, so each message replaces
                // the one on screen.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel and tells them apart by the button id it
        // receives.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A value of -1 means no palette colour, and the toolbar theme's text colour is used.
     * inactiveIconColor starts equal to normalIconColor and is replaced by the theme's inactive
     * variant when a toolbar theme resolves.
     */
    private void applyThemeColors(int darkVibrantColor) {
        if (darkVibrantColor == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                normalIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            normalIconColor = darkVibrantColor;
        }
        inactiveIconColor = normalIconColor;
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), normalIconColor);
        }
        // Transport buttons, title and time labels take normalIconColor; the shuffle and repeat
        // indicators take inactiveIconColor here until updateShuffleIcon and updateRepeatIcon tint
        // them by mode.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String typeLabel(int type) {
        String typeString = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeString = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeString = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeString = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeString;
    }

    private boolean hasPhoneService() {
        // Counts as having phone service when no TelephonyManager is returned; otherwise the phone
        // type must not be PHONE_TYPE_NONE.
        boolean phoneService = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            phoneService = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneService;
    }

    /**
     * Stores the request, then asks the user to allow changing system settings before the ringtone
     * flow continues in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, int id) {
        permissionRequestCode = type;
        permissionRequestTrack = id;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Declining or dismissing the dialog drops the stored request, so
                                // onActivityResult will not resume it.
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // OK opens the system write-settings screen for this app with
                                // request code 50; the stored type and track stay set for
                                // onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.cyrevik.ayat_alkursi");
                                intent.setData(uri);
                                final int writeSettingsRequest = 50;
                                startActivityForResult(intent, writeSettingsRequest);
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                            }
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    // type is the permission request code: 1 ringtone, 2 notification sound, 3 alarm sound
    private void setRingtoneWithPermission(int type, int index) {
        // The request is stored before any permission check, because onRequestPermissionsResult
        // reads the track back from these fields.
        permissionRequestCode = type;
        permissionRequestTrack = index;
        String perm = "android.permission.WRITE_EXTERNAL_STORAGE";
        // Without the storage permission the method returns after asking, leaving the stored
        // values set; the flow resumes in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a confirmation dialog comes
            // first and OK sends the request with the stored type as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio23818.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                    }
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                            }
                        };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // Otherwise the permission is requested at once, with type as the request code
                // that onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this, new String[]{perm}, type);
            }
            return;
        }
        // With the permission granted, type 1, 2 or 3 selects the ringtone, notification or alarm
        // type; any other value does nothing.
        switch (type) {
            case 1: {
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    private boolean canWriteSettings() {
        boolean settings = true;
        // Before API 23 (M) no runtime check exists, so settings count as writable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settings = Settings.System.canWrite(this);
        }
        return settings;
    }

    /**
     * Builds share text for a track: its title, then artist, album and year in brackets, each only
     * when non-empty, then its uri when the item has a link, all placed into the listening-to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                nowPlaying = trackTitle;
                // Title "Dawn", artist "A", no album and year "2001" gives "Dawn (A, 2001)"; title
                // alone gives just "Dawn".
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying = trackTitle + " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.hasLink()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // With no title the uri is used, and an empty uri leaves the text empty before
                // formatting.
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    @Override
    public void onItemClick(int position) {
        // A negative position is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry's item id is the row position and its group id names the action, which
     * onContextItemSelected switches on.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            final String title = item.title;
            menu.setHeaderTitle(title);
            // Track info is offered only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled) {
            // The ringtone entry needs both the flag and phone service, matching the check in
            // setAsRingtone.
            if (hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        if (item != null) {
            // Playback entries: pause and stop only for the track the service holds from this list.
            boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);
            // Pause is offered only for the row the service is playing from this list; every other
            // row offers play.
            if (current && audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.pause);
            } else {
                menu.add(14, position, 0, R.string.play);
            }
            // Stop is offered for that row unless the service is already stopped.
            if (current && !audioService.isStopped()) {
                menu.add(17, position, 0, R.string.stop);
            }
            if (!item.trackType.isLiveStream()) {
                // Seek-to-start is offered for the current row, or for a track the cache service
                // knows, whose saved position can be reset.
                if (current || (cacheService != null && cacheService.hasItem(item.uri))) {
                    menu.add(18, position, 0, R.string.Audio23818_context_menu_seek_to_start);
                }
                // Cache entries follow the item's cache state.
                if (item.isCacheable()) {
                    // Without a cache service the item is treated as CacheItem.empty(), and a
                    // cancel entry is never offered.
                    CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
                    if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        if (cacheService != null) {
                            menu.add(13, position, 0, R.string.Audio23818_context_menu_cancel_download);
                        }
                    } else if (cacheItem.cached) {
                        menu.add(19, position, 0, R.string.Audio23818_context_menu_delete_download);
                    } else {
                        // A track neither queued, downloading nor cached offers plain download and
                        // download-then-play.
                        menu.add(12, position, 0, R.string.Audio23818_context_menu_download);
                        menu.add(11, position, 0, R.string.Audio23818_context_menu_download_and_play);
                    }
                }
            }
        }
    }

    // Menu groups: 1-3 ringtone/notification/alarm, 4 share, 6 track info, 11-19 cache and playback actions.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 goes straight to the
        // superclass.
        int index = item.getItemId();
        Intent intent = null;
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneMenuEnabled) {
                    // Setting a sound first needs permission to write system settings, then the
                    // storage permission; requestWriteSettingsPermission covers the first step
                    // when it is missing.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                int msg = 0;
                // Shares the chosen track's text; a missing list or item shows an error toast and
                // then the switch ends, which still reports the item as handled.
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String nowPlaying = buildNowPlayingText(selectedItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            msg = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        msg = R.string.error_no_playlist;
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 6: {
                // Stores the chosen item and opens the progress dialog, whose onPrepareDialog
                // starts the lookup; the entry counts as handled even with no list.
                if (playlist != null) {
                    AudioItem trackForInfo = playlist.getItem(index);
                    if (trackForInfo != null) {
                        trackForInfo.trackType.isLiveStream();
                        pendingTrackItem = trackForInfo;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 11: {
                // Download-then-play is offered only for cacheable tracks that are not live
                // streams, checked again here.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from NotificationIds.nextId().
                        // PendingIntents that differ only in extras would otherwise resolve to the
                        // same one, and a later track's extras would be lost.
                        int requestCode = NotificationIds.nextId();
                        // The play intent names the track index, the list id and the manager
                        // prefix, plus the title when present.
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.cyrevik.ayat_alkursi.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.cyrevik.ayat_alkursi.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.cyrevik.ayat_alkursi.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.cyrevik.ayat_alkursi.extra.PLAYLIST_MANAGER_PREFIX", Audio23818_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cyrevik.ayat_alkursi.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent that reloads the saved playlist
                        // file, so the service can rebuild the list before playing this index;
                        // the list is saved first, so that file exists.
                        savePlaylistFile();
                        Intent loadIntent = Audio23818_PlaylistManager.createLoadIntent(this, "Audio23818_playlist.json");
                        playIntent.putExtra("com.cyrevik.ayat_alkursi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download is started directly with
                            // the play intent attached; otherwise a DOWNLOAD intent carries the
                            // uri, autoplay true and the play intent.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.cyrevik.ayat_alkursi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cyrevik.ayat_alkursi.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.cyrevik.ayat_alkursi.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.cyrevik.ayat_alkursi.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent shows the could-not-start error, and the item still
                        // counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.trackType.isLiveStream()) {
                        // A bound cache service downloads directly; otherwise a DOWNLOAD intent
                        // with autoplay false is sent through the application context.
                        if (cacheService != null) {
                            cacheService.download(cacheItem.uri);
                            return true;
                        }
                        Intent intentToCache =
                                new Intent(
                                        "com.cyrevik.ayat_alkursi.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                        intentToCache.putExtra("com.cyrevik.ayat_alkursi.extra.FROM_URI", cacheItem.uri);
                        intentToCache.putExtra("com.cyrevik.ayat_alkursi.extra.AUTOPLAY", false);
                        startService(intentToCache);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the switch ends and the
                // item still counts as handled.
                if (playlist != null && cacheService != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null) {
                        cacheService.cancelDownload(cacheItem.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Plays the chosen row through playTrack, as a row tap does.
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause and stop act only when the row is the service's current track from this
                // list, the same condition the menu used to offer them.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updateView = false;
                    // For the playing row the service seeks to 0 and the cache's saved position is
                    // reset; for any other row only the cache's saved position is reset, which
                    // needs the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemUri(index), 0);
                        }
                        updateView = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getItemUri(index), 0);
                        updateView = true;
                    }
                    if (updateView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent with
                        // the uri is sent through the application context.
                        if (cacheService != null) {
                            cacheService.deleteDownload(cacheItem.uri);
                            return true;
                        }
                        Intent intentToRemove =
                                new Intent(
                                        "com.cyrevik.ayat_alkursi.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                        intentToRemove.putExtra("com.cyrevik.ayat_alkursi.extra.FROM_URI", cacheItem.uri);
                        startService(intentToRemove);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Any known group that breaks out of the switch still reports the item as handled.
        return true;
    }

    /**
     * Reconciles the cache service's records with the current list off the UI thread, then redraws
     * rows if any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio23818 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Wi-fi and download permission are read once per pass.
                boolean wifiAvailable = NetworkUtils.isWifiConnected();
                boolean downloadAllowed = NetworkUtils.canDownload();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Only a track from the service's current list counts as now playing; for any
                    // other list AudioItem.empty() stands in so no row matches.
                    AudioItem nowPlaying = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // The loop checks isCancelled on each step, so cancelling in onStop ends the
                    // pass early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlaying);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A record marked cached stays so only when wi-fi is connected
                                    // and the file exists; otherwise it is marked not downloaded.
                                    if (!(wifiAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued download is restarted when downloads are allowed, for
                                // cacheable tracks that are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isNowPlaying)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The now-playing track's record follows the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused, and unchanged in any
                            // other state.
                            if (isCurrentPlaylist && isNowPlaying) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(uri, state);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // With no audio service only the cached and DOWNLOADED records are reconciled,
                    // by the same wi-fi and file rules.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            // Rows are redrawn only for a pass that finished without being cancelled and changed
            // at least one record.
            if (!isCancelled()) {
                if (dataChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}

/*
 * Shows one audio category's track list with a play bar, and controls playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The list is either built at once
 * from resource arrays or loaded and expanded by Audio23816_PlaylistManager, which reports back
 * through local broadcasts. Each arriving list gets the saved shuffle and repeat modes and is
 * handed to the player by syncPlaylist. onStart binds both services and registers the receivers,
 * and onStop reverses all of it, so broadcasts only update the screen while it is visible. A long
 * press on a row opens a context menu whose group ids pick sound-setting, share, track info,
 * playback or download actions.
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

import com.cyrevik.ayat_alkursi.Playlist.RepeatMode;
import com.cyrevik.ayat_alkursi.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click handler for the play bar buttons, and its own row-click and
 * row-context-menu callback for the AudioListAdapter that shows the playlist.
 */
public class Audio23816 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /** Associated Activity Information */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Reported as the analytics activity type; getEventName lowercases it and appends "_event".
     */
    private static final String EVENT_ACTIVITY_TYPE = "Audio";

    /** Playlist Activity Constants */
    private static final String PLAYLIST_STORAGE_KEY = "Audio23816/playlist_233669_62321_23816";
    /**
     * Single playlist file name passed to the playlist manager for loading, saving and expanding,
     * so all three work on the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio23816_playlist.json";

    /** Broadcast receivers */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered; onStart creates
     * and registers it only when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Broadcast receiver class for the AudioService broadcast intents */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles state, position, now-playing text and error broadcasts from the audio service
         * and turns them into play bar updates.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service is shared between categories, so broadcasts about another category's
            // playlist are dropped and cannot overwrite this screen's controls.
            if (!isPlayingPlaylist()) {
                // Ignoring broadcasts when not playing the current audio category
                return;
            }
            if ("com.cyrevik.ayat_alkursi.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cyrevik.ayat_alkursi.extra.STATE");
                intent.getIntExtra("com.cyrevik.ayat_alkursi.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a state name it does not know,
                // and NullPointerException when the extra is missing, so the service has to send a
                // valid PlaybackState name.
                AudioService.PlaybackState current = AudioService.PlaybackState.valueOf(state);
                switch (current) {
                    case Preparing:
                        // audioService will already have the title for the new track
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button already shows while the track is still preparing, so
                        // the user can interrupt loading, and any paused-state blinking is
                        // stopped.
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            // onStop sets seekBar to null, so the bar is looked up again before it
                            // is reset to the start.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        // Don't blow away the 'No Track' message
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing is the one state that starts the blinking time display; the
                        // Preparing, Stopped and Playing cases each call stopStatusBlink.
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the adapter can show the new playing or
                // paused marker on the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.cyrevik.ayat_alkursi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is written to the bar without scaling, so it has to be in the
                    // same units as getDuration, which updatePlaybackUi uses as the bar's maximum.
                    int pos = intent.getIntExtra("com.cyrevik.ayat_alkursi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if ("com.cyrevik.ayat_alkursi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.cyrevik.ayat_alkursi.extra.NOW_PLAYING_TEXT");
                // A missing or empty title shows the no-track message. While the service is
                // stopped, any other status is blanked instead of showing the new text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Don't blow away the status when the service is in a stopped state
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if (!"com.cyrevik.ayat_alkursi.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cyrevik.ayat_alkursi.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; TRACK_CHANGED matches no branch, so it changes
                // nothing on screen. A missing error message leaves the current title in place.
                String error = intent.getStringExtra("com.cyrevik.ayat_alkursi.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /** Broadcast receiver class for the SetRingtoneService broadcast intents */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered for both the ringtone-set and error actions from SetRingtoneService; neither
         * outcome changes anything on this screen.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.ayat_alkursi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cyrevik.ayat_alkursi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private ActionDialog serviceHandle;

    /** Broadcast receiver class for the Audio23816_PlaylistManager broadcast intents.
        This must be manually un/registered during onStart() and onStop(), which is why it
        doesn't appear in AndroidManifest.xml.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decided before the action is handled: the player only gets the new list when it is
            // bound and holds either no playlist or this category's playlist, so a load never
            // replaces another category's playback.
            boolean updatePlayer = audioService != null
                && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist));

            if ("com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                RepeatMode repeat = getSavedRepeatMode();
                ShuffleMode shuffle = getSavedShuffleMode();
                // The loaded list reaches this activity through the manager's static
                // current-playlist slot, not through the intent. The saved preference modes are
                // then applied over whatever modes were stored with it.
                Playlist pending = Audio23816_PlaylistManager.getCurrentPlaylist();
                if (pending != null) {
                    playlist = pending;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The list is written back through the manager right after loading, so the
                    // file on disk holds the modes now in force.
                    savePlaylistState();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // A service that reconnected while paused on this list gets the blinking time
                    // display back.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, an expansion is started, which builds the
                // list from the track resource arrays and saves it afterwards.
                expandPlaylist();
            } else if ("com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                RepeatMode repeat = getSavedRepeatMode();
                ShuffleMode shuffle = getSavedShuffleMode();
                Playlist pending = Audio23816_PlaylistManager.getCurrentPlaylist();
                // Sync the service playlist state with ours
                if (pending != null) {
                    // Same handling as a finished load, but with no save here, because
                    // expandPlaylist asks the manager to save after expanding; the refresh
                    // progress is always hidden at the end, even when no list came back.
                    playlist = pending;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name. A missing extra is ignored, and an
                // unknown name makes valueOf throw.
                String status = intent.getStringExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.STATUS");
                if (status == null) {
                    return;
                }
                switch (PlaylistStatus.valueOf(status)) {
                    // Of the error statuses, only a failed expansion changes the screen, by ending
                    // the refresh progress; save and load failures leave it as it is.
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** Broadcast receiver class for the AudioCacheService broadcast intents */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /** Binders and Service connections */
    private AudioService audioService;
    /**
     * audioService is null until onServiceConnected and again after onDestroy, and every use
     * checks for that. audioCacheService is set when the cache binding connects.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding stays true from the bindService call until onStop. onStart checks both flags,
     * so the activity never issues a second bind while one is pending or connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Takes the return value of bindService, so it is true as soon as the system accepts the bind,
     * before the cache service object arrives.
     */
    private boolean cacheBound;

    /**
     * On connect, the play bar is brought in line with the service first, then the service and
     * activity settle on one playlist object, and then any pending auto-play runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks gets this category's list, with auto-start off so
                // binding alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    // Keep the adapter on the service's copy of the playlist
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The AutoPlayTrack index from the launching intent plays once and is then reset
                // to -1, so a later reconnect does not restart it.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // When the cache service connects, it is pointed at its cache files and a background pass
        // is started to reconcile every row's cache state.
        @Override public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            // mergeCache with the shared file runs before setCacheFile names this category's file,
            // and the sync task starts only after both, so it reads the entries left by those two
            // calls.
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCacheFile("Audio23816_cache.dat");
            // Bring the rows' cache state in line with the files and the player
            cacheSyncTask = new CacheSyncTask();
            // The task gets an explicit activity reference because it reads the playlist and both
            // services from a worker thread; onStop cancels it.
            cacheSyncTask.activity = Audio23816.this;
            cacheSyncTask.execute();
        }
        @Override public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceHandle = null;
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread. The track info code uses this to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * The list view and its manager are set up once in onCreate; many methods later call
     * recyclerView.getAdapter() without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * This category's list. It stays null until it is built or loaded, and it may be replaced by
     * the service's own object when both describe the same list.
     */
    private Playlist playlist;

    /**
     * One Toast is created lazily and reused, so quick taps on shuffle or repeat replace the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /** Blinks the current time view while playback is paused. */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each tick flips the current time view between visible and invisible; stopStatusBlink
        // stops the ticks and forces the view visible again.
        @Override public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Used inside the blink runnable */
    private boolean blinkVisible = false;

    /** request codes for multiple permission scenarios */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    /**
     * These codes go both to the runtime permission request and into pendingRequestCode, and
     * onRequestPermissionsResult maps each one back to a RingtoneManager sound type.
     */
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * A value of -1 in both fields means no permission flow is in progress. pendingRequestTrack
     * holds the playlist position of the chosen track.
     */
    private int pendingRequestCode = -1;
    /**
     * Filled before the write-settings screen or the permission prompt opens, so onActivityResult
     * and onRequestPermissionsResult can go on with the same track after the user returns.
     */
    private int pendingRequestTrack = -1;

    /** when true, changes to the app configuration are expected */
    private boolean retainingConfig;

    /** True when the playlist is expandable */
    private boolean playlistExpandable;

    /** The track info dialog */
    private View trackInfoView;
    /** Saved track info fields for layout reconstruction after orientation/theme change */
    String trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription, trackInfoTitle;
    /** Saved scroll position for re-opening dialog after orientation change */
    int trackInfoScrollY;
    /** The item we are in the process of getting info for */
    AudioItem pendingItem;
    /** The task used to get the track info for the pending item */
    AsyncLoader pendingTask;
    /** last stream address whose track info was looked up */
    volatile String lastBadUrl;

    /** Track index from the AutoPlayTrack intent extra, or -1 */
    private int autoPlayTrack = -1;
    /** True if a track from this category is expected to auto play after a playlist is loaded. */
    private boolean autoPlayPending;
    /** Background color of the music controls taken from the toolbar swatch. */
    private int toolbarColor;

    /** the menu item reference for the options menu refresh action */
    private MenuItem refreshMenuItem;
    /** True if refreshing of playlist in progress */
    private boolean progressPending;
    /** True if refresh action is needed */
    private boolean needRefreshAction;
    /** The displayed status text */
    private String statusText;
    /** string id of the app name used for the default share text */
    int appNameId = -1;
    /** used to determine if a change in the display rotation was detected */
    private int displayRotation = -1;
    /** primary color used for highlighting items */
    private int primaryColor = -536870913;
    /** secondary color used for de-emphasizing items */
    private int secondaryColor = -536870913;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** context menu entries that switch.. */
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags are checked twice: when the row context menu is built and again when an entry is
     * chosen, so turning one off hides the entry and ignores it.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /** options menu actions that switch.. */
    private boolean shareMenuVisible = true;

    @Override protected String getActivityTypeForAnalytics() {
        return EVENT_ACTIVITY_TYPE;
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio23816_activity_title);
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static checker shared by all instances of this activity, using the
     * "material" key.
     */
    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the track info dialog and refresh state so that a recreated activity can reopen the
     * dialog, restart a pending lookup, and restore the status line.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is only read from the live view while the dialog is showing;
        // otherwise no offset is written and a restore gets 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // progressPending is saved so a refresh started before rotation shows its progress again
        // once the new options menu exists.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override protected void onToolbarSwatchReady(int primary, int secondary) {
        // A primary value of -1 means the swatch gave no color, so the controls keep their current
        // background. The secondary value, which may be -1, is passed on as the text color.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout player = (LinearLayout) findViewById(R.id.music_controls);
            if (player != null) {
                player.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondary);
    }

    /** Applies the given text color (or the toolbar theme's, when -1) to the music controls. */
    private void applyThemeColors(int color) {
        // With -1 the color comes from the toolbar theme's text color, and when no toolbar theme
        // resolves, primaryColor keeps its current value. Any other value is used as is.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor starts equal to primaryColor and becomes the theme's inactive shade of it
        // when a toolbar theme exists. The shuffle and repeat indicators use it; everything else
        // on the bar uses primaryColor.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio23816_activity_title);

        // Creates playback and indicators UI.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. NO_ID keeps the inflated layout's own
        // ids, so the later findViewById lookups for play, pause and the other controls find its
        // children.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons only need this activity as their click listener.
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


        ImageButton ibPrev = (ImageButton) findViewById(R.id.prev);
        if (ibPrev != null) {
            ibPrev.setOnClickListener(this);
        }

        ImageButton ibNext = (ImageButton) findViewById(R.id.next);
        if (ibNext != null) {
            ibNext.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // this is a tweak that can result in performance improvements
        // in cases where item size does not change..
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppResources.getAppNameId(this);
        }

        boolean restoringTrackInfo = false;
        // restoringTrackInfo becomes true when the dialog was showing or a lookup was in progress.
        // The playlist load below then passes a max age of 0 instead of a day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved status text is put back at once, so the play bar does not flash the
                // default title while the services reconnect.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play; otherwise the index is played
            // when the service connects or the list view refreshes.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the playlist manager is not already working on it, load the playlist
        if (Audio23816_PlaylistManager.isBusy(this)) {
            // When the manager is already busy, no second load is started and its result arrives
            // through PlaylistManagerReceiver. On a fresh start only expandability is computed
            // here; after a restore the saved flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio23816_track_types, R.array.Audio23816_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running brings back the refresh progress, or defers it until
            // the options menu exists.
            if (Audio23816_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio23816_track_types, R.array.Audio23816_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load playlist daily unless track info is being restored.
                long maxAge = 0;
                // The age limit goes to the manager as its max-age extra through loadPlaylist.
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built at once from the four parallel resource
                // arrays, with the saved modes. Its id is this class's name, the same id
                // expandPlaylist uses, so lists from either path carry the same id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_STORAGE_KEY;
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                    R.array.Audio23816_track_files,
                    R.array.Audio23816_track_titles,
                    R.array.Audio23816_track_descriptions,
                    R.array.Audio23816_track_types
                );
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);

        // determine the current display rotation based on the window manager
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        // The rotation is recorded once at creation and stored in displayRotation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        /* Set the text colors from the toolbar theme first, then set the actual color
         * value later when the swatch is ready.
         */
        applyThemeColors(-1);
    }

    @Override protected Dialog onCreateDialog(int id) {
        // Uses the activity's managed dialogs: each id is created once and cached, onPrepareDialog
        // runs before every showing, and removeDialog throws the cached dialog away.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info layout is inflated fresh each time this dialog is created, and
                // onPrepareDialog fills this instance.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear the flag, so a closed dialog is not
                            // reopened after the next rotation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup and forgets its
                        // item, and removes the dialog so the next lookup builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each of the five info sections is shown, with its heading and divider line, only
            // when its saved text is non-empty, and hidden completely otherwise; an empty title
            // falls back to the no-title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the saved scroll position once laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted to the scroll view so the scroll runs after layout has measured
                        // the text; scrolling before layout would have no content height to scroll
                        // within.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // pendingItem is set by the track info menu entry or restored from saved state.
            // Starting the lookup here means a progress dialog reshown after rotation restarts its
            // lookup.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get stream status instead of file metadata. A stream is queried
                // only if its address differs from lastBadUrl; otherwise the dialog opens
                // with empty stream info.
                if (item.trackType.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new AudioResultListener(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                // File metadata comes from one of two tasks: AssetInfoTask for tracks bundled as
                // assets, and ItemInfoTask for everything else, which gets the uri.
                TrackInfoListener listener = new TrackInfoLoadedListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                        // The asset path is the playlist folder joined with the uri. For example,
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                        // folder leaves the uri unchanged. A dialog restored before the list has
                        // loaded again takes the folder every built list gets.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // AssetManager.openFd throws IOException for a missing asset or one stored
                        // compressed, which leads to the catch below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure the lookup state is cleared and a fallback is posted through
                        // the handler, so it runs after this prepare call has returned.
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                ItemInfoTask task = new ItemInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, for example after onDestroy cleared it, the progress dialog
            // is removed in a posted runnable, after the show that triggered this prepare has
            // completed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override protected void onPause() {
        // The list scroll position and current track are saved every time the screen leaves the
        // foreground, not only when it is destroyed.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Set just before the activity is recreated for a configuration change, and cleared again
        // in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override protected void onStart() {
        super.onStart();
        // The AudioService is bound with the START action and player type 0; the two flags keep
        // repeated onStart calls from binding it twice.
        playerType = PodcastPreferences.getPlayerType(this);
        // Get an AudioService object to work with
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.cyrevik.ayat_alkursi.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.cyrevik.ayat_alkursi.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // Get the AudioCacheService for the download cache entries
        if (!cacheBound) {
            // The cache service is bound separately; its connection starts the cache sync task.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register for important AudioService broadcasts
        if (audioServiceReceiver == null) {
            // Registered here and unregistered in onStop, so service broadcasts only update the
            // screen while it is visible.
            IntentFilter filter = new IntentFilter("com.cyrevik.ayat_alkursi.broadcast.STATE_CHANGED");
            filter.addAction("com.cyrevik.ayat_alkursi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrevik.ayat_alkursi.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrevik.ayat_alkursi.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrevik.ayat_alkursi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for important SetRingtoneService broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.ayat_alkursi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrevik.ayat_alkursi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register for important Audio23816_PlaylistManager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Called right away; if the service has not connected yet, this shows the stopped,
        // no-track state until onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override protected void onStop() {
        super.onStop();
        // Only expandable lists are saved on stop, and not while the manager is still busy with an
        // earlier save.
        if (playlistExpandable) {
            if (!Audio23816_PlaylistManager.isSaving(this)) {
                savePlaylistState();
            }
        }

        // The sync task is cancelled before the services are unbound, because it reads both
        // services from a worker thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds a connection that is still pending, since bindService was already called
        // for it.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister for important AudioService broadcasts
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister for important SetRingtoneService broadcasts
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister for important Audio23816_PlaylistManager broadcasts
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again later, in setTrackTitle and in the Stopped case and
        // updatePlaybackUi; hideRefreshAction clears any deferred progress.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override protected void onDestroy() {
        // A lookup still running is cancelled so that its callback no longer targets this
        // instance.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        // don't resume the track info lookup on a dialog's item when coming back
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the toolbar when it is visible. The refresh item is kept
        // only while the list is expandable, and its reference is kept so showRefreshAction can
        // expand it.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu existed shows its progress now.
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the menu to the base class's three-argument overload after this activity's own
        // items are set.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio items come from the saved preferences, not from the playlist, so the
        // menu matches what the indicators show. For example, SEQUENTIAL checks shuffle off; any
        // other mode checks shuffle on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int idToFind = getSavedShuffleMode() == ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem shuffleCheck = shuffleMenu.findItem(idToFind);
                if (shuffleCheck != null) {
                    shuffleCheck.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // Starts on the off entry, so any repeat mode other than ONE_TRACK and ALL_TRACKS
                // checks off.
                int idToFind = R.id.repeat_mode_off;
                switch (getSavedRepeatMode()) {
                    case ONE_TRACK:
                        idToFind = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToFind = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatCheck = repeatMenu.findItem(idToFind);
                if (repeatCheck != null) {
                    repeatCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        String shareText = "";
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first, then asks the manager to rebuild the
                // list; the result arrives as PLAYLIST_EXPANDED.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // The share text comes from the service's current track when it has one, otherwise
                // from the playlist's current item. With neither, a generic text naming the app is
                // used.
                if (audioService != null && audioService.isPrepared()) {
                    // For example, a prepared track titled Track A whose item has a link gives the
                    // listening_to text for Track A, a space, and the item uri.
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0
                        && !audioTitle.equals(getString(R.string.no_track))) {
                        shareText += getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText += describeItem(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
        }
        if (handled) {
            return true;
        }
        // Items this activity does not handle go to the base class.
        return super.onOptionsItemSelected(item) || false;
    }

    private void showRefreshAction() {
        // Without a menu item the request is remembered in progressPending, and
        // onCreateOptionsMenu expands the item once the menu exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        // progressPending is cleared even when no menu item exists, so a later onCreateOptionsMenu
        // does not show progress for an expansion that has already finished.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void expandPlaylist() {
        // Publishes a list with no tracks added, but with this category's path, id and saved
        // modes, in the manager's static slot, then asks the manager to fill it from the resource
        // arrays and save it. The result comes back as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio23816_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_STORAGE_KEY;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio23816_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio23816_track_files);
        intent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio23816_track_titles);
        intent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio23816_track_descriptions);
        intent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio23816_track_types);
        intent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /** Hands the given playlist to the audio service, keeping the position of the track in use. */
    private void syncPlaylist(Playlist newPlaylist) {
        // Hands a new list to the player while keeping the player on the track it is on. Another
        // category's list in the service is left alone, and a missing service or list does
        // nothing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The current index is kept while it still points at the track the service is
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item and then by uri. For example, a track playing at index 1 that the
                    // new list holds at index 3 moves the selection to 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new list does not hold, such as -1, leaves its own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player's state so that savePlaybackState records the
                // live state.
                newPlaylist.playerState = audioService.getState();
            }
            // The player always receives the list, starting from position 0, once the checks above
            // allow it.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /** update the position for the active view list */
    private void refreshPlaylistView() {
        // The adapter is created on the first call with this activity as its row-click and
        // context-menu listener. Later calls only swap in the current list, which keeps the
        // adapter and its view holders.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio23816);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position comes from the activity's own preferences, which savePlaybackState
        // writes under listIndex. Shuffle and repeat are kept in a separate named file.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPos);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() && !playing).
                if (audioService.isStopped() || audioService.isPaused() && !playing) {
                    // Auto-play does not interrupt playback. It runs when the service is stopped,
                    // or paused on another list. For example, a service paused on this list skips
                    // auto-play, but the request is still cleared.
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playing) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /** Returns the SharedPreferences for this Activity class. */
    private SharedPreferences getPrefs() {
        // A named preferences file for the shuffle and repeat modes, separate from the
        // per-activity file returned by getPreferences.
        return getSharedPreferences("com.cyrevik.ayat_alkursi.AudioActivity", MODE_PRIVATE);
    }

    /** Returns the saved repeat mode.
     *
     * @return the loaded mode, or the default mode of
     * {@code Playlist.RepeatMode.OFF} if no preferences exist.
     */
    private RepeatMode getSavedRepeatMode() {
        // When a preferences object exists, the stored name, or OFF when none is stored, decides
        // the mode, and an unknown stored name makes valueOf throw. The playlist, then the
        // service, then OFF are only consulted when no preferences object is returned.
        RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeat = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /** Sets a new repeat mode for the active playlist and for the audio service,
     * and saves it.
     *
     * @param newRepeatMode the new repeat mode
     */
    private void setRepeatMode(RepeatMode newRepeatMode, String toastMessage) {
        // The new mode goes to the service, the local list, the indicator and the preferences in
        // that order. commit writes synchronously, so the next getSavedRepeatMode already reads
        // it.
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIcon(newRepeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /** Shows the message in the activity's single reusable toast. */
    private void showToast(String message) {
        // Empty or null messages are ignored, which lets setRepeatMode and setPlaylistMode pass
        // null from the options menu to stay silent.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Updates the appearance of the "repeat mode" indicator.
     *
     * @param repeatMode the new repeat mode
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        // OFF shows the plain repeat icon dimmed; ONE_TRACK shows the repeat-one icon and
        // ALL_TRACKS the plain icon, both in primaryColor, applied by the final tint after the
        // switch.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Returns the saved shuffle mode.
     *
     * @return the loaded mode, or the default mode of
     * {@code Playlist.ShuffleMode.SEQUENTIAL} if no preferences exist.
     */
    private ShuffleMode getSavedShuffleMode() {
        // Works like getSavedRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the stored
        // default.
        ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffle = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /** Sets a new shuffle mode for the active playlist and for the playlist
     * in the audio service, and saves it.
     *
     * @param newShuffleMode the new shuffle mode
     */
    private void setPlaylistMode(ShuffleMode newShuffleMode, String toastMessage) {
        // Switching to SHUFFLE reshuffles the local list at once. Switching back to SEQUENTIAL
        // only changes the mode field and leaves the current order in place.
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when there is no local playlist or
                // sharesOrderWith reports that it differs from ours.
                if (playlist == null || !servicePlaylist.sharesOrderWith(playlist)) {
                    // When the service holds a separate list object, its mode changes as well, so
                    // the next track the service picks follows the new mode.
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newShuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /** Updates the appearance of the "shuffle mode" indicator.
     *
     * @param shuffleMode the new shuffle mode
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL sets the
        // shuffle icon dimmed with secondaryColor.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Used to execute the cache sync task.
     */
    CacheSyncTask cacheSyncTask;

    /**
     * Brings the cache state of the playlist's tracks in line with the files on the
     * device and with what the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask<AudioItem, Void, Boolean> {
        /**
         * The parent activity.
         */
        Audio23816 activity;

        /**
         * Walks every playlist row against the cache service. With a bound player it also matches
         * playback state; without one it only checks downloaded files. It returns true when any
         * entry changed, so onPostExecute knows to redraw.
         */
        @Override protected final Boolean doInBackground(AudioItem... none) {
            Playlist list = activity.playlist;
            boolean dirtyCache = false;
            if (list != null && activity.audioCacheService != null) {
                boolean wifiAvailable = NetworkUtils.isWifiConnected();
                boolean online = NetworkUtils.canDownload();
                if (activity.audioService != null) {
                    boolean playlistIsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the player is on another list, the current track is an empty item, so
                    // no row matches as current and all playing marks are cleared.
                    AudioItem serviceTrack = (playlistIsActive) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        boolean isCurrentItem = item.isSameAs(serviceTrack);
                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem ci = activity.audioCacheService.getItem(key);
                            // Fix items whose saved file or download no longer matches the device
                            if (ci.cached) {
                                // A file counts as available only when wifi is connected and the
                                // file exists. A cached entry that fails this check is marked not
                                // downloaded; for example, with wifi off, an existing file is
                                // still unmarked.
                                boolean fastCacheAvailable = wifiAvailable && activity.fileIsOnDevice(ci.fileName);
                                if (!fastCacheAvailable) {
                                    activity.audioCacheService.setDownloaded(key, false);
                                    dirtyCache = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                // An entry in the DOWNLOADED state but not flagged cached is
                                // either promoted to cached when its file is available, or reset
                                // to NONE.
                                boolean fastCacheAvailable = wifiAvailable && activity.fileIsOnDevice(ci.fileName);
                                if (fastCacheAvailable) {
                                    activity.audioCacheService.setDownloaded(key, true);
                                } else {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                                dirtyCache = true;
                            }
                            CacheItem.CacheState cachedState = ci.state;
                            // Queued downloads are restarted when downloading is possible, except
                            // for live streams and tracks that cannot be cached.
                            if (online && cachedState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cachedState == CacheItem.CacheState.PLAYING || cachedState == CacheItem.CacheState.STREAMING)
                                    && (!playlistIsActive || !isCurrentItem)) {
                                // A PLAYING or STREAMING mark left on a row that is no longer the
                                // current track of the active list is set to STOPPED.
                                activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                dirtyCache = true;
                            }
                        }
                        if (playlistIsActive && isCurrentItem) {
                            CacheItem.CacheState newState;
                            // The current row mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused. Any other player state leaves the
                            // row's entry untouched.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setState(key, newState);
                            dirtyCache = true;
                        }
                    }
                } else {
                    // With no player bound, only the downloaded-file checks above run.
                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            if (cacheItem.cached) {
                                boolean fastCacheAvailable = wifiAvailable && activity.fileIsOnDevice(cacheItem.fileName);
                                if (fastCacheAvailable) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(key, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean fastCacheAvailable = wifiAvailable && activity.fileIsOnDevice(cacheItem.fileName);
                                if (fastCacheAvailable) {
                                    activity.audioCacheService.setDownloaded(key, true);
                                } else {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                            }
                            dirtyCache = true;
                        }
                    }
                }
            }
            return dirtyCache;
        }

        /**
         * Executed when the task is cancelled.
         */
        @Override protected final void onCancelled() {
        }

        /**
         * Executed after the task runs to completion on the UI thread.
         */
        @Override protected final void onPostExecute(Boolean dirtyCache) {
            // Nothing is redrawn when the task was cancelled, nothing changed, or the activity no
            // longer has its list view.
            if (!isCancelled() && dirtyCache && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Callback method for ItemClickListener interface
     * Receives click state for list items.
     */
    @Override public void onItemClick(int position) {
        // Negative positions, such as the RecyclerView no-position value -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /** Starts playlist playback at the given track index. */
    private void playTrackAt(int trackIndex) {
        // Selects the row, then hands the whole list to the service and sends a play intent
        // carrying the index. The item is looked up through the adapter, so a row the adapter does
        // not hold plays nothing.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            titleView = null;
            // Bind now if needed.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Asks the manager to load the saved list file, passing the age limit. The answer arrives
     * later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.action.LOAD", null, this, Audio23816_PlaylistManager.class);
        loadIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /** Updates the current playback position text. */
    private void setCurrentTimeText(String newText) {
        // The view is found lazily the first time it is needed, so calls made before the controls
        // are inflated just do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newText);
        }
    }

    /** Updates the total time text. */
    private void setTotalTimeText(String newText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newText);
        }
    }

    /** Updates the status text shown as the track title. */
    private void setTrackTitle(String newTitle) {
        // statusText always mirrors what the title shows; the receivers compare it against the
        // no-track string, and it is saved across rotation.
        statusText = newTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /** Stops blinking the current time and leaves it visible. */
    private void stopStatusBlink() {
        // Before the time view has been looked up there is nothing blinking, so the call returns
        // without touching the controller.
        if (blinkController == null || currentTimeView == null) {
            return;
        }
        blinkController.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /** Returns the event name for the current activity, i.e. audio_event */
    private static String getEventName() {
        return EVENT_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int soundType) {
        int res
            = soundType == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
            : soundType == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
            : soundType == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
            : -1;

        if (res == -1) {
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(res);
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row's playlist position and the group id carries the action,
        // both set in onCreateItemContextMenu.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audio = null;
        Intent intent = null;
        switch (item.getGroupId()) {
            case 1:
                if (!ringtoneMenuEnabled) {
                    return true;
                }
                // Setting a sound is a chain: first the write-settings grant, which is always true
                // before API 23, then the storage permission, then setAsSound for the stored row.
                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                }
                return true;
            case 2:
                if (!notificationMenuEnabled) {
                    return true;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION, index);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, index);
                }
                return true;
            case 3:
                if (!alarmMenuEnabled) {
                    return true;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_REQUEST_SET_ALARM, index);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, index);
                }
                return true;
            case 4:
                if (!shareMenuEnabled) {
                    return true;
                }
                String shareText = null;
                if (playlist != null) {
                    // The row's own item is shared; the text comes from describeItem, and the
                    // app-name text is used only if that gives an empty string.
                    audio = playlist.getItem(index);
                    if (audio != null) {
                        shareText = describeItem(audio);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareText != null) {
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));
                    }
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                }
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            case 6:
                // Track Info dialog; the lookup starts when the progress dialog is prepared
                if (playlist != null) {
                    audio = playlist.getItem(index);
                    if (audio != null) {
                        // The lookup itself starts in onPrepareDialog, which reads pendingItem
                        // when the progress dialog is shown.
                        audio.trackType.isLiveStream();
                        pendingItem = audio;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case 11:
                // download, then play when done
                if (playlist != null) {
                    audio = playlist.getItem(index);
                    if (audio != null && audio.isCacheable() && !audio.trackType.isLiveStream()) {
                        // Each download gets fresh request codes because PendingIntents that
                        // differ only in extras would otherwise be treated as one, and a later
                        // download would overwrite the earlier one's track index.
                        final int requestCode = NotificationIds.nextId();
                        // create pending play intent for the download
                        String title = audio.title;
                        Intent play = new Intent("com.cyrevik.ayat_alkursi.audio.action.PLAY", null, this, AudioService.class)
                            .putExtra("com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", index)
                            .putExtra("com.cyrevik.ayat_alkursi.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            play.putExtra("com.cyrevik.ayat_alkursi.extra.PLAYLIST_ID", playlist.id);
                        }
                        play.putExtra("com.cyrevik.ayat_alkursi.extra.PLAYLIST_MANAGER_PREFIX", Audio23816_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.cyrevik.ayat_alkursi.extra.TITLE", title);
                        }
                        // The play intent also carries a pending intent that reloads this
                        // category's list file, together with the playlist id and the manager's
                        // action prefix.
                        Intent load = Audio23816_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        play.putExtra("com.cyrevik.ayat_alkursi.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, NotificationIds.nextId(), load, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, play, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same
                        // download-and-play request goes to it as a DOWNLOAD intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audio.uri, false, true, autoplayIntent);
                        } else {
                            Intent download = new Intent("com.cyrevik.ayat_alkursi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
                                .putExtra("com.cyrevik.ayat_alkursi.extra.FROM_URI", audio.uri)
                                .putExtra("com.cyrevik.ayat_alkursi.extra.AUTOPLAY", true)
                                .putExtra("com.cyrevik.ayat_alkursi.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(download);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                // download only
                if (playlist != null) {
                    audio = playlist.getItem(index);
                    if (audio != null && audio.isCacheable() && !audio.trackType.isLiveStream()) {
                        // Download without auto-play, sent directly or as an intent like the entry
                        // above; live streams and tracks that cannot be cached are skipped.
                        if (audioCacheService != null) {
                            audioCacheService.download(audio.uri);
                        } else {
                            Intent download = new Intent("com.cyrevik.ayat_alkursi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
                                .putExtra("com.cyrevik.ayat_alkursi.extra.FROM_URI", audio.uri)
                                .putExtra("com.cyrevik.ayat_alkursi.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                return true;
            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound cache service; there is no intent fallback, so
                    // the entry does nothing while it is unbound.
                    audio = playlist.getItem(index);
                    if (audio != null) {
                        audioCacheService.cancelDownload(audio.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                // Play and play-downloaded both start playback through playTrackAt; the service
                // chooses the source.
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                // make sure we are on the right track with the right playlist
                if (audioService != null && playlist != null) {
                    // Pause and stop only act when this row is the current track of the list the
                    // service is playing, so a stale menu cannot pause another track.
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17: // stop
                // make sure we are on the right track with the right playlist
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 18: // seek to start
                // make sure we are on the right track with the right playlist
                boolean changed = false;
                // On the playing row, the player seeks to 0 and the stored cache position is reset
                // too. On any other row, only the stored position is reset. The rows redraw when
                // either happened.
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // delete cached file
                if (playlist != null) {
                    audio = playlist.getItem(index);
                    if (audio != null) {
                        if (audioCacheService != null) {
                            // Deletes the downloaded file, directly or through a DELETE intent
                            // when the cache service is not bound.
                            audioCacheService.deleteDownload(audio.uri);
                        } else {
                            Intent del = new Intent("com.cyrevik.ayat_alkursi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class)
                                .putExtra("com.cyrevik.ayat_alkursi.extra.FROM_URI", audio.uri);
                            startService(del);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the row's long-press menu. Item id is always the row position and group id
        // selects the action that onContextItemSelected runs.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audio = playlist.getItem(position);
        if (audio != null) {
            menu.setHeaderTitle(audio.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry only appears on devices with a phone radio, or when no
        // TelephonyManager is available.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
        if (audio == null) {
            return;
        }
        // Playback and download cache entries (groups 11-19), as onContextItemSelected handles them
        boolean isCurrent = isPlayingPlaylist() && playlist.isCurrentIndex(position);
        // For example, a downloaded row that is currently playing gets pause, stop, seek to start
        // and delete download; a row that is not downloaded and not current gets play, download
        // and play, and download.
        boolean downloaded = audioCacheService != null && audioCacheService.isDownloaded(audio.uri);
        if (isCurrent && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.pause);
        } else if (downloaded) {
            menu.add(15, position, 0, R.string.Audio23816_context_menu_play_downloaded);
        } else {
            menu.add(14, position, 0, R.string.play);
        }
        if (isCurrent && !audioService.isStopped()) {
            menu.add(17, position, 0, R.string.stop);
        }
        if ((isCurrent && !audioService.isStopped()) || downloaded) {
            menu.add(18, position, 0, R.string.Audio23816_context_menu_seek_to_start);
        }
        if (audio.isCacheable() && !audio.trackType.isLiveStream()) {
            // Without a bound cache service the state is null, and the downloaded flag is false
            // too, so the two download entries are offered.
            CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getItem(audio.uri).state : null;
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.Audio23816_context_menu_cancel_download);
            } else if (downloaded) {
                menu.add(19, position, 0, R.string.Audio23816_context_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.Audio23816_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.Audio23816_context_menu_download);
            }
        }
    }

    /**
     * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** True while the track info dialog is shown */
    boolean showingTrackInfo;

    /** Ends the running track info lookup, as showTrackInfo does on entry. */
    void clearTrackInfoState() {
        // Clears the same two fields that showTrackInfo clears on entry, without opening any
        // dialog.
        pendingTask = null;
        pendingItem = null;
    }

    /** Returns true if the given stream address differs from the last one whose lookup failed. */
    private boolean isDifferentFromLastBad(String url) {
        // A null address counts as not different, so a live stream without an address opens the
        // dialog with empty stream info.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Ends the lookup, then, on the UI thread through the handler, replaces the progress dialog
     * with the info dialog. Artist, album and year are blanked, so only the title, stream
     * statistics and description appear.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // Both a null result and the shared StreamInfo.empty() object show the plain
                    // item title with no statistics.
                    if (info == null || info == StreamInfo.empty()) {
                        shoutcast = "";
                        trackInfoTitle = item.title;

                    } else {
                        // With stream info, the title is the item title, a blank line, then the
                        // stream name; for example "Station", "" and "Morning Show" on three
                        // lines. The stats block lists status, listeners, peak, maximum and
                        // bitrate one per line, and a streamStatus of 0 reads as offline.
                        String sep = System.getProperty("line.separator");
                        // Without a song title from the stream, the title is the item title alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;
                        shoutcast = getString(info.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + sep +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Builds the share text. For example, title "Song", album "A", no artist and year "2001" give
     * "Song (A, 2001)"; a linked item adds a space and its uri. Without a title the uri alone is
     * used. The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                description = item.title;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += item.album;
                        description += hasArtist ? ", " + item.artist : "";
                        description += hasYear ? ", " + item.year : "";
                    } else {
                        if (hasArtist) {
                            description += item.artist;
                            description += hasYear ? ", " + item.year : "";
                        } else {
                            if (hasYear) {
                                description += item.year;
                            }
                        }
                    }
                    description += ")";
                }
                if (item.hasLink()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    description += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * player state name and current index, all in the activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylistState() {
        // The list is placed in the manager's static slot before the SAVE intent is sent, so it is
        // in place when the service handles the intent.
        Intent savePlaylist = new Intent("com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.action.SAVE", null, this, Audio23816_PlaylistManager.class);
        savePlaylist.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio23816_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }

    /** Returns true if the cache service has the named file on the device. */
    private boolean fileIsOnDevice(String fileName) {
        // Asks the cache service for the file's full path; a null or empty name counts as not
        // present.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Before API 23 no special grant is needed, so this is always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE hides the
        // ringtone option.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        // Stores the pending action first. OK opens the system write-settings screen for this
        // package with request code 50; the negative button and cancel drop the pending action.
        pendingRequestCode = requestCode;
        pendingRequestTrack = itemId;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.cyrevik.ayat_alkursi"));
                            startActivityForResult(intent, 50);
                            return;
                    }
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                }
            });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from that screen, the storage step continues with the stored action only when
        // the grant now exists; otherwise the pending action is dropped.
        if (requestCode == 50) { // result for the write settings request
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The first grant result decides. The pending fields are cleared afterwards in every case,
        // including codes handed to the base class.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /** ask the user for the storage permission if needed, and if granted,
     * set the sound track as one of the supported sound types:
     * ringtone, notification, alarm */
    private void requestStoragePermission(final int requestCode, final int itemId) {
        // For example, setting row 4 as ringtone with storage already granted calls setAsSound(4,
        // TYPE_RINGTONE) at once. Otherwise the system prompt, or an explanation followed by the
        // prompt, comes first, and the result continues in onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingRequestTrack = itemId;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Explain to the user why we need the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio23816.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    return;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestTrack = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestTrack = -1;
                        }
                    }
                );
            } else {
                // prompt the user to *just* grant it (no explanation)
                ActivityCompat.requestPermissions(Audio23816.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // reset so we don't get caught in a loop from showing and re-showing the permission request.
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Checked in order: external storage mounted, a playlist exists, the index is valid, the track
     * is not a live stream, and for ringtones a phone exists. Only then are the item, playlist
     * folder and sound type passed to SetRingtoneService.
     */
    private void setAsSound(final int itemId, final int ringtoneType) {
        boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageMounted) {
            if (playlist != null) {
                AudioItem audio = playlist.isValidIndex(itemId)
                    ? playlist.getItem(itemId)
                    : null;
                if (audio != null) {
                    if (audio.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyrevik.ayat_alkursi.SetRingtoneService.AUDIO_ITEM", audio);
                    intent.putExtra("com.cyrevik.ayat_alkursi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cyrevik.ayat_alkursi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override public void onClick(View v) {
        if (v == null) {
            return;
        }
        Intent playIntent;
        switch (v.getId()) {
            case R.id.play:
                // Hands the local list to the service and plays its current index, or 0 when there
                // is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.cyrevik.ayat_alkursi.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // The behavior of all playlist navigation state changes are controlled by the service.
                if (isPlayingPlaylist()) {
                    // Relegate to service
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // move the selection without playing
                    playlist.moveToPrevious();
                    // When the service is not playing this list, prev and next only move the
                    // selection and redraw the rows without starting playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    // Relegate to service
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // move the selection without playing
                    playlist.moveToNext(Playlist.AdvanceCause.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // The shuffle button toggles between the two modes, based on the saved mode rather
                // than the list's field.
                ShuffleMode savedShuffle = getSavedShuffleMode();
                if (savedShuffle == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each new mode.
                RepeatMode savedRepeat = getSavedRepeatMode();
                switch (savedRepeat) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    // Utility methods  >>>
    /**
     * Brings up a simple accept / cancel dialog box
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and cancel; it tells them apart by the button constant
        // in which.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback counts only when the service is on this category's list, and exactly one of
        // play or pause is visible.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // <<< Utility methods

    private void updatePlaybackUi() {
        // sync UI with the playback state of the audio service
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Rebuilds the play bar from the service. When the service is playing this list, the bar
        // shows duration, position and title and a new seek listener is set; otherwise everything
        // resets to the stopped, no-track display.
        if (seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the status only when nothing meaningful is
                    // shown yet, so an error message from a broadcast stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String text = "0:00";
                    // A position or duration of -1 from the service shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(text);
                    text = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormat.format(duration);
                    }
                    setTotalTimeText(text);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress updates; progressRunnable keeps
                        // reposting itself only while the service plays.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this list is playing; the time text
                        // follows the thumb in both cases.
                        if (fromUser && audioService != null) {
                            // only seek when this category's playlist is playing
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Refreshes the seek bar and current time every second while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        // Updates the bar and time, then reposts itself 1000 ms later while playing, so the
        // updates stop by themselves on pause or stop.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                String text = null;
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(position);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    @Override protected void onRestart() {
        super.onRestart();
        // When returning to a stopped screen with an expandable list, an expanded list is rebuilt
        // and a saved one is reloaded with a day's age limit; any other manager status starts
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio23816_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    // Returns true only when AudioService is currently playing this category.
    private boolean isPlayingPlaylist() {
        // False while the service is unbound or there is no local list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

}

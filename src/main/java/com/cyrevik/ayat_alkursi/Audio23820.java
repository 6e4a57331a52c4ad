/*
 * Shows one fixed audio playlist in a RecyclerView above a control bar with play, pause, previous,
 * next, shuffle, repeat and a seek bar, and drives playback through AudioService and downloads
 * through AudioCacheService. onStart binds both services and registers local broadcast receivers,
 * and onStop saves the playlist when it is expandable before unbinding and unregistering them. The
 * playlist is either built directly from resource arrays in onCreate, or loaded or expanded by
 * Audio23820_PlaylistManager, which passes it back through its static current-playlist slot plus a
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Shuffle and repeat choices are kept in
 * SharedPreferences and pushed to both this activity's playlist and the service's playlist. Row
 * context menus lead to track info dialogs, ringtone, notification or alarm setting after
 * permission checks, sharing, and cache downloads.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control-bar button and as the row click and row
 * context-menu listener for AudioListAdapter, so all user input for the list and the bar arrives
 * in this class.
 */
public class Audio23820 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list that is shown and played. It stays null until onCreate builds it or a playlist
     * manager broadcast delivers it. onServiceConnected replaces it with the service's own
     * instance when both describe the same playlist, so the activity and the service then share
     * one current index and one player state.
     */
    private Playlist playlist;
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once refreshItem has been found.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh menu item is kept. It is set when the playlist is expandable and
     * is carried across recreation through the saved state.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * onCreate always sets this to false, so playing the first track on its own happens only if
     * something sets it later; refreshPlaylistView and onServiceConnected read and clear it.
     */
    private boolean autoPlayFirst;
    private ActionDialog pendingCacheState;
    int appNameId = -1;
    private int toolbarColor;
    /**
     * Request code and list index of a ringtone, notification or alarm request that waits on a
     * permission answer; -1 in both means nothing is waiting. They are cleared on every answer,
     * cancel or refusal path.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitleText. It is saved with the instance state and compared
     * against the no_track string to decide whether a new title or a blank may replace it.
     */
    private String statusText;
    private ImageButton pauseButton, playButton;
    private SeekBar seekBar;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    /**
     * Tints for the control bar; applyToolbarTheme replaces both once a toolbar color or theme
     * color is known.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is true from the bindService
     * call onward. onStop unbinds when either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches, all true here; they gate the matching context menu entries and the share
     * item of the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped by the blinker runnable on each tick, so the current time label alternates between
     * visible and invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built this
     * activity.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Holds the value bindService returned, so a failed bind leaves it false and onStop then skips
     * unbindService for the cache connection.
     */
    private boolean cacheBound;

    /**
     * Track index from the starting intent's AutoPlayTrack extra, or -1 when none. It is set back
     * to -1 once used, whether or not the track could start.
     */
    private int autoPlayTrack = -1;

    protected String getActivityTypeForAnalytics() { return "Audio"; }
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    protected boolean getHandleCustomWindowColor() { return false; }
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    protected boolean isDetailActivity() { return false; }
    protected boolean isToolbarEnabled() { return true; }
    protected void setContentView() { setContentView(R.layout.audio_main); }
    protected void onUserLeaveHint() { }
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio23820_activity_title); }
    /**
     * Gives "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * A swatchColor of -1 means no toolbar palette color, so the toolbar theme's text color is
     * used instead; if the theme cannot be resolved either, activeColor keeps its previous value.
     * inactiveColor starts equal to activeColor and is then dimmed through the toolbar theme.
     * Play, pause, previous, next, title and times get activeColor; the shuffle and repeat
     * indicators start with inactiveColor until updateShuffleIndicator and updateRepeatIndicator
     * recolor them by mode.
     */
    private void applyToolbarTheme(int swatchColor)
    {
        if (swatchColor == -1)
        {
            //grab a secondary color if no swatch
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context toolbarThemeWrapper = ThemeUtils.createThemedContext(this, toolbarTheme);
                swatchColor = ThemeUtils.getTextColor(toolbarThemeWrapper);
                activeColor = swatchColor;
            }
        }
        else
        {
            activeColor = swatchColor;
        }
        // Without a toolbar theme the indicators keep the same tint as the other controls.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context toolbarThemeWrapper = ThemeUtils.createThemedContext(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarThemeWrapper, activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(activeColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null)
        {
            time.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(themeColor);
    }

    /**
     * Puts the check mark on the shuffle and repeat submenu entries that match the stored modes,
     * so the menu shows the saved setting even before a playlist exists.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                int menuId;
                Playlist.ShuffleMode currentMode = getShuffleModeSetting();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                switch (currentMode)
                {
                    case SEQUENTIAL:
                        menuId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        menuId = R.id.shuffle_mode_on;
                        break;
                    default:
                        menuId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem menuItem = shuffleMenu.findItem(menuId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                int menuId;
                Playlist.RepeatMode currentMode = getRepeatModeSetting();
                switch (currentMode)
                {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(menuId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned to the action bar with its own icon when shareMenuEnabled, and
     * removed otherwise. The refresh item is kept only when needRefresh; keeping a reference to it
     * lets a pending refreshSpinning request start the animation now that the item exists.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat entries count as handled only when a playlist exists; shuffle entries update the mode
     * but leave handled false, so super.onOptionsItemSelected also receives them and its result is
     * returned.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Refresh first stores the scroll position and player state, then asks the playlist
            // manager to expand the playlist again and starts the spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                // Stop goes to the service as a start command with its stop action, not as a
                // direct method call.
                if (audioService != null)
                {
                    Intent svcIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(svcIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // The share text is built in this order: the service's now-playing text when
                // prepared, unless it is the no_track placeholder, followed by a space and the
                // track's link uri; otherwise the text for this playlist's current item; and if
                // still empty, "listening to" with the app name.
                String shareText = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each key written here is read back in onCreate. A lookup still in progress is saved as its
     * AudioItem, so onCreate knows to restart it.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is read from the live dialog view, so the reopened dialog
        // can scroll back to the same place.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Named preference file holding only the shuffle and repeat choices; the list position and
     * player state go to the separate getPreferences(MODE_PRIVATE) file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.cyrevik.ayat_alkursi.AudioActivity", MODE_PRIVATE);
    }

    /**
     * valueOf either returns a constant or throws for a stored name that matches none, so
     * savedMode stays null only when prefs is null. Only then does the fallback chain run: the
     * local playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeSetting()
    {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            savedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (savedMode == null)
        {
            if (playlist != null)
            {
                savedMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                savedMode = audioService.getShuffleMode();
            }
            else
            {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return savedMode;
    }

    /**
     * Same lookup as the shuffle setting, under the key REPEAT_MODE with OFF as the default and as
     * the last fallback.
     */
    private Playlist.RepeatMode getRepeatModeSetting()
    {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            savedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (savedMode == null)
        {
            if (playlist != null)
            {
                savedMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                savedMode = audioService.getRepeatMode();
            }
            else
            {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }

        return savedMode;
    }

    /**
     * False when either side is absent. The check uses isSameAs against the service's playlist, not
     * object identity.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent startIntent = new Intent("com.cyrevik.ayat_alkursi.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.cyrevik.ayat_alkursi.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.ayat_alkursi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyrevik.ayat_alkursi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyrevik.ayat_alkursi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyrevik.ayat_alkursi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyrevik.ayat_alkursi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.cyrevik.ayat_alkursi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cyrevik.ayat_alkursi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The service is usually not connected yet, so this first pass shows the idle state;
        // onServiceConnected runs it again.
        updatePlayerUi();
    }

    /**
     * The seek bar is looked up again on every call because onStop drops the cached reference.
     * When no service is bound or it plays another playlist, the bar is reset to an idle state,
     * the list is repainted and the method returns early. Otherwise the bar is enabled, sized to
     * the track duration, filled from the current position, and the per-second progressUpdater is
     * scheduled while playing.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adp = recyclerView.getAdapter();
                if (adp != null)
                {
                    adp.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());
                // A title set by a broadcast, such as an error message, is kept; the service text
                // replaces it only when no title is shown yet or only the no_track placeholder.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int currentPos = audioService.getPosition();
                // A position of -1 from the service is shown as 0:00.
                if (currentPos != -1)
                {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormat.format(currentPos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalDuration = audioService.getDuration();
                if (totalDuration != -1)
                {
                    setTotalTimeText(TimeFormat.format(totalDuration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Starts the one-second chain; ProgressUpdater posts itself again for as long
                    // as the service reports playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only changes made by the user seek, and only while the service plays this
                    // playlist; the time label still follows the thumb, so dragging shows the
                    // target time even when nothing plays.
                    if (fromUser && audioService != null)
                    {
                        //make sure this playlist is playing before we update
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio23820_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // An unbind is needed even when the connection has not arrived yet, because bindService
        // already registered playerConnection.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * With the menu item present the action view is expanded at once and the pending flag is
     * cleared; without it the flag waits for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Play hands this playlist to the service and sends the play action with the current index.
     * Previous and next go to the service only while it plays this playlist; otherwise they move
     * the selection locally and repaint the list. Shuffle toggles between two modes. Repeat cycles
     * OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    //make sure the playlist is all set if need be
                    audioService.setPlaylist(playlist);
                    // Setting the playlist and a zero start position before the play intent makes
                    // the service act on this list from the top of the chosen track.
                    audioService.startPosition = 0;
                    Intent svcIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        // With no playlist the index stays 0; a playlist without a current item
                        // passes -1 through unchanged.
                        trackIndex = playlist.getCurrentIndex();
                    }
                    svcIntent.putExtra("com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", trackIndex);
                    // Player type 0 is the same value onStart uses when binding.
                    svcIntent.putExtra("com.cyrevik.ayat_alkursi.extra.PLAYER_TYPE", 0);
                    startService(svcIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent svcIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(svcIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent svcIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(svcIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent svcIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(svcIntent);
                }
                else if (playlist != null)
                {
                    // With no active playback the step changes only which row is marked current;
                    // the next play starts from there.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adp = recyclerView.getAdapter();
                    if (adp != null)
                    {
                        adp.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent svcIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(svcIntent);
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(Playlist.AdvanceCause.MANUAL);
                    RecyclerView.Adapter adp = recyclerView.getAdapter();
                    if (adp != null)
                    {
                        adp.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode currentShuffleMode = getShuffleModeSetting();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode currentRepeatMode = getRepeatModeSetting();
                switch (currentRepeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Writes the first fully visible row and, when a playlist exists, its player state name and
     * current index to this activity's private preferences. commit writes before returning, which
     * matters because onPause calls this just before the activity may be stopped.
     * refreshPlaylistView reads listIndex back to scroll.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
        {
            return;
        }

        int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION means no row is completely visible, for example an empty list or a row taller
        // than the view; 0 is stored instead.
        if (firstVisibleIndex == RecyclerView.NO_POSITION)
        {
            firstVisibleIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisibleIndex);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Builds a playlist shell with no tracks, carrying the path, load mode, stored modes and the
     * class name as id, and parks it as the manager's current playlist before the EXPAND action
     * starts. The resource array ids and the file name travel as extras, and SAVE_AFTER_EXPANDING
     * asks for a save once done. The spinner stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist()
    {
        final Intent expandIntent = new Intent("com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio23820_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio23820/playlist_233669_62321_23820";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();

        // The class name serves as the playlist id, so every list built by this screen has the
        // same id.
        builder.id = getClass().getName();
        Audio23820_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio23820_track_files);
        expandIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio23820_track_titles);
        expandIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio23820_track_descriptions);
        expandIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio23820_track_types);
        expandIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME", "Audio23820_playlist.json");
        expandIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the manager's shared slot and starts the SAVE action on the
     * same file name that load and expand use. Expand and load-result handling use the same slot,
     * so whatever was set last is what the manager sees.
     */
    private void savePlaylist()
    {
        final Intent saveIntent = new Intent("com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager.action.SAVE",
                null, this, Audio23820_PlaylistManager.class);
        saveIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME", "Audio23820_playlist.json");
        Audio23820_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * maxAge goes to the manager as MAX_AGE_MILLISECS. onCreate passes 0 when a track info dialog
     * was open or pending and one day otherwise; onRestart passes one day.
     */
    private void loadPlaylist(long maxAge)
    {
        final Intent loadIntent = new Intent("com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager.action.LOAD",
                null, this, Audio23820_PlaylistManager.class);
        loadIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME", "Audio23820_playlist.json");
        loadIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved row. Starting a track on its own happens only with a connected service;
     * otherwise onServiceConnected handles it later.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio23820));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        //scroll to last played track
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    // A track starts only when the service is stopped, or paused on a different
                    // playlist, so a paused track of this same list is not replaced. Example:
                    // autoPlayTrack 2 while the service is paused on this list means nothing
                    // plays, yet autoPlayTrack is still reset to -1.
                    boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    boolean canStart = (audioService.isStopped()
                            || (audioService.isPaused() && !isActivePlaylist));
                    if (canStart)
                    {
                        //play the specified track index
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlayFirst)
                {
                    boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    boolean canStart = (audioService.isStopped()
                            || (audioService.isPaused() && !isActivePlaylist));
                    if (canStart)
                    {
                        playTrackAt(0);
                    }
                }
                else
                {
                    // With neither an autoplay index nor autoPlayFirst there is nothing to do, and
                    // autoPlayFirst is left as it is.
                    return;
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * The current index moves even when playback cannot start. The item is looked up through the
     * adapter, so the adapter must already exist. With a connected service the playlist is handed
     * over, the play action is sent with the index, and the title view reference is dropped so the
     * next title update finds it again.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null)
        {
            //make sure the playlist is all set
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Auto-start is turned off because the play intent itself starts the chosen track.
            audioService.setAutoStart(false);
            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svcIntent.putExtra("com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", index);
            startService(svcIntent);
            trackTitleView = null;
            // If the service is not bound, it is bound with the same play intent, and the UI
            // refresh is left to onServiceConnected.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(svcIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or missing title shows the track_has_no_title string.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field hides its heading, its divider line and its text
                    // together when empty, so no bare heading is left. Artist, album, year,
                    // shoutcast and description follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the text is laid out; scrolling
                                // earlier would be clamped to the old content height.
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case PROGRESS_DIALOG:
                if (pendingTrackInfoItem != null)
                {
                    final AudioItem item = pendingTrackInfoItem;
                    // Live streams are queried through ShoutcastInfoTask unless their url matches
                    // lastBadUrl, in which case the dialog opens at once with empty stream data.
                    // Other tracks use AssetInfoTask on an opened asset descriptor, or
                    // ItemInfoTask on the uri.
                    if (item.trackType.isLiveStream())
                    {
                        if (isDifferentFromLastBad(item.uri))
                        {
                            pendingTrackInfoItem = item;
                            ShoutcastInfoTask urlTask = new ShoutcastInfoTask(new Audio23820DownloadListener(this, item));
                            trackInfoTask = urlTask;
                            urlTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = item;
                        TrackInfoListener callback = new Audio23820TrackInfoListener(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try
                            {
                                String filename = item.uri;
                                String sourceFolder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                                // Assets inside a playlist folder are opened as folder/uri. For
                                // example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                                // With no list loaded yet, the folder every built list gets.
                                if (sourceFolder != null && !"".equals(sourceFolder))
                                {
                                    filename = sourceFolder + "/" + filename;
                                }
                                assetTask.execute(getAssets().openFd(filename));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio23820ToastRunnable(this));
                                }
                            }
                        }
                        else
                        {
                            ItemInfoTask urlTask = new ItemInfoTask(callback);
                            trackInfoTask = urlTask;
                            urlTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item there is nothing to look up, so the dialog is removed.
                    // Posting defers the removal until onPrepareDialog has returned.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }
        }
    }

    /**
     * The lookup state is cleared at once; the dialog swap runs on the handler thread. With stream
     * data, the title gains the current song after two line breaks and the shoutcast text lists
     * status, listeners, peak, maximum and bitrate; otherwise only the item title is used. Artist,
     * album and year are blanked, the description comes from the item, and showDialog triggers
     * onPrepareDialog to fill the views.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG);

                    String nl = System.getProperty("line.separator");
                    // Only a non-null result that is not the StreamInfo.empty() reference fills
                    // the stream lines.
                    if (result != null && result != StreamInfo.empty())
                    {
                        trackInfoTitle = (result.getSongTitle().length() > 0 ? item.title + nl + nl + result.getSongTitle() : item.title);
                        // A streamStatus other than 0 reads as online, 0 as offline.
                        String status = getString((result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        trackInfoShoutcast = status + nl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup as showTrackInfo does on entry.
     */
    void clearTrackInfoState()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * A null url counts as not different, so a live stream without a uri skips the network lookup
     * and shows empty stream info.
     */
    private boolean isDifferentFromLastBad(String url)
    {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Needs a connected cache service and a non-empty file name; the file path comes from the
     * cache service. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * SEQUENTIAL resets the shuffle icon and dims it; SHUFFLE keeps the icon and tints it with
     * activeColor; any other mode resets and dims it and returns before the shared tint call.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF keeps the plain repeat icon in inactiveColor; ONE_TRACK switches to the repeat-one icon
     * in activeColor; ALL_TRACKS keeps the plain icon and ends tinted with activeColor by the
     * final SRC_IN call.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color = inactiveColor;
            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads both modes from preferences, so the indicators show the stored choice even before a
     * playlist exists.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleModeSetting());
        updateRepeatIndicator(getRepeatModeSetting());
    }

    /**
     * The view is looked up only while the field is null and is cached afterwards; the total time
     * and title setters work the same way.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitleText(String title)
    {
        // statusText is updated even when the title view cannot be found, so the saved state still
        // carries the latest text.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * playing is forced to false unless the service plays this playlist, so another list's
     * playback shows the play button here. Exactly one of play and pause is visible when both
     * views exist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Besides stopping the blinker, the time label is forced visible so it does not stay hidden
     * mid-blink. This only happens once currentTimeView has been looked up.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuses one Toast, so quick taps replace its text instead of queueing several messages; null
     * or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The local playlist takes the mode and is reshuffled when the mode is SHUFFLE. The service's
     * playlist takes the mode too, but is reshuffled only when sharesOrderWith(playlist) is false,
     * or always when there is no local playlist. The mode is stored under PLAYLIST_MODE even
     * without any playlist, and the toast appears only for a non-empty message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean newPlaylist = (playlist != null ? !svcPlaylist.sharesOrderWith(playlist) : true);
                if(newPlaylist)
                {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field; the
     * mode is stored under REPEAT_MODE and the indicator redrawn whether or not either exists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The parameter hides the playlist field; both receivers pass the field itself. When the
     * service's list is equal to the field, only the player state is copied. When it is not even
     * the same playlist, the method returns without handing anything over, so the service keeps
     * its other list. Otherwise the service's current track is located in the new list before the
     * handover.
     */
    private void syncPlaylist(Playlist playlist)
    {
        //if these are the same playlist, make sure the service's playlist
        //is assigned properly, keeping its current item
        if (audioService != null && playlist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.checkState();
                if (!svcPlaylist.isEqualTo(this.playlist))
                {
                    if (!svcPlaylist.isSameAs(playlist))
                    {
                        return;
                    }

                    // The service's index is trusted only if its item matches the service's
                    // current item. Otherwise the current item is searched first as an item, then
                    // by uri. Example: the service index is -1 but its current track has uri u,
                    // found at index 5 of the new list, so index 5 becomes current.
                    int currentSvcIndex = svcPlaylist.getCurrentIndex();
                    if (currentSvcIndex == -1 || !AudioItem.same(svcPlaylist.getItem(currentSvcIndex), audioService.getCurrentItem()))
                    {
                        AudioItem oldTrack = audioService.getCurrentItem();
                        if (oldTrack != null)
                        {
                            currentSvcIndex = playlist.indexOf(oldTrack);
                            if (currentSvcIndex == -1)
                            {
                                currentSvcIndex = playlist.indexOfUri(oldTrack.uri);
                            }
                        }
                        else
                        {
                            currentSvcIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(currentSvcIndex))
                    {
                        playlist.setCurrentIndex(currentSvcIndex);
                    }
                }

                // Copies the service's playback state into the list before the service takes it,
                // so the new list reports the same state.
                playlist.playerState = audioService.getState(); //copy player state to new svc playlist
            }

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the answer is always true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, which continues in onActivityResult; Cancel,
     * back or an outside tap clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index)
    {
        pendingRequestCode = requestCode;
        pendingRequestTrack = index;

        DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cyrevik.ayat_alkursi"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, yesNoListener, cancelListener);
    }

    /**
     * Only the three RingtoneManager types the menu offers are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int nameStringResId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameStringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameStringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameStringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameStringResId);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones a phone radio. Each failure ends with a toast; only when all pass
     * is SetRingtoneService started with the item, the playlist folder and the sound type.
     */
    private void setAsSound(final int itemIndex, final int ringtoneType)
    {
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (hasExternalStorage)
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyrevik.ayat_alkursi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cyrevik.ayat_alkursi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cyrevik.ayat_alkursi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * requestCode (1, 2 or 3) doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound type was asked for. index is the track's
     * list index, kept in pendingRequestTrack.
     */
    private void prepareSetRingtone(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingRequestTrack = index;

        // Without storage permission the method returns early. It shows a rationale dialog first
        // when the system asks for one, otherwise it requests the permission directly; either way
        // the flow continues in onRequestPermissionsResult under the same request code.
        int writeExtStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (writeExtStoragePermission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when OK is clicked, which is the
                                // value stored on entry unless another request replaced it
                                // meanwhile.
                                ActivityCompat.requestPermissions(Audio23820.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, yesNoListener, cancelListener);
                return;
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
                return;
            }
        }

        int type;
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other
        // code sets nothing and only clears the pending request.
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                type = RingtoneManager.TYPE_RINGTONE;
                setAsSound(index, type);
                break;
            case REQUEST_SET_NOTIFICATION:
                type = RingtoneManager.TYPE_NOTIFICATION;
                setAsSound(index, type);
                break;
            case REQUEST_SET_ALARM:
                type = RingtoneManager.TYPE_ALARM;
                setAsSound(index, type);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * OK and Cancel share one listener that tells them apart by which; the cancel listener covers
     * back presses and outside taps, which call neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)  // Handle back button presses
                .create()
                .show();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Stores the scroll position and player state on every pause. retainingInstance is cleared
        // here and set again only by onRetainCustomNonConfigurationInstance.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio23820_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // When no task is running, a cancel leaves the pending item and the dialog
                        // in place.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info lookup and drops the service reference before the base class tears
     * down.
     */
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Codes 1 to 3 map to the three sound types and act only on a grant; an empty grantResults
     * array, which comes from an interrupted request, does nothing. Every other code goes to the
     * base class, and the pending request is cleared on all paths.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // pendingRequestTrack carries the list index stored by prepareSetRingtone and
                    // is passed as setAsSound's item index.
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRequestTrack != -1)
                {
                    prepareSetRingtone(pendingRequestCode, pendingRequestTrack);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio23820_activity_title);

        // The control bar comes from a ViewStub that shares the music_controls id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id rather than taking the stub's
            // id.
            stub.setInflatedId(ViewStub.NO_ID); //prevent id conflict
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in several other methods, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId stays -1 until here. The fallback share text reads it.
        if (appNameId == -1)
        {
            appNameId = AppResources.getAppNameId(this);
        }

        // Restores the fields written by onSaveInstanceState. getTrackInfo becomes true when a
        // lookup was running, which later makes the playlist load with a maximum age of 0.
        boolean getTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null)
        {
            // An AutoPlayTrack extra of -1 or a missing extra means nothing starts on its own.
            autoPlayTrack = startingIntent.getIntExtra(AutoPlayTrackExtra, -1);
            startingIntent.getBooleanExtra(FromNotificationExtra, false);
        }

        autoPlayFirst = false;

        //make sure the playlist is loaded
        if (!Audio23820_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio23820_track_types, R.array.Audio23820_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                loadPlaylist((showingTrackInfo || getTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS));
            }
            else
            {
                //finish loading now
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio23820/playlist_233669_62321_23820";
                Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this, R.array.Audio23820_track_files, R.array.Audio23820_track_titles,
                        R.array.Audio23820_track_descriptions, R.array.Audio23820_track_types);
                loadedBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleModeSetting();
                loadedBuilder.repeatMode = getRepeatModeSetting();

                loadedBuilder.id = getClass().getName();
                playlist = loadedBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes the flags; after recreation the restored values
                // stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio23820_track_types, R.array.Audio23820_track_files);
                needRefresh = playlistExpandable;
            }
            // Resumes the spinner for an expansion that is already running.
            if (Audio23820_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Routes the hardware volume keys to the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // The first tint comes from the toolbar theme; onToolbarSwatchReady may replace it once a
        // palette color is known.
        applyToolbarTheme(-1);
    }

    @Override
    public void onItemClick(int listId)
    {
        // A negative id is ignored, so a click that resolves to no row does nothing.
        if (listId < 0)
        {
            return;
        }

        playTrackAt(listId);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Reconciles each playlist track's cache record with the files on disk and the player state on
     * a background thread, and reports whether anything changed. owner must be set before execute.
     * The per-item loop checks isCancelled, so a cancel from onStop stops it between items.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio23820 owner;

        protected final Object doInBackground(Object[] unused)
        {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // The Wi-Fi connection and download permission are read once per run and used for
                // every item.
                boolean wifiAvailable = NetworkUtils.isWifiConnected();
                boolean downloadAllowed = NetworkUtils.canDownload();
                if (owner.audioService != null)
                {
                    boolean serviceHasPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as
                    // serviceTrack, so the same-track comparison takes its result from that value.
                    AudioItem serviceTrack = (serviceHasPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int count = owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isServiceTrack = item.isSameAs(serviceTrack);
                            if (owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem loadItem = owner.audioCacheService.getItem(uri);
                                if (loadItem.cached)
                                {
                                    // A cached record is cleared unless Wi-Fi is connected and the
                                    // file exists. Example: cached set but Wi-Fi off means
                                    // setDownloaded(false) even if the file is present.
                                    boolean purge = !(wifiAvailable && owner.isCachedFilePresent(loadItem.fileName));

                                    if (purge)
                                    {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (loadItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record not yet marked cached is promoted when
                                    // Wi-Fi is connected and the file exists, and reset to NONE
                                    // otherwise; both outcomes count as a change.
                                    boolean isDownloaded = (wifiAvailable && owner.isCachedFilePresent(loadItem.fileName));

                                    if (isDownloaded)
                                    {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read before the updates above decides the rest, so a
                                // record just reset still acts as QUEUED, PLAYING or STREAMING for
                                // this pass.
                                CacheItem.CacheState state = loadItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.trackType.isLiveStream())
                                    {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A record left as PLAYING or STREAMING for a track the
                                    // service is not playing is set to STOPPED.
                                    if (!serviceHasPlaylist || !isServiceTrack)
                                    {
                                        //stop playing
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's own current track gets STREAMING, PLAYING or PAUSED
                            // from the live player state; a stopped player leaves its record
                            // unchanged.
                            if (serviceHasPlaylist && isServiceTrack)
                            {
                                boolean isPlaying = owner.audioService.isPlaying();
                                if (isPlaying && owner.audioService.isStreaming())
                                {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else if (isPlaying)
                                {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the cached and downloaded records are reconciled;
                    // queued downloads and playback states are left alone.
                    int count = owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem loadItem = owner.audioCacheService.getItem(uri);
                                if (loadItem.cached)
                                {
                                    boolean purge = !(wifiAvailable && owner.isCachedFilePresent(loadItem.fileName));
                                    if (purge)
                                    {
                                        //purge this cache item
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (loadItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isDownloaded = (wifiAvailable && owner.isCachedFilePresent(loadItem.fileName));
                                    if (isDownloaded)
                                    {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        //purge this cache item
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        protected final void onCancelled()
        {
        }

        protected final void onPostExecute(Object param)
        {
            // doInBackground always returns a Boolean, so the cast holds; the list is repainted
            // only on a change and only if the task was not cancelled.
            Boolean changed = (Boolean) param;
            if (!isCancelled())
            {
                if (changed && owner.recyclerView != null)
                {
                    RecyclerView.Adapter adp = owner.recyclerView.getAdapter();
                    if (adp != null)
                    {
                        adp.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int listId)
    {
        if (playlist != null && playlist.isValidIndex(listId))
        {
            AudioItem item = playlist.getItem(listId);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CAT_TRACK_INFO_MENU, listId, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(CAT_RINGTONE_MENU, listId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(CAT_NOTIFICATION_MENU, listId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(CAT_ALARM_MENU, listId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(CAT_SHARE_MENU, listId, 0, R.string.audio_context_menu_share);
            }
            if (item != null)
            {
                // Pause, stop and seek act only on the current track of the playlist the service
                // plays; the cache entries follow the item's cache record.
                boolean isCurrent = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listId));
                boolean isActive = (isCurrent && !audioService.isStopped());
                if (isCurrent && audioService.isPlaying())
                {
                    menu.add(CAT_PAUSE_MENU, listId, 0, R.string.pause);
                }
                else
                {
                    menu.add(CAT_PLAY_MENU, listId, 0, R.string.play);
                }
                if (isActive)
                {
                    menu.add(CAT_STOP_MENU, listId, 0, R.string.stop);
                }
                // Without the cache service, CacheItem.empty() supplies the record read below.
                CacheItem cacheItem = (audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty());
                // Seek-to-start is offered for an active non-stream track of this list, or for any
                // track with a cached file.
                if ((isActive && !item.trackType.isLiveStream()) || cacheItem.cached)
                {
                    menu.add(CAT_RESTART_MENU, listId, 0, R.string.s20_context_menu_seek_to_start);
                }
                // Non-stream cacheable tracks get exactly one cache choice set: cancel while
                // queued or downloading, delete once cached or downloaded, otherwise
                // download-and-play plus download.
                if (item.isCacheable() && !item.trackType.isLiveStream())
                {
                    if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                    {
                        menu.add(CAT_CANCEL_MENU, listId, 0, R.string.s20_context_menu_cancel_download);
                    }
                    else if (cacheItem.cached || cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                    {
                        menu.add(CAT_UNCACHE_MENU, listId, 0, R.string.s20_context_menu_delete_download);
                    }
                    else
                    {
                        menu.add(CAT_CACHE_PLAY_MENU, listId, 0, R.string.s20_context_menu_download_and_play);
                        menu.add(CAT_CACHE_MENU, listId, 0, R.string.s20_context_menu_download);
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int listId = item.getItemId();
        if (listId != -1)
        {
            boolean processed = true;

            switch (item.getGroupId())
            {
                case CAT_TRACK_INFO_MENU:
                    if(playlist != null) {
                        AudioItem playItem = playlist.getItem(listId);
                        if (playItem != null) {
                            playItem.trackType.isLiveStream();
                            // Only the item is recorded here; onPrepareDialog for the progress
                            // dialog starts the actual lookup.
                            pendingTrackInfoItem = playItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                case CAT_RINGTONE_MENU:
                    if (ringtoneEnabled)
                    {
                        // With write-settings access the request goes straight to the storage
                        // permission step; without it, the write-settings grant is asked for first
                        // and the flow resumes in onActivityResult.
                        if (canWriteSettings())
                        {
                            prepareSetRingtone(REQUEST_SET_RINGTONE, listId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, listId);
                        }
                    }
                    break;
                case CAT_NOTIFICATION_MENU:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            prepareSetRingtone(REQUEST_SET_NOTIFICATION, listId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, listId);
                        }
                    }
                    break;
                case CAT_ALARM_MENU:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            prepareSetRingtone(REQUEST_SET_ALARM, listId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, listId);
                        }
                    }
                    break;
                case CAT_SHARE_MENU:
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(listId);
                            if (trackItem != null)
                            {
                                String nowPlayingText = buildNowPlayingText(trackItem);
                                if (nowPlayingText.length() == 0)
                                {
                                    nowPlayingText = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                case CAT_PLAY_MENU:
                case CAT_SHOW_DETAILS_MENU:
                    playTrackAt(listId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CAT_PAUSE_MENU:
                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop act only on the row that is the service's current track
                        // of this playlist; on any other row they do nothing.
                        boolean forPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listId);
                        if (forPlaying)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(svcIntent);
                        }
                    }
                    break;
                case CAT_STOP_MENU:
                    if (audioService != null && playlist != null)
                    {
                        boolean forPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listId);
                        if (forPlaying)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(svcIntent);
                        }
                    }
                    break;
                case CAT_RESTART_MENU:
                    if (audioService != null && playlist != null)
                    {
                        boolean restarted = false;
                        // On the playing row the service seeks to 0 and the cached position is
                        // reset too; on other rows only the cached position is reset, which
                        // requires the cache service. The list repaints only when something was
                        // reset.
                        boolean forPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listId);
                        if (forPlaying)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setPosition(playlist.getItemUri(listId), 0);
                            }
                            restarted = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.getItemUri(listId), 0);
                            restarted = true;
                        }
                        if (restarted)
                        {
                            RecyclerView.Adapter adp = recyclerView.getAdapter();
                            if (adp != null)
                            {
                                adp.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CAT_CACHE_PLAY_MENU:
                    if (playlist != null)
                    {
                        AudioItem playItem = playlist.getItem(listId);
                        if (playItem != null && playItem.isCacheable() && !playItem.trackType.isLiveStream())
                        {
                            // A fresh id per PendingIntent keeps it from matching and replacing an
                            // earlier one, since PendingIntents with equal intents and the same
                            // request code are treated as the same.
                            int imminentPlayIntentId = NotificationIds.nextId();

                            String title = playItem.title;

                            Intent imminentPlayIntent = new Intent("com.cyrevik.ayat_alkursi.audio.action.PLAY", null, this, AudioService.class);
                            imminentPlayIntent.putExtra("com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", listId);
                            imminentPlayIntent.putExtra("com.cyrevik.ayat_alkursi.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                            {
                                imminentPlayIntent.putExtra("com.cyrevik.ayat_alkursi.extra.PLAYLIST_ID", playlist.id);
                            }
                            imminentPlayIntent.putExtra("com.cyrevik.ayat_alkursi.extra.PLAYLIST_MANAGER_PREFIX", Audio23820_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                imminentPlayIntent.putExtra("com.cyrevik.ayat_alkursi.extra.TITLE", title);
                            }
                            // The load request travels as its own PendingIntent under a second
                            // fresh code, so the play intent carries both the track index and the
                            // request to load this playlist's file, saved first so it exists.
                            savePlaylist();
                            Intent loadPlaylistIntent = Audio23820_PlaylistManager.createLoadIntent(this, "Audio23820_playlist.json");
                            imminentPlayIntent.putExtra("com.cyrevik.ayat_alkursi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(),
                                    loadPlaylistIntent, 0));

                            final PendingIntent imminentPlayPendingIntent = PendingIntent.getService(this,
                                    imminentPlayIntentId, imminentPlayIntent, 0);
                            // The play intent is attached to the download, directly through the
                            // connected cache service or as an extra on a DOWNLOAD start command.
                            // If no PendingIntent could be made, a toast is shown and the method
                            // returns true at once.
                            if (imminentPlayPendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(playItem.uri, false, true, imminentPlayPendingIntent);
                                }
                                else
                                {
                                    //start the cache service and ask it to download this item

                                    Intent dlIntent = new Intent("com.cyrevik.ayat_alkursi.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    dlIntent.putExtra("com.cyrevik.ayat_alkursi.extra.FROM_URI", playItem.uri);
                                    dlIntent.putExtra("com.cyrevik.ayat_alkursi.extra.AUTOPLAY", true);
                                    dlIntent.putExtra("com.cyrevik.ayat_alkursi.extra.AUTOPLAY_INTENT", imminentPlayPendingIntent);
                                    startService(dlIntent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CAT_CACHE_MENU:
                    if (playlist != null)
                    {
                        AudioItem playItem = playlist.getItem(listId);
                        if (playItem != null && playItem.isCacheable() && !playItem.trackType.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                // Plain download without autoplay; without a bound cache service
                                // the same request goes out as a DOWNLOAD start command with
                                // AUTOPLAY false.
                                audioCacheService.download(playItem.uri);
                            }
                            else
                            {
                                //start the cache service and ask it to download this item

                                Intent dlIntent = new Intent("com.cyrevik.ayat_alkursi.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                dlIntent.putExtra("com.cyrevik.ayat_alkursi.extra.FROM_URI", playItem.uri);
                                dlIntent.putExtra("com.cyrevik.ayat_alkursi.extra.AUTOPLAY", false);
                                startService(dlIntent);
                            }
                        }
                    }
                    break;
                case CAT_CANCEL_MENU:
                    // Cancelling needs a connected cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem cancelItem = playlist.getItem(listId);
                        if (cancelItem != null)
                        {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                case CAT_UNCACHE_MENU:
                    if (playlist != null)
                    {
                        AudioItem uncacheItem = playlist.getItem(listId);
                        if (uncacheItem != null)
                        {
                            // Deletion goes through the connected service, or else a DELETE start
                            // command carrying the uri.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteDownload(uncacheItem.uri);
                            }
                            else
                            {
                                //start the cache service and ask it to uncache this item

                                Intent uncacheIntent = new Intent("com.cyrevik.ayat_alkursi.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                uncacheIntent.putExtra("com.cyrevik.ayat_alkursi.extra.FROM_URI", uncacheItem.uri);
                                startService(uncacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    processed = false;
                    break;
            }

            if (!processed)
            {
                return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Contents of the track info dialog. They outlive the dialog so onPrepareDialog can refill it
     * and onSaveInstanceState can carry it across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the menu choice until
     * showTrackInfo or a failure clears it, and a saved non-null value restarts the lookup after
     * recreation.
     */
    AudioItem pendingTrackInfoItem;
    AsyncLoader trackInfoTask;
    /**
     * volatile, so a value written on another thread is seen by isDifferentFromLastBad.
     */
    volatile String lastBadUrl;
    private boolean retainingInstance;
    private View trackInfoView;

    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
     * on them.
     */
    final static int PROGRESS_DIALOG = 3;
    final static int TRACK_INFO_DIALOG = 2;
    /**
     * Kept apart from the permission request codes 1 to 3, so onActivityResult and
     * onRequestPermissionsResult cannot confuse the two flows.
     */
    private final static int WRITE_SETTINGS_REQUEST_CODE = 50;

    private final static int REQUEST_SET_RINGTONE = 1;
    private final static int REQUEST_SET_NOTIFICATION = 2;
    private final static int REQUEST_SET_ALARM = 3;

    private final static String FromNotificationExtra = "fromNotification";
    private final static String AutoPlayTrackExtra = "AutoPlayTrack";

    /**
     * Context menu group ids; each must be unique because onContextItemSelected switches on the
     * group while the item id holds the row index.
     */
    private final static int CAT_TRACK_INFO_MENU = 6;
    private final static int CAT_RINGTONE_MENU = 1;
    private final static int CAT_NOTIFICATION_MENU = 2;
    private final static int CAT_ALARM_MENU = 3;
    private final static int CAT_SHARE_MENU = 4;
    private final static int CAT_PLAY_MENU = 14;
    private final static int CAT_SHOW_DETAILS_MENU = 15;
    private final static int CAT_PAUSE_MENU = 16;
    private final static int CAT_STOP_MENU = 17;
    private final static int CAT_RESTART_MENU = 18;
    private final static int CAT_CACHE_PLAY_MENU = 11;
    private final static int CAT_CACHE_MENU = 12;
    private final static int CAT_CANCEL_MENU = 13;
    private final static int CAT_UNCACHE_MENU = 19;
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.cyrevik.ayat_alkursi.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.cyrevik.ayat_alkursi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist, so another list's playback
     * never touches these controls. STATE_CHANGED maps the state name to button, blink and
     * progress changes and then repaints the list; POSITION_CHANGED moves the bar;
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.cyrevik.ayat_alkursi.broadcast.STATE_CHANGED".equals(action))
            {
                String audioState = intent.getStringExtra("com.cyrevik.ayat_alkursi.extra.STATE");

                intent.getIntExtra("com.cyrevik.ayat_alkursi.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(audioState))
                {
                    case Playing:
                        // Playing runs a full updatePlayerUi, which also restarts the per-second
                        // progress chain.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop, a real title is blanked while the no_track placeholder
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adp = recyclerView.getAdapter();
                if (adp != null)
                {
                    adp.notifyDataSetChanged();
                }
            }
            else if ("com.cyrevik.ayat_alkursi.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int currentTime = intent.getIntExtra("com.cyrevik.ayat_alkursi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormat.format(currentTime));
                }
            }
            else if ("com.cyrevik.ayat_alkursi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.cyrevik.ayat_alkursi.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While stopped, non-empty text is
                // replaced by a blank whenever something other than the placeholder is showing.
                // Example: stopped, title "T" showing, new text "U" gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            }
            else if ("com.cyrevik.ayat_alkursi.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.cyrevik.ayat_alkursi.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.cyrevik.ayat_alkursi.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Takes playlists that Audio23820_PlaylistManager produced, reading them from its static
     * current-playlist slot. Loaded and expanded lists both get the stored modes, are synced with
     * the service, are shown, and go to the service when it had no list or the same one.
     * NOT_LOADED falls back to expanding, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, because isSameAs must compare the
                // service's list against the list this screen showed until now.
                boolean isActivePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Modes come from preferences, so the user's latest choice wins over whatever the
                // loaded file holds.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist newPlaylist = Audio23820_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    // The loaded list is written back to the file right after being adopted.
                    savePlaylist();
                    if (isActivePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is built again by expanding, which also saves
                // it.
                expandPlaylist();
            }
            else if ("com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                //temporarily cache track status
                boolean isActivePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist newPlaylist = Audio23820_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    // No save here, because the expand request already asked the manager to save
                    // after expanding.
                    if (isActivePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local statusText hides the field of the same name, so the title text is not
                // changed here.
                String statusText = intent.getStringExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Polls the service each second for as long as it reports playing; the chain ends on the first
     * tick after pause or stop. A -1 position is passed to the seek bar, which clamps it to 0, and
     * the label shows 0:00.
     */
    private class ProgressUpdater implements Runnable {

        public void run()
        {
            if(audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormat.format(currentPos));
                    }
                    else
                    {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }

                }
            }
        }
    }

    /**
     * The title is followed by artist, album and year, those present joined by commas inside
     * parentheses, then the link uri after a space. Example: title "T", artist "A", no album, year
     * "1999" gives "T (A, 1999)". With no title the uri alone is used. The result is always
     * wrapped in the listening_to string, even when empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String artist = item.artist, album = item.album, year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                String trackInfoSuffix = null;
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackInfoSuffix = " (";
                    if (hasArtist)
                    {
                        trackInfoSuffix += artist;
                        if (hasAlbum)
                        {
                            trackInfoSuffix += ", " + album;
                            if (hasYear)
                            {
                                trackInfoSuffix += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            trackInfoSuffix += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackInfoSuffix += album;
                        if (hasYear)
                        {
                            trackInfoSuffix += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackInfoSuffix += year;
                    }
                    trackInfoSuffix += ")";
                }

                nowPlayingText = item.title;
                if (trackInfoSuffix != null)
                {
                    nowPlayingText += trackInfoSuffix;
                }
                if (item.hasLink())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    private Runnable progressUpdater = new ProgressUpdater();

    /**
     * The runnable is one blink step; BlinkController decides when it runs, and the step does
     * nothing until currentTimeView has been looked up.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // The binder is a LocalBinder whose serviceReference gives the service; the code allows
        // for a null result. An empty or missing service playlist receives this list without
        // auto-start. A matching one replaces this activity's list, and the adapter then shows the
        // service's instance so index and state stay shared. Pending autoplay requests are used
        // afterwards.
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if(playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(svcPlaylist))
                {
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // Runs after the playlist handover, so playTrackAt sees the shared instance; both
                // autoplay requests are cleared, so they fire at most once.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            updateModeIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // The shared audio_cache.dat records are merged in before this screen's own cache file is
        // set, and then a sync task reconciles the records for this playlist.
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCacheFile("Audio23820_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio23820.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Cleared together with the bound flag, so a later connection starts without it.
            cacheBound = false;
            pendingCacheState = null;
        }
    };
}

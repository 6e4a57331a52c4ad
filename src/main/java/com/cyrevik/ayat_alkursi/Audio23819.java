/*
 * Plays a fixed list of audio tracks on one screen. The list comes either straight from four
 * resource arrays or, when Playlist.isExpandable says so, from Audio23819_PlaylistManager, a
 * service that loads, expands and saves a JSON file and replies with local broadcasts. Playback
 * runs in AudioService and download state in AudioCacheService; both are bound in onStart and
 * unbound in onStop, and the three registered receivers have the same lifetime. The playlist field
 * is the list on screen, and isPlayingPlaylist checks whether it is also the service's list; most
 * control paths act on the service only then. Row context menus add set-as-sound flows with two
 * permission steps, sharing, a track info dialog filled by async tasks, and playback and download
 * commands.
 */
package com.cyrevik.ayat_alkursi;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.content.res.AssetManager;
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
import android.widget.AdapterView;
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
 * Acts as the click listener for the transport and mode buttons, and as the item-click and
 * context-menu listener for AudioListAdapter. refreshPlaylistView passes this activity for all
 * three listener arguments of the adapter's constructor.
 */
@SuppressWarnings( "deprecation" )
public class Audio23819 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Named preferences file that holds only the repeat and shuffle modes. Scroll position, player
     * state and current track go to getPreferences(MODE_PRIVATE) instead, in savePlaybackState.
     */
    private static final String PREFS_NAME = "com.cyrevik.ayat_alkursi.AudioActivity";

    /**
     * Both mode keys store the enum's name(). getRepeatMode and getShuffleMode turn the name back
     * into a constant with valueOf, so renaming an enum constant orphans the saved value.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * This key and the two below live in the activity's default preferences, not in PREFS_NAME.
     * refreshPlaylistView reads this one back to restore the scroll position.
     */
    private static final String KEY_VISIBLE_ITEM = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Prefix for the manager's actions (".action.LOAD", ".action.SAVE", ".action.EXPAND") and for
     * the broadcasts it sends back, such as ".broadcast.PLAYLIST_LOADED". onStart builds its
     * filter from the same prefix, so both sides must agree on it.
     */
    private static final String PLAYLIST_MANAGER_PREFIX = "com.cyrevik.ayat_alkursi.Audio23819.PlaylistManager";

    /**
     * The values 1, 2 and 3 serve three roles: context menu group ids, the type argument of
     * setAsWithPermission, and the request code passed to requestPermissions.
     * onRequestPermissionsResult maps them back to a RingtoneManager type, so the three uses must
     * stay equal.
     */
    private static final int SET_AS_PERMISSION_REQUEST_RINGTONE = 1;

    private static final int SET_AS_PERMISSION_REQUEST_NOTIFICATION = 2;

    private static final int SET_AS_PERMISSION_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened in requestWriteSettingsPermission.
     * onActivityResult matches on it to resume the pending set-as request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Database name that cacheConnection merges into the cache service before it sets
     * AUDIO_CACHE_FILENAME as the cache file.
     */
    private static final String AUDIO_CACHE_SERVICE_DB_NAME = "audio_cache.dat";

    private static final String AUDIO_CACHE_FILENAME = "Audio23819_cache.dat";

    /**
     * The saved playlist file used by LOAD, SAVE and EXPAND, and by the reload intent nested
     * inside download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio23819_playlist.json";

    /**
     * Path given to every PlaylistBuilder in this class: the one built in onCreate and the empty
     * one handed to the manager in expandPlaylist.
     */
    private static final String PLAYLIST_PATH = "Audio23819/playlist_233669_62321_23819";

    /**
     * One day. onCreate passes it as the maximum age of the saved playlist, but passes 0 while the
     * track info dialog is shown or being created. onRestart passes it when the manager reports
     * SAVED.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * -1 means the app name resource has not been looked up yet. onCreate fills it from
	 * AppResources.getAppNameId, and the share paths use it when they have no track text.
	 */
	int appNameRes = -1;

	private int toolbarColor;

    private static boolean sharedEnabled = true;

    /**
     * Set together when a set-as request starts and reset to -1 together when it is cancelled,
     * denied or finished. While a permission prompt or the settings screen is open, these are the
     * only record of which sound type and row to apply.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Root of the track info dialog, inflated in onCreateDialog(2). onSaveInstanceState reads its
     * scroll view's offset into trackInfoScrollY, and onPrepareDialog posts a scroll back to that
     * offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Text for the sections of the track info dialog. A null or empty value hides that section's
     * heading, rule and text. All six values are saved in the bundle and restored in onCreate.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;

    /**
     * The item whose info is being fetched for dialog 3, and the task doing it. The task is kept
     * so that cancelling the progress dialog or destroying the activity can cancel it. lastBadUrl
     * is a stream URL whose lookup failed; it is volatile, so a write on any thread is seen by the
     * others.
     */
    AudioItem pendingItem;
    AsyncLoader pendingTask;
    volatile String lastBadUrl;

    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for controls and mode indicators. They start equal and are recomputed by
     * applyThemeColors, which runs from onCreate and again from onToolbarSwatchReady.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested is set as soon as
     * bindService is called, so onStart and playTrack do not bind again while a connection is
     * pending. onStop unbinds if either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Feature switches for the context menu entries and for the share action in the toolbar.
     * onCreateItemContextMenu checks them before adding an entry, and onContextItemSelected checks
     * them again before acting.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Which visibility the next blink tick applies; stopTimeBlink forces the view visible without
     * resetting this flag.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so its posted work runs on the thread that built the activity.
     * showTrackInfo and the asset error path use it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    private CacheUpdateTask cacheUpdateTask;
    /**
     * True when the playlist comes from the manager rather than from the resource arrays directly.
     * It makes onStop save the list and onRestart reload or expand it, and it is kept in the
     * bundle across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready.
     * onServiceConnected and refreshPlaylistView consume it, and onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean configChanging;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * priority over autoPlayPending and is reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * The refresh menu item, whose action view is expanded while the manager expands the list.
     * refreshPending records a start request made before the menu existed; onCreateOptionsMenu
     * starts the animation then. needRefresh decides whether the menu keeps the item at all.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean needRefresh;
    boolean showingTrackInfo;

    /**
     * Views cached after their first lookup. onStop sets seekBar and titleView to null so they are
     * looked up again after a restart, and playTrack clears titleView for the same reason.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;

    private ImageButton playButton, pauseButton;

    /**
     * Receivers registered with broadcastManager in onStart only while null, and unregistered and
     * nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown by the adapter. It can be the same object as the service's playlist;
     * onServiceConnected adopts the service's instance when isSameAs matches.
     */
    private Playlist playlist;
    private ActionDialog cacheListener;

    /**
     * Taken from the LocalBinder on connection. The null checks in the code below cover the time
     * before binding and after onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Connection to the playback service. It hands our list to an idle service, adopts the
     * service's list when both are the same, then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
            // The binder only carries a reference to the service; the service object is read from
            // it here.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            // Refresh the player controls.
            refreshPlayerUi();

            // Start blinking title if applicable
            if( audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused )
                startTimeBlink();

            // Update our playlist with the play state.
            if( playlist != null && audioService != null )
            {
                // A service with no playlist, or an empty one, is given ours.
                // setAutoStart(false) keeps it from starting on its own.
                Playlist svcPlaylist = audioService.getPlaylist();
                if( svcPlaylist == null || svcPlaylist.size() == 0 )
                {
                    audioService.setPlaylist( playlist );
                    // Each playlist handoff in this class resets startPosition to 0 alongside
                    // setPlaylist.
                    audioService.startPosition = 0;
                    audioService.setAutoStart( false );
                }
                else
                {
                    // Player is active. If selected playlist is the active one
                    // use the service's playlist for consistency.
                    if( playlist.isSameAs( svcPlaylist ) )
                    {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart( false );
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if( audioListAdapter != null )
                            audioListAdapter.setPlaylist( svcPlaylist );
                    }
                }

                // A track from the launching intent wins over the generic request to play track 0;
                // both flags are cleared after the play call.
                if( autoPlayTrack >= 0 )
                {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if( autoPlayPending )
                {
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }

            // Indicators are taken from preferences through getShuffleMode and getRepeatMode, not
            // from the service.
            updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected( ComponentName arg0 )
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
    };

    /**
     * Audio cache service object.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Connection to the download cache. On connect it prepares the cache files and starts a
     * CacheUpdateTask to reconcile each row's cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            // The merge runs before setCacheFile, so the merged data is in place when the service
            // switches to this activity's cache file.
            audioCacheService.mergeCache( AUDIO_CACHE_SERVICE_DB_NAME );
            audioCacheService.setCacheFile( AUDIO_CACHE_FILENAME );

            // Bring the cache states of the list's items up to date.
            cacheUpdateTask = new CacheUpdateTask();
            // The task reads the activity's playlist and services through this field in
            // doInBackground, so it must be set before execute.
            cacheUpdateTask.activity = Audio23819.this;
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected( ComponentName arg0 )
        {
            cacheBound = false;
            // cacheListener is dropped along with the binding.
            cacheListener = null;
        }
    };

    /**
     * Last title text put on screen, kept so that it can be saved as "StatusText" and restored
     * after rotation. Several paths compare it with the no_track string to tell whether real text
     * is showing.
     */
    private String statusText;

    /**
     * Blinks the current-time view. Each tick flips blinkVisible, and since it starts false, the
     * first tick hides the view. stopTimeBlink makes the view visible again.
     */
    private BlinkController timeBlinker = new BlinkController( new Runnable()
    {
        @Override
        public void run()
        {
            if( currentTimeView != null )
            {
                currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Polls the service once a second while it is playing, moving the seek bar and the
     * elapsed-time label. Each run schedules the next only if isPlaying is still true, so the loop
     * ends by itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Nothing happens if the service or the seek bar is gone; the loop then stops, because
            // the repost is inside these checks.
            if( audioService != null )
            {
                if( seekBar != null )
                {
                    int position = audioService.getPosition();

                    // If current media has not finished preparation (as with a
                    // stream that has been started but no data received yet),
                    // the position will be -1. By using -1 as the position, the
                    // progress indicator will be highlighted but will stay at
                    // the beginning.
                    if( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormat.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( "0:00" );
                    }

                    // Set the timer going again if the player is still playing.
                    if( audioService.isPlaying() )
                        seekBar.postDelayed( progressRunnable, 1000 );
                }
            }
        }
    };

    // Generate a detailed, readable string for Now Playing text.
    private String buildListeningText( AudioItem item )
    {
        String itemText = "";

        if( item != null )
        {
            String title = item.title;
            if( title != null && title.length() > 0 )
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // With only a year, the year goes straight after the bracket, as in "T (2001)";
                // the comma separators appear only between two present parts.
                if( haveAlbum || haveArtist || haveYear )
                {
                    title = title + " (";
                    if( haveAlbum )
                    {
                        title = title + album;
                        if( haveArtist )
                            title = title + ", " + artist;
                        if( haveYear )
                            title = title + ", " + year;
                    }
                    else if( haveArtist )
                    {
                        title = title + artist;
                        if( haveYear )
                            title = title + ", " + year;
                    }
                    else if( haveYear )
                        title = title + year;
                    title = title + ")";
                }

                // hasLink decides whether the uri is shown; an item with a title but no link
                // shares just its formatted title.
                if( item.hasLink() )
                {
                    if( title.length() > 0 )
                        title = title + " ";
                    title = title + item.uri;
                }

                itemText = title;
            }
            else
            {
                // A title-less item with an empty or null uri leaves itemText as "", which
                // listening_to still wraps.
                String url = item.uri;
                if( url != null && url.length() > 0 )
                    itemText = item.uri;
            }
        }

        return getString( R.string.listening_to, itemText );
    }

    /**
     * Asks the playlist manager to load the saved list from PLAYLIST_FILENAME, accepting a
     * file no older than maxAgeMilliSeconds. The reply comes as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad( long maxAgeMilliSeconds )
    {
        // The intent names the manager class explicitly, so only that service receives the LOAD
        // action.
        Intent svcIntent = new Intent(
                PLAYLIST_MANAGER_PREFIX + ".action.LOAD", null, this, Audio23819_PlaylistManager.class );
        svcIntent.putExtra( "com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        svcIntent.putExtra( "com.cyrevik.ayat_alkursi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds );
        startService( svcIntent );
    }

    /**
     * Ends the track-info lookup, as showTrackInfo does on entry.
     */
    void clearTrackInfoState()
    {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Called when a lookup ends, whether with stream data or with StreamInfo.empty(), as on the
     * known-bad URL path. It clears the pending request at once, then on the handler replaces the
     * progress dialog (3) with the info dialog (2). The returned text lives in fields so that
     * onPrepareDialog can fill the view, and so it survives rotation.
     */
    void showTrackInfo( final AudioItem item, final StreamInfo streamInfo )
    {
        pendingTask = null;
        pendingItem = null;
        if( handler != null )
        {
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    // Removing dialog 3 first means the progress spinner never stays on screen
                    // under the info dialog.
                    removeDialog( 3 );
                    String streamShoutcast = "";
                    // The comparison with StreamInfo.empty() is by reference, so only the exact
                    // object that empty() returns counts as no data.
                    if( streamInfo != null && streamInfo != StreamInfo.empty() )
                    {
                        String eol = System.getProperty( "line.separator" );
                        // The stream's song title follows the item title after a blank line. For
                        // example, "Station" and song "Song" give "Station", two line separators,
                        // then "Song".
                        if( streamInfo.getSongTitle().length() > 0 )
                            trackInfoTitle = item.title + eol + eol + streamInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A streamStatus other than 0 reads as online. The listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        streamShoutcast = getString( streamInfo.streamStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline ) +
                                eol + getString( R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners ) +
                                eol + getString( R.string.metadata_peak_listeners, streamInfo.peakListeners ) +
                                eol + getString( R.string.metadata_max_listeners, streamInfo.maxListeners ) +
                                eol + getString( R.string.metadata_bitrate, streamInfo.bitrate );
                    }
                    else
                        trackInfoTitle = item.title;

                    trackInfoShoutcast = streamShoutcast;
                    // This path never fills artist, album or year, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog( 2 );
                    isDifferentFromLastBad( item.uri );
                }
            } );
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, then updates the
     * indicator, saves the mode and shows the optional toast. The menu paths pass null, so they
     * change the mode without a toast.
     */
    private void setShuffleMode( Playlist.ShuffleMode newShuffleMode, String toastText )
    {
        // Update the current playlist, if it is loaded, and make it go live.
        if( playlist != null )
        {
            playlist.shuffleMode = newShuffleMode;
            // Shuffling the local list here, and the service's list below only when the two do not
            // share an order, keeps a list that both sides hold from being shuffled twice.
            if( newShuffleMode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if( svcPlaylist != null )
        {
            svcPlaylist.shuffleMode = newShuffleMode;
            if( newShuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !svcPlaylist.sharesOrderWith( playlist ) : true) )
                svcPlaylist.shuffle();
        }

        // Update the shuffle mode indicator.
        updateShuffleIndicator( newShuffleMode );

        // Remember the new mode.
        SharedPreferences prefs = getSettingsPrefs();
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( KEY_SHUFFLE_MODE, newShuffleMode.name() );
                // commit writes synchronously, so the new mode is stored before getShuffleMode is
                // next called.
                editor.commit();
            }
        }

        // If provided, tell the user what happened.
        if( toastText != null && toastText.length() > 0 )
            showToast( toastText );
    }

    /**
     * SHUFFLE keeps whatever icon is set and applies the active tint. SEQUENTIAL resets the plain
     * shuffle icon with the inactive tint. Any other value gets the same icon and tint but returns
     * early instead of reaching the shared tint call.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
    {
        // Update the shuffle mode indicator.
        ImageButton shuffleModeIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if( shuffleModeIndicator != null )
        {
            int indicatorTint;

            switch( shuffleMode )
            {
                case SHUFFLE:
                    indicatorTint = activeColor;
                    break;
                case SEQUENTIAL:
                    shuffleModeIndicator.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    indicatorTint = inactiveColor;
                    break;
                default:
                    shuffleModeIndicator.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleModeIndicator.setColorFilter( inactiveColor,
                            PorterDuff.Mode.SRC_IN );
                    return;
            }

            shuffleModeIndicator.setColorFilter( indicatorTint,
                    PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Sends the repeat mode to the service and to the local list, updates the indicator, stores
     * the mode's name, and toasts only when text is given.
     */
    private void setRepeatMode( Playlist.RepeatMode newRepeatMode, String toastText )
    {
        if( audioService != null )
            audioService.setRepeatMode( newRepeatMode );
        if( playlist != null )
            playlist.repeatMode = newRepeatMode;

        updateRepeatIndicator( newRepeatMode );

        // Remember the new mode.
        SharedPreferences prefs = getSettingsPrefs();
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( KEY_REPEAT_MODE, newRepeatMode.name() );
                editor.commit();
            }
        }

        if( toastText != null && toastText.length() > 0 )
            showToast( toastText );
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF both use the plain repeat icon
     * and differ only in tint.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
    {
        // Update the repeat mode indicator.
        ImageView repeatModeIndicator = (ImageView) findViewById( R.id.indicator_repeat );
        if( repeatModeIndicator != null )
        {
            int indicatorTint;

            switch( repeatMode )
            {
                case ALL_TRACKS:
                    repeatModeIndicator.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatModeIndicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                    indicatorTint = activeColor;
                    break;
                case ONE_TRACK:
                    repeatModeIndicator.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    indicatorTint = activeColor;
                    break;
                case OFF:
                    repeatModeIndicator.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    indicatorTint = inactiveColor;
                    break;
                default:
                    repeatModeIndicator.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatModeIndicator.setColorFilter( inactiveColor,
                            PorterDuff.Mode.SRC_IN );
                    return;
            }

            repeatModeIndicator.setColorFilter( indicatorTint,
                    PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Both indicators follow the stored modes, so they stay right even when the service holds
     * another list.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator( getShuffleMode() );
        updateRepeatIndicator( getRepeatMode() );
    }

    /**
     * Both buttons get the same listener, which must tell them apart by the which argument. A back
     * press or outside touch goes to onCancel instead, so callers reset their pending state in
     * both places.
     */
    private void showConfirmDialog( String warningMessage, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel )
    {
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( warningMessage )
                .setPositiveButton( android.R.string.ok, onClick )
                .setNegativeButton( android.R.string.cancel, onClick )
                .setOnCancelListener( onCancel )
                .create().show();
    }

    /**
     * Empty or null text shows nothing. Otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast( String text )
    {
        if( text != null && text.length() > 0 )
        {
            if( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            if( toast != null )
            {
                toast.setText( text );
                toast.show();
            }
        }
    }

    /**
     * Given that music is playing (or not) decide which image to show inside
     * the play button.
     */
    private void updatePlayPauseButtons( boolean startPlaying )
    {
        boolean musicIsPlaying = startPlaying && isPlayingPlaylist();

        if( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );
        if( playButton != null )
        {
            if( musicIsPlaying )
                playButton.setVisibility( android.view.View.GONE );
            else
                playButton.setVisibility( android.view.View.VISIBLE );
        }

        if( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );
        if( pauseButton != null )
        {
            if( musicIsPlaying )
                pauseButton.setVisibility( android.view.View.VISIBLE );
            else
                pauseButton.setVisibility( android.view.View.GONE );
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service gives for it.
     */
    private boolean hasCachedFile( String fileName )
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File( audioCacheService.getFilePath( fileName ) ).exists();
    }

    /**
     * A null URL counts as not different, so a caller never starts a lookup for it.
     */
    private boolean isDifferentFromLastBad( String testUrl )
    {
        return testUrl != null && !testUrl.equals( lastBadUrl );
    }

    // Make the given playlist the service's playlist, keeping the track that
    // is currently playing selected.
    private void syncPlaylist( Playlist newPlaylist )
    {
        if( audioService != null && newPlaylist != null )
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if( svcPlaylist != null )
            {
                Playlist.checkState();
                if( !svcPlaylist.isEqualTo( playlist ) )
                {
                    if( !svcPlaylist.isSameAs( newPlaylist ) )
                        return;

                    int index = svcPlaylist.getCurrentIndex();
                    // An index of -1, or one whose item is no longer the service's current item,
                    // is searched for again in the new list.
                    if( index == -1 ||
                            !AudioItem.same( svcPlaylist.getItem( index ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if( currentItem != null )
                        {
                            index = newPlaylist.indexOf( currentItem );
                            if( index == -1 )
                                index = newPlaylist.indexOfUri( currentItem.uri );
                        }
                        else
                            index = -1;
                    }
                    // setCurrentIndex is called only for an index the new list accepts, so a
                    // failed search leaves its own current index alone.
                    if( newPlaylist.isValidIndex( index ) )
                        newPlaylist.setCurrentIndex( index );
                }
                newPlaylist.playerState = audioService.getState();
            }
            // A service without a list reaches this point directly and gets the new list with no
            // index matching.
            audioService.setPlaylist( newPlaylist );
            audioService.startPosition = 0;
        }
    }

    private SharedPreferences getSettingsPrefs()
    {
        return getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
    }

    /**
     * The value is resolved in order: the stored preference with OFF as its default, then the
     * local list's mode, then the service's, and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // Default to the non-playing default value.
        String defaultValue = Playlist.RepeatMode.OFF.name();

        // Get the repeat mode setting.
        SharedPreferences prefs = getSettingsPrefs();
        if( prefs != null )
        {
            String modeName = prefs.getString( KEY_REPEAT_MODE, defaultValue );
            repeatMode = Playlist.RepeatMode.valueOf( modeName );
        }

        if( repeatMode == null )
        {
            // The repeat mode setting is not valid. Try getting it from the
            // local playlist.
            if( playlist != null )
                return playlist.repeatMode;

            // Otherwise get it from the service.
            if( audioService != null )
                return audioService.getRepeatMode();

            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default and the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if( prefs != null )
        {
            String modeName = prefs.getString( KEY_SHUFFLE_MODE, defaultValue );
            shuffleMode = Playlist.ShuffleMode.valueOf( modeName );
        }
        if( shuffleMode == null )
        {
            // The shuffle mode setting is not valid. Try getting it from the
            // local playlist.
            if( playlist != null )
                return playlist.shuffleMode;

            // Otherwise get it from the service.
            if( audioService != null )
                return audioService.getShuffleMode();

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Update the user interface to reflect the current state of the selected
     * playlist object.
     */
    private void refreshPlaylistView()
    {
        if( recyclerView == null )
            return;

        // Update the recycler view.
        if( recyclerView.getAdapter() == null )
        {
            AudioListAdapter audioListAdapter =
                new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_audio23819 );
            recyclerView.setAdapter( audioListAdapter );

        }
        else
        {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if( audioListAdapter != null )
                audioListAdapter.setPlaylist( playlist );
        }

        // Restore the previously visible item.
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if( prefs != null )
        {
            int listIndex = prefs.getInt( KEY_VISIBLE_ITEM, 0 );
            if( layoutManager != null )
                layoutManager.scrollToPosition( listIndex );
        }

        // If the player was playing before, keep playing whatever is there.
        if( playlist != null && audioService != null)
        {
            if( autoPlayTrack >= 0 )
            {
                boolean sameList = playlist.isSameAs( audioService.getPlaylist() );
                // && binds tighter than ||, so this reads: stopped, or paused on another list. A
                // service playing, or paused on this same list, is left alone.
                if( audioService.isStopped() ||
                    audioService.isPaused() && !sameList )
                    playTrack( autoPlayTrack );
                autoPlayTrack = -1;
            }
            else if( autoPlayPending )
            {
                boolean sameList = playlist.isSameAs( audioService.getPlaylist() );
                if( audioService.isStopped() ||
                    audioService.isPaused() && !sameList )
                    playTrack( 0 );
            }
            else
                return;

            autoPlayPending = false;
        }
    }

    /**
     * A textColor of -1 means resolve it from the toolbar theme attribute; if that attribute is
     * missing, activeColor keeps its previous value. The inactive tint is derived from the active
     * one. Transport buttons and time labels get the active colour, while both mode indicators
     * start inactive until updateModeIndicators tints them again.
     */
    private void applyThemeColors( int textColor )
    {
        if( textColor == -1 )
        {
            int attrTheme = ThemeUtils.resolveResourceId(
                    this, R.attr.toolbar_theme );
            if( attrTheme != 0 )
            {
                textColor = ThemeUtils.getTextColor( ThemeUtils.createThemedContext( this, attrTheme ) );
                activeColor = textColor;
            }
        }
        else
            activeColor = textColor;

        inactiveColor = activeColor;
        int attrTheme = ThemeUtils.resolveResourceId(
                this, R.attr.toolbar_theme );
        if( attrTheme != 0 )
            inactiveColor = ThemeUtils.getInactiveColor( ThemeUtils.createThemedContext( this, attrTheme ), activeColor );

        ImageView playButton = (ImageView) findViewById( R.id.play );
        if( playButton != null )
            playButton.setColorFilter( activeColor,
                    PorterDuff.Mode.SRC_IN );

        ImageView pauseButton = (ImageView) findViewById( R.id.pause );
        if( pauseButton != null )
            pauseButton.setColorFilter( activeColor,
                    PorterDuff.Mode.SRC_IN );

        TextView title = (TextView) findViewById( R.id.track_title );
        if( title != null )
            title.setTextColor( activeColor );

        TextView time = (TextView) findViewById( R.id.time_current );
        if( time != null )
            time.setTextColor( activeColor );

        ImageView prevButton = (ImageView) findViewById( R.id.prev );
        if( prevButton != null )
            prevButton.setColorFilter( activeColor,
                    PorterDuff.Mode.SRC_IN );

        ImageView nextButton = (ImageView) findViewById( R.id.next );
        if( nextButton != null )
            nextButton.setColorFilter( activeColor,
                    PorterDuff.Mode.SRC_IN );

        ImageView shuffleModeIndicator = (ImageView) findViewById( R.id.indicator_shuffle );
        if( shuffleModeIndicator != null )
            shuffleModeIndicator.setColorFilter( inactiveColor,
                    PorterDuff.Mode.SRC_IN );

        ImageView repeatModeIndicator = (ImageView) findViewById( R.id.indicator_repeat );
        if( repeatModeIndicator != null )
            repeatModeIndicator.setColorFilter( inactiveColor,
                    PorterDuff.Mode.SRC_IN );

        TextView time2 = (TextView) findViewById( R.id.time_total );
        if( time2 != null )
            time2.setTextColor( activeColor );
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so this returns true; from
     * M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            return canWriteSettingsSinceM();
        return true;
    }

    @TargetApi( Build.VERSION_CODES.M )
    private boolean canWriteSettingsSinceM()
    {
        return Settings.System.canWrite( this );
    }

    /**
     * Records the pending request, then asks the user to allow writing system settings. OK opens
     * the system screen for this package, and onActivityResult later resumes with
     * setAsWithPermission. Cancel, any other button, or a dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission( int type, int position )
    {
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                switch( which )
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        intent.setData( Uri.parse( "package:com.cyrevik.ayat_alkursi" ) );
                        startActivityForResult( intent, WRITE_SETTINGS_PERMISSION_REQUEST );
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel( DialogInterface dialog )
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        String permissionMessage = getString( R.string.write_settings_permission_request );
        showConfirmDialog( permissionMessage, onClickListener, onCancelListener );
    }

    /**
     * Checks, in order: external storage is mounted, a list is loaded, the index is valid, the
     * item is not a live stream, and for ringtones that the device has a phone radio. Each failure
     * shows its own long toast. On success SetRingtoneService gets the item, the list's folder and
     * the RingtoneManager type, and replies with RINGTONE_SET or ERROR.
     */
    private void setAsRingtoneType( int pos, int ringtoneType )
    {
        String state = Environment.getExternalStorageState();
        if( Environment.MEDIA_MOUNTED.equals( state ) )
        {
            if( playlist != null )
            {
                AudioItem item = playlist.isValidIndex( pos ) ?
                        playlist.getItem( pos ) : null;
                if( item != null )
                {
                    if( item.trackType.isLiveStream() )
                    {
                        Toast.makeText( this,
                                getString( R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel( ringtoneType ) ),
                                Toast.LENGTH_LONG ).show();
                    }
                    else if( !hasPhoneRadio() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE )
                    {
                        Toast.makeText( this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        Intent svcIntent = new Intent( this, SetRingtoneService.class );
                        svcIntent.putExtra( "com.cyrevik.ayat_alkursi.SetRingtoneService.AUDIO_ITEM", item );
                        svcIntent.putExtra( "com.cyrevik.ayat_alkursi.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        svcIntent.putExtra( "com.cyrevik.ayat_alkursi.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService( svcIntent );
                    }
                }
                else
                    Toast.makeText( this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            }
            else
            {
                Toast.makeText( this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel( ringtoneType ) ), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Second permission step. Without write-external-storage permission it shows a rationale
     * dialog or requests the permission directly, using type as the request code, and returns with
     * the pending fields still set. onRequestPermissionsResult then reads pendingPermissionTrack.
     * With the permission already granted, type 1, 2 or 3 maps to ringtone, notification or alarm,
     * and the pending fields are cleared.
     */
    private void setAsWithPermission( int type, int position )
    {
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        // Writing the sound file needs access to external storage.
        if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
                PackageManager.PERMISSION_GRANTED )
        {
            // Explain to the user why the permission is needed before asking.
            if( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions( Audio23819.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                String permissionMessage = getString( R.string.file_save_permission_request );
                showConfirmDialog( permissionMessage, onClickListener, onCancelListener );
            }
            else
            {
                // No explanation needed. Request the permission. The
                // callback method gets the result of the request.
                ActivityCompat.requestPermissions( this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type );
            }
            // Returning here keeps the pending fields, which the permission callback needs to know
            // which row to apply.
            return;
        }

        switch( type )
        {
            case 1:
                setAsRingtoneType( position, RingtoneManager.TYPE_RINGTONE );
                break;
            case 2:
                setAsRingtoneType( position, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case 3:
                setAsRingtoneType( position, RingtoneManager.TYPE_ALARM );
                break;
            default:
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Determine whether the phone has telephony capabilities.
     * @return true if the device has a phone radio or its type is unknown
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );

        // If there's no telephony cellular radio, the phone type will be
        // TelephonyManager.PHONE_TYPE_NONE.
        boolean result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Share is forced into the toolbar as an always-shown icon when enabled and removed otherwise.
     * Refresh is kept only when needRefresh; keeping it also captures refreshItem and starts any
     * animation that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if( shareMenuEnabled )
        {
            MenuItem shareMenuItem = menu.findItem( R.id.share );
            if( shareMenuItem != null )
            {
                shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if( shareMenuItem != null )
                {
                    shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
            menu.removeItem( R.id.share );

        if( needRefresh )
        {
            refreshItem = menu.findItem( R.id.refresh );
            if( refreshPending )
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }
    /**
     * Called before each display of the menu, so the checked shuffle and repeat entries always
     * follow the stored modes. Any shuffle mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem modeMenuItem = menu.findItem( R.id.shuffle_mode );
        if( modeMenuItem != null )
        {
            // Show the current mode checked.
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if( subMenu != null )
            {
                int menuId = getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem( menuId );
                if( menuItem != null )
                    menuItem.setChecked( true );
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem( R.id.repeat_mode );
        if( repeatModeMenuItem != null )
        {
            // Show the current mode checked.
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if( subMenu != null )
            {
                int menuId = R.id.repeat_mode_off;
                switch( getRepeatMode() )
                {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }

                MenuItem menuItem = subMenu.findItem( menuId );
                if( menuItem != null )
                    menuItem.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * statusText is set even when the title view cannot be found, so the text still survives
     * rotation.
     */
    private void setTrackTitle( String title )
    {
        // Remember at least this much for screen rotation.
        statusText = title;

        // Put the title in a UI control.
        if( titleView == null )
            titleView = (TextView) findViewById( R.id.track_title );
        if( titleView != null )
            titleView.setText( title );
    }

    private void setTotalTime( String totalTime )
    {
        if( totalTimeView == null )
            totalTimeView = (TextView) findViewById( R.id.time_total );
        if( totalTimeView != null )
            totalTimeView.setText( totalTime );
    }

    private void setCurrentTime( String currentTime )
    {
        if( currentTimeView == null )
            currentTimeView = (TextView) findViewById( R.id.time_current );
        if( currentTimeView != null )
            currentTimeView.setText( currentTime );
    }

    /**
     * Marks pos as current in the local list, then looks the item up through the adapter, so
     * recyclerView must already be set. With an item and a service, our list goes live and a play
     * intent carrying the index is started. The service is bound if the connection is not up;
     * otherwise the controls are refreshed at once.
     */
    private void playTrack( int pos )
    {
        if( playlist != null )
            playlist.setCurrentIndex( pos );

        AudioListAdapter audioListAdapter =
                (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = audioListAdapter != null ?
                audioListAdapter.getItem( pos ) : null;
        if( item != null && audioService != null )
        {
            // Make our playlist go live.
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            audioService.setAutoStart( false );

            Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            playIntent.putExtra( "com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", pos );
            startService( playIntent );

            // Clearing the cached view makes the next title update look it up again.
            titleView = null;

            if( !serviceBound )
            {
                serviceBindRequested = true;
                bindService( playIntent, playerConnection, BIND_AUTO_CREATE );
            }
            else
                refreshPlayerUi();
        }
    }

    /**
     * The manager reads its input from the static current playlist, so the empty built list with
     * the current modes must be set before startService. The intent carries the four resource
     * array ids and asks for the result to be saved. The reply arrives as PLAYLIST_EXPANDED or
     * ERROR, and either ends the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent svcIntent = new Intent(
                PLAYLIST_MANAGER_PREFIX + ".action.EXPAND", null,
                getApplicationContext(), Audio23819_PlaylistManager.class );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.path = PLAYLIST_PATH;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio23819_PlaylistManager.setCurrentPlaylist( builder.build() );
        svcIntent.putExtra( "com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio23819_track_files );
        svcIntent.putExtra( "com.cyrevik.ayat_alkursi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio23819_track_titles );
        svcIntent.putExtra( "com.cyrevik.ayat_alkursi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio23819_track_descriptions );
        svcIntent.putExtra( "com.cyrevik.ayat_alkursi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio23819_track_types );
        svcIntent.putExtra( "com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        svcIntent.putExtra( "com.cyrevik.ayat_alkursi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( svcIntent );

        // Show the user by animating the Refresh button.
        startRefreshAnimation();
    }

    // Remember which list item is visible and the state of the playlist.
    private void savePlaybackState()
    {
        if( layoutManager != null )
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( listIndex == RecyclerView.NO_POSITION )
                listIndex = 0;

            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null )
                {
                    editor.putInt( KEY_VISIBLE_ITEM, listIndex );
                    if( playlist != null )
                    {
                        editor.putString( KEY_PLAYER_STATE, playlist.playerState.name() );
                        editor.putInt( KEY_CURRENT_TRACK, playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever our list is the service's list, whether the service is playing, paused or
     * stopped; a null service or list gives false.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * If the menu has not been built, the request is only remembered; onCreateOptionsMenu starts
     * the animation later, and the flag is also kept in the bundle.
     */
    private void startRefreshAnimation()
    {
        if( refreshItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    private void stopRefreshAnimation()
    {
        if( refreshItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
        refreshPending = false;
    }

    /**
     * The manager saves whatever is its current playlist, so ours is set there just before SAVE is
     * sent.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
                PLAYLIST_MANAGER_PREFIX + ".action.SAVE", null, this,
                Audio23819_PlaylistManager.class );
        saveIntent.putExtra( "com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        Audio23819_PlaylistManager.setCurrentPlaylist( playlist );
        startService( saveIntent );
    }

    /**
     * Looks the seek bar up again on every call. When our list is live, the bar is enabled, sized
     * to the duration once the media is prepared, and the position polling is restarted if
     * playing. Otherwise every control is reset to no track, blinking stops, and the rows are
     * redrawn. Each call installs a new seek listener, replacing the last one.
     */
    private void refreshPlayerUi()
    {
        // Set up seek bar
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if( seekBar != null )
        {
            // Configure seekbar and related UI
            if( audioService != null && isPlayingPlaylist() )
            {
                seekBar.setEnabled( true );
                if( audioService.isPrepared() )
                {
                    seekBar.setMax( audioService.getDuration() );
                    // The service's now-playing text is shown only when no title view is cached,
                    // no text is set, or the no_track placeholder is showing, so newer text from a
                    // broadcast is not overwritten.
                    if( titleView == null || statusText == null ||
                            statusText.equals( getString( R.string.no_track ) ) )
                    {
                        // No Now Playing text has been set, so set it now.
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    int position = audioService.getPosition();

                    // If current media has not finished preparation the
                    // position will be -1; show the beginning then.
                    if( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormat.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00, like the position above.
                    if( duration != -1 )
                        setTotalTime( TimeFormat.format( duration ) );
                    else
                        setTotalTime( "0:00" );

                    // Set the timer going again if the player is still playing.
                    if( audioService.isPlaying() )
                        seekBar.postDelayed( progressRunnable, 1000 );
                }
                else
                    seekBar.setProgress( 0 );

                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar )
                    {

                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar )
                    {

                    }

                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {
                        // Only user drags seek. The service seeks only if our list is still the
                        // live one, but the time label follows the thumb in either case.
                        if( fromUser && audioService != null )
                        {
                            // Go to new location in player.
                            if( isPlayingPlaylist() )
                                audioService.seekTo( progress );

                            // Update current elapsed time in view.
                            String time = TimeFormat.format( progress );
                            setCurrentTime( time );
                        }
                    }
                } );

                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else
            {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void startTimeBlink()
    {
        if( timeBlinker != null )
            timeBlinker.start();
    }

    /**
     * Does nothing until currentTimeView has been looked up, so the blinker keeps running if the
     * view was never found.
     */
    private void stopTimeBlink()
    {
        if( timeBlinker != null && currentTimeView != null )
        {
            timeBlinker.stop();

            // Make sure the time is left visible.
            currentTimeView.setVisibility( android.view.View.VISIBLE );
        }
    }

	/**
	 * Builds the controls from a stub, wires the buttons, sets up the list, restores the track
	 * info and refresh state from the bundle, then gets the playlist. The list is loaded through
	 * the manager, built from resource arrays, or left to a manager run already in progress. The
	 * volume keys are tied to the music stream, and theme colours are applied last.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

        // Get ready to access broadcasts
        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio23819_activity_title );

        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            // NO_ID makes the inflated root keep the id from its own layout rather than take one
            // from the stub.
            stub.setInflatedId( android.view.View.NO_ID );
            View view = stub.inflate();

            if( view == null )
                stub.setVisibility( android.view.View.GONE );
        }

        // Set up play and pause buttons.
        if( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );
        if( playButton != null )
            playButton.setOnClickListener( this );
        if( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );
        if( pauseButton != null )
            pauseButton.setOnClickListener( this );

        // Set up the previous and next buttons.
        ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if( prevButton != null )
            prevButton.setOnClickListener( this );
        ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if( nextButton != null )
            nextButton.setOnClickListener( this );

        ImageButton shuffleModeIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if( shuffleModeIndicator != null )
            shuffleModeIndicator.setOnClickListener( this );

        ImageButton repeatModeIndicator = (ImageButton) findViewById( R.id.indicator_repeat );
        if( repeatModeIndicator != null )
            repeatModeIndicator.setOnClickListener( this );

        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // The lookup happens once per instance; later calls see a value other than -1.
        if( appNameRes == -1 )
            appNameRes = AppResources.getAppNameId( this );

        // Determine whether track info is being displayed (typically after
        // screen rotation), or is still being fetched.
        boolean creatingTrackInfo = false;
        // A showing or half-fetched track info dialog counts as creating track info, which changes
        // the max age passed to requestPlaylistLoad below.
        if( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            creatingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString( "LastBad7Html" );
            pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            if( pendingItem != null)
                creatingTrackInfo = true;
            // Track info strings are restored before any dialog is prepared, so a dialog brought
            // back by the system is refilled with the same text.
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if( statusText != null ) setTrackTitle( statusText );

            refreshPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        Intent intent = getIntent();
        if( intent != null )
        {
            // The autoplay index is read on every create, including after rotation, since it comes
            // from the launching intent.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from its saved file, and the
        // reply builds the view. Otherwise the list is built here from the four arrays with the
        // stored modes and shown at once.
        if( !Audio23819_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio23819_track_types, R.array.Audio23819_track_files );
            if( playlistExpandable )
            {
                needRefresh = true;
                // A day-old file is accepted normally; with track info involved, 0 is passed as
                // the maximum age instead.
                long maxAgeMilliSeconds = !showingTrackInfo && !creatingTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L;
                requestPlaylistLoad( maxAgeMilliSeconds );
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                builder.path = PLAYLIST_PATH;
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks( this, R.array.Audio23819_track_files,
                        R.array.Audio23819_track_titles, R.array.Audio23819_track_descriptions,
                        R.array.Audio23819_track_types );
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = this.getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();

            }
        }
        else
        {
            // A run is already in progress. On a fresh start the expandable flags are worked out
            // here; after recreation they came from the bundle.
            if( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio23819_track_types, R.array.Audio23819_track_files );
                needRefresh = playlistExpandable;
            }

            // Is the system already expanding the playlist?
            if( Audio23819_PlaylistManager.isExpanding( this ) )
            {
                // Yes. Show the user by animating the Refresh button.
                startRefreshAnimation();
            }
        }

        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Add main app ad to layout
        AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        // Rotation at creation time, recorded in lastRotation.
        final Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if( display != null )
            lastRotation = display.getRotation();

        // -1 resolves colours from the toolbar theme; onToolbarSwatchReady may apply them again
        // with a real colour.
        applyThemeColors( -1 );

	}
    /**
     * Binds the playback service with a START intent and player type 0 unless a bind is bound or
     * pending, and binds the cache service. It registers receivers for player, ringtone and
     * playlist manager broadcasts, then refreshes the controls. onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Grab the podcast preferences.
        playerType = PodcastPreferences.getPlayerType( this );

        // Bind to Service
        if( !serviceBound && !serviceBindRequested )
        {
            serviceBindRequested = true;

            Intent bindIntent = new Intent( "com.cyrevik.ayat_alkursi.audio.action.START", null, this, AudioService.class );
            bindIntent.putExtra( "com.cyrevik.ayat_alkursi.extra.PLAYER_TYPE", 0 );
            bindService( bindIntent, playerConnection, BIND_AUTO_CREATE );
        }

        // Bind to the download cache.
        if( !cacheBound )
            cacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );

        // Listen for the broadcasts sent by the AudioService.
        if( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.cyrevik.ayat_alkursi.broadcast.STATE_CHANGED" );
            filter.addAction( "com.cyrevik.ayat_alkursi.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.cyrevik.ayat_alkursi.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.cyrevik.ayat_alkursi.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.cyrevik.ayat_alkursi.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null )
                broadcastManager.registerReceiver( audioServiceReceiver, filter );
        }

        if( setRingtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.cyrevik.ayat_alkursi.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.cyrevik.ayat_alkursi.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null )
                broadcastManager.registerReceiver( setRingtoneReceiver, filter );
        }

        if( playlistManagerReceiver == null )
        {
            IntentFilter filter = new IntentFilter( PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED" );
            filter.addAction( PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED" );
            filter.addAction( PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( PLAYLIST_MANAGER_PREFIX + ".broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null )
                broadcastManager.registerReceiver( playlistManagerReceiver, filter );
        }

        // Refresh the user interface.
        refreshPlayerUi();
    }

    /**
     * Marks a configuration change; the next onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Cancels an unfinished info lookup and drops the service reference before the superclass
     * tears down.
     */
    @Override
    protected void onDestroy()
    {
        if( pendingTask != null )
        {
            pendingTask.cancel( true );
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It cancels the
     * cache task, unbinds both services, and unregisters all three receivers. Cached views are
     * dropped and the refresh animation stops, leaving refreshPending false.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Remember current playlist in case we have expanded it.
        if( playlistExpandable && !Audio23819_PlaylistManager.isSavingOrExpanding( this ) )
            savePlaylist();

        if( cacheUpdateTask != null )
        {
            cacheUpdateTask.cancel( true );
            cacheUpdateTask = null;
        }

        // Unbind the player service while not in view.
        if( serviceBound || serviceBindRequested )
        {
            // serviceBindRequested also triggers the unbind, because bindService was called even
            // when the connection never completed.
            unbindService( playerConnection );
            serviceBound = false;
            serviceBindRequested = false;
        }
        if( cacheBound )
        {
            unbindService( cacheConnection );
            cacheBound = false;
        }

        // Stop listening for broadcasts.
        if( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if( setRingtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }
        if( playlistManagerReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        titleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Saves the keys that onCreate reads back. The pending item goes in as a Parcelable only when
     * a lookup is unfinished, so onCreate can start the progress dialog again.
     */
    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState( savedInstanceState );

        if( pendingItem != null)
            savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem );
        savedInstanceState.putString( "LastBad7Html", lastBadUrl );
        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last recorded offset is saved with the other fields only if it was put earlier.
        if( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
        savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
        savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
        savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

        savedInstanceState.putBoolean( "StartProgressWhenActionReady", refreshPending );
        savedInstanceState.putBoolean( "NeedRefreshAction", needRefresh );
        savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        savedInstanceState.putString( "StatusText", statusText );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );

    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * Stores scroll position and track state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Remember which list item is visible.
        savePlaybackState();

        configChanging = false;
    }

    /**
     * On return from another activity, an expandable list is brought up to date from the manager's
     * recorded status: EXPANDED runs a new expansion, and SAVED loads the file with the one-day
     * limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // If playlist expansion was in progress (or had completed) while we
        // were away and in some other activity, refresh the display.
        if( playlistExpandable )
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio23819_PlaylistManager.readStatus( this );
            if( playlistStatus == PlaylistStatus.EXPANDED )
                expandPlaylist();
            else
            {
                if( playlistStatus == PlaylistStatus.SAVED )
                    requestPlaylistLoad( PLAYLIST_MAX_AGE_MILLISECS );
            }
        }
    }

    /**
     * On return from the write-settings screen the grant is checked again. If granted and a
     * request is pending, setAsWithPermission resumes with the storage permission step; otherwise
     * the request is dropped. The superclass always gets the result too.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if( requestCode == WRITE_SETTINGS_PERMISSION_REQUEST )
        {
            if( canWriteSettings() )
            {
                if( pendingPermissionType != -1 && pendingPermissionTrack != -1 )
                    setAsWithPermission( pendingPermissionType, pendingPermissionTrack );
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Request codes 1 to 3 are the sound types from setAsWithPermission. A grant applies that type
     * to pendingPermissionTrack. The pending fields are cleared afterwards whatever the code or
     * result, so a denial ends the request.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        switch( requestCode )
        {
            case SET_AS_PERMISSION_REQUEST_RINGTONE:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsRingtoneType( pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE );
                break;
            case SET_AS_PERMISSION_REQUEST_NOTIFICATION:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsRingtoneType( pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case SET_AS_PERMISSION_REQUEST_ALARM:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsRingtoneType( pendingPermissionTrack, RingtoneManager.TYPE_ALARM );
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

	/**
	 * Play hands our list to the service and starts it at the list's current index, or 0 without a
	 * list. Prev and next go to the service when our list is live, and otherwise move only the
	 * local selection. Shuffle toggles, and repeat steps OFF, then ONE_TRACK, then ALL_TRACKS,
	 * then back to OFF, with a toast for each.
	 */
	@Override
	public void onClick( View v )
	{
        if( v != null )
        {
            int id = v.getId();
            if( id == R.id.play )
            {
                if( audioService != null )
                {
                    // Make our playlist go live.
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    // The current index comes from the list, so a row picked with prev or next
                    // while idle is the one that starts.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra( "com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", trackIndex );
                    playIntent.putExtra( "com.cyrevik.ayat_alkursi.extra.PLAYER_TYPE", 0 );
                    startService( playIntent );

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if( id == R.id.pause )
            {
                if( audioService != null)
                {
                    Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( pauseIntent );
                }
            }
            else if( id == R.id.stop )
            {
                if( audioService != null )
                {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stopIntent );
                }
            }
            else if( id == R.id.prev )
            {
                if( isPlayingPlaylist() )
                {
                    Intent previousIntent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( previousIntent );
                }
                else
                {
                    if( playlist != null )
                    {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText( this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if( id == R.id.next )
            {
                if( isPlayingPlaylist() )
                {
                    Intent nextIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( nextIntent );
                }
                else
                {
                    if( playlist != null )
                    {
                        playlist.moveToNext( Playlist.AdvanceCause.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if( id == R.id.indicator_shuffle )
            {
                // Switch to the mode that we're not in now.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if( currentMode == Playlist.ShuffleMode.SEQUENTIAL )
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                            getString( R.string.audio_shuffle_is_on ) );
                else
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                            getString( R.string.audio_shuffle_is_off ) );
            }
            else if( id == R.id.indicator_repeat )
            {
                // Switch to the next repeat mode.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch( currentMode )
                {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                                getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                                getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF,
                                getString( R.string.repeat_is_off ) );
                        break;
                }
            }
        }
	}

    /**
     * Maps a RingtoneManager type to its label string for toasts, and throws for any other value;
     * the callers pass only the three types.
     */
    private String getSoundTypeLabel( int t )
    {
        int s;
        switch( t )
        {
            case RingtoneManager.TYPE_ALARM:
                s = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                s = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + t );
        }
        return getString( s );
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Get a name for this activity for tracking purposes.
     *
     * @return An activity name for tracking.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        String activityName = getString(  R.string.Audio23819_activity_title );
        return activityName;
    }

	@Override
	public String[] getParentClassNamesArray()
    {
		return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isParentReachable()
	{
		boolean isReachable = parentChecker.isReachable( this, "material" );
		return isReachable;
	}

	@Override
	protected boolean isToolbarEnabled()
    {
        // Show the toolbar (ActionBar).
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * sub is a background colour, or -1 for none, and is applied to the inflated controls bar.
     * attr goes to applyThemeColors, where -1 again means resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady( int sub, int attr )
    {
        // Find background.
        if( sub != -1 )
        {
            toolbarColor = sub;
            LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
            if( musicControls != null )
                musicControls.setBackgroundColor( toolbarColor );
        }

        applyThemeColors( attr );
    }

	@Override
	protected boolean isDetailActivity()
    {
        return false;
    }

	@Override
	protected void setContentView()
    {
		setContentView( R.layout.audio_main );
	}

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    /**
     * Negative positions are ignored; anything else plays that row.
     */
    @Override
    public void onItemClick( int position )
    {
        // Handle item click
        if( position < 0 )
            return;

        playTrack( position );

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected decodes. Track info is offered only for a real item, and ringtone only
     * on devices with a phone radio.
     */
    @Override
    public void onCreateItemContextMenu( ContextMenu menu, int position )
    {
        if( playlist != null && playlist.isValidIndex( position ) )
        {
            AudioItem item = playlist.getItem( position );
            if( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            }
            else
                menu.setHeaderTitle( R.string.audio_context_menu_title );

            if( contextRingtoneEnabled && hasPhoneRadio() )
                menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
            if( contextNotificationEnabled )
                menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
            if( contextAlarmEnabled )
                menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
            if( contextShareEnabled )
                menu.add( 4, position, 0, R.string.audio_context_menu_share );

            // Playback entries (14 to 18) and download cache entries (11 to 13, 19), each offered
            // only where its handler in onContextItemSelected acts on this row.
            if( item != null )
            {
                // A row is active when our list is live, the row is its current track and the
                // service is not stopped. For example, a paused current row gets Play or Play
                // downloaded together with Stop, while a playing one gets Pause and Stop.
                boolean isActive = isPlayingPlaylist() && playlist.isCurrentIndex( position ) && !audioService.isStopped();
                boolean downloaded = audioCacheService != null && audioCacheService.isDownloaded( item.uri );
                if( isActive && audioService.isPlaying() )
                    menu.add( 16, position, 0, R.string.pause );
                else if( downloaded )
                    menu.add( 15, position, 0, R.string.Audio23819_context_menu_play_downloaded );
                else
                    menu.add( 14, position, 0, R.string.play );
                if( isActive )
                    menu.add( 17, position, 0, R.string.stop );
                // Seek to start is offered for non-live tracks that are active or known to the
                // cache, the two cases that group 18 can rewind.
                if( !item.trackType.isLiveStream() &&
                        ( isActive || audioCacheService != null && audioCacheService.hasItem( item.uri ) ) )
                    menu.add( 18, position, 0, R.string.Audio23819_context_menu_seek_to_start );

                // A queued or downloading item offers cancel, a downloaded one offers delete, and
                // any other offers both download and download-and-play. Without a bound cache
                // service cacheState stays null, so the download entries appear.
                if( item.isCacheable() && !item.trackType.isLiveStream() )
                {
                    CacheItem.CacheState cacheState = audioCacheService != null && audioCacheService.hasItem( item.uri ) ?
                            audioCacheService.getItem( item.uri ).state : null;
                    if( cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING )
                        menu.add( 13, position, 0, R.string.Audio23819_context_menu_cancel_download );
                    else if( downloaded )
                        menu.add( 19, position, 0, R.string.Audio23819_context_menu_delete_download );
                    else
                    {
                        menu.add( 12, position, 0, R.string.Audio23819_context_menu_download );
                        menu.add( 11, position, 0, R.string.Audio23819_context_menu_download_and_play );
                    }
                }
            }
        }
    }

    /**
     * The menu item id is the row position; INVALID_POSITION goes to the superclass. Groups 1 to 3
     * set sounds, 4 shares, 6 shows info, 11 to 13 and 19 manage downloads, 14 to 18 control
     * playback. Every handled group returns true even when its checks fail.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int position = item.getItemId();
        if( position == AdapterView.INVALID_POSITION )
            return super.onContextItemSelected( item );

        int groupId = item.getGroupId();
        switch( groupId )
        {
            case 1:
                if( contextRingtoneEnabled )
                {
                    // The write-settings grant is checked first; setAsWithPermission then handles
                    // the storage grant.
                    if( canWriteSettings() )
                        setAsWithPermission( 1, position );
                    else
                        requestWriteSettingsPermission( 1, position );
                }
                return true;

            case 2:
                if( contextNotificationEnabled )
                {
                    if( canWriteSettings() )
                        setAsWithPermission( 2, position );
                    else
                        requestWriteSettingsPermission( 2, position );
                }
                return true;

            case 3:
                if( contextAlarmEnabled )
                {
                    if( canWriteSettings() )
                        setAsWithPermission( 3, position );
                    else
                        requestWriteSettingsPermission( 3, position );
                }
                return true;

            case 4:
                // Share
                if( contextShareEnabled )
                {
                    Intent sendIntent = null;
                    if( playlist != null )
                    {
                        // The shared text comes from buildListeningText with the same rules as the
                        // toolbar share's fallback.
                        AudioItem playlistItem = playlist.getItem( position );
                        if( playlistItem != null )
                        {
                            String listeningText = buildListeningText( playlistItem );
                            if( listeningText.length() == 0 )
                                listeningText = getString( R.string.listening_to, AppResources.getAppName( this, appNameRes ) );

                            sendIntent = new Intent( android.content.Intent.ACTION_SEND );
                            sendIntent.setType( "text/plain" );
                            sendIntent.putExtra( android.content.Intent.EXTRA_TEXT, listeningText );
                        }
                        else
                        {
                            Toast.makeText( this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    }
                    else
                    {
                        Toast.makeText( this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    if( sendIntent != null )
                        startActivity( sendIntent );
                }
                return true;

            case 6:
                // Track info
                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( position );
                    if( audioItem != null)
                    {
                        audioItem.trackType.isLiveStream();
                        // Only the item is stored here; showing dialog 3 leads to onPrepareDialog,
                        // which starts the lookup.
                        pendingItem = audioItem;
                        showDialog( 3 );
                    }
                }
                return true;

            case 11:
                // Start caching item and play it as soon as it progresses enough
                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( position );
                    if( audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream() )
                    {
                        // Each PendingIntent gets a fresh request code from NotificationIds, so it
                        // is not merged with one made earlier for another track. The PLAY intent
                        // carries the index, playlist id, manager prefix and title, so the service
                        // can start the track even if this activity is gone. The nested load
                        // intent lets it reload the list from PLAYLIST_FILENAME first.
                        final int playRequestCode = NotificationIds.nextId();
                        final String title = audioItem.title;
                        // Intent to play when download progresses enough
                        final Intent playAfterFetch = new Intent(
                                "com.cyrevik.ayat_alkursi.audio.action.PLAY", null,
                                this, AudioService.class );
                        playAfterFetch.putExtra( "com.cyrevik.ayat_alkursi.extra.TRACK_INDEX", position );
                        playAfterFetch.putExtra( "com.cyrevik.ayat_alkursi.extra.PLAYER_TYPE", 0 );
                        if( playlist != null )
                            playAfterFetch.putExtra( "com.cyrevik.ayat_alkursi.extra.PLAYLIST_ID", playlist.id );
                        playAfterFetch.putExtra( "com.cyrevik.ayat_alkursi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio23819_PlaylistManager.getActionPrefix() );
                        if( title != null && !title.isEmpty() )
                            playAfterFetch.putExtra( "com.cyrevik.ayat_alkursi.extra.TITLE", title );

                        // Specify a playlist reload intent as well, in case
                        // playlist is not loaded
                        Intent loadIntent = Audio23819_PlaylistManager.createLoadIntent( this, PLAYLIST_FILENAME );
                        playAfterFetch.putExtra( "com.cyrevik.ayat_alkursi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, NotificationIds.nextId(), loadIntent, 0 ) );

                        PendingIntent playPendingIntent =
                                PendingIntent.getService( this, playRequestCode, playAfterFetch, 0 );
                        // Without the PendingIntent nothing is downloaded; the user gets an error
                        // toast instead.
                        if( playPendingIntent == null )
                        {
                            Toast.makeText( this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // goes through a DOWNLOAD intent with the autoplay flag and PendingIntent
                        // as extras.
                        if( audioCacheService != null )
                        {
                            audioCacheService.download( audioItem.uri, false, true, playPendingIntent );
                        }
                        else
                        {
                            Intent svcIntent = new Intent( "com.cyrevik.ayat_alkursi.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class );
                            svcIntent.putExtra( "com.cyrevik.ayat_alkursi.extra.FROM_URI", audioItem.uri );
                            svcIntent.putExtra( "com.cyrevik.ayat_alkursi.extra.AUTOPLAY", true );
                            svcIntent.putExtra( "com.cyrevik.ayat_alkursi.extra.AUTOPLAY_INTENT", playPendingIntent );
                            startService( svcIntent );
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12:
                // Start caching item
                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( position );
                    if( audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream() )
                    {
                        // Same routing as download-and-play, but with no play intent, and AUTOPLAY
                        // false on the intent path.
                        if( audioCacheService != null )
                        {
                            audioCacheService.download( audioItem.uri );
                        }
                        else
                        {
                            Intent svcIntent = new Intent( "com.cyrevik.ayat_alkursi.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class );
                            svcIntent.putExtra( "com.cyrevik.ayat_alkursi.extra.FROM_URI", audioItem.uri );
                            svcIntent.putExtra( "com.cyrevik.ayat_alkursi.extra.AUTOPLAY", false );
                            startService( svcIntent );
                        }
                    }
                }
                return true;

            case 13:
                // Stop caching item
                if( playlist != null && audioCacheService != null )
                {
                    AudioItem audioItem = playlist.getItem( position );
                    if( audioItem != null)
                        audioCacheService.cancelDownload( audioItem.uri );
                }
                return true;

            case 14:
            case 15:
                // Play
                playTrack( position );
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause
            case 17:
                // Stop
                if( audioService != null && playlist != null &&
                        playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
                {
                    audioService.startPosition = 0;
                    audioService.setAutoStart( false );
                    String action = groupId == 16 ? audioService.getPauseAction() : audioService.getStopAction();
                    Intent svcIntent = new Intent( action, null, this, audioService.getClass() );
                    startService( svcIntent );
                }
                return true;

            case 18:
                // Rewind the item
                if( audioService != null && playlist != null )
                {
                    // On the active row the service seeks to 0 and the cache's stored position is
                    // reset too; on any other row only the cache position is reset. The rows are
                    // redrawn only if either path ran.
                    boolean didSomething = false;
                    if( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart( false );
                        audioService.seekTo( 0 );
                        if( audioCacheService != null )
                            audioCacheService.setPosition( playlist.getItemUri( position ), 0 );
                        didSomething = true;
                    }
                    else if( audioCacheService != null )
                    {
                        audioCacheService.setPosition( playlist.getItemUri( position ), 0 );
                        didSomething = true;
                    }
                    if( didSomething )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            case 19:
                // Remove item from cache
                if( playlist != null )
                {
                    // Deletes through the bound cache service, or sends a DELETE intent with the
                    // URI when it is not bound.
                    AudioItem audioItem = playlist.getItem( position );
                    if( audioItem != null)
                    {
                        if( audioCacheService != null )
                        {
                            audioCacheService.deleteDownload( audioItem.uri );
                        }
                        else
                        {
                            Intent svcIntent = new Intent( "com.cyrevik.ayat_alkursi.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class );
                            svcIntent.putExtra( "com.cyrevik.ayat_alkursi.extra.FROM_URI", audioItem.uri );
                            startService( svcIntent );
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected( item );
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dialog 2 shows the track info view and clears showingTrackInfo on OK or cancel. Dialog 3 is
     * an indeterminate spinner whose cancel stops the running lookup and removes the dialog, so
     * the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog = null;
        switch( id )
        {
            case 2:
                {
                    // Inflate the layout
                    trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                    dialog = new android.support.v7.app.AlertDialog.Builder( this )
                            .setTitle( R.string.track_info_dialog_title )
                            .setView( trackInfoView )
                            .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick( DialogInterface dialog, int which )
                                {
                                    showingTrackInfo = false;
                                }
                            } )
                            .setOnCancelListener( new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel( DialogInterface dialog )
                                {
                                    showingTrackInfo = false;
                                }
                            } )
                            .create();
                }
                break;
            case 3:
                dialog = new ProgressDialog( this );
                ((ProgressDialog)dialog).setMessage( getString( R.string.getting_track_info ) );
                ((ProgressDialog)dialog).setIndeterminate( true );
                dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        if( pendingTask != null )
                        {
                            pendingTask.cancel( true );
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );
                break;
            default:
                dialog = super.onCreateDialog( id );
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, each of the title, artist, album, year, stream and description sections is
     * filled or, when empty, has its heading, rule and text hidden. For dialog 3 it starts the
     * lookup for pendingItem, or removes the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        if( id == 2 )
        {
            // The view is filled only while showingTrackInfo is set, so a dialog restored after it
            // was closed is left as it was.
            if( showingTrackInfo && trackInfoView != null )
            {
                TextView trackInfoTextView = (TextView) trackInfoView.findViewById( R.id.title_text );
                if( trackInfoTextView != null )
                    trackInfoTextView.setText( (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString( R.string.track_has_no_title ) );

                View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View artistLine = trackInfoView.findViewById( R.id.artist_line );
                trackInfoTextView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if( trackInfoArtist == null || trackInfoArtist.length() == 0 )
                {
                    if( artistHeading != null )
                        artistHeading.setVisibility( View.GONE );
                    if( artistLine != null )
                        artistLine.setVisibility( View.GONE );
                    if( trackInfoTextView != null )
                        trackInfoTextView.setVisibility( View.GONE );
                }
                else
                {
                    if( artistHeading != null )
                        artistHeading.setVisibility( View.VISIBLE );
                    if( artistLine != null )
                        artistLine.setVisibility( View.VISIBLE );
                    if( trackInfoTextView != null )
                    {
                        trackInfoTextView.setText( trackInfoArtist );
                        trackInfoTextView.setVisibility( View.VISIBLE );
                    }
                }

                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );
                trackInfoTextView = (TextView) trackInfoView.findViewById( R.id.album_text );
                if( trackInfoAlbum == null || trackInfoAlbum.length() == 0 )
                {
                    if( albumHeading != null )
                        albumHeading.setVisibility( View.GONE );
                    if( albumLine != null )
                        albumLine.setVisibility( View.GONE );
                    if( trackInfoTextView != null )
                        trackInfoTextView.setVisibility( View.GONE );
                }
                else
                {
                    if( albumHeading != null )
                        albumHeading.setVisibility( View.VISIBLE );
                    if( albumLine != null )
                        albumLine.setVisibility( View.VISIBLE );
                    if( trackInfoTextView != null )
                    {
                        trackInfoTextView.setText( trackInfoAlbum );
                        trackInfoTextView.setVisibility( View.VISIBLE );
                    }
                }

                View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                View yearLine = trackInfoView.findViewById( R.id.year_line );
                trackInfoTextView = (TextView) trackInfoView.findViewById( R.id.year_text );
                if( trackInfoYear == null || trackInfoYear.length() == 0 )
                {
                    if( yearHeading != null )
                        yearHeading.setVisibility( View.GONE );
                    if( yearLine != null )
                        yearLine.setVisibility( View.GONE );
                    if( trackInfoTextView != null )
                        trackInfoTextView.setVisibility( View.GONE );
                }
                else
                {
                    if( yearHeading != null )
                        yearHeading.setVisibility( View.VISIBLE );
                    if( yearLine != null )
                        yearLine.setVisibility( View.VISIBLE );
                    if( trackInfoTextView != null )
                    {
                        trackInfoTextView.setText( trackInfoYear );
                        trackInfoTextView.setVisibility( View.VISIBLE );
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                trackInfoTextView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if( trackInfoShoutcast == null || trackInfoShoutcast.length() == 0 )
                {
                    if( shoutcastHeading != null )
                        shoutcastHeading.setVisibility( View.GONE );
                    if( shoutcastLine != null )
                        shoutcastLine.setVisibility( View.GONE );
                    if( trackInfoTextView != null )
                        trackInfoTextView.setVisibility( View.GONE );
                }
                else
                {
                    if( shoutcastHeading != null )
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    if( shoutcastLine != null )
                        shoutcastLine.setVisibility( View.VISIBLE );
                    if( trackInfoTextView != null )
                    {
                        trackInfoTextView.setText( trackInfoShoutcast );
                        trackInfoTextView.setVisibility( View.VISIBLE );
                    }
                }

                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                trackInfoTextView = (TextView) trackInfoView.findViewById( R.id.description_text );
                if( trackInfoDescription == null || trackInfoDescription.length() == 0 )
                {
                    if( descriptionHeading != null )
                        descriptionHeading.setVisibility( View.GONE );
                    if( descriptionLine != null )
                        descriptionLine.setVisibility( View.GONE );
                    if( trackInfoTextView != null )
                        trackInfoTextView.setVisibility( View.GONE );
                }
                else
                {
                    if( descriptionHeading != null )
                        descriptionHeading.setVisibility( View.VISIBLE );
                    if( descriptionLine != null )
                        descriptionLine.setVisibility( View.VISIBLE );
                    if( trackInfoTextView != null )
                    {
                        trackInfoTextView.setText( trackInfoDescription );
                        trackInfoTextView.setVisibility( View.VISIBLE );

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if( scrollView != null )
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once would be limited by the old content height.
                            scrollView.post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                }
            }
        }
        else if( id == 3 )
        {
            // The item is copied to a final local so the listeners built below keep it even if the
            // field changes.
            final AudioItem audioItem = pendingItem;

            if( audioItem != null )
            {
                if( audioItem.trackType.isLiveStream() )
                {
                    // A URL that already failed skips the network: the dialog is shown at once
                    // with empty stream info.
                    if( !isDifferentFromLastBad( audioItem.uri ) )
                    {
                        showTrackInfo( audioItem, StreamInfo.empty() );
                    }
                    else
                    {
                        // pendingItem and pendingTask are set before execute, so a cancel from the
                        // dialog can reach the task.
                        pendingItem = audioItem;
                        // Errors -1 and -3 record the URL as bad, so the next request for it
                        // skips the network. A failed fetch still shows the dialog.
                        final ShoutcastInfoTask.DownloadListener shoutcastInfoListener = new Audio23819DownloadListener( this, audioItem );

                        ShoutcastInfoTask showShoutcastInfoTask = new ShoutcastInfoTask( shoutcastInfoListener );
                        pendingTask = showShoutcastInfoTask;

                        showShoutcastInfoTask.execute( audioItem.uri );
                    }
                }
                else
                {
                    pendingItem = audioItem;
                    // Shows the file's tags (artist, album, year) with its title and description.
                    final TrackInfoListener iteminfoListener = new Audio23819TrackInfoListener( this, audioItem );

                    ItemInfoTask itemInfoTask;

                    // Bundled assets are opened as file descriptors from the playlist's folder.
                    // For example, folder "tracks" and url "a.mp3" give "tracks/a.mp3". A null or
                    // empty folder leaves the url as the path. With no list loaded yet, the folder
                    // is the one every built list gets.
                    if( audioItem.isAsset() )
                    {
                        AssetInfoTask assetinfoTask = new AssetInfoTask( iteminfoListener );
                        pendingTask = assetinfoTask;
                        AssetManager assets = getAssets();

                        try
                        {
                            String assetPath = audioItem.uri;
                            String folderName = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            if( folderName != null && !"".equals( folderName ) )
                                assetPath = folderName + "/" + assetPath;

                            AssetFileDescriptor descr = assets.openFd( assetPath );
                            assetinfoTask.execute( descr );
                        }
                        catch( IOException e )
                        {
                            e.printStackTrace();
                            // A missing asset ends the request. The pending fields are cleared
                            // and, on the handler, the wait dialog is replaced by a toast with
                            // the unable_to_get_track_info message.
                            pendingTask = null;
                            pendingItem = null;
                            if( handler != null )
                                handler.post( new Audio23819ToastRunnable( this ) );
                        }
                    }
                    else
                    {
                        itemInfoTask = new ItemInfoTask( iteminfoListener );
                        pendingTask = itemInfoTask;

                        // Items that are neither live streams nor assets are read from their uri
                        // by ItemInfoTask.
                        itemInfoTask.execute( audioItem.uri );
                    }
                }
            }
            else
            {
                // Without a pending item there is nothing to fetch, so the spinner is removed on
                // the handler instead of staying up.
                if( handler != null )
                    handler.post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog( 3 );
                        }
                    } );
            }

        }
    }

    /////////////////////// Menu Handlers ///////////////////////

    @Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
        boolean handled;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        // Handle item selection
        switch( item.getItemId() )
        {
            case R.id.share:
                String listeningText = "";
                if( audioService != null && audioService.isPrepared() )
                {
                    // Share the track currently playing.
                    String currentTrack = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if( currentTrack != null && currentTrack.length() > 0 &&
                            !currentTrack.equals( getString( R.string.no_track ) ) )
                        listeningText = getString( R.string.listening_to, currentTrack );

                    AudioItem audioItem = audioService.getCurrentItem();
                    if( audioItem != null && audioItem.hasLink() )
                    {
                        if( listeningText.length() > 0 )
                            listeningText = listeningText + " ";
                        listeningText = listeningText + audioItem.uri;
                    }
                }
                else if( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    listeningText = buildListeningText( playlistItem );
                }
                if( listeningText.length() == 0 )
                    listeningText = getString( R.string.listening_to, AppResources.getAppName( this, appNameRes ) );

                Intent sendIntent = new Intent( android.content.Intent.ACTION_SEND );
                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( android.content.Intent.EXTRA_TEXT, listeningText );
                startActivity( sendIntent );
                handled = true;
                break;

            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                handled = true;
                Toast.makeText( this,
                        R.string.no_current_track, Toast.LENGTH_LONG ).show();
                break;

            case R.id.repeat_mode_off:
                if( playlist != null )
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode( repeatMode, null );
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if( playlist != null )
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode( repeatMode, null );
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if( playlist != null )
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode( repeatMode, null );
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode( shuffleMode, null );
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode( shuffleMode, null );
                handled = false;
                break;

            // The scroll position is saved before expansion, so refreshPlaylistView can restore it
            // when the expanded list arrives.
            case R.id.refresh:
                // Check again for recently-added media files.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                // Stop playing audio.
                if( audioService != null )
                {
                    Intent serviceIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( serviceIntent );
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

		// Unhandled items, including the shuffle entries, return the superclass's answer.
		if( !handled )
		{
			if( super.onOptionsItemSelected( item ) )
				return true;
			else
				return false;
		}

		return true;
	}

    /////////////////////// Broadcast Receivers ///////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService;
         * neither action changes any state here.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if( "com.cyrevik.ayat_alkursi.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {

            }

            else if( "com.cyrevik.ayat_alkursi.SetRingtoneService.ERROR".equals( action ) )
            {

            }
        }
    }

    /**
     * Receives the playlist manager's replies. LOADED and EXPANDED both take the manager's current
     * list, give it the stored modes, sync it with the service, and refresh the rows and
     * indicators. LOADED also saves and refreshes the player controls, NOT_LOADED triggers an
     * expansion, and an expanding error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if( (PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED").equals( action ) )
            {
                // If the active playlist is the service playlist, bring the
                // player up to date.
                boolean updatePlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs( playlist ));

                // Remember current player modes.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio23819_PlaylistManager.getCurrentPlaylist();
                if( newPlaylist != null )
                {
                    playlist = newPlaylist;

                    // Ensure normal user-selected modes
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Load the current playlist selection with selected track.
                    syncPlaylist( playlist );

                    // Refresh the view with mode changes.
                    refreshPlaylistView();
                    updateModeIndicators();

                    // Save the completed playlist to local storage.
                    savePlaylist();

                    // Put the player in sync with the screen.
                    if( updatePlayer )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }

                    // Show the seekbar and time info.
                    refreshPlayerUi();

                    if( audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused )
                        startTimeBlink();
                }
            }
            else if( (PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED").equals( action ) )
            {
                // No saved list was accepted, so the list is rebuilt through expansion, whose
                // reply comes as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if( (PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED").equals( action ) )
            {
                // If the active playlist is the service playlist, bring the
                // player up to date.
                boolean updatePlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs( playlist ));

                // Remember current player modes.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio23819_PlaylistManager.getCurrentPlaylist();
                if( newPlaylist != null )
                {
                    // There is no savePlaylist call on this path; expandPlaylist already asked the
                    // manager to save after expanding.
                    playlist = newPlaylist;

                    // Ensure normal user-selected modes
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Load the current playlist selection with selected track.
                    syncPlaylist( playlist );

                    // Refresh the view with mode changes.
                    refreshPlaylistView();
                    updateModeIndicators();

                    // Put the player in sync with the screen.
                    if( updatePlayer )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }

                // Stop displaying the rotating progress while we expand and load the playlist.
                stopRefreshAnimation();
            }
            else if( (PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED").equals( action ) )
            {

            }

            else if( (PLAYLIST_MANAGER_PREFIX + ".broadcast.ERROR").equals( action ) )
            {
                String statusString = intent.getStringExtra( "com.cyrevik.ayat_alkursi.PlaylistManager.extra.STATUS" );
                if( statusString != null )
                {
                    // The status extra is turned into the enum by name; only ERROR_EXPANDING
                    // changes anything, by ending the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf( statusString );
                    switch( playlistStatus )
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }

    }

    // The AudioService broadcasts the state of shared media player.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless our list is the service's list, so a service playing
         * another list leaves these controls alone. State changes set the buttons, seek bar, title
         * and blinking; position and text updates move the bar and title; an error message
         * replaces the title.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if( !isPlayingPlaylist() )
                return;

            if( "com.cyrevik.ayat_alkursi.broadcast.STATE_CHANGED".equals( action ) )
            {
                // Get the state from the intent.
                String playerState = intent.getStringExtra( "com.cyrevik.ayat_alkursi.extra.STATE" );
                intent.getIntExtra( "com.cyrevik.ayat_alkursi.extra.PLAYER_TYPE", 0 );
                // The state arrives as the enum's name and is turned back with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( playerState );

                switch( state )
                {
                    // While preparing, the pause button shows and the time resets to 0:00 before
                    // any audio arrives.
                    case Preparing:
                        if( audioService != null )
                            setTrackTitle( audioService.getNowPlayingText() );
                        updatePlayPauseButtons( true );
                        stopTimeBlink();
                        if( seekBar != null)
                            seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                        break;

                    // refreshPlayerUi also restarts the once-a-second position polling.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons( true );
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons( false );
                        startTimeBlink();
                        break;

                    case Stopped:
                        if( seekBar == null )
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        if( seekBar != null )
                            seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );

                        updatePlayPauseButtons( false );
                        stopTimeBlink();

                        // After a stop the title is blanked, unless it already shows the no_track
                        // placeholder.
                        if( statusText != null &&
                                !statusText.equals( getString( R.string.no_track ) ) )
                            setTrackTitle( "" );
                        break;

                    default:
                        break;
                }

                // Ensure the selected item row has everything set right.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if( "com.cyrevik.ayat_alkursi.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if( seekBar != null )
                {
                    int position = intent.getIntExtra( "com.cyrevik.ayat_alkursi.extra.SEEK_POSITION", 0 );

                    seekBar.setProgress( position );
                    setCurrentTime( TimeFormat.format( position ) );
                }
            }
            else if( "com.cyrevik.ayat_alkursi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String text = intent.getStringExtra( "com.cyrevik.ayat_alkursi.extra.NOW_PLAYING_TEXT" );
                // Empty text becomes the placeholder; new text that arrives after a stop blanks
                // the title, unless it already shows the placeholder.
                if( text == null || text.length() == 0 )
                    text = getString( R.string.no_track );
                else if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped )
                {
                    // Don't show the text again once the player has stopped.
                    if( statusText != null &&
                            !statusText.equals( getString( R.string.no_track ) ) )
                        text = "";
                }

                setTrackTitle( text );
            }
            else if( "com.cyrevik.ayat_alkursi.broadcast.TRACK_CHANGED".equals( action ) )
            {

            }
            else if( "com.cyrevik.ayat_alkursi.broadcast.ERROR".equals( action ) )
            {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra( "com.cyrevik.ayat_alkursi.extra.ERROR_MESSAGE" );
                if( errorMessage != null )
                    setTrackTitle( errorMessage );
            }
        }
    }

    /////////////////////// Async Handlers ///////////////////////


    final class CacheUpdateTask extends AsyncTask
    {
        Audio23819 activity;

        @Override
        protected Object doInBackground( Object[] params )
        {
            boolean updated = false;
            if( activity.playlist != null && activity.audioCacheService != null )
            {
                // Network state is read once per run, so every item is judged against the same
                // snapshot.
                boolean wifiAvailable = NetworkUtils.isWifiConnected();
                boolean canDownloadMedia = NetworkUtils.canDownload();

                if( activity.audioService != null )
                {
                    // When our list is not live, the current track is AudioItem.empty(), and the
                    // play-state block further down is skipped because playlistLoaded is false.
                    boolean playlistLoaded = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    AudioItem currentTrack =
                            playlistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for( int i = 0; i < itemCount && !isCancelled(); ++i )
                    {
                        final AudioItem item = activity.playlist.getItem( i );
                        if( item != null )
                        {
                            String itemURL = item.uri;
                            boolean isSelectedItem = item.isSameAs( currentTrack );

                            // If the cache is handling this item, bring its state up to date.
                            if( activity.audioCacheService.hasItem( itemURL ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem( itemURL );
                                // A cached item stays marked downloaded only with Wi-Fi connected
                                // and its file present. For example, on mobile data a cached item
                                // is marked not downloaded. An item in DOWNLOADED state that is
                                // not yet cached is promoted when both hold and reset to NONE
                                // otherwise.
                                if( cacheItem.cached )
                                {
                                    boolean fastCacheAvailable =
                                            wifiAvailable && activity.hasCachedFile( cacheItem.fileName );
                                    if( !fastCacheAvailable )
                                    {
                                        activity.audioCacheService.setDownloaded( itemURL, false );
                                        updated = true;
                                    }
                                }
                                else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    boolean fastCacheAvailable =
                                            wifiAvailable && activity.hasCachedFile( cacheItem.fileName );
                                    if( fastCacheAvailable )
                                        activity.audioCacheService.setDownloaded( itemURL, true );
                                    else
                                        activity.audioCacheService.setState( itemURL, CacheItem.CacheState.NONE );
                                    updated = true;
                                }

                                // Start or stop downloading based on network availability
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued items start downloading only when the network allows;
                                // cacheable, non-live items only.
                                if( canDownloadMedia && itemState == CacheItem.CacheState.QUEUED )
                                {
                                    if( item.isCacheable() && !item.trackType.isLiveStream() )
                                    {
                                        // Queued item can start.
                                        activity.audioCacheService.download( item.uri );
                                    }
                                }
                                else if( itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING )
                                {
                                    // An item left marked PLAYING or STREAMING is set to STOPPED
                                    // unless it is the current track of a live list.
                                    if( !playlistLoaded || !isSelectedItem )
                                    {
                                        activity.audioCacheService.setState( itemURL, CacheItem.CacheState.STOPPED );
                                        updated = true;
                                    }
                                }
                            }

                            // Update current track status
                            if( playlistLoaded && isSelectedItem )
                            {
                                // Playing maps to STREAMING or PLAYING, paused to PAUSED, anything
                                // else to NONE; NONE falls to the default case, so it never
                                // overwrites a state.
                                CacheItem.CacheState newState =
                                        activity.audioService.isPlaying() ?
                                                activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING :
                                                activity.audioService.isPaused() ?
                                                        CacheItem.CacheState.PAUSED : CacheItem.CacheState.NONE;
                                switch( newState )
                                {
                                    case STREAMING:
                                    case PLAYING:

                                    case PAUSED:
                                        activity.audioCacheService.setState( itemURL, newState );
                                        updated = true;
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the player only the downloaded flags are checked; queued downloads
                    // and play states wait for a run with the service bound.
                    int itemCount = activity.playlist.size();
                    for( int i = 0; i < itemCount && !isCancelled(); ++i )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if( item != null )
                        {
                            String itemURL = item.uri;
                            // If the cache is handling this item, bring its state up to date.
                            if( activity.audioCacheService.hasItem( itemURL ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem( itemURL );
                                if( cacheItem.cached )
                                {
                                    boolean fastCacheAvailable =
                                            wifiAvailable && activity.hasCachedFile( cacheItem.fileName );
                                    if( !fastCacheAvailable )
                                    {
                                        activity.audioCacheService.setDownloaded( itemURL, false );
                                        updated = true;
                                    }
                                }
                                else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    boolean fastCacheAvailable =
                                            wifiAvailable && activity.hasCachedFile( cacheItem.fileName );
                                    if( fastCacheAvailable )
                                        activity.audioCacheService.setDownloaded( itemURL, true );
                                    else
                                        activity.audioCacheService.setState( itemURL, CacheItem.CacheState.NONE );
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected void onPostExecute( Object result )
        {
            // Refresh the list to show the current cache state for each item.
            boolean changed = ((Boolean)result).booleanValue();
            if( !isCancelled() && changed )
            {
                if( activity.recyclerView != null )
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if( adapter != null )
                        adapter.notifyDataSetChanged();
                }
            }
        }

    }

}

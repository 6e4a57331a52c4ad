/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process listeners through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and under the "STATUS" key of private shared
 * preferences, so static helpers such as readStatus and isLoadingOrExpanding can check progress
 * without a service instance. A successful load or expand replaces the static currentPlaylist. A
 * later expand or save request uses that playlist as its source, so it needs a playlist that was
 * loaded earlier or set through setCurrentPlaylist. Cancel requests are acted on in
 * onStartCommand, which marks the running loader or expander cancelled.
 */
package com.cyrevik.ayat_alkursi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio23819_PlaylistManager extends IntentService
{
    private static final String TAG = "Audio23819_PlaylistManager";

    /**
     * Exposes the shared prefix of every action string, so receivers can build the broadcast
     * actions they register for, such as the prefix plus "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix()
    {
        return Audio23819_PlaylistManager.ACTION_PREFIX;
    }
    private static final String ACTION_PREFIX = "com.cyrevik.ayat_alkursi.Audio23819.PlaylistManager.";

    /**
     * Request actions dispatched in onHandleIntent; the CANCEL action is acted on in
     * onStartCommand instead.
     */
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Name of the private preferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.cyrevik.ayat_alkursi.Audio23819.PlaylistManager";

    /**
     * Extra keys use a prefix without the Audio23819 segment that the actions have, so senders and
     * receivers must use these exact strings.
     */
    private static final String EXTRA_PREFIX = "com.cyrevik.ayat_alkursi.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_IN_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
    /**
     * Local broadcast manager for broadcasting messages to activities.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status set by setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy it,
     * so it has to be set before they are sent.
     */
    private volatile PlaylistStatus   status  = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing sets it back to false for this service instance.
     */
    private volatile boolean   cancelled;
    /**
     * Most recent file loader or saver, replaced by each load and save and kept afterwards so
     * onStartCommand and onDestroy can reach it.
     */
    private volatile Playlist.PlaylistFile  loader;
    /**
     * Builder from the most recent expand, kept after it finishes; the load branch also checks its
     * cancelled flag.
     */
    private volatile Playlist.PlaylistBuilder   expander;

    /**
     * The current playlist. May be null.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService needs a no-argument constructor; the name passed up is used for its worker
     * thread.
     */
    public Audio23819_PlaylistManager()
    {
        super(TAG);
    }

    /**
     * Creates an intent to load a playlist.
     *
     * @param context   the context of the calling activity
     * @param filename  the name of the file to load from
     *
     * @return the created intent
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // The component class makes the intent explicit, and the LOAD action selects the load
        // branch in onHandleIntent.
        final Intent   intent   = new Intent(ACTION_LOAD, null, context, Audio23819_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, 0L);

        return intent;
    }

    /**
     * Loads a playlist and sets the STALE status if it is older than maxFileAgeMillisecs.
     *
     * @return the loaded playlist, or null if loading failed or was cancelled,
     *         or if the playlist file is older than allowed.
     */
    private Playlist loadPlaylist(final String filename, final long maxFileAgeMillisecs)
    {
        Playlist   playlist  = null;
        PlaylistStatus    newStatus;

        // Stored in the field before loading, so a cancel arriving through onStartCommand can mark
        // this loader cancelled while it reads.
        loader = new Playlist.PlaylistFile();
        if (loader == null)
            return null;

        try
        {
            // Taken before the read, so the file age is measured from the start of the request.
            final long   now     = System.currentTimeMillis();

            loader.load(this, filename);
            // A file that could not be read is an ERROR_LOADING; a cancel keeps the caller's
            // LOADING, and onHandleIntent reports it as cancelled.
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
                return null;

            // Example: with maxFileAgeMillisecs 86400000 (one day) and a timestamp 90000000 ms
            // before now, fileAge is 90000000, which is over the limit, so the status becomes
            // STALE. A timestamp later than now gives a negative age and is also STALE.
            final long   fileAge = now - loader.timestamp;
            if ((maxFileAgeMillisecs > 0L)
                   && ((fileAge < 0L) || (fileAge > maxFileAgeMillisecs)))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Only a file that passed the age check is parsed, and AudioService is told before
            // onHandleIntent broadcasts PLAYLIST_LOADED.
            playlist  = loader.parse(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch(final FileNotFoundException e)
        {
            // A missing file gets its own status, so receivers can tell it apart from a read
            // error. This catch must come first because FileNotFoundException is a subclass of
            // IOException.
            newStatus = PlaylistStatus.NOT_FOUND;
        }
        catch(final IOException e)
        {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        } // catch

        // playlist is still null here, so every exception path returns null.
        setStatus(newStatus);

        return playlist;
    } // loadPlaylist

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored yet;
     * any component holding a ContextWrapper can call it.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status  = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs   =
                   context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains("STATUS")))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    } // readStatus

    /**
     * Lets other code supply the playlist that a later expand or save request reads.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Save a playlist.
     *
     * @param filename     the file name to save playlist to
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist, a null filename and an empty filename all skip the write and fall
        // through to ERROR_SAVING.
        if (((playlist != null) && (filename != null)) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);

            // The saver is kept in loader; onDestroy leaves it running while status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null)
                return;

            try
            {
                loader.save(this, filename);
                // On success the method returns before the error path, and PLAYLIST_SAVED carries
                // the filename.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } // try
            catch(final IOException e)
            {
                e.printStackTrace();
            } // catch
        } // if

        // Reached on invalid input or an IOException. The status is set first because
        // broadcastError copies the current status into the intent.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    } // savePlaylist

    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;

        // commit writes synchronously, so a readStatus call made after this method returns already
        // sees the new value.
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            } // if
        } // if
    } // setStatus

    /**
     * Tell caller that the requested operation failed, together with the current status.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        // Filename and playlist id are added only when non-null, so receivers must treat both
        // extras as optional.
        Intent   broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);

        this.broadcastManager.sendBroadcast(broadcastIntent);
    } // broadcastError

    /**
     * These checks read the persisted status, not the field, so they work from any component
     * without a service instance.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus current = readStatus(context);
        return (((current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING)));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus current = readStatus(context);
        return (((current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING)));
    }

    /**
     * Called when the service is created for the first time.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created here because broadcasts are sent from onHandleIntent, which runs only after
        // onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    } // onCreate

    /**
     * Called when service being terminated.
     */
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; otherwise a running or pending load is marked
        // cancelled.
        if (this.status != PlaylistStatus.SAVING)
        {
            if ((this.loader != null) && (this.loader.isRunning() || this.loader.isPending()))
                this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
        } // if

        // A running or pending expand is cancelled whatever the status.
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();

        super.onDestroy();
    } // onDestroy

    /**
     * Called when an activity asks us to do something (load, expand, save).
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename check, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0, so the one-day default applies only to
                // intents built without this extra.
                final long    maxFileAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECONDS,
                															DateUtils.DAY_IN_MILLIS);
                  // default to 1 day

                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist   playlist = loadPlaylist(filename, maxFileAgeMillisecs);
                    // Cancellation is checked before the result, so a cancel wins even if loading
                    // finished. The expander check uses whatever builder the last expand left in
                    // the field.
                    if (this.cancelled
                           || ((this.loader != null) && this.loader.isCancelled())
                           || ((this.expander != null) && this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent   broadcastIntent = new Intent();

                                broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The loaded playlist becomes the shared current playlist that
                                // expand and save requests read.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                                broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // A null result without cancellation carries the status loadPlaylist
                            // set, such as NOT_FOUND, STALE or ERROR_LOADING, so receivers can
                            // tell why.
                            Intent   broadcastIntent = new Intent();

                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                            broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                return;
            }

            if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is stored before the source check, so isExpanding reports true from
                // the start of the request.
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so every later step uses the same playlist even if
                // currentPlaylist changes meanwhile.
                final Playlist   source = currentPlaylist;
                if (source == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String   playlistId = source.id;
                final int      filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                final int      titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                final int      descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                final int      trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                final String   filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the extra asks for it and the filename is not empty. A
                // null filename passes this test and is then rejected by savePlaylist with
                // ERROR_SAVING.
                final boolean  saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                Playlist   playlist = null;
                // A cancel that arrived before this point stops the expand before any resources
                // are read.
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                }
                else if (source != null)
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        // Assigned to the field before building, so onStartCommand or onDestroy
                        // can cancel it while tracks are added.
                        this.expander = new Playlist.PlaylistBuilder(source.id, source.title);
                        if (this.expander != null)
                        {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            final Playlist.PlaylistBuilder builder = this.expander;
                            // Description, genre, author and image are carried over from the source
                            // playlist.
                            builder.description = source.description;
                            builder.genre = source.genre;
                            builder.author = source.author;
                            builder.imageUrl = source.imageUrl;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after building, so a cancel during addTracks reports CANCELLED_EXPANDING
                // even if build returned a playlist.
                if ((this.expander != null) && this.expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null)
                {
                    // AudioService is notified before currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED is sent.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null)
                    {
                        Intent   broadcastIntent = new Intent();

                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs after the expanded broadcast, so listeners get EXPANDED first
                    // and then SAVED or an ERROR_SAVING error.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else
                {
                    // A null result, for example when getResources returns null, reports
                    // ERROR_EXPANDING with the source playlist's id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }

            if (ACTION_SAVE.equals(action))
            {
                // Saves the shared current playlist; savePlaylist sets SAVING again and turns a
                // null playlist or filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }

            // ACTION_CANCEL is handled in onStartCommand
        } // if
    } // onHandleIntent

    /**
     * Handles cancel requests as soon as they arrive, before the queued intents.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread, which is
        // why the fields touched here are volatile.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                stopSelf();
            } // if
        } // if

        // The cancel intent is still handed to super and queued; onHandleIntent has no branch for
        // its action and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand

} // Audio23819_PlaylistManager

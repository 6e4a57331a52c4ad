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

/**
 * An {@link IntentService} that loads, expands and saves Playlist objects on
 * its worker thread and broadcasts the outcome locally. The status of the
 * current or most recent task is kept in SharedPreferences.
 */
public class Audio23820_PlaylistManager extends IntentService {
    // Actions this IntentService can perform, e.g. ACTION_LOAD
    private static final String ACTION_SAVE = "com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager.action.CANCEL";
    static final String BROADCAST_ERROR = "com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = "com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILES_RES_ID
                    = "com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
                    = "com.cyrevik.ayat_alkursi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
                    = "com.cyrevik.ayat_alkursi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
                    = "com.cyrevik.ayat_alkursi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME
                    = "com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS    // sent when execution fails
                    = "com.cyrevik.ayat_alkursi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID
                    = "com.cyrevik.ayat_alkursi.PlaylistManager.extra.PLAYLIST_ID";
    // Save the expanded playlist immediately afterwards.
    private static final String EXTRA_SAVE_AFTER_EXPANDING
                    = "com.cyrevik.ayat_alkursi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS
                    = "com.cyrevik.ayat_alkursi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PREFS_FILENAME
                    = "com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    // Volatile so that onStartCommand() and onDestroy() see the tasks
    // currently used by the worker thread.
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    // Keep the last loaded or expanded playlist in order to allow
    // potentially expensive reloading of the current playlist to be avoided.
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * This prefix matches the action and broadcast names. The extra keys use a different prefix.
     */
    public static String getActionPrefix() { return "com.cyrevik.ayat_alkursi.Audio23820.PlaylistManager."; }

    /**
     * Creates an Intent asking this service to load the given playlist file.
     *
     * @param context is the Context of the App creating the Intent
     * @param fileName is the basename of the file to load (if exists)
     * @return the constructed Intent
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The component is explicit, so only this service receives the intent.
        Intent intent = new Intent(ACTION_LOAD, null,
                                   context, Audio23820_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 disables the staleness check in loadPlaylist().
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                        0L);
        return intent;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio23820_PlaylistManager() {
        super("Audio23820_PlaylistManager");
    }

    /**
     * Loads the specified playlist file if it is available and up to date.
     *
     * @param fileName is the location of the stored playlist
     * @param maxAgeMillis is the maximum age of the file in milliseconds 
     * {@code System.currentTimeMillis() - then} before its content is 
     * considered to be no longer valid and load fails (even if it is found).
     * A value of 0 or less means no limit.
     * @return a Playlist or {@code null} if the file cannot be found and/or
     * decoded.
     */
    private Playlist loadPlaylist(String fileName,
                                long maxAgeMillis) {
        Playlist result = null;
        // The task is kept in a field so that onStartCommand() and onDestroy() can mark it
        // cancelled while it runs.
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
            try {
                // Captured before the load, so the time spent loading is not added to the file's
                // age.
                long now = System.currentTimeMillis();
                fileTask.load(this, fileName);
                // Nothing is deserialized if the task was cancelled or failed; a failed one is an
                // ERROR_LOADING.
                boolean discard = fileTask.isCancelled();
                if (fileTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                discard = discard || fileTask.hasFailed();
                if (!discard) {
                    long then = fileTask.timestamp;
                    long age = now - then;
                    // Staleness is checked only when maxAgeMillis > 0. A timestamp later than now
                    // (negative age) also counts as stale. For example, with the one-day default
                    // of 86400000 ms, a file written 90000000 ms ago is stale: null is returned
                    // and PLAYLIST_NOT_LOADED carries STALE.
                    boolean stale =
                        (maxAgeMillis > 0)
                            ? ((age < 0) || (age > maxAgeMillis))
                            : false
                    ;
                    if (stale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Deserialize the playlist from the document.
                        result = fileTask.parse(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * This reads the status last written by any instance. It stays after the service stops, until
     * the next setStatus().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                        context.getSharedPreferences(PREFS_FILENAME,
                                                     Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                // Enum valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant.
                result = PlaylistStatus.valueOf(
                                prefs.getString(PREFS_STATUS,
                                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * The playlist is held in a static field, so it is shared by all instances and outlives a
     * single run of the service within the process.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio23820_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves a playlist to file.
     *
     * @param playlist is the playlist to save
     * @param fileName is the location to save the playlist file
     */
    private void savePlaylist(Playlist playlist,
                            String fileName) {
        boolean error;
        // A null playlist or a null or empty name is rejected before any file task is created. It
        // ends as ERROR_SAVING with an error broadcast.
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            error = false;
            fileTask = new Playlist.PlaylistFile(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // A save error carries only the file name. There is no playlist ID.
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME,
                                                       Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                // commit() writes synchronously, so a readStatus() call made after setStatus()
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set the status before calling this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist; 
    }

    static boolean isExpanding(ContextWrapper context) { 
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * This reads the persisted status, not the field, so it can be called without a running
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) { 
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the file task is not cancelled, so a running save is left to
        // finish. Only a load is cut short here.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null) {
                boolean busy = fileTask.isRunning()
                            || fileTask.isPending();
                if (busy) {
                    // Instruct task to end as soon as possible.
                    fileTask.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            boolean busy = expander.isRunning();
            if (!busy) {
                busy = expander.isPending();
            }
            if (busy) {
                // The expander is cancelled only while it is running or pending.
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Invoked on the worker thread with a request to process. Loading and
     * saving is delegated to Playlist.PlaylistFile, expanding to
     * Playlist.PlaylistBuilder.
     * <p>
     * Status of the currently running or most recently executed task is
     * stored in SharedPreferences.
     * </p>
     *
     * @param intent The incoming Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first, so isLoadingOrExpanding() reports true for the whole
                // load.
                Audio23820_PlaylistManager.this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                if ((fileName == null) || "".equals(fileName)) {
                    Audio23820_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_LOADING);
                    Audio23820_PlaylistManager.this.broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // This local copy combines the service flag with the cancelled state of the
                    // file task and the expander. Cancellation takes precedence over any loaded
                    // result.
                    boolean cancelled = Audio23820_PlaylistManager.this.cancelled;
                    if (!cancelled && (fileTask != null)) {
                        cancelled = fileTask.isCancelled();
                    }
                    if (!cancelled && (Audio23820_PlaylistManager.this.expander != null)) {
                            cancelled = Audio23820_PlaylistManager.this.expander.isCancelled();
                    }
                    if (cancelled) {
                        Audio23820_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        Audio23820_PlaylistManager.this.broadcastError(fileName, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else { // (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so a receiver
                            // calling getCurrentPlaylist() gets the loaded one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } // end if ACTION_LOAD
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is written before the current playlist is checked. Other components
                // can see it through isExpanding().
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the currently loaded playlist.
                Playlist playlist = getCurrentPlaylist();
                // Expanding works only on a playlist that was loaded or set earlier. Without one,
                // the request fails at once.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    Audio23820_PlaylistManager.this.broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // Every resource ID must be supplied. The default 0 names no resource, and
                    // Resources.getStringArray throws NotFoundException for it.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist expandedPlaylist = null;
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING and an error broadcast.
                    boolean save = !"".equals(fileName)
                                    && intent.getBooleanExtra(
                                       EXTRA_SAVE_AFTER_EXPANDING, false);
                    boolean cancelled = Audio23820_PlaylistManager.this.cancelled;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        Audio23820_PlaylistManager.this.broadcastError(
                                        null, playlist.id);
                        return;
                    } else
                    if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Expand the currently loaded playlist using the
                            // resource IDs passed in the intent.
                            expander = new Playlist.PlaylistBuilder(playlist.id,
                                                                 playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(typesId);
                                // Carry over the properties of the current playlist.
                                expander.description = playlist.description;
                                expander.genre = playlist.genre;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The service flag was checked before expanding. This check catches a cancel
                    // that reached the expander while it was running.
                    cancelled = (Audio23820_PlaylistManager.this.expander != null)
                            && Audio23820_PlaylistManager.this.expander.isCancelled();
                    if (cancelled) {
                        Audio23820_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        Audio23820_PlaylistManager.this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers read the new version.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                     expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Immediately save using the name provided by the user,
                        // if provided.
                        if (save) {
                            // This runs after the EXPANDED broadcast. The status then moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        Audio23820_PlaylistManager.this.broadcastError(null, playlistId);
                    } // end if (expandedPlaylist != null)
                }
            } // end if ACTION_EXPAND
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is written before the checks in savePlaylist(), so a rejected save passes
                // briefly through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Save the current playlist.
                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } // end elseif (ACTION_SAVE)
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            } // end elseif (ACTION_CANCEL)
        } // end if

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here so that cancelling does not wait behind queued intents.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Instruct ongoing task to terminate as soon as possible.
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on and queued like any other, and onHandleIntent
        // ignores it when its turn comes. Only the flag and task changes made above have any
        // effect.
        return super.onStartCommand(intent, flags, startId);
    }

}

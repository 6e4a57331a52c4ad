/*
 * Runs playlist work on the IntentService worker thread: LOAD reads and parses a playlist file,
 * EXPAND rebuilds the shared current playlist with tracks taken from four resource string arrays,
 * and SAVE writes the current playlist back to a file. Each step records a PlaylistStatus both in
 * a field and in private shared preferences, so other components can poll it through the static
 * readStatus helpers even while the service is not running. Outcomes reach listeners as local
 * broadcasts. A CANCEL intent is handled early in onStartCommand, on the calling thread, by
 * flagging the active loader and expander, while onHandleIntent ignores it.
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

public class Audio23817_PlaylistManager
        extends IntentService {
    /**
     * Static, so it is shared by every instance in the process. It is written by a successful
     * LOAD, by a successful EXPAND and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand sets it on the calling thread while onHandleIntent reads it
     * on the worker thread; the loader and expander below are volatile for the same reason.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistFile loader;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio23817_PlaylistManager() {
        super("Audio23817_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a file of any age; without this extra,
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent("com.cyrevik.ayat_alkursi.Audio23817.PlaylistManager.action.LOAD", null, context, Audio23817_PlaylistManager.class);
        intent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist only when the file loads and is young enough; every other path
     * returns null, and the caller tells the cases apart by status. Example: with maxAgeMillisecs
     * of one day (86400000) and a file timestamp 1000 ms before the call, the age is 1000, so the
     * file is parsed and status becomes FRESH; a timestamp later than the captured time gives a
     * negative age and STALE.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null)
            try {
                long currentTimeMillisecs = System.currentTimeMillis();
                this.loader.load(this, playlistFileName);
                // A failed open is an ERROR_LOADING; a cancelled one returns null without changing
                // status, so it stays LOADING.
                if (this.loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (this.loader.isCancelled() || this.loader.hasFailed())
                    return null;
                long ageMillisecs = currentTimeMillisecs - this.loader.timestamp;
                if ((maxAgeMillisecs <= 0L) || ((ageMillisecs >= 0L) && (ageMillisecs <= maxAgeMillisecs))) {
                    Playlist playlist = this.loader.parse(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified only after status is FRESH and before
                    // onHandleIntent broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return null;
    }

    /**
     * Reads the persisted status, so it works from any context; it yields UNKNOWN when nothing was
     * stored, and the stored string must be an exact PlaylistStatus name or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.cyrevik.ayat_alkursi.Audio23817.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * The returned prefix begins every action and broadcast name used here, but not the extra
     * keys, which lack the Audio23817 segment.
     */
    public static String getPrefix() {
        return "com.cyrevik.ayat_alkursi.Audio23817.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio23817_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty file name ends in ERROR_SAVING and an error broadcast.
     * Otherwise status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING if
     * the write throws.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if ((playlist == null) || (playlistFileName == null) ||
                ("".equals(playlistFileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader means onDestroy now sees a loader for the save; because status
            // is SAVING at this point, onDestroy leaves it uncancelled.
            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader == null)
                return;
            try {
                this.loader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.cyrevik.ayat_alkursi.Audio23817.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME", playlistFileName);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFileName, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns already sees the
     * new value, and the field and preferences stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.cyrevik.ayat_alkursi.Audio23817.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so every caller sets the error status before calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.ayat_alkursi.Audio23817.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
            intent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these three helpers reads the persisted status, not the field of a running instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any intent is handled, since every branch of
        // onHandleIntent may broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active loader is marked cancelled unless a save is running, so a save in progress
        // runs to the end while a load is stopped.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) &&
                ((this.loader.isRunning()) || (this.loader.isPending())))
            this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
        if ((this.expander != null) && (((this.expander.isPending()) || (this.expander
                .isRunning()))))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // LOAD sets LOADING first so pollers see progress before the file is touched.
            if ("com.cyrevik.ayat_alkursi.Audio23817.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails at once; the error broadcast then carries no FILENAME
                // extra for null.
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // Checked after the load so a CANCEL that arrived meanwhile wins:
                // CANCELLED_LOADING overwrites whatever status loadPlaylist set. Since && binds
                // tighter than ||, each null check guards only its own cancelled test.
                if ((this.cancelled) || (this.loader != null) && (this.loader.isCancelled()) || (this.expander != null) && (this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Here status is STALE, NOT_FOUND or ERROR_LOADING, and the broadcast carries it
                // so receivers can tell why nothing loaded.
                if ((playlist == null)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.cyrevik.ayat_alkursi.Audio23817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                } else if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.cyrevik.ayat_alkursi.Audio23817.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // The shared playlist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME", fileName);
                    broadcastIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.cyrevik.ayat_alkursi.Audio23817.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a loaded current playlist; without one it ends in ERROR_EXPANDING
                // with neither file name nor playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String currentPlaylistId = playlist.id;
                    // The four resource IDs default to 0, so the caller must supply all of them
                    // for getStringArray to find the arrays.
                    int audioFilesResId = intent.getIntExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a missing file name still enables saving;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder copies id, title, description, genre, author and image
                            // from the current playlist and takes tracks from the four parallel
                            // arrays.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] audioFiles = res.getStringArray(audioFilesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                this.expander.description = playlist.description;
                                this.expander.genre = playlist.genre;
                                this.expander.author = playlist.author;
                                this.expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = this.expander.addTracks(audioFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled build reports
                    // CANCELLED_EXPANDING even if it produced a playlist.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.cyrevik.ayat_alkursi.Audio23817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // As with LOAD, the shared playlist is swapped before listeners hear
                            // of it.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving overwrites the EXPANDED status with SAVING, then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.cyrevik.ayat_alkursi.Audio23817.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE always writes the shared current playlist; if none is set, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.cyrevik.ayat_alkursi.Audio23817.PlaylistManager.action.CANCEL".equals(action)) ;
        }
    }

    /**
     * This runs on the calling thread before the intent is queued, so CANCEL reaches work already
     * running on the worker thread instead of waiting behind it; the intent is still passed on and
     * later ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
                ("com.cyrevik.ayat_alkursi.Audio23817.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist work on an IntentService worker thread: load, expand and save requests queue up
 * and are handled one at a time in onHandleIntent, while cancel requests act at once in
 * onStartCommand. Each step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so the static isLoading, isSaving and isExpanding checks can read it from
 * any context. Results go out as local broadcasts. The last loaded or expanded playlist is kept in
 * a static field, and expand and save read it from there. Cancellation works through the shared
 * cancelled flag and the loader and expander fields.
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

public class Audio23818_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.cyrevik.ayat_alkursi.Audio23818.PlaylistManager.";

	private static final String ACTION_PREFIX = PREFIX + "action.";
	
	private static final String
		ACTION_LOAD 	= ACTION_PREFIX + "LOAD",
		ACTION_EXPAND 	= ACTION_PREFIX + "EXPAND",
		ACTION_SAVE 	= ACTION_PREFIX + "SAVE",
		ACTION_CANCEL 	= ACTION_PREFIX + "CANCEL"
	;
	
	private static final String
		BROADCAST_PREFIX			= PREFIX + "broadcast.",
		BROADCAST_ERROR 			= BROADCAST_PREFIX + "ERROR",
		BROADCAST_PLAYLIST_LOADED 	= BROADCAST_PREFIX + "PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED 	= BROADCAST_PREFIX + "PLAYLIST_SAVED"
	;

	// Extras use a prefix without the "Audio23818" part
	private static final String
		EXTRA_PREFIX				= "com.cyrevik.ayat_alkursi.PlaylistManager.extra.",
		EXTRA_FILENAME				= EXTRA_PREFIX + "FILENAME",
		EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		EXTRA_STATUS				= EXTRA_PREFIX + "STATUS",
		EXTRA_PLAYLIST_ID			= EXTRA_PREFIX + "PLAYLIST_ID",
		EXTRA_FILES_RES_ID			= EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"
	;

	/**
	 * Holds the status under the STATUS key; setStatus writes it and getStatus reads it.
	 */
	private static final String PREFS_NAME = "com.cyrevik.ayat_alkursi.Audio23818.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Nothing in this class resets the flag, so once a cancel arrives, later load and expand
	 * requests in the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status 	= PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	// Currently loaded list of Tracks
	private static Playlist currentPlaylist;

	/**
	 * The zero max age turns off the staleness test in load, which compares age only when
	 * maxAgeMillis is positive.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio23818_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // to force loading
		
		return intent;
	}
	
	/**
	 * Returns a playlist only when the read succeeds, is not cancelled and passes the age test;
	 * otherwise it returns null and leaves the reason in status.
	 */
	private Playlist load(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistFile();
		if(loader == null) return null;

		Playlist playlist = null;
		
		try {
			// The clock is read before loader.load, so time spent reading does not count toward
			// the file's age.
			long now = System.currentTimeMillis();

			loader.load(this, filename);

			// A cancelled load sets no status here and stays LOADING; onHandleIntent then sees
			// loader.isCancelled and reports CANCELLED_LOADING.
			if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if(loader.isCancelled() || loader.hasFailed()) ;
			else {
				// Example: with a one-day limit of 86,400,000 ms, a file modified 90,000,000 ms
				// before now is STALE. A negative age, meaning a timestamp in the future, is STALE
				// too.
				long age = now - loader.timestamp;

				// Check for expired or invalid file //
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// Old file. Don't use it.
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// Newfile. Do use it //
					playlist = loader.parse(this);

					// FRESH is set even if parse gives null, and the caller then sends
					// PLAYLIST_NOT_LOADED with FRESH as its status.
					setStatus(PlaylistStatus.FRESH);

					// Let the AudioService know that a file has been loaded
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file is reported by the caller as PLAYLIST_NOT_LOADED carrying NOT_FOUND,
			// not as an ERROR broadcast.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the value setStatus persisted, so it works from any context; with nothing stored it
	 * returns UNKNOWN, and valueOf throws IllegalArgumentException for a stored name matching no
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATUS)) {
			String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an ERROR broadcast; the return after the success broadcast keeps that path
	 * from running.
	 */
	private void save(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) ;
		else {
			setStatus(PlaylistStatus.SAVING);

			// Putting the writer in the loader field with status SAVING means onDestroy will not
			// cancel this write.
			loader = new Playlist.PlaylistFile(playlist);
			if(loader == null) return;

			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				
		    	// Sends the Intent to any registered receivers with matching actions
				broadcastManager.sendBroadcast(intent);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the status before calling; filename
	 * and playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)   intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
    	// Sends the Intent to any registered receivers with matching actions
		broadcastManager.sendBroadcast(intent);
	}

	static  Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * IntentService needs a no-argument constructor; the string names its worker thread.
	 */
	public Audio23818_PlaylistManager() {
		super("Audio23818_PlaylistManager");
	}

    // ////////////////////////////////////////////////////////////////////////
    // Create
    // ////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onCreate () {
		super.onCreate();
		
		// Get a reference to the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    // ////////////////////////////////////////////////////////////////////////
    // Destroy
    // ////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onDestroy() {
		
		// Stop only if we can - the user might be saving a playlist
		if (status != PlaylistStatus.SAVING && loader != null) {
			// Only a pending or running load is cancelled, by setting its state directly.
			if(loader.isRunning() || loader.isPending())
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}

		if (expander != null) {
			if(expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		
		super.onDestroy();
	}

	
    // ////////////////////////////////////////////////////////////////////////
    // Intents
    // ////////////////////////////////////////////////////////////////////////
	
	/* If there are multiple intents launching this service at the same time, they will queue up and 
	 * this method will be called for each of these requests in order
	 */
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// Set the status
			setStatus(PlaylistStatus.LOADING);

			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is one day; createLoadIntent always sets zero.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			// A null or empty name ends at once with ERROR_LOADING and an ERROR broadcast.
			if(fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			Playlist playlist = load(fileName, maxAgeMillis);
			
			// Cancellation is checked before the result, so a load stopped mid-read reports
			// CANCELLED_LOADING. An expander left cancelled by an earlier expand request also
			// sends this branch.
			if( cancelled
			||	(loader  != null && loader.isCancelled())
			||	(expander != null && expander.isCancelled())		) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}	
			else if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Only a successful load replaces the shared current playlist that expand and
					// save read.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
			    	// Sends the Intent to any registered receivers with matching actions
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			// Set the status
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist expandedPlaylist = null;
			// Expanding builds on the current playlist, so a load or setCurrentPlaylist must come
			// first; without one the request ends as ERROR_EXPANDING.
			Playlist playlist = getCurrentPlaylist();
			
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String currentPlaylistId = playlist.id;
			
			// Each extra names a string-array resource; a missing one defaults to 0, and
			// getStringArray(0) throws Resources.NotFoundException, which this method does not
			// catch.
			int filesResId				= intent.getIntExtra(EXTRA_FILES_RES_ID,				0);
			int titlesResId				= intent.getIntExtra(EXTRA_TITLES_RES_ID,			0);
			int descriptionsResId		= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,		0);
			int trackTypesResId			= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,		0);

			String filename 			= intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, since "".equals(null) is false, and with the flag
			// set save then reports ERROR_SAVING.
			boolean saveAfterExpanding 	= !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else {
				Resources resources = getResources();
				
				if (resources != null) {
					// The new builder keeps only id and title; the assignments below copy
					// description, genre, author and imageUrl.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (expander != null) {
						// Get the resource arrays named by the extras
						String[] files 			= resources.getStringArray(filesResId);
						String[] titles 		= resources.getStringArray(titlesResId);
						String[] descriptions 	= resources.getStringArray(descriptionsResId);
						String[] trackTypes 	= resources.getStringArray(trackTypesResId);
						
						// Copy the rest of the fields
						expander.description 	= playlist.description;
						expander.genre 		= playlist.genre;
						expander.author 		= playlist.author;
						expander.imageUrl = playlist.imageUrl;

						// Expand the playlist
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// onStartCommand may cancel the builder while addTracks runs; that case wins even when
			// a playlist was built.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
			else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// Let the AudioService know that the playlist to play is changing
				AudioService.onPlaylistExpanded(expandedPlaylist);

				// Let the calling activity update the track list
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The expanded playlist replaces the current one, so a later save or expand
					// uses it.
					currentPlaylist = expandedPlaylist;
					
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

			    	// Sends the Intent to any registered receivers with matching actions
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// The save runs on this same thread after the EXPANDED broadcast and sends its own
				// SAVED or ERROR broadcast.
				if (saveAfterExpanding) {
					save(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			} 
		}
		else if (ACTION_SAVE.equals(action)) {
			// Set the status
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever was last loaded or expanded; with no current playlist, save reports
			// ERROR_SAVING.
			save(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME)); 
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	}

    /* Cancel requests are handled here, as soon as they arrive, instead of waiting in the queue 
     * of onHandleIntent()
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent == null) return super.onStartCommand(intent, flags, startId);

	    final String action = intent.getAction();

	    // The cancel intent is still passed to super below and queued, where onHandleIntent does
	    // nothing with it.
	    if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
	    	
			if (loader != null)
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			// stopSelf without a start id stops the service regardless of requests still in the
			// queue.
			stopSelf();
	    }
	    
	    return super.onStartCommand(intent, flags, startId);
	}
}

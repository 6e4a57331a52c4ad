/*
 * Runs playlist jobs one at a time on an IntentService worker thread. LOAD reads and parses a
 * playlist file with an age check, EXPAND rebuilds the current playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Results go into the static
 * currentPlaylist shared across the package, while setStatus records progress in the volatile
 * status field and in a private SharedPreferences entry that getStatus, isSaving, isExpanding and
 * isBusy read from any context. Outcomes go out as local broadcasts: PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, or a shared ERROR carrying the status
 * name. CANCEL is acted on in onStartCommand on the main thread, flagging the loader or builder
 * that the worker may still be running.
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

public class Audio23816_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE read it, so they need an
	 * earlier successful LOAD or EXPAND, or a call to setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These volatile fields are written on the worker thread in onHandleIntent and read on the
	 * main thread by onStartCommand and onDestroy to cancel work in progress.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Never reset in this class, so once set, every later LOAD or EXPAND handled by this instance
	 * reports cancellation at its check.
	 */
	private volatile boolean cancelRequested;

	private LocalBroadcastManager broadcastManager;


	public Audio23816_PlaylistManager() {

		super("Audio23816_PlaylistManager");

		// Only the in-memory field starts as UNKNOWN; the stored preference keeps the last value
		// written by any earlier instance.
		this.status = PlaylistStatus.UNKNOWN;

	}


	public static String getActionPrefix() {
		return "com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.";
	}


	static Playlist getCurrentPlaylist() {
		return Audio23816_PlaylistManager.currentPlaylist;
	}


	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio23816_PlaylistManager.currentPlaylist = currentPlaylist;
	}


	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.action.LOAD", null, context,
				Audio23816_PlaylistManager.class);
		i.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}


	/**
	 * Reads the status persisted by setStatus, so it reflects the last job even after the service
	 * has stopped; it returns UNKNOWN when nothing is stored, and valueOf throws if the stored
	 * string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
			"com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager", Context.MODE_PRIVATE
		);

		if (prefs != null) {

			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(
					prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()
					)
				);
			}

		}

		return result;

	}


	/**
	 * EXPANDING also counts as saving, because an expand can end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio23816_PlaylistManager.getStatus(context);
		return (
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING
		);
	}


	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio23816_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}


	/**
	 * SAVING does not count as busy here.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = Audio23816_PlaylistManager.getStatus(context);
		return (
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING
		);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {

		// playlistLoader is also used for saves, so the status decides whether it holds a load
		// that may be marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			// Loading may be cancelled, but not saving.

			if (
				this.playlistLoader != null &&
				(this.playlistLoader.isRunning() || this.playlistLoader.isPending())
			) {
				this.playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
			}

		}

		// The builder is cancelled whatever the status is.
		if (
			this.playlistExpander != null &&
			(this.playlistExpander.isRunning() || this.playlistExpander.isPending())
		) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();

	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action;

		if (intent != null) {

			action = intent.getAction();

			// CANCEL is handled here, before queuing, because onHandleIntent runs jobs one after
			// another and would only see it after the current job finished.
			if ("com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.action.CANCEL".equals(action)) {

				this.cancelRequested = true;

				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
				}

				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}

				// super.onStartCommand below still receives this intent, so it is also queued for
				// onHandleIntent, where CANCEL has no work.
				stopSelf();

			}

		}

		return super.onStartCommand(intent, flags, startId);

	}


	@Override
	protected void onHandleIntent(Intent intent) {

		String action, filename, playlistId;
		boolean saveAfterExpanding;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		String[] files, titles, descriptions, trackTypes;
		Playlist playlist, original;
		Resources res;
		long maxAge;
		Intent broadcastIntent;

		if (intent != null) {

			action = intent.getAction();

			if ("com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.action.LOAD".equals(action)) {

				// Status is persisted before the extras are read, so isBusy reports true for the
				// whole load.
				this.setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME");
				maxAge = intent.getLongExtra(
					"com.cyrevik.ayat_alkursi.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS
				);

				// A null or empty filename ends the job with ERROR_LOADING; broadcastError leaves
				// out the filename extra when it is null.
				if (filename == null || "".equals(filename)) {

					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;

				}

				playlist = this.loadPlaylist(filename, maxAge);

				// Checked after loadPlaylist returns, so a cancel during loading replaces whatever
				// status it set, e.g. FRESH becomes CANCELLED_LOADING, and currentPlaylist is not
				// replaced.
				if (this.cancelRequested) {

					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;

				}

				// This also catches cancellation from onDestroy, which marks the loader or builder
				// without setting cancelRequested.
				if (
					(this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
					(this.playlistExpander != null && this.playlistExpander.isCancelled())
				) {

					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;

				}

				if (playlist != null) {

					broadcastIntent = new Intent();
					broadcastIntent.setAction(
						"com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.broadcast.PLAYLIST_LOADED"
					);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast, so receivers that call
					// getCurrentPlaylist see the new playlist.
					Audio23816_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra(
						"com.cyrevik.ayat_alkursi.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id
					);
					this.broadcastManager.sendBroadcast(broadcastIntent);

				} else {

					// The status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
					// travels in the STATUS extra so receivers can tell why nothing loaded.
					broadcastIntent = new Intent();
					broadcastIntent.setAction(
						"com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
						"com.cyrevik.ayat_alkursi.PlaylistManager.extra.STATUS",
						this.status.name()
					);
					broadcastIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);

				}

			} else if ("com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.action.EXPAND".equals(action)) {

				this.setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the playlist loaded or expanded last; with none, it fails
				// with ERROR_EXPANDING and no ids.
				original = Audio23816_PlaylistManager.currentPlaylist;

				if (original != null) {

					playlistId = original.id;
					// Each resource id extra defaults to 0 when absent, which is not a valid id
					// for getStringArray below.
					filesResId = intent.getIntExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra(
						"com.cyrevik.ayat_alkursi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0
					);
					trackTypesResId = intent.getIntExtra(
						"com.cyrevik.ayat_alkursi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0
					);
					filename = intent.getStringExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME");
					// A null filename does not equal "", so it can still turn on saving;
					// savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
							"com.cyrevik.ayat_alkursi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false
						);

					if (this.cancelRequested) {

						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, original.id);
						playlist = null;
						return;

					} else if (
						original != null &&
						(res = this.getResources()) != null
					) {

						// The builder is stored in a field so onStartCommand and onDestroy can
						// cancel it while addTracks runs.
						this.playlistExpander = new Playlist.PlaylistBuilder(
							original.id,
							original.title
						);

						if (this.playlistExpander != null) {

							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);

							// Metadata is copied from the original; only the tracks come from the
							// resource arrays.
							this.playlistExpander.description = original.description;
							this.playlistExpander.author = original.author;
							this.playlistExpander.imageUrl = original.imageUrl;
							this.playlistExpander.genre = original.genre;
							playlist = this.playlistExpander.addTracks(
								files,
								titles,
								descriptions,
								trackTypes
							).build();

						} else {

							playlist = null;

						}

					} else {

						playlist = null;

					}

					// Cancellation is checked before success, so a playlist built by a cancelled
					// builder is neither published nor saved.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {

						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);

					} else if (playlist != null) {

						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before currentPlaylist is replaced and the
						// broadcast is sent.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {

							broadcastIntent = new Intent();
							broadcastIntent.setAction(
								"com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
							);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio23816_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(
								"com.cyrevik.ayat_alkursi.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id
							);
							this.broadcastManager.sendBroadcast(broadcastIntent);

						}

						// The save runs on this same worker thread after the EXPANDED broadcast,
						// moving status to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(playlist, filename);
						}

					} else {

						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);

					}

				} else {

					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);

				}

			} else if ("com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.action.SAVE".equals(action)) {

				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null or the filename is missing,
				// the result is ERROR_SAVING.
				this.savePlaylist(
					Audio23816_PlaylistManager.currentPlaylist,
					intent.getStringExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME")
				);

			} else if ("com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.action.CANCEL".equals(action)) {

				// Cancellation is handled in onStartCommand.

			}

		}

	}


	/**
	 * Returns the parsed playlist only when the file loads without failure or cancellation and is
	 * fresh enough; every other path returns null, with a cancel leaving status LOADING for
	 * onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist result = null;
		long now, mtime, age;

		// The new loader is stored in the field before loading, so a cancel from the main thread
		// can reach it during load.
		if ((this.playlistLoader = new Playlist.PlaylistFile()) != null) {

			try {

				// now is taken before the load, so the age is measured from when the request
				// began.
				now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);

				if (this.playlistLoader.hasFailed()) {

					this.setStatus(PlaylistStatus.ERROR_LOADING);

				}

				if (
					!this.playlistLoader.isCancelled() &&
					!this.playlistLoader.hasFailed()
				) {

					mtime = this.playlistLoader.timestamp;
					age = now - mtime;

					// Example: with maxAge of one day, a file stamped 30 hours ago is STALE, and
					// so is a timestamp in the future (negative age); a maxAge of 0 or less skips
					// the check.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {

						this.setStatus(PlaylistStatus.STALE);
						return null;

					}

					result = this.playlistLoader.parse(this);
					this.setStatus(PlaylistStatus.FRESH);

					// AudioService is notified here, before onHandleIntent checks for cancellation
					// and broadcasts.
					AudioService.onPlaylistLoaded(result);

				}

			} catch (FileNotFoundException e) {

				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);

			}

		}

		return result;

	}


	/**
	 * Writes through a new PlaylistFile stored in playlistLoader while status is SAVING, so
	 * onDestroy leaves that write alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		Intent broadcastIntent;

		if (
			playlist == null ||
			filename == null ||
			"".equals(filename)
		) {

			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;

		}

		this.setStatus(PlaylistStatus.SAVING);
		this.playlistLoader = new Playlist.PlaylistFile(playlist);

		if (this.playlistLoader == null) {
			return;
		}

		try {

			this.playlistLoader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);

			broadcastIntent = new Intent();
			broadcastIntent.setAction(
				"com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.broadcast.PLAYLIST_SAVED"
			);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME", filename);
			this.broadcastManager.sendBroadcast(broadcastIntent);

		} catch (IOException e) {

			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);

		}

	}


	/**
	 * Sends the shared ERROR broadcast with the current status name, so setStatus must be called
	 * first; the filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.STATUS", this.status.name());

		if (filename != null) {
			broadcastIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra("com.cyrevik.ayat_alkursi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.broadcastManager.sendBroadcast(broadcastIntent);

	}


	/**
	 * commit writes synchronously on the calling thread, so getStatus from another context sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences(
			"com.cyrevik.ayat_alkursi.Audio23816.PlaylistManager", Context.MODE_PRIVATE
		);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putString("STATUS", status.name());
				editor.commit();

			}

		}

	}

}

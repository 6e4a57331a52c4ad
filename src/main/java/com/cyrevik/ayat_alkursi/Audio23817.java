/*
 * Shows a track's details in two managed dialogs. Showing dialog 3, a spinner, makes
 * onPrepareDialog start a background lookup chosen by the pending item's type. That lookup's
 * listener or runnable then closes dialog 3, fills the trackInfo fields and shows dialog 2, whose
 * onPrepareDialog copies those fields into its views. pendingTask and pendingTrackItem describe
 * the lookup in flight; a result, cancelling dialog 3 or onDestroy clears them, and with no item
 * set dialog 3 just removes itself.
 */
package com.cyrevik.ayat_alkursi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Category 23817 has no list of its own (no title, arrays or row layout; its playlist manager works
 * by intent). This class holds only the track-info lookup and dialogs its helper classes
 * (Audio23817DownloadListener, TrackInfoListener, ShowInfoRunnable, ToastRunnable) report to: set
 * pendingTrackItem and show dialog 3.
 */
public class Audio23817 extends AndromoActivity {
    /**
     * Values shown in dialog 2; a null or empty one hides its section, and a missing title falls
     * back to the no-title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set just before dialog 2 is shown and cleared on OK or cancel; onPrepareDialog fills the
     * views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Lookup now running, kept so cancelling dialog 3 or destroying the screen can stop it.
     */
    AsyncLoader pendingTask;
    /**
     * Item whose info dialog 3 fetches; read once, when that dialog is prepared.
     */
    AudioItem pendingTrackItem;
    /**
     * Stream address the download listener last recorded as failing; a stream with that address
     * skips the fetch.
     */
    volatile String lastBadUrl;
    /**
     * Null until dialog 2 is first created; showSection looks up its views here.
     */
    private View trackInfoView;
    /**
     * Built with the activity, so posted work runs on the main thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getClass().getSimpleName();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The view is inflated once; its contents are refreshed in onPrepareDialog on every
            // show.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so the next show fills the
                                // views only after a new result sets it again.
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
            }
            case 3: {
                // Only the spinner is built here; the lookup itself starts in onPrepareDialog.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the loading dialog stops the fetch, so its result never
                        // opens the info dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            clearTrackInfoState();
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Guards against filling before the dialog view exists or with values no result
                // has set.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Each optional section hides when its value is null or empty, e.g. a file
                    // with no album tag shows no album heading, line or text.
                    showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                    showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                    showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                    showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                    showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
                }
                break;
            }
            case 3: {
                // Dialog 3 is the loading state that drives the fetch, picked by track type.
                final AudioItem item = pendingTrackItem;
                if (item == null) {
                    // With no item there is nothing to fetch; the removal is posted so it runs
                    // after the current show has finished.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                } else if (item.trackType.isLiveStream()) {
                    // A stream whose address last failed is not asked again.
                    if (item.uri != null && !item.uri.equals(lastBadUrl)) {
                        // Its listener shows the info on success and records lastBadUrl for a
                        // no-status or bad-address error.
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio23817DownloadListener(this, item));
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        // A null address, or one that failed last time, opens dialog 2 with only
                        // the item's title and description.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(new Audio23817TrackInfoListener(this, item));
                    pendingTask = task;
                    try {
                        // The asset folder is that of this category's list, held by its manager;
                        // with no list, the one every built list gets.
                        Playlist playlist = Audio23817_PlaylistManager.getCurrentPlaylist();
                        // The built lists' default folder is used when this category has no
                        // current list.
                        String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                        String path = item.uri;
                        if (folder != null && !"".equals(folder)) {
                            // E.g. folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                            // empty folder leaves the uri as the path.
                            path = folder + "/" + path;
                        }
                        // openFd throws IOException for a missing asset or one stored compressed;
                        // AssetInfoTask closes the descriptor once it has read it.
                        AssetFileDescriptor assetFd = getAssets().openFd(path);
                        task.execute(assetFd);
                    } catch (IOException e) {
                        // Even on failure dialog 2 still opens, showing the item's own title and
                        // description.
                        clearTrackInfoState();
                        handler.post(new Audio23817ShowInfoRunnable(this, item));
                    }
                } else {
                    // Any other item is looked up by its uri, reporting to the same track-info
                    // listener.
                    ItemInfoTask task = new ItemInfoTask(new Audio23817TrackInfoListener(this, item));
                    pendingTask = task;
                    task.execute(item.uri);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets a section's heading, line and text views to VISIBLE for a non-empty value and to GONE
     * otherwise; views the layout lacks are skipped, and trackInfoView must already exist.
     */
    private void showSection(int headingId, int lineId, int textId, String value) {
        int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        View line = trackInfoView.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (text != null) {
            text.setText(value);
            text.setVisibility(visibility);
        }
    }

    /**
     * Shows dialog 2 for a stream (info may be StreamInfo.empty() for a bad address) or for a file
     * whose tags are not read (info null). Safe to call from a loader callback.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared at once, before the post, so pendingTask no longer points at the task that just
        // reported.
        clearTrackInfoState();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The spinner is closed before dialog 2 opens.
                removeDialog(3);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // An identity check against the shared empty value, so a failing address shows
                // only the title and description.
                if (info != null && info != StreamInfo.empty()) {
                    String sep = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        // E.g. item title "Radio" and song "News" give "Radio", a blank line, then
                        // "News".
                        trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                    }
                    // A non-zero streamStatus reads as online; zero reads as offline.
                    String status = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    // Five lines: status, current with unique listeners, peak, max and bitrate.
                    trackInfoShoutcast = status + sep
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + sep
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + sep
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }
                // A stream has no artist, album or year, so these sections hide.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * Ends the track-info lookup, as showTrackInfo does on entry.
     */
    void clearTrackInfoState() {
        // Only drops the references and does not cancel; callers that must stop the task call
        // cancel first.
        pendingTask = null;
        pendingTrackItem = null;
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so it cannot post a dialog for a destroyed activity.
        if (pendingTask != null) {
            // AsyncLoader then drops the result, so no listener reaches this screen after it is
            // gone.
            pendingTask.cancel(true);
        }
        clearTrackInfoState();
        super.onDestroy();
    }
}

package com.cyrevik.ayat_alkursi;

/**
 * Stream info always goes to the activity for this item; errors with any other code leave
 * lastBadUrl unchanged.
 */
final class Audio23817DownloadListener implements ShoutcastInfoTask.DownloadListener {
    final Audio23817 activity;
    final AudioItem item;

    Audio23817DownloadListener(Audio23817 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.activity.showTrackInfo(this.item, streamInfo);
    }

    // Only these error codes are recorded on the activity
    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode != ShoutcastInfoTask.ERROR_NO_STATUS && errorCode != ShoutcastInfoTask.ERROR_BAD_ADDRESS) {
            return;
        }
        this.activity.lastBadUrl = url;
    }
}

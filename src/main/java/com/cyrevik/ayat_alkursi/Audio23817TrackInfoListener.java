/*
 * Receives one item's tags and shows them: onTrackInfo closes the loading dialog, clears the
 * pending lookup and copies the item's title and description plus any tags into the activity. It
 * then opens dialog 2, which reads those fields in onPrepareDialog.
 */
package com.cyrevik.ayat_alkursi;

final class Audio23817TrackInfoListener implements TrackInfoListener {
    final Audio23817 activity;
    final AudioItem item;

    Audio23817TrackInfoListener(Audio23817 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoState();
        this.activity.trackInfoTitle = this.item.title;
        // A null result, which AssetInfoTask returns when reading fails, leaves the tags empty so
        // their sections hide.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // trackInfoShoutcast is cleared whether or not track info arrived.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

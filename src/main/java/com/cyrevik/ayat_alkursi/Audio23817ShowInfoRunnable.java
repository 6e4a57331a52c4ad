package com.cyrevik.ayat_alkursi;

/**
 * Opens dialog 2 without any track info: only the title and description are filled, and all four info
 * lines are blanked.
 */
final class Audio23817ShowInfoRunnable implements Runnable {
    final Audio23817 activity;
    final AudioItem item;

    Audio23817ShowInfoRunnable(Audio23817 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoState();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

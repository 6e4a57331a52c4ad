package com.cyrevik.ayat_alkursi;

final class Audio23818$17 implements TrackInfoListener {
    final Audio23818 activity;
    final AudioItem item;

    Audio23818$17(Audio23818 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio23818.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoLine1 = trackInfo.line1;
            this.activity.infoLine2 = trackInfo.line2;
            this.activity.infoLine3 = trackInfo.line3;
        } else {
            this.activity.infoLine1 = "";
            this.activity.infoLine2 = "";
            this.activity.infoLine3 = "";
        }
        // infoLine4 is cleared whether or not track info arrived.
        this.activity.infoLine4 = "";
        this.activity.infoSource = this.item.source;
        Audio23818.access$5100(this.activity);
        this.activity.trackInfoShown = true;
        Audio23818.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}

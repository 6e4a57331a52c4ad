package com.cyrevik.ayat_alkursi;

/**
 * Opens dialog 2 without any track info: only the title and source are filled, and all four info
 * lines are blanked.
 */
final class Audio23818$18 implements Runnable {
    final Audio23818 activity;
    final AudioItem item;

    Audio23818$18(Audio23818 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio23818.access$5300(this.activity);
        Audio23818.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoLine1 = "";
        this.activity.infoLine2 = "";
        this.activity.infoLine3 = "";
        this.activity.infoLine4 = "";
        this.activity.infoSource = this.item.source;
        Audio23818.access$5100(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}

package com.cyrevik.ayat_alkursi;

import android.content.Context;

/** The app's player preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player the screens use; the app has only the streaming player. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

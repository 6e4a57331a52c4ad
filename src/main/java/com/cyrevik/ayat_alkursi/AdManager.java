package com.cyrevik.ayat_alkursi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: ads are not part of this build, so these calls only let the
 * screens run. No ad is loaded and nothing is sent anywhere.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load the content ad into container (may be null); the stand-in does nothing. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads when a screen restarts; the stand-in does nothing. */
    public static void refresh() {
    }
}

package com.cyrevik.ayat_alkursi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Network checks without Context arguments. The application Context is set once by the first
 * component that starts (AndromoActivity.onCreate, AudioCacheService.onCreate) through init.
 * Before init every check answers false.
 */
public final class NetworkUtils {
    private static Context appContext;

    private NetworkUtils() {
    }

    /** Keeps the application Context of the given one. */
    public static synchronized void init(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = (app != null) ? app : context;
        }
    }

    /** The Context set by init, or null before it. */
    static synchronized Context getContext() {
        return appContext;
    }

    private static NetworkInfo activeNetwork() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm != null) ? cm.getActiveNetworkInfo() : null;
    }

    /** Any network is connected. */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** Wi-Fi is the connected network; cached copies are kept and used only then. */
    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Downloads are allowed now: connected, and Data Saver does not block this app on a metered network. */
    public static boolean canDownload() {
        if (!isAvailable()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            return !(cm.isActiveNetworkMetered()
                    && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        }
        return true;
    }
}

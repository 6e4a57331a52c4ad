package com.cyrevik.ayat_alkursi;

import android.content.Context;

/** The app's own name, used when there is nothing else to share. */
public final class AppResources {

    private AppResources() {
    }

    /** Returns the string resource id of the app name. */
    public static int getAppNameId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /** Returns the app name from resId, or the application label when resId is not a resource. */
    public static String getAppName(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

/*
 * Runnable for a failed track-info lookup: run drops the screen's loading dialog and shows a long
 * toast, without clearing pendingTask or pendingTrackItem.
 */
package com.cyrevik.ayat_alkursi;

import android.widget.Toast;

final class Audio23818ToastRunnable implements Runnable {
    final Audio23818 activity;

    Audio23818ToastRunnable(Audio23818 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before reporting the failure.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

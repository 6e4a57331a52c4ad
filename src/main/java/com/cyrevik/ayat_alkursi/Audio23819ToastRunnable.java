/*
 * Runnable for a failed track-info lookup: run drops the owner's dialog 3, then shows a long
 * failure toast.
 */
package com.cyrevik.ayat_alkursi;

import android.widget.Toast;

final class Audio23819ToastRunnable
			implements Runnable
{
	final Audio23819 owner;

	Audio23819ToastRunnable(Audio23819 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

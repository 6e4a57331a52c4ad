/*
 * Runnable that dismisses the progress dialog and shows a long toast saying track info could not
 * be obtained.
 */
package com.cyrevik.ayat_alkursi;

import android.widget.Toast;

final class Audio23820ToastRunnable
	implements Runnable
{
	final Audio23820 audio;

	Audio23820ToastRunnable(Audio23820 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(Audio23820.PROGRESS_DIALOG);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.cyrevik.ayat_alkursi;

import android.widget.Toast;

final class Audio23819$19
			implements Runnable
{
	final Audio23819 owner;

	Audio23819$19(Audio23819 paramAudio23819)
	{
		this.owner = paramAudio23819;
	}

	@Override
	public final void run()
	{
		// Toast duration 1 is Toast.LENGTH_LONG.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}

/*
 * A Runnable that removes the owner's track-info progress dialog and shows a long toast saying the
 * track info could not be fetched.
 */
package com.cyrevik.ayat_alkursi;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio23816 owner;


	TrackInfoErrorRunnable(Audio23816 owner) {
		this.owner = owner;
	}


	@Override
	public final void run() {

		this.owner.removeDialog(Audio23816.DIALOG_GETTING_TRACK_INFO);

		Toast
			.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();

	}

}

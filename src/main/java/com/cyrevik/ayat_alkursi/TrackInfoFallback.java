/*
 * Opens the track info dialog using only the item's own title and description. It removes the
 * progress dialog, resets the owner's state, blanks artist, album, year and stream fields, and
 * sets showingTrackInfo before showing the dialog.
 */
package com.cyrevik.ayat_alkursi;

final class TrackInfoFallback implements Runnable {

	final Audio23816 owner;
	final AudioItem item;


	TrackInfoFallback(Audio23816 owner, AudioItem item) {

		this.owner = owner;
		this.item = item;

	}


	@Override
	public final void run() {

		this.owner.removeDialog(Audio23816.DIALOG_GETTING_TRACK_INFO);
		this.owner.clearTrackInfoState();

		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showingTrackInfo = true;

		this.owner.showDialog(Audio23816.DIALOG_TRACK_INFO);

	}

}

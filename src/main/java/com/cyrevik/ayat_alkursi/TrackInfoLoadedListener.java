/*
 * Fills the owner's track info fields when a result arrives, then opens the track info dialog. The
 * title and description always come from the item, while artist, album and year come from
 * trackInfo.
 */
package com.cyrevik.ayat_alkursi;

final class TrackInfoLoadedListener implements TrackInfoListener {

	final Audio23816 owner;
	final AudioItem item;


	TrackInfoLoadedListener(Audio23816 owner, AudioItem item) {

		this.owner = owner;
		this.item = item;

	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		this.owner.removeDialog(Audio23816.DIALOG_GETTING_TRACK_INFO);
		this.owner.clearTrackInfoState();
		this.owner.trackInfoTitle = this.item.title;

		// A null result still opens the dialog, with blank artist, album and year instead of an
		// error.
		if (trackInfo != null) {

			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;

		} else {

			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";

		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// All fields are assigned before the dialog is shown; the owner's onPrepareDialog fills it
		// from them.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio23816.DIALOG_TRACK_INFO);

	}

}

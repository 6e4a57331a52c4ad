/*
 * Copies a looked-up TrackInfo for an AudioItem into the owner's track-info fields, then removes
 * dialog 3 and shows dialog 2. A null TrackInfo leaves artist, album and year empty, so the item's
 * title and description still show.
 */
package com.cyrevik.ayat_alkursi;

final class Audio23819TrackInfoListener
			implements TrackInfoListener
{
	final Audio23819 owner;
	final AudioItem item;

	Audio23819TrackInfoListener(Audio23819 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = this.item.title;

		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		// The dialog's onPrepareDialog fills its views from these values, so it opens with them.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

package com.cyrevik.ayat_alkursi;

final class Audio23819$17
			implements TrackInfoListener
{
	final Audio23819 owner;
	final AudioItem paramItems;

	Audio23819$17(Audio23819 paramAudio23819, AudioItem paramAudioItem) {
		this.owner = paramAudio23819;
		this.paramItems = paramAudioItem;
	}

	/**
	 * Clears the previous info before filling in new values. Missing track info leaves artist,
	 * album and year as empty strings rather than stale values.
	 */
	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = this.paramItems.title;

		if (paramTrackInfo != null)
		{
			owner.trackInfoArtist = paramTrackInfo.artist;
			owner.trackInfoAlbum = paramTrackInfo.album;
			owner.trackInfoYear = paramTrackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.paramItems.description;
		// The dialog's onPrepareDialog fills its views from these values, so it opens with them.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

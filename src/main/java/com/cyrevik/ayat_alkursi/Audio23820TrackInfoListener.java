package com.cyrevik.ayat_alkursi;

/**
 * Fills the activity's track info fields for one item and shows dialog 2.
 */
final class Audio23820TrackInfoListener
	implements TrackInfoListener {
	
	final Audio23820 audio;
	final AudioItem item;

	Audio23820TrackInfoListener(Audio23820 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Called when track info has been read.
	 * 
	 * @param info
	 *            the track info, or null if none available
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this.audio.removeDialog(Audio23820.PROGRESS_DIALOG);
		this.audio.clearTrackInfoState();

		// Title and description always come from the item; a null info leaves artist, album and
		// year blank.
		this.audio.trackInfoTitle = this.item.title;
		if (info != null)
		{
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		// The fields are set before showDialog, whose onPrepareDialog shows the new values.
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio23820.TRACK_INFO_DIALOG);
	}
}

/*
 * Runnable that swaps the progress dialog for the track-info dialog, filled only from the item's
 * title and description, with artist, album, year and Shoutcast fields blank.
 */
package com.cyrevik.ayat_alkursi;

final class Audio23820ShowInfoRunnable
	implements Runnable
{
	final Audio23820 audio;
	final AudioItem item;

	Audio23820ShowInfoRunnable(Audio23820 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(Audio23820.PROGRESS_DIALOG);
		// Cleared before the fields below are set.
		this.audio.clearTrackInfoState();

		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";

		this.audio.trackInfoShoutcast = "";

		this.audio.trackInfoDescription = this.item.description;

		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio23820.TRACK_INFO_DIALOG);
	}
}

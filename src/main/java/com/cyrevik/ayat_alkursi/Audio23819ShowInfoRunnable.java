/*
 * Fills the owner's track-info fields from the AudioItem alone, leaving artist, album, year and
 * shoutcast empty, then removes dialog 3 and shows dialog 2.
 */
package com.cyrevik.ayat_alkursi;

final class Audio23819ShowInfoRunnable
			implements Runnable
{
	final Audio23819 owner;
	final AudioItem item;

	Audio23819ShowInfoRunnable(Audio23819 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

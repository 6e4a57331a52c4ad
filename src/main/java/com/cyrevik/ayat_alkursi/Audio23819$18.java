package com.cyrevik.ayat_alkursi;

final class Audio23819$18
			implements Runnable
{
	final Audio23819 owner;
	final AudioItem paramItems;

	Audio23819$18(Audio23819 paramAudio23819, AudioItem paramAudioItem) {
		this.owner = paramAudio23819;
		this.paramItems = paramAudioItem;
	}

	/**
	 * Shows the item's own title and description with every other field blank, for use when no
	 * track info is available.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = this.paramItems.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.paramItems.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

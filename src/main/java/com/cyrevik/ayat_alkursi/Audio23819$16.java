package com.cyrevik.ayat_alkursi;

/**
 * Shows stream info for one AudioItem once it downloads and records the URL when certain errors
 * occur.
 */
final class Audio23819$16
			implements ShoutcastInfoTask.DownloadListener
{
	final Audio23819 owner;
	final AudioItem items;

	Audio23819$16(Audio23819 paramAudio23819, AudioItem paramAudioItem) {
		this.owner = paramAudio23819;
		this.items = paramAudioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo paramStreamInfo) {
		owner.showTrackInfo(this.items, paramStreamInfo);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only these error codes mark the URL as bad
		if ((paramInt == -3) || (paramInt == -1)) owner.lastBadUrl = paramString;
	}
}

/*
 * Hands a ShoutcastInfoTask lookup's outcome to one Audio23819 screen: stream info is shown with
 * the fixed item, and no-status or bad-address errors record the URL as lastBadUrl.
 */
package com.cyrevik.ayat_alkursi;

final class Audio23819DownloadListener
			implements ShoutcastInfoTask.DownloadListener
{
	final Audio23819 owner;
	/**
	 * The track the lookup was started for, passed back with its info.
	 */
	final AudioItem item;

	Audio23819DownloadListener(Audio23819 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only these error codes mark the URL as bad
		if ((errorCode == ShoutcastInfoTask.ERROR_NO_STATUS) || (errorCode == ShoutcastInfoTask.ERROR_BAD_ADDRESS))
			owner.lastBadUrl = url;
	}
}

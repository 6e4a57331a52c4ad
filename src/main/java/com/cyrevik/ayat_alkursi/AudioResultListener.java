package com.cyrevik.ayat_alkursi;

/**
 * Forwards a result to the owner for display; errors only store the stream address.
 */
final class AudioResultListener implements ShoutcastInfoTask.DownloadListener {

	final Audio23816 owner;

	final AudioItem item;


	AudioResultListener(Audio23816 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onStreamInfo(StreamInfo result) {
		this.owner.showTrackInfo(this.item, result);
	}


	@Override
	public final void onError(String url, int errorCode) {
		// only these error codes keep the address
		if (errorCode == ShoutcastInfoTask.ERROR_NO_STATUS || errorCode == ShoutcastInfoTask.ERROR_BAD_ADDRESS) {
			// Any other error code leaves lastBadUrl unchanged.
			this.owner.lastBadUrl = url;
		}
	}

}

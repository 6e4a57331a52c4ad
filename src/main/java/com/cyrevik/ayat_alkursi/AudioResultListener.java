package com.cyrevik.ayat_alkursi;

/**
 * Forwards a result to the owner for display; errors only store their message.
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
	public final void onError(String errorMessage, int errorCode) {
		// only error codes -3 and -1 keep the message
		if (errorCode == -3 || errorCode == -1) {
			// Any other error code leaves lastTrackInfoHtml unchanged.
			this.owner.lastTrackInfoHtml = errorMessage;
		}
	}

}

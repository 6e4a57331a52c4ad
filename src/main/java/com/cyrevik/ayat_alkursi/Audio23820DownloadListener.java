package com.cyrevik.ayat_alkursi;

/**
 * Hands the stream info that was read to the activity, for the given item.
 */
final class Audio23820DownloadListener
	implements ShoutcastInfoTask.DownloadListener
{
	final Audio23820 audio;
	final AudioItem item;

	Audio23820DownloadListener(Audio23820 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Called with the stream info that was read.
	 * 
	 * @param info
	 *            the stream info
	 */
	@Override
	public final void onStreamInfo(final StreamInfo info)
	 {
		this.audio.showTrackInfo(this.item, info);
	 }

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only these error codes keep the address in lastBadUrl; all other codes are
		// ignored.
		switch (errorCode)
		{
		case ShoutcastInfoTask.ERROR_BAD_ADDRESS:
		case ShoutcastInfoTask.ERROR_NO_STATUS:
			this.audio.lastBadUrl = url;
			break;
		}
		return;
	}
}

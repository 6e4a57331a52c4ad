/*
 * Reads a bundled asset's tags off the main thread: load aims a MediaMetadataRetriever at the
 * descriptor's byte range and builds a TrackInfo, and deliver hands the result to the listener.
 */
package com.cyrevik.ayat_alkursi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset: execute(assetFd); closes the descriptor when done. */
public class AssetInfoTask extends AsyncLoader<AssetFileDescriptor> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object load(AssetFileDescriptor fd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out just this asset's bytes within the file behind the
            // descriptor.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A failed read yields null, which deliver passes on as no tags.
            return null;
        } finally {
            TrackInfo.release(retriever);
            try {
                fd.close();
            } catch (Exception ignored) {
                // closing quietly: the tags are read already
            }
        }
    }

    @Override
    protected void deliver(Object result) {
        if (listener != null) {
            listener.onTrackInfo((TrackInfo) result);
        }
    }
}

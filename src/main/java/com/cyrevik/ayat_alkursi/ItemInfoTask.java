/*
 * Reads the tags of a remote audio address with a MediaMetadataRetriever and passes the resulting
 * TrackInfo to the listener. A RuntimeException from the retriever yields null, and the listener
 * receives that null too.
 */
package com.cyrevik.ayat_alkursi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file: execute(url). */
public class ItemInfoTask extends AsyncLoader<String> {
    private final TrackInfoListener listener;

    public ItemInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object load(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map selects the overload meant for network addresses; the finally
            // block releases the retriever after both success and failure.
            retriever.setDataSource(url, new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void deliver(Object result) {
        if (listener != null) {
            listener.onTrackInfo((TrackInfo) result);
        }
    }
}

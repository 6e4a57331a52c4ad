package com.cyrevik.ayat_alkursi;

/**
 * One entry of an AudioCacheMap: the local file kept for a key and the entry's state.
 */
public class CacheItem {
    /**
     * NONE: no local copy (the screens); READY: the entry is idle after a check or a delete
     * (AudioCacheService). The others follow a download or the player.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The entry has a kept local file. */
    public boolean cached;
    /** Name of that file in the cache directory; "" when none was chosen. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** Stored playback position in milliseconds. */
    public int position;

    /** A new placeholder entry: nothing cached, state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.state = state;
        item.position = position;
        return item;
    }
}

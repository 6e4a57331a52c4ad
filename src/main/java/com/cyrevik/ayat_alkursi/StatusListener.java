package com.cyrevik.ayat_alkursi;

/** Told of every change of a cache entry's state. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}

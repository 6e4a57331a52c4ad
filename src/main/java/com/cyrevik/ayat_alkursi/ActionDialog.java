package com.cyrevik.ayat_alkursi;

/**
 * Marker for an object that acts on cache actions; the screens keep fields of this type, and
 * AudioCacheService implements it. It declares no methods.
 */
public interface ActionDialog {
}

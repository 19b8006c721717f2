/*
 * A single callback that names the changed item by its uri and gives its new state.
 */
package com.bririvia.zouhairbahaoui;

/**
 * Told by an AudioCacheMap whenever the state of one of its items changes.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.State state);
}

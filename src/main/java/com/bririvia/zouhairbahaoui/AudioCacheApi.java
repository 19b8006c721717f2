/*
 * Lets a screen pick the cache index file, start, cancel or delete a track's download, and read a
 * track's cache record by URI.
 */
package com.bririvia.zouhairbahaoui;

/**
 * The part of AudioCacheService that the screens use through its LocalBinder.
 */
public interface AudioCacheApi {
    void setCurrentFile(String filename);

    boolean download(String uri);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String uri);

    boolean isCached(String uri);

    CacheItem getItem(String uri);
}

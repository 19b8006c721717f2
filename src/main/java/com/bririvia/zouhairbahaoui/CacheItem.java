/*
 * A plain record with open fields; a new one starts READY, with an empty path, priority 0 and not
 * pinned.
 */
package com.bririvia.zouhairbahaoui;

import java.io.Serializable;

/**
 * One track in an AudioCacheMap: where its download is (state), the file it is stored in, and
 * whether it may be evicted. Serializable, as the index files hold these.
 */
public class CacheItem implements Serializable {
    /**
     * Fixed, so that index files written earlier still deserialize after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    public enum State {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public State state = State.READY;
    String path = "";
    int priority;
    boolean pinned;

    /**
     * A fresh item that belongs to no map: READY, no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

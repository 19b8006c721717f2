/*
 * Keeps per-track cache records in insertion order and enforces a size limit by evicting from the
 * front. Every setter goes through obtain, which inserts a missing record and then calls trim, so
 * the limit is checked only when a record is added. merge does the same for each entry, while load
 * adds records with no check at all. State changes reach statusListener and evictions reach
 * removalCallback synchronously, while this map's lock is held. save and load move the whole map
 * through Java serialization.
 */
package com.bririvia.zouhairbahaoui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of the offline track cache: track URI -> CacheItem, at most `capacity` items. A setter
 * creates a missing item; once the map is over capacity the oldest unpinned item is dropped, its
 * file deleted and removalCallback told. statusListener is told of every state change. The
 * methods are synchronized because the saver, loader and updater services use a map on their
 * worker threads.
 */
public class AudioCacheMap {

    public interface RemovalCallback {
        void onRemoved(String uri, String path, boolean success);
    }

    /**
     * A shared sentinel for "no map"; never filled.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both hooks are public and can be set after construction; a null hook is simply skipped.
     */
    public RemovalCallback removalCallback;
    public StatusListener statusListener;
    private final int capacity;
    /**
     * Insertion-ordered, and reads never reorder it, so "oldest" in trim means first added, not
     * least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, RemovalCallback removalCallback) {
        this.capacity = capacity;
        this.removalCallback = removalCallback;
    }

    /**
     * Takes over every item of other; where both hold a URI, other's item wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Merging with null or with itself changes nothing.
        if ((other == null) || (other == this)) return;
        Map<String, CacheItem> copy;
        // The copy is taken under other's lock so other is free again as soon as it is made; the
        // CacheItem objects themselves are the same instances in both maps afterwards.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            // An unknown URI reads as the state of CacheItem.empty(), so a newly added entry
            // notifies only when its state differs from that.
            CacheItem.State old = getState(entry.getKey());
            // Replacing an existing key keeps its place in the order; a new key goes to the end.
            items.put(entry.getKey(), entry.getValue());
            // Passing the merged item as keep stops trim from evicting it; at most one other
            // unpinned entry is evicted per added entry.
            trim(entry.getValue());
            if (old != entry.getValue().state) notifyStatus(entry.getKey(), entry.getValue().state);
        }
    }

    public synchronized void setPriority(String uri, int priority) {
        // Like every setter, this creates the record if the URI is unknown, which can evict
        // another record.
        obtain(uri).priority = priority;
    }

    public synchronized void setPriorityAndState(String uri, int priority, CacheItem.State state) {
        // Both changes happen under one hold of the lock, so no other thread sees the new priority
        // with the old state.
        setPriority(uri, priority);
        setState(uri, state);
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        obtain(uri).pinned = pinned;
    }

    public synchronized void setState(String uri, CacheItem.State state) {
        CacheItem item = obtain(uri);
        // Notifies only on a real change; setting the same state again is silent.
        if (item.state != state) {
            item.state = state;
            notifyStatus(uri, state);
        }
    }

    public synchronized void setPath(String uri, String path) {
        // Storing "" for null keeps getFilePath non-null and lets trim and getFileName test
        // path.length().
        obtain(uri).path = (path != null) ? path : "";
    }

    /**
     * A track counts as cached while its item is pinned: the service pins an item when its
     * download ends and unpins it when its file is deleted; the state only tells what it is doing.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.pinned;
    }

    public synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The stored item, or a fresh empty one (not stored) for an unknown URI.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The stored item itself is returned, so a caller changing it bypasses notifyStatus; for
        // an unknown URI the result is not stored, so changes to it never reach the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * Never null: "" when the track has no file.
     */
    public synchronized String getFilePath(String uri) {
        return getItem(uri).path;
    }

    public synchronized String getFileName(String uri) {
        String path = getFilePath(uri);
        // An empty path gives "" directly; for example "/x/audio_cache/1a2b_song.mp3" gives
        // "1a2b_song.mp3".
        return (path.length() > 0) ? new File(path).getName() : "";
    }

    /**
     * Downloads go to "audio_cache" under java.io.tmpdir, which Android sets to the app's cache
     * dir (Context.getCacheDir()), so the system may clear them when storage runs low.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A file in getDirectory() named after the URI's last path segment, prefixed with the URI's
     * hash so that equal names from different URIs do not collide.
     */
    public String generatePath(String uri) {
        String name = uri.replaceAll("[?#].*$", "");
        // Keeps only the text after the last '/', then turns every character other than letters,
        // digits, '.', '_' and '-' into '_': "b%20c.mp3" becomes "b_20c.mp3". A URI ending in '/'
        // gives an empty name.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash is of the full URI including any query, so the same file fetched with different
        // query strings gets different paths.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /**
     * Writes the items (Java serialization) to file.
     */
    public synchronized void save(File file) throws IOException {
        // Writing under the lock keeps setters from changing the map mid-write; every CacheItem
        // must be Serializable or writeObject throws NotSerializableException, which is an
        // IOException.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(items);
        }
    }

    /**
     * Adds the items saved in file; FileNotFoundException when there is no such file.
     */
    @SuppressWarnings("unchecked")
    public synchronized void load(File file) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // putAll merges into the current records with loaded ones winning, and runs neither
            // trim nor notifyStatus, so a loaded map may exceed capacity and raises no status
            // events.
            items.putAll((Map<String, CacheItem>) in.readObject());
        } catch (ClassNotFoundException | ClassCastException e) {
            // A missing class or a file that does not hold a Map surfaces as a plain IOException;
            // a missing file still raises FileNotFoundException from the stream constructor.
            throw new IOException(e);
        }
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            // The new item is passed as keep so the record just created is never the one evicted.
            trim(item);
        }
        return item;
    }

    /**
     * Over capacity, drops the oldest unpinned item other than keep and deletes its file.
     */
    private void trim(CacheItem keep) {
        // One insertion raises the size by one, so a single eviction restores the limit; if every
        // other record is pinned nothing is evicted and the map stays over capacity. Example: with
        // capacity 2 and A, B unpinned, setState("C", s) adds C and removes A.
        if (items.size() <= capacity) return;
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if ((item != keep) && !item.pinned) {
                // The record is removed even when it has no file; only a file deletion is
                // reported.
                iterator.remove();
                File file = new File(item.path);
                // removalCallback hears of a removal only when a file existed; success is false
                // when delete() failed and the file is left on disk.
                if ((item.path.length() > 0) && file.exists()) {
                    boolean success = file.delete();
                    if (removalCallback != null) removalCallback.onRemoved(entry.getKey(), item.path, success);
                }
                // Stops after the first eviction.
                return;
            }
        }
    }

    private void notifyStatus(String uri, CacheItem.State state) {
        // Runs on the calling thread while the map's lock is held, so no other thread can change
        // the record before the listener sees it.
        if (statusListener != null) statusListener.onStatusChanged(uri, state);
    }
}

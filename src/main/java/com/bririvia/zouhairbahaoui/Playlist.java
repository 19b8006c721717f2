/*
 * A serializable playlist, with two helpers that produce one. PlaylistLoader reads a file in two
 * calls: read gets the header's timestamp, then getPlaylist gets the object. It writes a file in
 * one call and tracks its progress in a volatile state that another thread may set to CANCELLED.
 * PlaylistExpander is itself a Playlist; it fills its own tracks from parallel arrays and hands
 * itself out only once it has finished. Both check for a cancel only at set points.
 */
package com.bririvia.zouhairbahaoui;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A playlist: its id and name, the properties the playlist services carry from one playlist to
 * the next, and its tracks. PlaylistLoader reads and writes it in the app's files dir;
 * PlaylistExpander builds it from the four playlist arrays.
 */
public class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public String coverArt;
    public String creator;
    public String genre;
    public String description;
    public String settings;
    public String artist;
    public String album;
    public String language;
    public String copyright;
    public boolean shuffleMode;
    public int trackIndex;
    public int repeatMode;
    public long trackPosition;
    public String imageUrlFormat;
    public String streamUrlFormat;
    public String defaultImageUrl;
    public String defaultStreamUrl;
    /**
     * The list starts empty rather than null, so expand can append to it at once.
     */
    public ArrayList<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist file (header: the time it was written, then the serialized playlist) or
     * writes one. The services cancel it by setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum PlaylistFileState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * The field is volatile so that a CANCELLED set from another thread is seen by the thread
         * that is reading or writing.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /** When the file read or written was written, in milliseconds since the epoch. */
        public long lastModified;
        private Playlist playlist;
        private String filename;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the header of a file in the app's files dir into lastModified.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void read(Context context, String filename) throws IOException {
            // A cancelled loader neither opens the file nor records its name, so it stays
            // CANCELLED rather than turning RUNNING.
            if (isCancelled()) {
                return;
            }
            state = PlaylistFileState.RUNNING;
            // The name is recorded before the open, even if the open then fails; getPlaylist
            // relies on it, so it needs a read first.
            this.filename = filename;
            // Only the leading long is read here and the serialized playlist is left for
            // getPlaylist, so checking the timestamp stays cheap.
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                lastModified = in.readLong();
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
        }

        /**
         * Reads the playlist that follows the header of the file last passed to read.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            // The file is opened afresh, since read closed its stream, and the header long is
            // skipped to reach the object.
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                in.readLong();
                playlist = (Playlist) in.readObject();
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            } catch (ClassNotFoundException | ClassCastException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            }
            // A cancel that came during the read is kept, but the playlist is still returned, so
            // callers must check isCancelled themselves.
            if (!isCancelled()) {
                state = PlaylistFileState.DONE;
            }
            return playlist;
        }

        /**
         * Writes the header (now) and the playlist given to the constructor to a file in the
         * app's files dir, replacing it.
         */
        public void write(Context context, String filename) throws IOException {
            // There is no cancel check here: a write always runs, and it ends DONE even if state
            // was set to CANCELLED meanwhile.
            state = PlaylistFileState.RUNNING;
            // The header time is taken just before writing starts, and it is also left in
            // lastModified for the caller.
            lastModified = System.currentTimeMillis();
            try (ObjectOutputStream out = new ObjectOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                out.writeLong(lastModified);
                out.writeObject(playlist);
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
            state = PlaylistFileState.DONE;
        }

        public boolean isPending() {
            return state == PlaylistFileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistFileState.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id and name, the properties set on it and one track a row
     * of the four playlist arrays: once expanded, the expander is that playlist.
     */
    public static class PlaylistExpander extends Playlist {
        private static final long serialVersionUID = 1L;

        /**
         * The expander keeps its own state, apart from any PlaylistLoader's; it is volatile so
         * that a cancel from another thread stops the loop.
         */
        private volatile PlaylistLoader.PlaylistFileState state = PlaylistLoader.PlaylistFileState.PENDING;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /**
         * Makes the tracks: row i gives track i + 1 (url from files). The track types are not
         * kept, as AudioItem has no field for them. Stops, unfinished, once cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.PlaylistFileState.RUNNING;
            // files sets the row count, and titles and descriptions need at least as many entries.
            // Example: three rows cancelled after the second give two tracks, state CANCELLED and
            // a null getPlaylist.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                AudioItem item = new AudioItem();
                item.title = titles[i];
                item.description = descriptions[i];
                item.url = files[i];
                item.trackNumber = i + 1;
                tracks.add(item);
            }
            // This line is never reached after a cancel, so only a full run makes getPlaylist
            // return non-null.
            state = PlaylistLoader.PlaylistFileState.DONE;
            return this;
        }

        /** The playlist expand made, or null when it did not finish. */
        public Playlist getPlaylist() {
            return (state == PlaylistLoader.PlaylistFileState.DONE) ? this : null;
        }

        public void cancel() {
            state = PlaylistLoader.PlaylistFileState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.PlaylistFileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.PlaylistFileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.PlaylistFileState.CANCELLED;
        }
    }
}

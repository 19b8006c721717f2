/*
 * A serializable track record with public title, description, URL, track number and duration
 * fields.
 */
package com.bririvia.zouhairbahaoui;

import java.io.Serializable;

/**
 * One track of a playlist, made by Playlist.PlaylistExpander from a row of the playlist arrays.
 */
public class AudioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title;
    public String description;
    public String url;
    public int trackNumber;
    public int duration;
}

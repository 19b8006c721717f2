/*
 * A plain holder with public fields; TrackInfoLoader fills one field for each text frame it
 * recognises, and a later frame overwrites an earlier one.
 */
package com.bririvia.zouhairbahaoui;

/**
 * What TrackInfoLoader reads from a track's ID3v2 tag. A field the tag lacks stays null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String year;
    public String cd;
    public String comment;
    public String description;
}

/*
 * Fallback that applyTrackInfo passes to runTrackInfo for one item. It fills the player's
 * trackInfo* fields from the item, pushes them with updateTrackInfo, sets trackInfoShown and opens
 * dialog 2.
 */
package com.bririvia.zouhairbahaoui;

/**
 * Shows dialog 2 with only the item's title and location. The other fields are set to empty
 * strings, not null.
 */
final class Audioplayer_1581867152_cf1aaf0981_FallbackRunnable implements Runnable {

    Audioplayer_1581867152_cf1aaf0981_FallbackRunnable(Audioplayer_1581867152_cf1aaf0981 activity,AudioItem item) {
        outer = activity;
        this.item=item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1581867152_cf1aaf0981.clearTrackInfo(outer);
        // Dialog 2 is removed before the fields are written. It is shown again only at the end, so
        // it still picks up these values.
        Audioplayer_1581867152_cf1aaf0981.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoDetails = "";
        outer.trackInfoLocation = item.url;
        Audioplayer_1581867152_cf1aaf0981.updateTrackInfo(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
    
    /**
     * Both references are fixed at construction, so each run always writes to the same player and
     * item.
     */
    private final Audioplayer_1581867152_cf1aaf0981 outer;
    private final AudioItem item;
}

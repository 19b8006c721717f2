/*
 * Listener that applyTrackInfo passes to runTrackInfo. It copies the item's title and url and the
 * TrackInfo's artist, album and genre into the player's trackInfo* fields. updateTrackInfo then
 * pushes them, and trackInfoShown is set before dialog 2 is rebuilt.
 */
package com.bririvia.zouhairbahaoui;

/**
 * Fills the activity's track-info fields for one item and shows dialog 2 after removing dialog 3.
 */
final class Audioplayer_1581867152_cf1aaf0981_TrackInfoListener implements TrackInfoListener {

    Audioplayer_1581867152_cf1aaf0981_TrackInfoListener(Audioplayer_1581867152_cf1aaf0981 activity,AudioItem item) {
        outer = activity;
        this.item=item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo bundle) {
        outer.removeDialog(3);
        Audioplayer_1581867152_cf1aaf0981.clearTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // A null bundle leaves artist, album and genre as empty strings rather than null.
        if (bundle != null) {
            outer.trackInfoArtist = bundle.artist;
            outer.trackInfoAlbum = bundle.album;
            outer.trackInfoGenre = bundle.genre;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        // trackInfoDetails is always blanked, because no TrackInfo value feeds it here.
        outer.trackInfoDetails = "";
        outer.trackInfoLocation = item.url;
        Audioplayer_1581867152_cf1aaf0981.updateTrackInfo(outer);
        outer.trackInfoShown = true;
        // prepareTrackInfoDialog removes dialog 2, so showDialog(2) builds it from the fields just
        // written.
        Audioplayer_1581867152_cf1aaf0981.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
    
    private final Audioplayer_1581867152_cf1aaf0981 outer;
    private final AudioItem item;
}

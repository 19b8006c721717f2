/*
 * Listener that onTrackDataLoaded passes to runTrackInfo. When info arrives, it closes dialog 3
 * and fills the owner's six detail fields from the item and the TrackInfo. It then pushes those
 * fields through updateTrackDetails, sets showTrackDetails, and removes and re-shows dialog 2.
 */
package com.bririvia.zouhairbahaoui;

/**
 * Fills the owner's detail fields for one item and opens the details dialog.
 */
final class AudioplayerTrackInfoListener implements TrackInfoListener
{
    final Audioplayer_1581866892_4fab6bcf10 owner;
    final AudioItem item;

    AudioplayerTrackInfoListener(Audioplayer_1581866892_4fab6bcf10 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();

        // Title and path always come from the item, never from the bundle.
        this.owner.detailTitle = this.item.title;

        if (trackInfo != null)
        {
            this.owner.detailArtist = trackInfo.artist;
            this.owner.detailAlbum = trackInfo.album;
            this.owner.detailGenre = trackInfo.genre;
        }
        else
        {
            // Cleared rather than left alone so no values from an earlier track show up.
            this.owner.detailArtist = "";
            this.owner.detailAlbum = "";
            this.owner.detailGenre = "";
        }
        this.owner.detailComment = "";
        this.owner.detailPath = this.item.url;

        // The fields must be set before updateTrackDetails runs.
        this.owner.updateTrackDetails();

        this.owner.showTrackDetails = true;
        // prepareTrackDetails removes dialog 2, so the showDialog(2) that follows creates the
        // dialog again instead of reusing one built for an earlier track.
        this.owner.prepareTrackDetails();
        this.owner.showDialog(2);
    }
}

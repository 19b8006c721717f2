/*
 * Fallback runnable that onTrackDataLoaded passes to runTrackInfo alongside
 * AudioplayerTrackInfoListener. It writes the same detail fields, but only the item supplies
 * values. It then calls updateTrackDetails and shows dialog 2.
 */
package com.bririvia.zouhairbahaoui;

/**
 * Shows details with only the item's title and path, all other fields blank.
 */
final class AudioplayerTrackInfoRunnable implements Runnable
{
    final Audioplayer_1581866892_4fab6bcf10 owner;
    final AudioItem item;

    AudioplayerTrackInfoRunnable(Audioplayer_1581866892_4fab6bcf10 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {

        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // Here prepareTrackDetails runs before the fields are filled.
        this.owner.prepareTrackDetails();

        this.owner.detailTitle = this.item.title;
        this.owner.detailArtist = "";
        this.owner.detailAlbum = "";
        this.owner.detailGenre = "";
        this.owner.detailComment = "";
        this.owner.detailPath = this.item.url;

        this.owner.updateTrackDetails();

        this.owner.showTrackDetails = true;
        // Dialog 2 was already removed by prepareTrackDetails above, so this call shows a newly
        // created dialog.
        this.owner.showDialog(2);
    }
}

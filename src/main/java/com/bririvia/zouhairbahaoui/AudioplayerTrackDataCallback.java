/*
 * Connects the track-info loader back to Audioplayer_1581866892_4fab6bcf10 for one AudioItem. A
 * result goes to onTrackDataLoaded together with the item captured at construction. An accepted
 * error leaves its URL in lastErrorMessage, where the owner's takeTrackInfoError reads it and
 * clears it.
 */
package com.bririvia.zouhairbahaoui;

/**
 * Passes fetched track data back to the owner for one item.
 */
final class AudioplayerTrackDataCallback implements TrackInfoLoader.TrackInfoCallback
{
    final Audioplayer_1581866892_4fab6bcf10 owner;
    final AudioItem item;

    AudioplayerTrackDataCallback(Audioplayer_1581866892_4fab6bcf10 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        this.owner.onTrackDataLoaded(this.item, result);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only these two codes record the URL; any other error code is ignored.
        if ((errorCode == -3) || (errorCode == -1))
        {
            this.owner.lastErrorMessage = url;
        }
    }
}

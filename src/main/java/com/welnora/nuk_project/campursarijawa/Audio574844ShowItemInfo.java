/*
 * A Runnable that fills the Audio574844 activity's track-info fields from an AudioItem's title and
 * description, clears artist, album, year and Shoutcast, and then shows dialog 2.
 */
package com.welnora.nuk_project.campursarijawa;

final class Audio574844ShowItemInfo
        implements Runnable
{
    final Audio574844 audio;
    final AudioItem item;

    Audio574844ShowItemInfo(Audio574844 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        // Clearing the task and pending-request fields before the dialog opens marks the info
        // fetch as finished.
        this.audio.trackInfoTask = null;
        this.audio.gettingTrackInfo = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}

package com.welnora.nuk_project.campursarijawa;

/**
 * Fills the track info fields for one item and then shows the info dialog.
 */
final class Audio574844Closure17
        implements TrackTagsCallback
{
    final Audio574844 audio;
    final AudioItem item;

    Audio574844Closure17(Audio574844 paramAudio574844, AudioItem paramAudioItem)
    {
        this.audio = paramAudio574844;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTagsRead(AudioItem paramTrackInfo)
    {
        // Closes dialog 3 before dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        if (paramTrackInfo != null)
        {
            this.audio.trackInfoArtist = paramTrackInfo.artist;
            this.audio.trackInfoAlbum = paramTrackInfo.album;
            this.audio.trackInfoYear = paramTrackInfo.year;
        }
        else
        {
            // Without tags the fields are reset to empty, so values from an earlier track
            // are not shown.
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, even when tags are present.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.gettingTrackInfo = null;
        this.audio.showDialog(2);
    }
}

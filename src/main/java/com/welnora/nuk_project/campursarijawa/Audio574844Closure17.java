package com.welnora.nuk_project.campursarijawa;

/**
 * Fills the track info fields for one item and then shows the info dialog.
 */
final class Audio574844Closure17
        implements TrackInfoCallback
{
    final Audio574844 audio;
    final AudioItem item;

    Audio574844Closure17(Audio574844 paramAudio574844, AudioItem paramAudioItem)
    {
        this.audio = paramAudio574844;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        // Closes dialog 3 before dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio574844.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        if (paramTrackInfo != null)
        {
            this.audio.infoArtist = paramTrackInfo.artist;
            this.audio.infoAlbum = paramTrackInfo.album;
            this.audio.infoYear = paramTrackInfo.year;
        }
        else
        {
            // Without track info the fields are reset to empty, so values from an earlier track
            // are not shown.
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        // Genre is always cleared, even when track info is present.
        this.audio.infoGenre = "";
        this.audio.infoDescription = this.item.description;
        Audio574844.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio574844.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}

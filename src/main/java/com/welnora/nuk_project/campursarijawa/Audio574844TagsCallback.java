package com.welnora.nuk_project.campursarijawa;

/**
 * Fills the track info fields for one item and then shows the info dialog.
 */
final class Audio574844TagsCallback
        implements TrackTagsCallback
{
    final Audio574844 audio;
    final AudioItem item;

    Audio574844TagsCallback(Audio574844 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTagsRead(AudioItem tags)
    {
        // Closes dialog 3 before dialog 2 is shown.
        this.audio.removeDialog(3);
        // The lookup is finished, so its task reference is dropped.
        this.audio.trackInfoTask = null;
        // The title always comes from the item and never from the tags.
        this.audio.trackInfoTitle = this.item.title;
        if (tags != null)
        {
            this.audio.trackInfoArtist = tags.artist;
            this.audio.trackInfoAlbum = tags.album;
            this.audio.trackInfoYear = tags.year;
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
        // New info always opens scrolled to the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // gettingTrackInfo is cleared only after every field is set, just before dialog 2 is
        // shown.
        this.audio.gettingTrackInfo = null;
        this.audio.showDialog(2);
    }
}

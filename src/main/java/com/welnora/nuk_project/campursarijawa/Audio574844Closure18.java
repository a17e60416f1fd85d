package com.welnora.nuk_project.campursarijawa;

/**
 * Shows the info dialog with only the item's own title and description, clearing every other
 * field.
 */
final class Audio574844Closure18
        implements Runnable
{
    final Audio574844 audio;
    final AudioItem item;

    Audio574844Closure18(Audio574844 paramAudio574844, AudioItem paramAudioItem)
    {
        this.audio = paramAudio574844;
        this.item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Audio574844.access$5300(this.audio);
        Audio574844.access$5500(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoGenre = "";
        this.audio.infoDescription = this.item.description;
        Audio574844.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}

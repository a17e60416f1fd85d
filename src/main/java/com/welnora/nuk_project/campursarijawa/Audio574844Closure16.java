package com.welnora.nuk_project.campursarijawa;

/**
 * Forwards stream metadata for one item to the activity and keeps the location on selected errors.
 */
final class Audio574844Closure16
        implements TrackInfoTask.Callback
{
    final Audio574844 audio;
    final AudioItem item;

    Audio574844Closure16(Audio574844 paramAudio574844, AudioItem paramAudioItem)
    {
        this.audio = paramAudio574844;
        this.item = paramAudioItem;
    }

    @Override
    public final void onSuccess(StreamMetadata paramResponse)
    {
        this.audio.showTrackInfo(this.item, paramResponse);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
        // Only codes -3 and -1 (no stream metadata) keep the location
        if ((paramInt == -3) || (paramInt == -1)) {
            this.audio.lastBadHtml = paramString;
        }
    }
}

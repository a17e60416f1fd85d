package com.welnora.nuk_project.campursarijawa;

/**
 * Forwards a response for one item back to the activity and keeps selected status messages.
 */
final class Audio574844Closure16
        implements AudioRequest.Listener
{
    final Audio574844 audio;
    final AudioItem item;

    Audio574844Closure16(Audio574844 paramAudio574844, AudioItem paramAudioItem)
    {
        this.audio = paramAudio574844;
        this.item = paramAudioItem;
    }

    @Override
    public final void onResponse(AudioResponse paramResponse)
    {
        Audio574844.access$3300(this.audio, this.item, paramResponse);
    }

    @Override
    public final void onStatus(String paramString, int paramInt)
    {
        // Only status codes -3 and -1 keep their message
        if ((paramInt == -3) || (paramInt == -1)) {
            this.audio.lastErrorMessage = paramString;
        }
    }
}

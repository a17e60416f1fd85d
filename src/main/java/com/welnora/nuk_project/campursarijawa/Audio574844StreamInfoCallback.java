package com.welnora.nuk_project.campursarijawa;

/**
 * Forwards stream metadata for one item to the activity and keeps the location on selected errors.
 */
final class Audio574844StreamInfoCallback
        implements TrackInfoTask.Callback
{
    final Audio574844 audio;
    final AudioItem item;

    Audio574844StreamInfoCallback(Audio574844 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata metadata)
    {
        // Success hands the item and its metadata to the activity unchanged.
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String location, int code)
    {
        // Only codes -3 and -1 (no stream metadata) keep the location
        if ((code == -3) || (code == -1)) {
            // Other codes leave lastBadHtml as it was, and no error reaches the activity from
            // here.
            this.audio.lastBadHtml = location;
        }
    }
}

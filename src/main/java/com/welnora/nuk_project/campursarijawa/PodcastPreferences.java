package com.welnora.nuk_project.campursarijawa;

import android.content.Context;

/** Playback preferences of the audio screens; remote tracks are always streamed. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Always returns STREAM, so callers never get another playback mode.
     */
    public static PlaybackMode getStreamType(Context context) {
        return PlaybackMode.STREAM;
    }
}

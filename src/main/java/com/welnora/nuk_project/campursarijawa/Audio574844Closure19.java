package com.welnora.nuk_project.campursarijawa;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio574844Closure19
        implements Runnable
{
    final Audio574844 audio;

    Audio574844Closure19(Audio574844 paramAudio574844)
    {
        this.audio = paramAudio574844;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        // A duration value of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}

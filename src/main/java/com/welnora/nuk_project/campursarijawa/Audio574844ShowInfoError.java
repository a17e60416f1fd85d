/*
 * A Runnable that, when run, removes dialog 3 from the Audio574844 activity and shows a long toast
 * with the unable-to-get-track-info message.
 */
package com.welnora.nuk_project.campursarijawa;

import android.widget.Toast;

final class Audio574844ShowInfoError
        implements Runnable
{
    final Audio574844 audio;

    Audio574844ShowInfoError(Audio574844 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

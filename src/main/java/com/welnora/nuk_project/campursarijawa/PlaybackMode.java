package com.welnora.nuk_project.campursarijawa;

/** How remote tracks are played: this app streams them. */
public enum PlaybackMode {
    /**
     * The only mode. Remote tracks always go to MediaPlayer by their location.
     */
    STREAM
}

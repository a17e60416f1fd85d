package com.welnora.nuk_project.campursarijawa;

/**
 * Receives the tags TrackInfoAssetLoader or TrackInfoFetcher read.
 */
public interface TrackTagsCallback {
    /**
     * tags holds title, artist, album and year; null when the file could not be read.
     */
    void onTagsRead(AudioItem tags);
}

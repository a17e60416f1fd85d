package com.welnora.nuk_project.campursarijawa;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Executed with a remote audio file's location: reads the file's tags over the network.
 */
public class TrackInfoFetcher extends TrackInfoTask<String> {

    private final TrackTagsCallback callback;

    public TrackInfoFetcher(TrackTagsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioItem doInBackground(String... locations) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first location is read. The header-map form takes a network location; no
            // extra headers are sent.
            retriever.setDataSource(locations[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a media file the retriever can read
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object tags) {
        // A null result, when the file could not be read, is passed on as is.
        callback.onTagsRead((AudioItem) tags);
    }
}

package com.welnora.nuk_project.campursarijawa;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background look-up for the track info dialog: stream metadata (TrackInfoLoader) or a file's
 * tags (TrackInfoAssetLoader, TrackInfoFetcher). Results reach the callback on the main thread; a
 * cancelled look-up reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * Both methods are called on the main thread, and neither is called once the task has been
     * cancelled.
     */
    public interface Callback {
        void onSuccess(StreamMetadata metadata);

        /**
         * code: -1 the status page holds no metadata, -2 the server could not be reached or read,
         * -3 the server answered with an HTTP error.
         */
        void onError(String location, int code);
    }

    /**
     * Title, artist, album and year of the retriever's source (null where the file has no such
     * tag).
     */
    static AudioItem readTags(MediaMetadataRetriever retriever) {
        AudioItem tags = new AudioItem();
        tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }

    /**
     * release() is declared to throw IOException. The exception is printed, not rethrown, so a
     * release in a finally block cannot replace the caller's own result or exception.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

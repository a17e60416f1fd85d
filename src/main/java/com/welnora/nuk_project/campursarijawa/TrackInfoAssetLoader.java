/*
 * Reads the title, artist, album and year tags of an asset on a background thread and hands them
 * to the callback on the main thread. The callback gets null when the retriever cannot read the
 * data. The task owns the descriptor passed to execute and closes it on either path.
 */
package com.welnora.nuk_project.campursarijawa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Executed with an asset's descriptor: reads the file's tags and closes the descriptor.
 */
public class TrackInfoAssetLoader extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackTagsCallback callback;

    public TrackInfoAssetLoader(TrackTagsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset may be one range inside a larger packed file, so the retriever is given
            // the descriptor's offset and length, not the whole file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a media file the retriever can read
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object tags) {
        callback.onTagsRead((AudioItem) tags);
    }
}

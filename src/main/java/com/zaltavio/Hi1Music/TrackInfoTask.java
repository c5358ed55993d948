/*
 * Base for background loads of track details. Its static helpers read four text fields from a
 * MediaMetadataRetriever, release the retriever, and pass the result on to a MetadataListener.
 */
package com.zaltavio.Hi1Music;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background load of a track's details, cancelled when its spinner is.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Told on the main thread what a media file's metadata holds, or that it could not be read.
     */
    public interface MetadataListener {
        void onMetadataLoaded(String title, String album, String artist, String year);

        void onMetadataError();
    }

    /**
     * Title, album, artist and year, in that order, from a retriever whose source is set. Any of
     * them may be null when the file does not name it.
     */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        // deliver reads the array by this index order.
        return new String[]{
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Any IOException from release is swallowed, so cleanup never fails a load.
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free
        }
    }

    /**
     * Null metadata means the retriever could not read the file.
     */
    static void deliver(MetadataListener listener, String[] metadata) {
        // Calls the listener directly, so it must be called on the main thread, such as from
        // onPostExecute, for the listener's contract to hold.
        if (metadata == null) {
            listener.onMetadataError();
        }
        else {
            listener.onMetadataLoaded(metadata[0], metadata[1], metadata[2], metadata[3]);
        }
    }
}

package com.zaltavio.Hi1Music;

import android.os.AsyncTask;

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
}

/*
 * Reads a bundled track's metadata off the main thread. The asset's descriptor comes in as the
 * task's input. A MediaMetadataRetriever reads the track's slice of the file, and the result, or
 * null on failure, goes to the listener through deliver.
 */
package com.zaltavio.Hi1Music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's metadata from its asset. The descriptor is closed once read.
 */
public class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final MetadataListener listener;

    public AssetInfoLoader(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... sources) {
        // Only the first descriptor given to execute is read.
        AssetFileDescriptor source = sources[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Passing the offset and length reads just the track's bytes, since an asset can sit
            // inside a larger file.
            retriever.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // The retriever could not read the asset
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is released and the descriptor
            // closed every time.
            release(retriever);
            try {
                source.close();
            } catch (IOException e) {
                // The metadata is read; a descriptor that won't close is left to the collector
            }
        }
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        // A null array, from a read that failed, is handed on as it is.
        deliver(listener, metadata);
    }
}

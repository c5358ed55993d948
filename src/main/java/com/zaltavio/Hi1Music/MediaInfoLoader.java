/*
 * Opens a MediaMetadataRetriever on the first source, reads it with TrackInfoTask's readMetadata
 * and always releases it, then hands the result, or null when the retriever throws, to the
 * listener in onPostExecute.
 */
package com.zaltavio.Hi1Music;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track that is not bundled: a web file by its URL, else a local file by
 * its path.
 */
public class MediaInfoLoader extends TrackInfoTask<String, String[]> {
    private final MetadataListener listener;

    public MediaInfoLoader(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... sources) {
        String uri = sources[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Lower-cased only for the scheme test; the uri itself is passed on as given.
            String lower = uri.toLowerCase();
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                // This form takes a map of request headers; here it gets none.
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(AudioItem.normalizeUri(uri));
            }
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // The retriever could not read the file
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        deliver(listener, metadata);
    }
}

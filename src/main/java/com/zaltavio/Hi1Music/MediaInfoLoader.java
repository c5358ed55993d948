package com.zaltavio.Hi1Music;

// Smallest form that compiles; the track info issue writes it.
public class MediaInfoLoader extends TrackInfoTask<String, Void> {
    private final MetadataListener listener;

    public MediaInfoLoader(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... sources) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onMetadataError();
    }
}

package com.zaltavio.Hi1Music;

// Smallest form that compiles; the track info issue writes it.
public class AssetInfoLoader extends TrackInfoTask<android.content.res.AssetFileDescriptor, Void> {
    private final MetadataListener listener;

    public AssetInfoLoader(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(android.content.res.AssetFileDescriptor... sources) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onMetadataError();
    }
}

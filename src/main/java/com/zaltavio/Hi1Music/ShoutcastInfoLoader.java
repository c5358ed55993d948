package com.zaltavio.Hi1Music;

// Smallest form that compiles; the track info issue writes it.
public class ShoutcastInfoLoader extends TrackInfoTask<String, ShoutcastInfo> {
    public interface Listener {
        void onLoaded(ShoutcastInfo info);

        void onError(String html, int code);
    }

    private final Listener listener;

    public ShoutcastInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onLoaded(info);
    }
}

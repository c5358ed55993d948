package com.zaltavio.Hi1Music;

final class Audio530178$16 implements ShoutcastInfoLoader.Listener {
    final Audio530178 activity;
    final AudioItem item;

    Audio530178$16(Audio530178 audio530178, AudioItem audioItem) {
        activity = audio530178;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        Audio530178.access$3300(activity, item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -1 and -3 keep the returned HTML in lastBadHtml. Any other code is ignored.
        switch (code) {
            case -1:
            case -3:
                activity.lastBadHtml = html;
                return;
        }
    }
}

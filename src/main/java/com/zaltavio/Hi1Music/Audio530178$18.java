package com.zaltavio.Hi1Music;

/**
 * Shows the same dialog 2 using only the item's title and description. Artist, album, year and
 * shoutcast are blanked.
 */
final class Audio530178$18 implements Runnable {
    final Audio530178 activity;
    final AudioItem item;

    Audio530178$18(Audio530178 audio530178, AudioItem audioItem) {
        activity = audio530178;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio530178.access$5300(activity);
        Audio530178.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio530178.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

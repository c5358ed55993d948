package com.zaltavio.Hi1Music;

final class Audio530178$17 implements TrackInfoListener {
    final Audio530178 activity;
    final AudioItem item;

    Audio530178$17(Audio530178 audio530178, AudioItem audioItem) {
        activity = audio530178;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is dismissed first, and every trackInfo field is filled before showDialog(2)
        // opens.
        activity.removeDialog(3);
        Audio530178.access$5300(activity);
        activity.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null.
        if (ti != null) {
            activity.trackInfoArtist = ti.artist;
            activity.trackInfoAlbum = ti.album;
            activity.trackInfoYear = ti.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio530178.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio530178.access$5500(activity);
        activity.showDialog(2);
    }
}

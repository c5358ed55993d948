package com.zaltavio.Hi1Music;

// Smallest form that compiles; the track info issue writes it.
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    static ShoutcastInfo empty() { return EMPTY; }

    String getSongTitle() { return songTitle; }
}

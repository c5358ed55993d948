/*
 * Plain holder that the loader fills from a status page. Its numbers default to 0 and its title to
 * empty.
 */
package com.zaltavio.Hi1Music;

/**
 * What a Shoutcast server's status page tells of its stream. The shared empty instance stands for
 * a stream whose page is not asked for.
 */
public class ShoutcastInfo {
    /**
     * Shared by every caller of empty(), so its fields must not be changed.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    /** 1 while the stream is on the air, 0 when it is not. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbps. */
    int bitrate;
    String songTitle = "";

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}

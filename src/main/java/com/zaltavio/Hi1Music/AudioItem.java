/*
 * Models one playlist track as a Parcelable with public fields, so it can cross process and intent
 * boundaries. The type decides where playback reads the audio. normalizeUri and isSame let code
 * tell whether two items point at the same location despite small spelling differences.
 */
package com.zaltavio.Hi1Music;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where its audio is (uri), what the list shows for it, and what kind of
 * source it is.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of source, as the track types array names it.
     */
    public enum Type {
        /**
         * Only STREAM counts as a live stream.
         */
        ASSET, FILE, WEB, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads a track type name ("asset", "web", ...); an unknown or empty name is a web file.
         */
        static Type parse(String name) {
            for (Type type : values()) {
                // The match ignores case and surrounding spaces, so " Asset " gives ASSET; null
                // becomes "", which matches no constant.
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return WEB;
        }
    }

    /**
     * One shared instance is returned by empty() on every call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isWebUrl() {
        String lower = (uri == null) ? "" : uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isDownloadable() {
        // Only http and https items can be downloaded, whatever their type.
        return isWebUrl();
    }

    /**
     * Trims the uri and drops a "file://" scheme and a trailing "/", so two spellings of one
     * location compare equal. A null uri gives "".
     */
    public static String normalizeUri(String uri) {
        String result = (uri == null) ? "" : uri.trim();
        if (result.regionMatches(true, 0, "file://", 0, 7)) {
            result = result.substring(7);
        }
        // Only one trailing slash is removed, so "a//" becomes "a/".
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * True when both items exist and name the same location.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
            && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The fields are written in this order and read back in the same order by CREATOR; adding
        // a field means changing both.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // FILE is only a placeholder; the real type is read last and set a few lines down.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.FILE);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

package com.cyrevik.ayat_alkursi;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a bundled asset, a remote file, a live stream or a remote list. */
public class AudioItem implements Parcelable {

    /** The kinds of track named by the `*_track_types` arrays. */
    public enum TrackType {
        ASSET, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type for a `*_track_types` string ("asset", "remote", "stream", "playlist"); REMOTE when unknown. */
        public static TrackType fromString(String s) {
            if (s != null) {
                for (TrackType t : values()) {
                    if (t.name().equalsIgnoreCase(s.trim())) {
                        return t;
                    }
                }
            }
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType != null ? trackType : TrackType.REMOTE;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        trackType = TrackType.valueOf(in.readString());
    }

    /** Placeholder that matches no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** A file bundled in the app's assets, opened as folder + "/" + uri. */
    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Has an address worth sharing. */
    public boolean hasLink() {
        return trackType != TrackType.ASSET && uri != null && uri.length() > 0;
    }

    /** May be downloaded into the cache. */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE;
    }

    /** Same track: same type and uri. False for empty() and null. */
    public boolean isSameAs(AudioItem other) {
        if (other == null || this == EMPTY || other == EMPTY) {
            return false;
        }
        return trackType == other.trackType && uri != null && uri.equals(other.uri);
    }

    /** Null-safe isSameAs. */
    public static boolean same(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

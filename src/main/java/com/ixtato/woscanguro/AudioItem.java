/*
 * Holds one playlist track and moves it between components as a Parcelable. TrackType parses the
 * resource strings, falling back to FILE, and drives isCacheable and isAsset. isSameItem compares
 * content, so items from a reloaded playlist still match.
 */
package com.ixtato.woscanguro;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset in the playlist's folder, a remote file, a live stream, or a
 * podcast feed that the PlaylistExpander turns into its episodes.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the resource arrays: "asset", "file", "live" and "podcast".
     */
    public enum TrackType {
        ASSET, FILE, LIVE, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        // Example: "podcast" gives PODCAST. Null or an unknown name gives FILE.
        public static TrackType fromString(String name) {
            if (name != null) {
                for (TrackType type : values()) {
                    // The match ignores case and surrounding spaces: " Live " gives LIVE.
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return FILE;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes FILE, so this constructor never leaves trackType null; writeToParcel
        // calls trackType.name().
        this.trackType = trackType != null ? trackType : TrackType.FILE;
    }

    /**
     * Fields are read in the exact order writeToParcel writes them; changing one order without the
     * other mixes up the fields.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // valueOf throws IllegalArgumentException for a name that is not a constant.
        trackType = TrackType.valueOf(in.readString());
    }

    // A placeholder with empty strings; it is the same item as no real track.
    public static AudioItem empty() {
        // All its strings are empty, so isWebLink and isCacheable are false, and two empty() items
        // count as the same item.
        return new AudioItem("", "", "", TrackType.FILE);
    }

    // Only remote files are downloaded into the cache; live streams and assets are not.
    public boolean isCacheable() {
        return trackType == TrackType.FILE && isWebLink();
    }

    public boolean isWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Same uri, title and type. Items of a reloaded playlist are new objects, so the content is
     * compared, not the instance.
     */
    public boolean isSameItem(AudioItem other) {
        // Description, artist, album and year are left out, so tags read later do not change which
        // track an item is.
        return other != null
                && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title)
                && trackType == other.trackType;
    }

    // Null-safe: two nulls are the same, a null and an item are not.
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.isSameItem(b);
    }

    @Override
    public int describeContents() {
        // 0: no file descriptors are written.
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

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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

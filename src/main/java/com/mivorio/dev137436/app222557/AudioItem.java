/*
 * Holds one playlist entry: its source uri and type, its display text, and tag fields that are
 * filled in after construction. Track identity for playback goes through isSameAs (type, uri and
 * title), not equals. The type decides what a track allows: only URL tracks download, and assets
 * never share. Parceling writes all seven fields in one fixed order, and CREATOR reads them back
 * in that same order.
 */
package com.mivorio.dev137436.app222557;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, because the screens hand items to services and keep them in
 * their saved state.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as the screens' {@code <Screen>_track_types} arrays name it: each
     * value there is one of these names.
     */
    public enum TrackType {
        /** A file shipped in the app's assets, under the playlist's folder. */
        ASSET,
        /** A remote audio file that can be streamed or downloaded. */
        URL,
        /** A live radio stream: endless, so it can't be downloaded. */
        LIVE_STREAM,
        /** A remote playlist whose entries replace it when the playlist is expanded. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    /**
     * artist, album and year stay null here until set afterwards, as the parcel creator does.
     */
    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same as no real item, since no track has an empty uri. */
    public static AudioItem empty() {
        // Typed URL, so isDownloadable is true for it, while hasShareableUri is false because the
        // uri is empty.
        return new AudioItem("", "", "", TrackType.URL);
    }

    /** Both null counts as the same; one null does not. */
    public static boolean areSame(AudioItem first, AudioItem second) {
        if (first == null) {
            return second == null;
        }
        return first.isSameAs(second);
    }

    /** Same source and same title: a playlist may list one uri twice under different titles. */
    public boolean isSameAs(AudioItem other) {
        // Description and tags are ignored; a null other gives false, and two null uris or titles
        // count as equal.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    /** Only remote tracks have a uri that means something outside the app. */
    public boolean hasShareableUri() {
        // URL, LIVE_STREAM and PLAYLIST tracks can all be shared; a null or empty uri never can.
        return type != TrackType.ASSET && uri != null && uri.length() > 0;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    private static boolean equal(String first, String second) {
        return first == null ? second == null : first.equals(second);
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
        // The type goes as its name, so parceling needs a non-null type, and reading it back with
        // valueOf throws on a name the enum lacks.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads follow writeToParcel's order exactly. The first three strings are uri, title
            // and description, and type is read last and set afterwards.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

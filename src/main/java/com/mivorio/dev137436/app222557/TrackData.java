package com.mivorio.dev137436.app222557;

/** A file's own tags, as far as the track-info dialog shows them; a tag the file lacks is empty. */
public final class TrackData {
    public final String artist;
    public final String album;
    public final String year;

    TrackData(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}

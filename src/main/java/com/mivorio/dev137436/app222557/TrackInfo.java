package com.mivorio.dev137436.app222557;

/**
 * A live stream's status, as the station's status page gives it. The screens compare a result with
 * empty() by identity: that one instance means "no stream info", and the dialog then shows the
 * item alone.
 */
public final class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the station is on air with a source. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /** The arguments come in the order of the status page's list. */
    TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The song on air; empty, never null, when the station names none. */
    public String getSongTitle() {
        return songTitle;
    }
}

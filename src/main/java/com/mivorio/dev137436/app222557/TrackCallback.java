package com.mivorio.dev137436.app222557;

/** Told on the main thread what a file's tags say; data is null where the file has no tag or can't be read. */
public interface TrackCallback {
    void onTrackData(TrackData data);
}

/*
 * Supplies the screens with their playback mode, which the code always answers with streaming
 * without reading any stored value.
 */
package com.mivorio.dev137436.app222557;

import android.content.Context;

/** The playback settings the screens read when they start. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Streaming is the only mode the app offers, so there is no setting to read. */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}

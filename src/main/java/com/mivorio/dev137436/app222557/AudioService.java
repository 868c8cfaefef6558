package com.mivorio.dev137436.app222557;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * TEMPORARY stand-in so the playlist code compiles on the core branch: only the two statics the
 * playlist managers call and the state enum. The service branch's AudioService replaces this file.
 */
public class AudioService extends Service {
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

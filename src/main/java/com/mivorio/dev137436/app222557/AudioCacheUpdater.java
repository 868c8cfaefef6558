/*
 * Finds the map for AUDIO_CACHE_FILENAME, registered, read from disk or made new, then marks KEY
 * as downloaded at PATH and writes the file back. It answers SAVED or ERROR with the full request
 * extras. It reuses AudioCacheLoader.read, AudioCacheSaver.write and the saver's notification, so
 * its files keep the same format as the service's own.
 */
package com.mivorio.dev137436.app222557;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one: the
 * item KEY gets the path PATH, its downloaded flag and the DOWNLOADED state, and the file is
 * saved. A map still registered under that name is updated in place, so a later save of it does
 * not undo the change; otherwise the file itself is read, or a new one made.
 */
public class AudioCacheUpdater extends IntentService {

    private final static String PACKAGE = "com.mivorio.dev137436.app222557";

    public final static String ACTION_SET_DOWNLOADED = PACKAGE + ".AudioCacheUpdater.action.SET_DOWNLOADED";

    public final static String BROADCAST_SAVED = PACKAGE + ".AudioCacheUpdater.broadcast.SAVED";
    public final static String BROADCAST_ERROR = PACKAGE + ".AudioCacheUpdater.broadcast.ERROR";

    public final static String EXTRA_AUDIO_CACHE_FILENAME = PACKAGE + ".extra.AUDIO_CACHE_FILENAME";
    public final static String EXTRA_KEY = PACKAGE + ".extra.KEY";
    public final static String EXTRA_PATH = PACKAGE + ".extra.PATH";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    /**
     * Each start came through startForegroundService, which must be answered with startForeground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // It uses the saver's notification but under its own id, so a save and an update can each
        // hold a foreground notification.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored and no broadcast is sent for them.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String file = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = BROADCAST_SAVED;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null) {
                // A map made here gets the default capacity and no delete callback, like one the
                // loader reads.
                map = getFileStreamPath(file).exists() ? AudioCacheLoader.read(this, file)
                        : new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
            }
            // Path and flag go first: setState is the only call that tells a status listener, so a
            // listener on a registered map sees DOWNLOADED only once the path and flag are in
            // place.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, file, map);
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }

        // All request extras go back, KEY and PATH as well as AUTOPLAY and AUTOPLAY_INTENT: the
        // service starts the autoplay from this answer.
        Intent statusIntent = new Intent(result);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);
    }
}

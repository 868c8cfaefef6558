/*
 * Serializes a registered AudioCacheMap to JSON in the app's private files. onStartCommand puts
 * the service in the foreground first. onHandleIntent then looks up the map by the FILENAME extra,
 * writes it with write, and broadcasts SAVED or ERROR with the same name. write and
 * buildNotification are static, so AudioCacheUpdater shares both the file format and the
 * notification.
 */
package com.mivorio.dev137436.app222557;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under a file name into that private
 * file of the app's files dir. The service starts it as a foreground service, so it shows a
 * notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    private final static String PACKAGE = "com.mivorio.dev137436.app222557";

    public final static String BROADCAST_SAVED = PACKAGE + ".AudioCacheSaver.broadcast.SAVED";
    public final static String BROADCAST_ERROR = PACKAGE + ".AudioCacheSaver.broadcast.ERROR";

    public final static String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * Each start came through startForegroundService, which must be answered with startForeground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread for every start, before the intent is queued for the
        // worker; each save reuses the same notification id.
        startForeground(R.id.audio_cache_save_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        // A name with no registered map gives ERROR without touching the file.
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        String result = BROADCAST_SAVED;
        if (map == null) {
            result = BROADCAST_ERROR;
        }
        else {
            try {
                // The service may keep changing the map meanwhile; write works from one snapshot.
                write(this, file, map);
            }
            catch (IOException | JSONException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }

        Intent statusIntent = new Intent(result);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Either result carries only the file name, so a receiver matches the answer to its
        // request by name.
        statusIntent.putExtra(EXTRA_FILENAME, file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);
    }

    /**
     * The file is UTF-8 JSON: {"items":[{"key", "state" (a CacheState name), "downloaded",
     * "fileName", "size", "index"}, ...]}, in the map's use order.
     */
    static void write(Context context, String file, AudioCacheMap map) throws IOException, JSONException {
        JSONArray items = new JSONArray();
        // copyItems holds the map's lock only while copying, so building and writing the JSON
        // never blocks the map's users.
        for (Map.Entry<String, CacheItem> entry : map.copyItems().entrySet()) {
            CacheItem item = entry.getValue();
            items.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("state", item.state.name())
                    .put("downloaded", item.downloaded)
                    .put("fileName", item.fileName)
                    .put("size", item.size)
                    .put("index", item.index));
        }
        // MODE_PRIVATE opens the file for overwriting, not appending, so each save replaces the
        // whole previous content.
        OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
        try {
            // The whole document is built as one string and written in a single call as UTF-8
            // bytes.
            out.write(new JSONObject().put("items", items).toString().getBytes("UTF-8"));
        }
        finally {
            out.close();
        }
    }

    /**
     * On the "audio_cache" channel, which AudioCacheService creates before it starts a worker.
     */
    static Notification buildNotification(Context context) {
        // Ongoing keeps it from being swiped away while the work runs; only-alert-once keeps
        // repeated posts under the same id silent.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}

/*
 * Handles load requests one at a time on an IntentService worker thread. onHandleIntent checks the
 * FILENAME extra, parses the file with read and registers the map with AudioCacheService. It then
 * sends exactly one local broadcast, LOADED, FILE_NOT_FOUND or ERROR, carrying the name and the
 * echoed merge flag. AudioCacheUpdater also calls read directly when it needs a map without the
 * broadcast round trip.
 */
package com.mivorio.dev137436.app222557;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files dir into an AudioCacheMap for AudioCacheService. The map
 * is registered under the file's name before LOADED goes out, because the service picks it up
 * from there with AudioCacheService.getCacheMap. The file format is AudioCacheSaver's.
 */
public class AudioCacheLoader extends IntentService {

    private final static String PACKAGE = "com.mivorio.dev137436.app222557";

    public final static String BROADCAST_LOADED = PACKAGE + ".AudioCacheLoader.broadcast.LOADED";
    public final static String BROADCAST_FILE_NOT_FOUND = PACKAGE + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public final static String BROADCAST_ERROR = PACKAGE + ".AudioCacheLoader.broadcast.ERROR";

    public final static String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";
    public final static String EXTRA_MERGE_AND_DELETE = PACKAGE + ".extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        String result = BROADCAST_LOADED;
        // A null or empty name is reported as ERROR rather than FILE_NOT_FOUND, and the broadcast
        // then carries that same null or empty name.
        if ((file == null) || (file.length() == 0)) {
            result = BROADCAST_ERROR;
        }
        else if (!getFileStreamPath(file).exists()) {
            result = BROADCAST_FILE_NOT_FOUND;
        }
        else {
            try {
                AudioCacheService.registerCacheMap(file, read(this, file));
            }
            catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }

        // MERGE_AND_DELETE is echoed: the service tells a merge from a plain load by it.
        Intent statusIntent = new Intent(result);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, file);
        statusIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);
    }

    /**
     * Builds a map, without listeners, from the private file; see AudioCacheSaver.write for the
     * format.
     */
    static AudioCacheMap read(Context context, String file) throws IOException, JSONException {
        String text;
        InputStream in = context.openFileInput(file);
        try {
            text = HttpHelper.readAll(in);
        }
        finally {
            in.close();
        }

        JSONArray items = new JSONObject(text).getJSONArray("items");
        // Every map read here gets the service's default capacity, whatever it held when saved.
        // Items beyond it are dropped, eldest first, as they are put, and their downloaded files
        // are deleted with no one told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
        for (int i = 0; i < items.length(); i++) {
            JSONObject json = items.getJSONObject(i);
            CacheItem item = new CacheItem();
            // The strict JSON getters are used, so a missing field or a wrong type throws
            // JSONException and the whole file fails rather than loading partly.
            item.state = CacheItem.CacheState.valueOf(json.getString("state"));
            item.downloaded = json.getBoolean("downloaded");
            item.fileName = json.getString("fileName");
            item.size = json.getInt("size");
            item.index = json.getInt("index");
            // Items go in file order, which is the saved use order, so the least recently used
            // item is again the first to be dropped.
            map.putItem(json.getString("key"), item);
        }
        return map;
    }
}

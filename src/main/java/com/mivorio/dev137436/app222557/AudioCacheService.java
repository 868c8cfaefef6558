/*
 * Keeps the active audio cache map for one cache file name and coordinates the background services
 * that download files, save and load cache files, and update cache files that are not active.
 * Requests arrive through onStartCommand or the public methods and are handed to FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater as started services. Their results come
 * back as local broadcasts to four inner receivers registered in onCreate. The receivers update
 * item states, rebroadcast AudioCache events to local listeners, and release a foreground hold
 * that is counted in foregroundCount and taken once per started download. A public static registry
 * maps cache file names to maps, and changeTime compared with saveTime decides whether the active
 * map is saved when the last download ends or the service is destroyed.
 */
package com.mivorio.dev137436.app222557;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that manages the audio cache and its downloads.
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * The capacity of every AudioCacheMap built for the cache.
     */
    static int getDefaultSize() {
        return 1024;
    }

    // Receivers
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.AUDIO_CACHE_FILENAME");
            // startDownload stamps each request with the cache file name that was active when it
            // began. If setCurrentFile has switched files since then, isCurrent is false even
            // though the download is still running.
            boolean isCurrent = (file != null) && file.equals(currentFileName);
            if ("com.mivorio.dev137436.app222557.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.FROM_URI");
                // The uri check also accepts results for downloads started under another cache
                // file when the active map happens to hold the same uri.
                if ((uri != null) && (uri.length() > 0) && (isCurrent || cacheMap.contains(uri))) {
                    String path = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.TO_PATH");
                    cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    // Recording the uri again here is harmless because pendingUrls is a set. It
                    // also covers downloads this instance did not start itself, so their end still
                    // releases the foreground.
                    addPendingUrl(uri);
                    broadcastDownloading(uri, path);
                }
            }
            if ("com.mivorio.dev137436.app222557.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (isCurrent || cacheMap.contains(uri))) {
                    String path = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.TO_PATH");
                    // The item is marked downloaded in the active map before its state becomes
                    // DOWNLOADED.
                    cacheMap.setFlag(uri, true);
                    cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
                    // The autoplay PendingIntent travels with the download request and comes back
                    // in this broadcast, so playback starts only once the file is on disk.
                    if (intent.getBooleanExtra("com.mivorio.dev137436.app222557.extra.AUTOPLAY", false)) {
                        PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev137436.app222557.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Nothing can be done now
                            }
                        }
                    }
                    // Read before the uri is removed from pendingUrls below, because isPending
                    // would return false afterwards.
                    boolean releaseForeground = isCurrent || isPending(uri);
                    // The set is dropped when it empties, so null and empty mean the same thing;
                    // addPendingUrl and isPending both accept null.
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(uri, path);
                    // Example: two downloads started give foregroundCount 2. The first DOWNLOADED
                    // lowers it to 1 and the notification stays; the second lowers it to 0, which
                    // triggers saveIfChanged and removes the notification.
                    if (releaseForeground) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // This runs whether or not the block above ran. A file downloaded for a cache file
                // that is no longer active is recorded in that saved cache file by
                // AudioCacheUpdater, which reports back to AudioCacheUpdaterReceiver.
                if (!isCurrent) {
                    // File was in currently inactive cache - perform the downloaded update for that saved cache file
                    String path = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.TO_PATH");
                    if ((file != null) && (file.length() > 0) && (uri != null) && (uri.length() > 0) && (path != null) && (path.length() > 0)) {
                        // The updater intent first copies every incoming extra, including any
                        // autoplay settings. It then sets the cache file name, the KEY and the
                        // PATH that identify the entry to update.
                        Intent updater = new Intent("com.mivorio.dev137436.app222557.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updater.putExtras(intent.getExtras());
                        }
                        updater.putExtra("com.mivorio.dev137436.app222557.extra.AUDIO_CACHE_FILENAME", file);
                        updater.putExtra("com.mivorio.dev137436.app222557.extra.KEY", uri);
                        updater.putExtra("com.mivorio.dev137436.app222557.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updater);
                    }
                }
            }
            // Updates the download notification with the target file's name and byte progress.
            // Example: a TO_PATH of /data/cache/track.mp3 shows track.mp3. A path holding only
            // backslashes is split at the last backslash, and a path with neither separator is
            // shown whole.
            if ("com.mivorio.dev137436.app222557.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (isCurrent || cacheMap.contains(uri))) {
                    long size = intent.getLongExtra("com.mivorio.dev137436.app222557.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev137436.app222557.extra.TOTAL_BYTES", 0L);
                    String name = "";
                    String path = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.TO_PATH");
                    if (path != null) {
                        int slash = path.lastIndexOf('/');
                        if (slash < 0) {
                            slash = path.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            name = path.substring(slash + 1);
                        }
                        else {
                            name = path;
                        }
                    }
                    // The shared builder is changed in place, so this content text stays on it
                    // until the next caller sets its own. Posting under the foreground
                    // notification's id replaces that notification rather than adding a second
                    // one.
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)total, (int)size, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // A cancelled download only moves to CANCELLED when it belongs to the active cache,
            // but it releases the foreground whenever this service tracks it.
            if ("com.mivorio.dev137436.app222557.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (isCurrent || cacheMap.contains(uri))) {
                    cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                }
                // A download started for an earlier cache file is no longer in the active map,
                // but it still holds the foreground.
                if ((uri != null) && (uri.length() > 0) && (isCurrent || isPending(uri))) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // Clamped at zero so a broadcast this service did not count cannot leave the
                    // count negative and keep later downloads from stopping the foreground.
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            // When the downloader supplies a message, it is forwarded with the uri in an
            // AudioCache ERROR broadcast. Otherwise the generic error broadcast goes out, and it
            // carries an empty FILE.
            if ("com.mivorio.dev137436.app222557.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (isCurrent || cacheMap.contains(uri))) {
                    cacheMap.setState(uri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        Intent outIntent = new Intent();
                        outIntent.setAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.ERROR");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra("com.mivorio.dev137436.app222557.extra.ERROR_MESSAGE", message);
                        outIntent.putExtra("com.mivorio.dev137436.app222557.extra.FILE", uri);
                        localBroadcastManager.sendBroadcast(outIntent);
                    }
                    else {
                        broadcastError();
                    }
                }
                // Only downloads this service tracks release the foreground, whichever cache file
                // they were started for. Errors for other uris in the map only update the state
                // and broadcast the error.
                if ((uri != null) && (uri.length() > 0) && (isCurrent || isPending(uri))) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads in cache files that are not
     * active. Entries are matched by KEY, the downloaded uri. A uri stays in pendingUrls when its
     * DOWNLOADED broadcast was for an inactive cache file and the uri was not in the active map.
     * In that case this receiver is where the download's foreground hold is released.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app222557.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev137436.app222557.extra.AUTOPLAY", false)) {
                        PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev137436.app222557.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Nothing can be done now
                            }
                        }
                    }
                    // Whether or not the key is pending, SAVED always ends with a DOWNLOADED
                    // broadcast for the key. Only pending keys also give back a foreground unit.
                    boolean releaseForeground = isPending(key);
                    if (releaseForeground) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // A cancelled or failed update only releases the foreground for a pending key. Neither
            // the item state nor any broadcast changes here.
            if ("com.mivorio.dev137436.app222557.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    boolean releaseForeground = isPending(key);
                    if (releaseForeground) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev137436.app222557.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    boolean releaseForeground = isPending(key);
                    if (releaseForeground) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only a result whose file name matches saveFileName, the one
     * save this service tracks, is acted on. Each outcome clears saveFileName so that startSave
     * will accept the same file again later.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app222557.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.FILENAME");
                if ((file != null) && file.equals(saveFileName)) {
                    // Setting saveTime past changeTime makes hasUnsavedChanges false until the
                    // next status change.
                    saveTime = System.currentTimeMillis();
                    Intent outIntent = new Intent();
                    outIntent.setAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.SAVED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.mivorio.dev137436.app222557.extra.FILENAME", file);
                    localBroadcastManager.sendBroadcast(outIntent);
                    saveFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app222557.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.FILENAME");
                if ((file != null) && file.equals(saveFileName)) {
                    broadcastCancelled(file);
                    saveFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app222557.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.FILENAME");
                if ((file != null) && file.equals(saveFileName)) {
                    broadcastError();
                    saveFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                  }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes. Merge-and-delete requests come from
     * loadMergeCache. Plain loads come from loadCache and are only accepted for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app222557.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.FILENAME");
                if ((file != null) && (file.length() > 0)) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev137436.app222557.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // Check that neither file is active
                        boolean doneMerge = false;
                        // Merging is skipped when the loaded file is the active one, so the active
                        // file is never deleted by a merge.
                        if ((file != null) && file.length() > 0 && !file.equals(currentFileName)) {
                            AudioCacheMap loadedMap = AudioCacheService.getCacheMap(file);
                            if (loadedMap != null) {
                                // Establish active cacheMap, merge fresh data with cached data
                                AudioCacheMap activeMap = loadedMap;
                                if (activeMap != null) {
                                    // The loaded map takes over the service's callbacks. Then the
                                    // items of the previously active map are merged into it, and
                                    // it becomes the active map under currentFileName, not under
                                    // the loaded file's name.
                                    activeMap.deleteCallback = deleteListener;
                                    activeMap.statusListener = statusChangeListener;
                                    if ((activeMap != cacheMap) && (cacheMap != null)) {
                                        activeMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = activeMap;
                                    registerCacheMap(currentFileName, cacheMap);
                                }

                                // Delete the existing file which has been merged
                                File loadedFile = getFileStreamPath(file);
                                final String oldPath = loadedFile.getAbsolutePath();
                                if (loadedFile.exists()) {
                                    // The merged source file is removed in the background, and its
                                    // result is ignored.
                                    FileDeleteTask delete = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // no action
                                        }
                                    });
                                    delete.execute(oldPath);
                                }
                                // Flagging the file as not found makes later loadMergeCache calls
                                // skip it, since its contents now live in the active map.
                                markNotFound(AudioCacheService.this, file);

                                // remove the loaded file from map...
                                if ((file != null) && (file.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(file);
                                }
                                doneMerge = true;
                            }
                        }
                        if (doneMerge) {
                            // Counts the merge as a change, so the next saveIfChanged writes the
                            // merged map under the current file.
                            changeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    }
                    else if (file.equals(currentFileName)) {
                        // This runs while loadFileName still names this file, so the loadCache
                        // call inside selectCache (taken when no map is registered) does nothing.
                        // If loadFileName were cleared first, a load would start all over again.
                        selectCache(file, true);
                        if (file.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        changeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app222557.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.FILENAME");
                // A cancel only counts when it matches the load this service is tracking.
                if ((file != null) && file.equals(loadFileName)) {
                    broadcastCancelled(file);
                    loadFileName = "";
                }
            }
            else if ("com.mivorio.dev137436.app222557.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.FILENAME");
                // A missing file requested for a merge is flagged, so loadMergeCache stops asking
                // for it. A missing file for a plain load is reported as an error.
                if (intent.getBooleanExtra("com.mivorio.dev137436.app222557.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file);
                }
                else if ((file != null) && file.equals(loadFileName)) {
                    broadcastError();
                    loadFileName = "";
                }
            }
            else if ("com.mivorio.dev137436.app222557.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped without a broadcast. Only the
                // tracked plain load reports an error and clears loadFileName.
                if (!intent.getBooleanExtra("com.mivorio.dev137436.app222557.extra.MERGE_AND_DELETE", false)) {
                    if ((file != null) && file.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
        }
    }

    // Internals
    private String currentFileName = "";

    /**
     * Given to every map this service creates or activates. It turns the map's delete outcomes
     * into DELETED broadcasts, or into ERROR broadcasts that carry a formatted message with the
     * path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The active map. selectCache and the merge path replace it, and onDestroy sets it to null,
     * which is why each public accessor checks it for null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultSize(), deleteListener);

    /**
     * Attached to the active map as its status listener. Each state change moves changeTime
     * forward and rebroadcasts the state name and item as STATUS_CHANGE.
     */
    private CacheManager.StatusListener statusChangeListener = new CacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.CacheState state) {
            changeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev137436.app222557.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev137436.app222557.extra.FILE", file);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(file, state);
            }
        }
    };

    /**
     * saveTime is set when the tracked save succeeds. changeTime is set on status changes, loads
     * and merges. Their order alone decides hasUnsavedChanges.
     */
    private long saveTime;
    private long changeTime;
    /**
     * loadFileName and saveFileName name the single load and save in progress, with "" meaning
     * none. They stay null until onCreate registers the receivers.
     */
    private String loadFileName;
    private String queuedFileName = "";
    private String saveFileName;
    /**
     * Uris whose downloads hold the foreground. The set is null whenever it would be empty.
     */
    private Set<String> pendingUrls;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    LocalBroadcastManager localBroadcastManager;
    /**
     * The number of foreground holds not yet released. startDownload increments it through
     * showForeground, and each terminal broadcast for a tracked uri decrements it.
     */
    private int foregroundCount;

    /**
     * Each call adds one hold. Calling startForeground again with the same id only refreshes the
     * notification.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Cache management
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The registry is static and shared by every instance. It is created lazily as a
     * ConcurrentHashMap, which rejects null keys and values; that is why a null map removes the
     * entry and an empty or null name is ignored.
     */
    public static void registerCacheMap(String file, AudioCacheMap cacheMap) {
        if ((file != null) && (file.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(file, cacheMap);
                }
                else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String file) {
        return ((file != null) && (file.length() > 0) && (cacheMaps != null)) ? cacheMaps.get(file) : null;
    }

    /**
     * Stores "notfound_" plus the file name as true in the private "AudioCacheService"
     * preferences. apply() writes in the background.
     */
    private static void markNotFound(Context context, String file) {
        if ((file != null) && (file.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name before starting the saver, so getCacheMap can find it
     * by that name. A request for the file already being saved is ignored. Saving a different file
     * replaces saveFileName, so results for the earlier save are then ignored by the saver
     * receiver.
     */
    private void startSave(String file, AudioCacheMap cacheMap) {
        if ((file != null) && (file.length() > 0) && (cacheMap != null) && !file.equals(saveFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(file, cacheMap);
            intent.putExtra("com.mivorio.dev137436.app222557.extra.FILENAME", file);
            saveFileName = file;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveCache(String file) {
        startSave(file, cacheMap);
    }

    /**
     * When no map is registered under the file, a new empty map is created, registered, made
     * active and filled by a load. Otherwise the registered map takes over the callbacks and
     * becomes active, and the previous map is merged into it only when copyFromExisting is true.
     */
    private void selectCache(String file, boolean copyFromExisting) {
        AudioCacheMap activeMap = getCacheMap(file);
        if (activeMap == null) {
            // create new and register
            cacheMap = new AudioCacheMap(getDefaultSize(), deleteListener);
            cacheMap.statusListener = statusChangeListener;
            registerCacheMap(file, cacheMap);
            loadCache(file);
        }
        else {
            activeMap.deleteCallback = deleteListener;
            activeMap.statusListener = statusChangeListener;

            // If doing a merge from a temporary cache to an existing cache only add existing items
            if (copyFromExisting &&
                    (cacheMap != null) && (activeMap != cacheMap)) {
                activeMap.mergeFrom(cacheMap);
            }
            cacheMap = activeMap;
        }
        currentFileName = file;
    }

    /**
     * Only one load per file name is tracked. Asking again for the file already loading does
     * nothing, while asking for another file replaces loadFileName, so a LOADED result for the
     * earlier file is then ignored.
     */
    final void loadCache(String file) {
        if ((file != null) && (file.length() > 0) && !file.equals(loadFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev137436.app222557.extra.FILENAME", file);
            loadFileName = file;
            startService(intent);
            if (file.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Example: saveTime 1000 and a status change at 1500 give changeTime 1500. That is newer, so
     * the current map is saved under currentFileName.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFileName, cacheMap);
        }
    }

    private boolean hasUnsavedChanges() {
        return changeTime > saveTime; 
    }

    // Broadcasts & notifications
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once on first use and reused. The channel id "audio_cache" matches the channel
        // that onCreate creates on Android O and later.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app222557.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev137436.app222557.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Listeners receive an empty FILE, so they cannot tell which item or cache file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app222557.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app222557.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev137436.app222557.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Also sent by AudioCacheUpdaterReceiver for downloads recorded in inactive cache files, so
     * listeners get one DOWNLOADED event whichever cache the file belongs to.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app222557.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev137436.app222557.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the item is flagged downloaded and its file still
     * exists.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app222557.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev137436.app222557.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app222557.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev137436.app222557.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app222557.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app222557.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set on demand, pairing with the receivers that set it back to null when it
     * empties.
     */
    private void addPendingUrl(String uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(uri);
    }

    /**
     * False for a null uri or while no download is pending.
     */
    final boolean isPending(String uri) {
        return (pendingUrls != null) && (uri != null) && pendingUrls.contains(uri);
    }

    // Receivers
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Each receiver is non-null only from onCreate until onDestroy, and onCreate skips any
     * receiver that is already set.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private CacheManager.StatusListener statusListener;

    /**
     * Every bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, no badge, lights or vibration, and hidden on the lock screen, so
            // download progress stays quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already created a map. This replaces the map only when it is
        // null or the shared AudioCacheMap.EMPTY, and then attaches the status listener.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(getDefaultSize(), deleteListener);
        }
        cacheMap.statusListener = statusChangeListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app222557.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app222557.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app222557.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app222557.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app222557.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app222557.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app222557.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app222557.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver also resets saveFileName, so no save is treated
                // as in progress when the service starts.
                saveFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app222557.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app222557.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev137436.app222557.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app222557.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app222557.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app222557.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app222557.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final saveIfChanged, so the outcome of that save is
     * not observed by this instance. Because saveFileName was just reset, startSave accepts the
     * current file. The map's callbacks are then detached, and cacheMap is set to null.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * START and SET_ITEM do nothing here. SAVE_CACHE and LOAD_CACHE fall back to currentFileName
     * when no file name is given. START_NOT_STICKY keeps the system from restarting the service
     * after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev137436.app222557.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev137436.app222557.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.FILENAME");
            if (((file == null) || (file.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                file = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev137436.app222557.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only when changeTime is newer than
            // saveTime. Without it, the save always starts.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(file);
            }
        }
        else if (action.equals("com.mivorio.dev137436.app222557.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.FILENAME");
            if (((file == null) || (file.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                file = currentFileName;
            }
            loadCache(file);
        }
        else if (action.equals("com.mivorio.dev137436.app222557.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev137436.app222557.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app222557.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app222557.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app222557.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev137436.app222557.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind for clients that bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    // Public methods
    public final void loadMergeCache(String file) {
        // Asks the loader to merge a saved cache file into the active map and then delete that
        // file. Files flagged as not found are skipped, and so is the current file; the merge
        // itself finishes in AudioCacheLoaderReceiver.
        if (file.length() > 0) {
            boolean notFound = false;
            if ((file != null) && (file.length() > 0)) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + file, false);
                }
            }

            if (!notFound) {
                if (!file.equals(currentFileName)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev137436.app222557.extra.FILENAME", file);
                    intent.putExtra("com.mivorio.dev137436.app222557.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Switching away from a named file registers and saves the old map, then activates the new
     * file's map without copying anything into it. When no file was selected yet, the items
     * collected so far are merged into the new file's map. Passing the current file name does
     * nothing.
     */
    public final void setCurrentFile(String file) {
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (!file.equals(currentFileName)) {
                    if ((currentFileName != null) && (currentFileName.length() > 0)) {
                        registerCacheMap(currentFileName, cacheMap);
                        saveCache(currentFileName);
                        // the file should be replaced when the saveService reports the save operation is complete
                        selectCache(file, false);
                    }
                    else {
                        selectCache(file, true);
                    }
                }
            }
            else {
                selectCache(file, false);
            }
        }
    }

    /**
     * Returns true when the download is already pending, was started, or the file is already
     * cached. Returns false for a null map, a missing uri, or when CachePrefs.isCachingAllowed() is
     * false.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {
        // The pending check comes first, so a uri already downloading returns true even when the
        // active map is null.
        if (isPending(uri)) {
            // Already being downloaded
            return true;
        }

        if ((cacheMap == null) || (uri == null) || (uri.length() == 0)) {
            return false;
        }

        // A cached item whose file has disappeared falls through and is downloaded again.
        if (!overwrite && cacheMap.isDownloaded(uri)) {
            // Don't download a file which is already in the cache
            String existingPath = cacheMap.getPath(uri);
            File file = new File(existingPath);
            if (file.exists()) {
                cacheMap.setState(uri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(uri, existingPath);
                return true;
            }
        }

        // Example: with caching disallowed, a uri not yet cached returns false here, and
        // foregroundCount stays unchanged.
        if (!CachePrefs.isCachingAllowed()) {
            return false;
        }

        // The foreground hold is taken only once the checks above have passed, so an early
        // return leaves the count as it found it.
        showForeground(getNotificationBuilder()
                .setContentText("")
                .build());

        // The item is queued, the cache directory is created if missing, and a fresh target path
        // is stored before the downloader is started, so the broadcasts find the entry with its
        // path.
        cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
        new File(cacheMap.getDirectory()).mkdirs();
        String path = cacheMap.createPath(uri);
        cacheMap.setPath(uri, path);

        {
            final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev137436.app222557.extra.FROM_URI", uri);
            intent.putExtra("com.mivorio.dev137436.app222557.extra.TO_PATH", cacheMap.getPath(uri));
            intent.putExtra("com.mivorio.dev137436.app222557.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev137436.app222557.extra.AUTOPLAY", autoplay);
            // Lets the receivers tell whether a result belongs to the active cache or to a file
            // that was active when the download began.
            intent.putExtra("com.mivorio.dev137436.app222557.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.mivorio.dev137436.app222557.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.mivorio.dev137436.app222557.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.mivorio.dev137436.app222557.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<String>();
            // Asks the downloader to treat a text/html response as unacceptable for this audio
            // request.
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev137436.app222557.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

            startService(intent);

            // The uri is recorded after the request is sent. Its hold is released when DOWNLOADED,
            // CANCELLED or ERROR comes back for it.
            addPendingUrl(uri);
            return true;
        }
    }

    /**
     * These accessors fall back to "", false or CacheItem.empty() while there is no active map,
     * such as after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public final void setItemSize(String key, int itemSize) {
        if (cacheMap != null) {
            cacheMap.setSize(key, itemSize);
        }
    }

    public final void setItemState(String uri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    public final void setItemStateAt(String key, int index, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStateAt(key, index, state);
        }
    }

    public final void setItemFlag(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, downloaded);
        }
    }

    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(uri);
        }
        return false;
    }

    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    public final String getTempPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(uri);
        }
        return "";
    }

    /**
     * Never overwrites a cached file, and starts no autoplay.
     */
    public final boolean downloadFile(String uri) {
        // Downloads only if not already cached
        return startDownload(uri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is sent to the downloader's cancel action. The foreground
     * hold is released later, when the CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            CacheItem.CacheState state = cacheMap.getState(uri);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.mivorio.dev137436.app222557.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app222557.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev137436.app222557.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev137436.app222557.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(final String uri) {
        // Returns false unless caching is allowed and the item is flagged downloaded in the active
        // map. Otherwise it returns true before the background delete finishes, and also when the
        // stored path is empty.
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0) && CachePrefs.isCachingAllowed() && cacheMap.isDownloaded(uri)) {
            final String path = cacheMap.getPath(uri);
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask delete = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            // On success, the item is flagged not downloaded and returns to READY.
                            // On failure, only an error broadcast with the path goes out, and the
                            // item is left unchanged.
                            if (success) {
                                cacheMap.setFlag(uri, false);
                                cacheMap.setState(uri, CacheItem.CacheState.READY);
                                
                                broadcastDeleted(uri, path);
                            }
                            else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    delete.execute(path);
                }
                else {
                    // If no file actually exists the playback will succeed but need to update the item state here
                    cacheMap.setFlag(uri, false);
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }
}

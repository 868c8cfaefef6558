/*
 * Keeps per-uri cache records (state, downloaded flag, local path, size, row index) in an
 * access-ordered LinkedHashMap capped at a fixed capacity. Setters create a record on first use
 * through obtain, and getters return copies or defaults for unknown keys. Only setState reports to
 * the status listener. A file marked downloaded is deleted when its record is dropped past
 * capacity. Maps move between threads and files through copyItems, putItem and mergeFrom.
 */
package com.mivorio.dev137436.app222557;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache in memory: one CacheItem per track uri. AudioCacheService and its worker
 * services share maps across threads, so every access is synchronized, and listeners are called
 * outside the lock.
 */
public class AudioCacheMap {
    /**
     * Told of files the map deletes by itself, when it drops its least recently used item to stay
     * within its capacity.
     */
    public interface DeleteCallback {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * Holds nothing: with a capacity of 0 every item is dropped as soon as it is added.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The app's own folder on external storage (what Context.getExternalCacheDir() gives), which
     * needs no permission. The map has no Context, so the path is built from the storage root.
     */
    private static final String DIRECTORY = "Android/data/com.mivorio.dev137436.app222557/cache/audio";

    /**
     * Read once per eviction, so it can be swapped at any time; null means deletions go
     * unreported.
     */
    public DeleteCallback deleteCallback;
    public CacheManager.StatusListener statusListener;

    /**
     * With capacity 2 holding a and b, putting c drops whichever of a and b was touched longer
     * ago; at 0 nothing stays.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        // Access order, so the item dropped at capacity is the one used longest ago.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put, so the map is one entry over when this passes, e.g. 3
                // entries against capacity 2.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // A record that isn't marked downloaded, or has no path, is dropped without
                // touching any file.
                if (item.downloaded && (item.fileName.length() > 0)) {
                    // This runs inside the put, and so inside the caller's lock on the map; the
                    // callback gets delete's result, which is false for a file already gone.
                    boolean deleted = new File(item.fileName).delete();
                    DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                    if (callback != null) {
                        callback.onFileDeleted(eldest.getKey(), item.fileName, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Callers hold the lock. In an access-ordered map both get and put count as a use and move the
     * key to the newest end, and a put of a new key may evict another item.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        // containsKey doesn't count as an access, so asking leaves the eviction order alone.
        return items.containsKey(key);
    }

    /**
     * A copy, so a caller on another thread reads one consistent item. An unknown key gives an
     * empty item.
     */
    public synchronized CacheItem getItem(String key) {
        // get does count as an access, so reading an item makes it the last to be dropped;
        // getState, isDownloaded and getPath behave the same.
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    /**
     * Creates the item when it is missing. The status listener hears of real changes only.
     */
    public void setState(String key, CacheItem.CacheState state) {
        CacheManager.StatusListener listener;
        synchronized (this) {
            CacheItem item = obtain(key);
            // An unchanged state returns without notifying, but obtain has still created the key
            // if needed and made it the newest.
            if (item.state == state) {
                return;
            }
            item.state = state;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Sets the state and records the row it was set for.
     */
    public void setStateAt(String key, int index, CacheItem.CacheState state) {
        // setState takes the lock itself and calls the listener outside it, so it must run after
        // this block has released the lock.
        synchronized (this) {
            obtain(key).index = index;
        }
        setState(key, state);
    }

    public synchronized void setFlag(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    /**
     * The local path of the item, "" when it has none. The screens also pass an item's own
     * fileName here; a key that is already a local path stands for itself.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fileName;
        }
        // A missing key starting with '/' is taken as a path already: "/x/a.mp3" comes back
        // unchanged, while an unknown uri gives "".
        return ((key != null) && key.startsWith("/")) ? key : "";
    }

    public synchronized void setPath(String key, String path) {
        // Null is stored as "" so fileName is never null for records set here, which the eviction
        // check's length() call depends on.
        obtain(key).fileName = (path != null) ? path : "";
    }

    public String getDirectory() {
        // Built fresh on each call from the storage root; nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * A path in getDirectory() named after the last segment of the uri, so the notification can
     * show the track's file name. When another item already has that path, a number is added
     * before the extension.
     */
    public synchronized String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) {
            name = "audio";
        }
        name = name.replaceAll("[^\\w.\\-]", "_");
        int dot = name.lastIndexOf('.');
        // A dot at position 0 doesn't start an extension, so ".mp3" has base ".mp3" and no
        // extension.
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String path = new File(getDirectory(), name).getPath();
        // The count goes up until no other key owns the path: with a.mp3 taken, a-1.mp3 is tried,
        // then a-2.mp3. The key's own record doesn't count, so a key already holding a.mp3 gets it
        // again.
        for (int number = 1; isPathOfOther(key, path); number++) {
            path = new File(getDirectory(), base + "-" + number + extension).getPath();
        }
        return path;
    }

    private boolean isPathOfOther(String key, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Where the item's file is written while it downloads, "" when it has no path yet.
     */
    public String getTempPath(String key) {
        String path = getPath(key);
        return (path.length() > 0) ? HttpHelper.getTempFile(new File(path)).getPath() : "";
    }

    /**
     * Copies the other map's items into this one. Where both have a key, the other map's item
     * wins: AudioCacheService always merges the map it has been working with into one just read
     * from a file, so the other one is the newer. Blank items (NONE, no file) of the other map
     * are not copied, so they never hide what this map knows.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's copies are taken under its own lock before this one is locked, so the
        // two locks are never held at once.
        Map<String, CacheItem> copies = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                if (!entry.getValue().isBlank()) {
                    // These puts pass the capacity check, so merging into a smaller map evicts
                    // entries and may delete their files; merged items become the newest in the
                    // other map's order.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Copies of all items in use order, for the worker services that write the map to a file.
     */
    synchronized Map<String, CacheItem> copyItems() {
        // Insertion-ordered, so the copies keep this map's use order, eldest first, and a write
        // and read back restores the same order.
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copies.put(entry.getKey(), entry.getValue().copy());
        }
        return copies;
    }

    /**
     * Adds an item read from a file, without telling the listeners.
     */
    synchronized void putItem(String key, CacheItem item) {
        items.put(key, item);
    }
}

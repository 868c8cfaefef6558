/*
 * Derives both switches from one live check of external storage, so each call asks again and both
 * change together. Storage mounted read-only counts as not mounted, so nothing may be cached then.
 */
package com.mivorio.dev137436.app222557;

import android.os.Environment;

/**
 * The switches of the audio cache. They need no Context: the cache lives on external storage, so
 * it can be used only while that storage is mounted.
 */
public class CachePrefs {
    /**
     * The master switch: files may be kept in, and deleted from, the cache directory.
     */
    public static boolean isCachingAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued items may be fetched. A download lands in the cache, so it needs the cache too.
     */
    public static boolean isDownloadAllowed() {
        return isCachingAllowed();
    }
}

/*
 * Holds the changeable state of one cached track, with helpers to make a fresh item, take an
 * independent copy and tell whether an item carries any information.
 */
package com.mivorio.dev137436.app222557;

/**
 * One entry of an AudioCacheMap: where a track stands in the cache and where its local copy is.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    /**
     * True while the local copy at fileName is complete and kept.
     */
    public boolean downloaded;
    /**
     * Full path of the local copy, "" when none was made.
     */
    public String fileName = "";
    public int size;
    /**
     * The row the last setStateAt was for, -1 when none.
     */
    public int index = -1;

    /**
     * A new item each time, so a caller that changes the result cannot change what others get.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field. The fields are primitives, an enum and an immutable String, so
     * changing the copy never reaches the original. Any new field must be added here too.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.size = size;
        item.index = index;
        return item;
    }

    /**
     * An item in NONE with no local copy tells nothing a missing item would not.
     */
    boolean isBlank() {
        return (state == CacheState.NONE) && !downloaded;
    }
}

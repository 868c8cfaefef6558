/*
 * Declares no methods of its own; its only member is the listener type that holders use to report
 * item state changes.
 */
package com.mivorio.dev137436.app222557;

/**
 * What a holder of the audio cache offers. AudioCacheService implements it, and the screens keep a
 * field of this type.
 */
public interface CacheManager {
    /**
     * Told of every state change of a cached item. key is the item's uri.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}

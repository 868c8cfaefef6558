/*
 * The set of states a playlist manager moves through while loading, expanding and saving
 * playlists, each with a matching error or cancelled state.
 */
package com.mivorio.dev137436.app222557;

/**
 * What a playlist manager is doing or last did. The managers store name() in their preferences
 * and send it in their broadcasts, and readers use valueOf(), so the names are a stored format.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

/*
 * Names the ways tracks can be played; streaming is the only one.
 */
package com.mivorio.dev137436.app222557;

/** How the screens' tracks are played. Radio tracks are always streamed. */
public enum PlaybackMode {
    STREAM
}

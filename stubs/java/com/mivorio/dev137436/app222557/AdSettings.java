package com.mivorio.dev137436.app222557;

/** Stand-in for the ad service's settings: where a banner goes. */
public final class AdSettings {
    private AdSettings() {
    }

    public enum AdPosition {
        CONTENT
    }
}

package com.mivorio.dev137436.app222557;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is rebuilt here, so no ad is loaded and the ad
 * layout stays empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** Loads a banner into the screen's content ad layout. */
    public static void loadAd(Activity activity, LinearLayout container) {
        loadAd(activity, container, AdSettings.AdPosition.CONTENT);
    }

    /**
     * Empty in this stub, so both overloads return without adding any view to the container.
     */
    public static void loadAd(Activity activity, LinearLayout container, AdSettings.AdPosition position) {
    }

    /** Lets the next loadAd ask for a new banner. */
    public static void reset() {
    }
}

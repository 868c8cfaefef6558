/*
 * Maps a followed link to the URI used to start another app. A null becomes Uri.EMPTY, and an
 * intent: link is parsed down to the data URI inside it.
 */
package com.mivorio.dev137436.app222557;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Turns the links a web page follows into the URIs that other apps are started with. */
public final class IntentFactory {
    private IntentFactory() {
    }

    /** The URI an app is started with for a link of the given request code; never null. */
    public static Uri prepareUri(Uri uri, int code) {
        return uri != null ? uri : Uri.EMPTY;
    }

    /**
     * The URI to open outside the WebView: an intent: link gives the data URI it carries,
     * any other link is opened as it is.
     */
    public static Uri toExternalUri(Uri uri) throws URISyntaxException {
        // Both a malformed intent: link and one without data end in URISyntaxException, so callers
        // handle a single failure. The scheme is matched without regard to case.
        if ("intent".equalsIgnoreCase(uri.getScheme())) {
            Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
            if (data == null) {
                throw new URISyntaxException(uri.toString(), "no data in intent link");
            }
            return data;
        }
        return uri;
    }
}

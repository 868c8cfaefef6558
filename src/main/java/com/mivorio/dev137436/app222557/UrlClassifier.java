package com.mivorio.dev137436.app222557;

import android.net.Uri;

/** Sorts the links a web page follows: the app's own, those the WebView shows, the rest. */
public final class UrlClassifier {
    /** The scheme of the app's own links, e.g. mivorio://Radio87357 opens that screen. */
    static final String INTERNAL_SCHEME = "mivorio";
    private static final int MAX_DISPLAY_LENGTH = 40;

    private UrlClassifier() {
    }

    public static boolean isInternalLink(Uri uri) {
        return INTERNAL_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** Web pages, local files and in-page schemes load in the WebView; other apps take the rest. */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        switch (scheme.toLowerCase()) {
            case "http":
            case "https":
            case "file":
            case "about":
            case "data":
            case "javascript":
                return true;
            default:
                return false;
        }
    }

    /** tel: with the number's spaces, dashes and brackets taken out. */
    public static Uri getTelUri(Uri uri) {
        return Uri.parse("tel:" + uri.getSchemeSpecificPart().replaceAll("[\\s\\-().]", ""));
    }

    public static String getDisplayName(Uri uri) {
        String host = uri.getHost();
        return host != null && host.length() > 0 ? host : uri.toString();
    }

    /** Shortens a long name for a message, ending it with an ellipsis. */
    public static String toDisplayText(String text) {
        if (text == null || text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}

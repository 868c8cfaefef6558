/*
 * Builds and fires intents for links. External URLs go to whatever app views them, sms links
 * become compose intents, and app links are resolved by reflection to one of the app's own
 * MivorioActivity screens.
 */
package com.mivorio.dev137436.app222557;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Starts other apps and the app's own screens for links. */
public final class IntentHelper {
    /**
     * The extra key that holds the path of an internal link; it is set only when the path is
     * non-empty.
     */
    static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev137436.app222557.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /** Opens the URL in the app that views it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context needs a new task, or startActivity
        // throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The intent that writes a message to an sms: or smsto: link. */
    public static Intent buildIntent(Uri uri, String scheme) {
        // The scheme-specific part is kept and only the scheme is swapped; for example sms:12345
        // with scheme smsto gives smsto:12345.
        return new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + uri.getSchemeSpecificPart()));
    }

    /**
     * Opens the screen named by the host of a mivorio:// link, handing it the link's path as its
     * NAVIGATION_PAGE; false when the app has no such screen.
     */
    public static boolean openInternalLink(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.isEmpty()) {
            return false;
        }
        try {
            // The host is taken as a simple class name in the app's package. Any class that is not
            // a MivorioActivity, or no class at all, yields false.
            Class<?> screenClass = Class.forName(activity.getPackageName() + "." + screen);
            if (!MivorioActivity.class.isAssignableFrom(screenClass)) {
                return false;
            }
            Intent intent = new Intent(activity, screenClass);
            if (uri.getPath() != null && !uri.getPath().isEmpty()) {
                intent.putExtra(EXTRA_NAVIGATION_PAGE, uri.getPath());
            }
            activity.startActivity(intent);
            return true;
        } catch (ClassNotFoundException | RuntimeException e) {
            return false;
        }
    }
}

/*
 * Looks up the app's label: getAppNameResId reads the manifest label's resource id, and getAppName
 * resolves that id, or asks the package manager for the label when the id isn't positive.
 */
package com.mivorio.dev137436.app222557;

import android.content.Context;

/** The app's own name, as the share texts give it. */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId) {
        if (appNameResId > 0) {
            return context.getString(appNameResId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}

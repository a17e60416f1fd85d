package com.welnora.nuk_project.campursarijawa;

import android.content.Context;

/**
 * The app's name, which the share text falls back to when no track is known.
 */
public final class AudioUtils {

    private AudioUtils() {
    }

    /**
     * The string resource of the application's label.
     */
    public static int getAppNameResId(Context context) {
        // This is 0 when the label is a plain string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}

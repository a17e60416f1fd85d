package com.welnora.nuk_project.campursarijawa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that hold no Context. AudioCacheService sets the Context when it is
 * created; the cache directory is found through it as well.
 */
public final class NetworkChecker
{
    private static Context context;

    private NetworkChecker()
    {
    }

    static void setContext(Context c)
    {
        // The application context is kept, so no Activity stays alive through this field.
        context = c.getApplicationContext();
    }

    static Context getContext()
    {
        return context;
    }

    /** True when the active network is connected. */
    public static boolean isOnline()
    {
        NetworkInfo info = getManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The screens' name for isOnline. */
    public static boolean isAvailable()
    {
        return isOnline();
    }

    /** Queued downloads start by themselves only on a network that is not metered. */
    public static boolean canDownload()
    {
        return isOnline() && !getManager().isActiveNetworkMetered();
    }

    private static ConnectivityManager getManager()
    {
        // This needs setContext to have run first, because context is null before that.
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}

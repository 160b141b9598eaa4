/*
 * Reads the active network from the connectivity service, using the current application from
 * ActivityThread as its context, so callers pass none. Whenever the application, the service or
 * the network info is missing, the device counts as offline.
 */
package com.mivorio.dev633959.app858346;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection, from the system's connectivity service.
 */
public final class NetworkState
{
    private NetworkState()
    {
    }

    private static NetworkInfo activeNetwork()
    {
        Context context = ActivityThread.currentApplication();
        ConnectivityManager manager = context != null
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isOnline()
    {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * Queued downloads are resumed only on Wi-Fi.
     */
    public static boolean isWifiConnected()
    {
        NetworkInfo info = activeNetwork();
        // Mobile data or any other type returns false even when connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}

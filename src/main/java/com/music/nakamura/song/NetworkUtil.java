/*
 * Keeps one static application context and uses it to check whether the active network is
 * connected.
 */
package com.music.nakamura.song;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the active network is connected. The cache service hands over the context once,
 * when it is created.
 */
public final class NetworkUtil {
    private static Context context;

    private NetworkUtil() {
    }

    static void init(Context context) {
        // Stores the application context rather than the given one, so no activity or service is
        // held past its lifetime.
        NetworkUtil.context = context.getApplicationContext();
    }

    /**
     * init must have run first, because context is null until then. When there is no active
     * network, the result is false.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

/*
 * Tells whether the active network is connected, using ConnectivityManager.
 */
package com.music.safar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. {@link AudioCacheService} gives it the app's context.
 */
public final class ConnectivityChecker {
    /**
     * Must be set before isAvailable is called; while it is null, isAvailable throws a
     * NullPointerException.
     */
    static Context context;

    private ConnectivityChecker() {
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network at all, the answer is false.
        return network != null && network.isConnected();
    }
}

/*
 * Reports whether the active network is connected, through one lazily created shared instance.
 */
package com.belnorex.privacyvault.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class NetworkChecker {
    private static NetworkChecker instance;

    public static NetworkChecker getInstance(Context context) {
        // The instance is created on first use without synchronisation; it holds no state.
        if (instance == null) {
            instance = new NetworkChecker();
        }
        return instance;
    }

    public boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

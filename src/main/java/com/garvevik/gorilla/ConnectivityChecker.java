/*
 * Answers whether the device has a connected active network, and whether that network is Wi-Fi,
 * without a Context passed in. activeNetwork gets the running application by reflection and asks
 * its connectivity service; both public checks read a null answer as not connected.
 */
package com.garvevik.gorilla;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system's connectivity service about the active network, through the application the
 * process runs.
 */
public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager != null ? manager.getActiveNetworkInfo() : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any failure reads as no network, so both checks give false: a failed reflective
            // lookup, or a runtime error such as a null application making getSystemService throw.
            return null;
        }
    }
}

/*
 * Keeps one application context in a static field and asks the system ConnectivityManager whether
 * the active network is connected, and whether it is Wi-Fi.
 */
package com.zaltavio.Hi1Music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for code that has no context at hand. The application hands over its context when
 * the app starts.
 */
final class ConnectivityUtils {
    private static Context appContext;

    private ConnectivityUtils() {
    }

    static void init(Context context) {
        // Keeps the application context rather than the one passed in; every other method reads
        // this field, so init must run before any of them.
        appContext = context.getApplicationContext();
    }

    static Context getContext() {
        return appContext;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both read as not connected.
        return (manager == null) ? null : manager.getActiveNetworkInfo();
    }

    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}

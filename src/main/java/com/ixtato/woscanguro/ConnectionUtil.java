/*
 * Static network checks that rely on a context stored by init; calling getManager before init
 * throws a NullPointerException on the null appContext.
 */
package com.ixtato.woscanguro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks without a Context argument. init must be called first (the screens and
 * AudioCacheService do it in onCreate); AudioCacheMap also finds its folder through appContext.
 */
public final class ConnectionUtil {
    static Context appContext;

    public static void init(Context context) {
        // Keeps the application context rather than the caller's, so the static field does not
        // hold on to a screen.
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager getManager() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        NetworkInfo info = getManager().getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which is reported as not
        // connected.
        return info != null && info.isConnected();
    }

    // True when the device has a mobile data network available
    public static boolean isMobileEnabled() {
        NetworkInfo info = getManager().getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isAvailable();
    }
}

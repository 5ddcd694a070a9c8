/*
 * Checks connectivity through the system connectivity service, using the context held by AppData.
 */
package me.imid.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import me.imid.common.data.AppData;

public class NetworkUtils {

    /**
     * True when the active network is connected or connecting.
     */
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) AppData.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The result is null when no network is active, which this method reports as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }
}

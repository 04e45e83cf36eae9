/*
 * Reports the active network's type name, or UNKNOWN or NONE, for the event payload.
 */
package analytics.event.payload;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of network the device is on, for the payload's _network_type.
 */
public final class NetworkUtils {
    /**
     * "UNKNOWN" without the network-state permission, "NONE" when not connected, otherwise the
     * network's type name, such as "WIFI" or "MOBILE".
     */
    public static String getNetworkType(Context context) {
        // The permission check comes first because getActiveNetworkInfo needs the network-state
        // permission.
        if (!EventUtils.hasNetworkPermission(context)) {
            return "UNKNOWN";
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts the same as no active network.
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return "NONE";
        }
        return networkInfo.getTypeName();
    }
}

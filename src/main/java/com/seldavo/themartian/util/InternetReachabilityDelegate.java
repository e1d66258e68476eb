/*
 * Reports whether the device is online, and over which kind of link, judged only from the
 * ConnectivityManager's active network.
 */
package com.seldavo.themartian.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, from the ConnectivityManager's active network.
 */
public class InternetReachabilityDelegate {

    public enum NetworkStatus {
        NotReachable,
        ReachableViaWiFi,
        ReachableViaWWAN
    }

    public NetworkStatus getCurrentInternetReachabilityStatus(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return NetworkStatus.NotReachable;
        }
        // Any connected network that is not Wi-Fi reports ReachableViaWWAN, whether it is mobile
        // data or some other type.
        return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
                ? NetworkStatus.ReachableViaWiFi : NetworkStatus.ReachableViaWWAN;
    }
}

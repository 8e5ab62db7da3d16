/*
 * Answers whether the device has a connected active network, using the application-wide context.
 */
package com.telteria;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtils
{
    private ConnectivityUtils()
    {
    }

    /**
     * @return true when the device has a network connection
     */
    public static boolean isAvailable()
    {
        ConnectivityManager manager = (ConnectivityManager)
                PlayerApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null NetworkInfo, meaning no active network, counts as unavailable.
        return info != null && info.isConnected();
    }
}

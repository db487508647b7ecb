/*
 * Reports whether the device has an active network that is connected or still connecting, using
 * the system connectivity service.
 */
package it.bradavel.mysilcaremote.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import it.bradavel.mysilcaremote.activity.App;

public class CheckConnection {

    public static boolean CheckConnectivity() {
        ConnectivityManager connMgr = (ConnectivityManager)App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // With no active network the info is null, so the result is false and the info object is
        // never read.
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        return isConnected;
    }
}

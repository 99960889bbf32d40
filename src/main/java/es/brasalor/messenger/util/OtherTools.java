/*
 * Wraps debug logging and a check for an active, connected network.
 */
package es.brasalor.messenger.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Small helpers shared by activities, tasks and services.
 */
public class OtherTools {

    public static void imprimeLog(String tag, String mensaje) {
        Log.d(tag, mensaje);
    }

    /**
     * True when the device has an active network that is connected.
     */
    public static boolean isConectadoInternet(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so null counts as
        // offline. A network that exists but is still connecting counts as offline too.
        return info != null && info.isConnected();
    }
}

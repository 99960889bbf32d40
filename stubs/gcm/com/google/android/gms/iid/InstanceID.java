/*
 * STAND-IN for the Google Cloud Messaging client (com.google.android.gms.iid.InstanceID), which no
 * package registry serves. It holds only what the app calls. The token is made on this device and
 * kept in its preferences until deleteToken; no push service is reached. As the real client, it
 * answers SERVICE_NOT_AVAILABLE while the device has no network.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences prefs;
    private final ConnectivityManager conectividad;

    private InstanceID(Context context) {
        conectividad = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        prefs = context.getApplicationContext().getSharedPreferences("instance_id_standin", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * The extras argument is ignored here, unlike the real client, which sends it with the token
     * request.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        NetworkInfo red = conectividad.getActiveNetworkInfo();
        if (red == null || !red.isConnected()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        String clave = authorizedEntity + "|" + scope;
        String token = prefs.getString(clave, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(clave, token).commit();
        }
        return token;
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        prefs.edit().remove(authorizedEntity + "|" + scope).commit();
    }
}

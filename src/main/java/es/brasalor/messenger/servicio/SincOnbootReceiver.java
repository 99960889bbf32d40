/*
 * After boot, restarts scheduled sync through ManejadorSincronizacion, but only when the
 * FLAG_RESTABLECER_DATOS preference is true. ManejadorSincronizacion enables this receiver when
 * sync starts and disables it when sync stops.
 */
package es.brasalor.messenger.servicio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import es.brasalor.messenger.R;

/**
 * Broadcaster para reiniciar el servicio al arrancar el dispositivo
 *
 */
public class SincOnbootReceiver extends BroadcastReceiver{
    private static final String TAG = "SincOnbootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set the alarm here.
        Log.d(TAG, "QueryMessenger: Boot onReceive");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to false, so a device with no loaded data gets no alarm.
        boolean datosCargados = prefs.getBoolean(context.getString(R.string.FLAG_RESTABLECER_DATOS), false);
        if(datosCargados) ManejadorSincronizacion.startServicioSincronizacion(context);
    }
}

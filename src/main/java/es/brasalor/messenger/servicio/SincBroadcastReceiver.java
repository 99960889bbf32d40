/*
 * Turns each sync alarm into a run of SincIntentService through startWakefulService, which keeps
 * the device awake until the service calls completeWakefulIntent with the same intent.
 */
package es.brasalor.messenger.servicio;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class SincBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "AlarmReceiver";
    public static final String TIPO_NOTIFICAR = "notificar";
    public static final String TIPO_SERVICIO = "servicio";

    public static final String ACTION_ALARM = "com.example.querymobile.alarm";

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent inService = new Intent(context, SincIntentService.class);
        startWakefulService(context, inService);
    }
}

package es.brasalor.messenger.servicio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import es.brasalor.messenger.R;
import es.brasalor.messenger.util.OtherTools;

/**
 * State lives in static fields; a non-null alarmManager is the only sign that sync is running, and
 * it is lost when the process dies.
 */
public abstract class ManejadorSincronizacion {

    private static final String TAG = "AlarmManejador";

    private static AlarmManager alarmManager;
    private static PendingIntent pIntent;

    private static PackageManager pm;
    private static ComponentName receiver;

    /**
     * Método para iniciar el servicio programado de sincronizacion
     * @param context contexto
     */
    public static void startServicioSincronizacion(Context context) {
        if (alarmManager == null) {
            try {
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent(context.getApplicationContext(), SincBroadcastReceiver.class);

                // Request code 1234567 and this intent match SincIntentService.onDestroy, so both
                // build the same PendingIntent and cancel() stops whichever is pending.
                pIntent = PendingIntent.getBroadcast(context, 1234567, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Set the alarm to wake the device if sleeping.
                int timerInterval = 1000 * 60 * Integer.parseInt(context.getString(R.string.INTERVALO_SINCRONIZACION_MIN));

                // Programar el servicio
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // On KitKat and later setExact fires once, 10 s from now; later runs are
                    // scheduled by SincIntentService.onDestroy. Older versions repeat every
                    // timerInterval starting now.
                    long timeToWakeUp = SystemClock.elapsedRealtime() + 10000;
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToWakeUp, pIntent);
                } else {
                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), timerInterval, pIntent);
                }

                // Set the receiver to restart service on every device boot.
                // Broadcaster para reiniciar el servicio al arrancar el dispositivo
                receiver = new ComponentName(context, SincOnbootReceiver.class);
                pm = context.getPackageManager();
                pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                // Tells this process's runs to schedule the next alarm; a new process goes by the
                // loaded-data flag instead.
                SincIntentService.continuar = true;

                OtherTools.imprimeLog(TAG, "Servicio Sincronización Activado");

            } catch (Exception e) {
                OtherTools.imprimeLog(TAG, "ERROR al activar Servicio Sincronización");
                e.printStackTrace();
            }
        } else {
            OtherTools.imprimeLog(TAG, "El servicio ya estaba iniciado");
        }
    }

    /**
     * Método para detener el servicio programado de sincronizacion
     */
    public static void stopServicioSincronizacion() {
        if (alarmManager != null) {
            alarmManager.cancel(pIntent);

            alarmManager = null;

            OtherTools.imprimeLog(TAG, "Servicio Sincronización Desactivado");
        } else {
            OtherTools.imprimeLog(TAG, "Servicio Sincronización ya estaba desactivado");
        }

        // Cleared even when no alarm was held here, so an alarm already scheduled by
        // SincIntentService is not renewed after it runs.
        SincIntentService.continuar = false;

        // Disable the boot receiver so that it doesn't automatically restart the
        // alarm when the device is rebooted.
        if (pm != null) {
            // pm and receiver are set only by a start in this process, so after a restart this
            // step is skipped.
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

}

/*
 * Runs one background sync pass each time SincBroadcastReceiver starts it with a wakeful intent,
 * and sets the next alarm when the service is destroyed. onHandleIntent guards the pass with two
 * shared preferences, marks it as running, calls operacionServicio, clears the mark and broadcasts
 * a local completion intent. operacionServicio checks connectivity and the login result. It then
 * either pulls control-panel movements through sincronizarMovimientosPanel, or handles a denied or
 * displaced session by stopping sync, wiping data or closing the session. In onDestroy, the static
 * continuar flag, set by ManejadorSincronizacion, and the loaded-data preference decide whether
 * another exact alarm is set on Android 4.4 and later.
 */
package es.brasalor.messenger.servicio;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.JsonObject;

import es.brasalor.messenger.R;
import es.brasalor.messenger.clases.Movimiento;
import es.brasalor.messenger.clases.MovimientosHelper;
import es.brasalor.messenger.database.DatabaseManager;
import es.brasalor.messenger.servicio.gcm.GcmRegIntentService;
import es.brasalor.messenger.tareas.FuncionesGCM;
import es.brasalor.messenger.tareas.FuncionesSincronizacion;
import es.brasalor.messenger.tareas.HTTPConnectionGSON;
import es.brasalor.messenger.util.OtherTools;

import java.util.List;

/**
 * Servicio de sincronización programado
 *
 */
public class SincIntentService extends IntentService {
    /**
     * Extra key in the completion broadcast, whose value is always true.
     */
    public static final String RESPONSE_STRING = "fin";

    private static final String TAG = "ServicioSincronizacion";

    /**
     * Static so ManejadorSincronizacion can set it without an instance, and volatile so the worker
     * thread and onDestroy see its latest value; it lasts only as long as the process.
     */
    public static volatile boolean continuar = false;

    private final Handler manejadorToast;
    private SharedPreferences prefs;

    /**
     * Constructor de la clase
     */
    public SincIntentService() {
        super(TAG);
        // Created in the constructor, so it is bound to the thread that instantiates the service,
        // the main thread; toasts posted from the worker thread of onHandleIntent run there.
        manejadorToast = new Handler();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded in onCreate because the service has no usable context in its constructor.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Programar la siguiente ejecución del servicio (Para alarmas con ELAPSED_REALTIME, si no se hace aquí no se programará la siguiente alarma)
        // In a new process continuar starts false; loaded data then tells that sync goes on, as
        // SincOnbootReceiver reads it.
        if ((continuar || prefs.getBoolean(getString(R.string.FLAG_RESTABLECER_DATOS), false))
                && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Comprobar si hay que volver a programar el servicio después de destruirlo (android >= 4.4)
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Uses the same target receiver and request code as ManejadorSincronizacion, so this
            // is the PendingIntent that stopServicioSincronizacion cancels, and setting it again
            // replaces any pending alarm rather than adding a second one.
            Intent alarmIntent = new Intent(getBaseContext(), SincBroadcastReceiver.class);

            PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), 1234567, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The interval is read in minutes from a string resource; for a value of 15 this is
            // 1000 * 60 * 15 = 900000 ms. parseInt throws if the resource is not a plain integer.
            int timerInterval = 1000 * 60 * Integer.parseInt(getString(R.string.INTERVALO_SINCRONIZACION_MIN));
            long next = SystemClock.elapsedRealtime() + timerInterval;
            // setExact fires only once, so each run has to schedule the next one here; the first
            // alarm is set 10 s after ManejadorSincronizacion starts sync.
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,next, pIntent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Whether the pass runs or is skipped, control reaches completeWakefulIntent at the end,
        // which releases the wake lock taken by SincBroadcastReceiver.
        boolean sincronizando = prefs.getBoolean(getString(R.string.PREF_SINCRONIZANDO), false);
        boolean sincronizacionBloqueada = prefs.getBoolean(getString(R.string.PREF_BLOQUEAR_SINCRONIZACION), false);

        if (!sincronizando && !sincronizacionBloqueada) {
            OtherTools.imprimeLog(TAG, "Sincronizando");

            // Escribir en la preferencia PREF_SINCRONIZANDO que esta en proceso de sincronizacion
            SharedPreferences.Editor editor = prefs.edit();
            // apply writes to disk asynchronously but updates the in-memory preferences at once,
            // so a concurrent check of PREF_SINCRONIZANDO sees the new value.
            editor.putBoolean(getString(R.string.PREF_SINCRONIZANDO), true);
            editor.apply();

            try {
                operacionServicio();
            } catch (Exception e){
                e.printStackTrace();
                Log.e(TAG, "ERROR. Ha habido un problema al sincronizar");
            } finally {
                // Placed in finally so the running mark is cleared even when operacionServicio
                // throws; otherwise every later pass would be skipped.
                editor.putBoolean(getString(R.string.PREF_SINCRONIZANDO), false);
                editor.apply();

                Intent in = new Intent();
                in.setAction(getString(R.string.INTENT_SINCRONIZACION));
                in.addCategory(Intent.CATEGORY_DEFAULT);

                // Sent whether the pass succeeded or failed; it only signals that the pass has
                // ended.
                in.putExtra(RESPONSE_STRING, true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(in);
            }
        }else{
            Log.w(TAG, "Ya hay una sincronización en marcha o está bloqueada");
        }

        // Liberar el bloqueo del CPU de WakefulBroadcastReceiver
        SincBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Comprueba el login y sincroniza los movimientos del panel de control
     */
    private void operacionServicio() {

        int resultado;

        // Comprobar conexión a internet
        if (OtherTools.isConectadoInternet(getApplicationContext())) {

            resultado = FuncionesSincronizacion.comprobarLogin(getApplicationContext());
            // The login codes handled below are: 1 for a valid session, 10 or 40 for denied
            // credentials, 20 for revoked access and 30 for a session opened on another device.
            // Any other code is logged as a connection-parameter error.
            if(resultado == 1){

                // Comprobar servicio GCM de Google Play Services y solicitar registro
                int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
                boolean playServicesAvailable = (resultCode == ConnectionResult.SUCCESS);

                if (playServicesAvailable) {

                    // Obtener el id de registro para GCM que está guardado en Preferences
                    String regid = FuncionesGCM.getRegistrationId(getApplicationContext());

                    boolean datosCargados = prefs.getBoolean(getString(R.string.FLAG_RESTABLECER_DATOS), false);
                    // Registration is requested only when no GCM id is stored and the loaded-data
                    // flag is set.
                    if (regid.isEmpty() && datosCargados) {
                        Intent intentRegGcm = new Intent(this, GcmRegIntentService.class);
                        startService(intentRegGcm);
                    }
                }

                // Si hay sesión iniciada, Obtener movimientos panel de control
                resultado = sincronizarMovimientosPanel();

                // Only logs; result 1 needs no message here.
                switch (resultado) {
                    case 2:
                        Log.w(TAG, "NO HAY MOVIMIENTOS PANEL. Resultado: " + resultado);
                        break;
                    case 0:
                        Log.e(TAG, "ERROR OBTENIENDO MOVIMIENTOS PANEL. Resultado: " + resultado);
                        break;
                    case -1:
                        Log.e(TAG, "MOVIMIENTOS PANEL TIMEOUT. Resultado: " + resultado);
                        break;
                }

                // Result 2, no movements, counts as success along with 1.
                if(resultado <= 0){
                    Log.e(TAG, "ERRORES EN LA SINCRONIZACIÓN. Resultado: " + resultado );
                }else {
                    Log.w(TAG, "SINCRONIZACIÓN OK");
                }
            } else if (resultado == 10 || resultado == 40) {
                Log.e(TAG, "ACCESO DENEGADO");

                // Parar la sincronización programada
                ManejadorSincronizacion.stopServicioSincronizacion();

                // Toasts need a looper thread, which the worker thread of onHandleIntent lacks, so
                // the message is posted to manejadorToast.
                manejadorToast.post(new MostrarToast(this, "Acceso denegado. \nCompruebe nombre usuario/contraseña."));

                FuncionesSincronizacion.cerrarSesion(getApplicationContext(), true);
            } else if (resultado == 20) {
                // Borrar los datos de la base de datos
                borrarDatos();

                // By this point the local tables have been wiped and the server has been told.
                manejadorToast.post(new MostrarToast(this, "Acceso denegado.\n\nSe le ha inhabilitado el acceso. No se le permite usar la aplicación."));

                FuncionesSincronizacion.cerrarSesion(getApplicationContext(), true);
            } else if (resultado == 30) {
                manejadorToast.post(new MostrarToast(this, "Se ha iniciado sesión en otro dispositivo"));

                FuncionesSincronizacion.cerrarSesion(getApplicationContext(), false);
            }else {
                Log.e(TAG, "ERROR AL OBTENER PARAMETROS DE CONEXIÓN");
            }
        } else {
            OtherTools.imprimeLog(TAG, "Sin conexión a internet");
        }
    }

    /**
     * Metodo de sincronización de los movimientos del Panel de control.
     * @return resultado = 1 Correcto; 2 Correcto pero sin movimientos; -1 Timeout; 0 Error
     */
    private int sincronizarMovimientosPanel() {

        FuncionesSincronizacion funcionesSinc = new FuncionesSincronizacion(getApplicationContext());

        int resultado;
        MovimientosHelper movimientosHelper = funcionesSinc.obtenerMovimientosPanel();
        resultado = movimientosHelper.getResultado();
        List<Movimiento> arrayMovimientos = movimientosHelper.getArrayMovimientos();

        // Movements are applied only when the fetch itself returned 1; otherwise the fetch's code
        // is returned as it is.
        if(resultado == 1){
            for(int i=0; i<arrayMovimientos.size(); i++) {
                Movimiento movimiento = arrayMovimientos.get(i);

                String tabla = movimiento.getTabla();

                // Movements for other tables leave resultado at 1, so they are not applied but
                // still advance the counter.
                if (tabla.equals("USUARIOS_APP") || tabla.equals("USUARIOS_APP_GCM") || tabla.equals("PROGRAMAS_USUARIOS")) {
                    resultado = funcionesSinc.sincronizarUsuarioEmpresa(arrayMovimientos.get(i));
                }

                // The counter moves forward one movement at a time, so a failure stops the loop
                // and leaves the remaining movements for the next pass. For example, with three
                // movements where the second returns 0, the counter passes only the first and 0 is
                // returned. An empty list returns 1.
                if (resultado == 1) {
                    // El movimiento se ha sincronizado correctamente
                    funcionesSinc.actualizarContadorUltimoMovimientoPanel(movimiento.getFecha(), movimiento.getNumero());
                } else {
                    break;
                }
            }
        }
        return resultado;
    }

    /**
     * Método para borrar todos los datos
     */
    private void borrarDatos() {

        DatabaseManager db = DatabaseManager.getInstance();
        // The singleton may not be initialized when the service runs in a fresh process, so it is
        // set up here from the application context.
        if(db == null){
            DatabaseManager.initializeInstance(getApplicationContext());
            db = DatabaseManager.getInstance();
        }

        db.openDatabase();
        db.limpiarTablas();
        db.closeDatabase();

        OtherTools.imprimeLog(TAG, "DATOS BORRADOS");

        comunicarBorrado();
    }

    /**
     * Método para comunicar al servidor que se han borrado todos los datos
     * @return 1 Correcto; 0 Error
     */
    private int comunicarBorrado(){

        int resultado = 1;

        ContentValues params = new ContentValues();

        // Missing preferences are sent as empty strings.
        params.put("cod_usuario", prefs.getString(getString(R.string.OPCION_COD_USUARIO), ""));
        params.put("cod_empresa", prefs.getString(getString(R.string.OPCION_COD_EMPRESA), ""));
        params.put("borrado", "1");

        final String url = getString(R.string.RUTA_SERVIDOR) + getString(R.string.RUTA_SERVER_COMUNICAR_BORRADO);

        HTTPConnectionGSON conG = new HTTPConnectionGSON();
        JsonObject json = conG.makeHttpRequest(url, "POST", params, 10000, "123", "123");

        // A null reply is treated as failure and yields 0.
        if(json != null){
            OtherTools.imprimeLog(TAG, "RESPUESTA BORRADO: " + json.toString());
        }else{
            OtherTools.imprimeLog(TAG, "ERROR AL COMUNICAR BORRADO");
            resultado = 0;
        }

        return resultado;
    }

    // Mostrar Toast desde un Thread
    class MostrarToast implements Runnable{
        final String mText;
        private final Context mContext;

        public MostrarToast(Context context, String text){
            mContext = context;
            mText = text;
        }

        /**
         * Runs on manejadorToast's thread and shows the text for Toast.LENGTH_LONG.
         */
        public void run(){
            Toast.makeText(mContext, mText, Toast.LENGTH_LONG).show();
        }
    }
}

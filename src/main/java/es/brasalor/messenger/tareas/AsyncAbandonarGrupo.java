/*
 * Asks the server, behind a non-cancellable progress dialog, to take the user out of a group, then
 * reports to a Handler. The POST carries the company code and user credentials from default shared
 * preferences and is repeated up to three times until the JSON success field is 1. The result is
 * kept in a field between doInBackground and onPostExecute, which deletes the group locally only
 * on success and then sends ABANDONAR_GRUPO_OK or ABANDONAR_GRUPO_FAIL.
 */
package es.brasalor.messenger.tareas;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.JsonObject;

import es.brasalor.messenger.R;
import es.brasalor.messenger.database.DatabaseManager;

import java.util.Calendar;

public class AsyncAbandonarGrupo extends AsyncTask<String, String, String> {

    private static final String TAG = "AsyncAbandonarGrupo";
    private static final int MAXINTENTOS = 3;
    /**
     * 1 when the server reported success, 0 for a negative or unreadable answer, -1 when no JSON
     * came back; written on the background thread and read in onPostExecute.
     */
    private int resultado;
    private final HTTPConnectionGSON conG = new HTTPConnectionGSON();
    private ProgressDialog pdialog;
    /**
     * Static, so all instances share one reference, which each constructor sets again.
     */
    private static DatabaseManager db;
    private final Handler manejador;
    private final Context context;
    private final int idGrupo;
    public static final int ABANDONAR_GRUPO_OK = 210;
    public static final int ABANDONAR_GRUPO_FAIL = 220;

    public AsyncAbandonarGrupo (Context context, Handler manejador, int idGrupo){
        this.context = context;
        this.manejador = manejador;
        this.idGrupo =  idGrupo;
        db = DatabaseManager.getInstance();
        if (db == null) {
            DatabaseManager.initializeInstance(context);
            db = DatabaseManager.getInstance();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pdialog = new ProgressDialog(context);
        pdialog.setTitle("Abandonar grupo");
        pdialog.setMessage("Saliendo...");
        pdialog.setCancelable(false);
        pdialog.show();
    }

    @Override
    protected String doInBackground(String... param) {
        int contIntentos = 0;
        final String url = context.getString(R.string.RUTA_SERVIDOR)
                + context.getString(R.string.RUTA_SERVER_ACCIONES_GRUPO);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ContentValues params = new ContentValues();
        params.put("accion", context.getString(R.string.ACCION_GRUPO_ABANDONAR));
        params.put("cod_empresa", prefs.getString(context.getString(R.string.OPCION_COD_EMPRESA), ""));
        params.put("cod_programa", context.getString(R.string.CODIGO_PROGRAMA));
        params.put("cod_usuario", prefs.getString("opc_codigo_usuario", ""));
        params.put("clave_usuario", prefs.getString("opc_clave_usuario", ""));
        params.put("id_grupo", Integer.toString(idGrupo));
        params.put("fecha", FuncionesSincronizacion.formatearFecha(Calendar.getInstance(), false));

        // Example: a null response, then success 0, then success 1 gives three attempts ending
        // with resultado 1; three failures stop at contIntentos 3 holding the last attempt's code.
        do {
            JsonObject objJson = conG.makeHttpRequest(url, "POST", params, 10000,
                    "AJAX_USER_PLACEHOLDER", "AJAX_PASSWORD_PLACEHOLDER");
            if (objJson != null) {
                Log.d(TAG, "Respuesta JSON: " + objJson.toString());
                try {
                    // A missing success key or a non-numeric value throws and is treated like a
                    // refusal.
                    int success = objJson.get("success").getAsInt();
                    if (success == 1) {
                        resultado = 1;
                    } else {
                        resultado = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    resultado = 0;
                }
            } else {
                resultado = -1;
            }
            contIntentos++;
        } while (resultado != 1 && contIntentos < MAXINTENTOS);

        return null;
    }

    @Override
    protected void onPostExecute(String string) {
        super.onPostExecute(string);
        pdialog.dismiss();
        if (resultado == 1){
            // The local group is removed only after the server confirms, so a failure leaves local
            // data unchanged.
            db.eliminarGrupo(idGrupo);
            manejador.sendEmptyMessage(ABANDONAR_GRUPO_OK);
        } else {
            manejador.sendEmptyMessage(ABANDONAR_GRUPO_FAIL);
        }

    }
}

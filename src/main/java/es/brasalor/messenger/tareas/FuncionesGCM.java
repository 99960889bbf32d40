/*
 * Keeps the GCM registration ID in default shared preferences, tied to the app's version code. It
 * also talks to the server over HTTP POST through HTTPConnectionGSON to store or remove that ID
 * and to report message state. Every server call builds a ContentValues with an action string and
 * company, program and user codes plus the user password, then reads an integer "success" field
 * from the JSON reply. Storing and removing the ID retry up to MAXINTENTOS times with a fixed
 * pause between tries, while the three message calls try once. getRegistrationId only returns what
 * guardarRegistrationId stored while the version code still matches.
 */
package es.brasalor.messenger.tareas;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;

import es.brasalor.messenger.R;
import es.brasalor.messenger.clases.MensajeDestino;
import es.brasalor.messenger.util.OtherTools;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuncionesGCM {

    private static final String TAG = "FuncionesGCM";
    /**
     * Upper bound on tries, counting the first, in both retry loops; with 3 tries and a 3-second
     * pause, a server that never answers costs two pauses (6 seconds) plus three requests.
     */
    private static final int MAXINTENTOS = 3;
    /**
     * Pause between retries in seconds; esperarSegundos multiplies it by 1000 because
     * SystemClock.sleep takes milliseconds.
     */
    private static final int ESPERAR_SEGUNDOS = 3;


    /**
     * Returns "" when no ID is stored or when it was stored under another version code, so callers
     * can treat "" as a need to register again.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String registrationId = prefs.getString(context.getString(R.string.GCM_REGISTRATION_ID), "");
        if (registrationId == null || registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the registration ID is cleared
        int registeredVersion = prefs.getInt(context.getString(R.string.APP_VERSION), Integer.MIN_VALUE);
        // The Integer.MIN_VALUE default makes a missing version entry differ from any real
        // versionCode; e.g. an ID saved under version 5 read on version 6 gives "".
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Reads the versionCode of this app's own package; NameNotFoundException is rethrown
     * unchecked, so callers need no try block.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Saves the ID together with the current version code in one edit, which is what lets
     * getRegistrationId detect an app update later.
     */
    public static void guardarRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getString(R.string.GCM_REGISTRATION_ID), regId);
        editor.putInt(context.getString(R.string.APP_VERSION), appVersion);
        editor.apply();

    }

    /**
     * Guardar el ID GCM en el servidor...
     * @param context Contexto
     * @param regId ID GCM
     * @return  0 si no pudo guardar en el servidor
     *          1 si pudo guardar en el servidor
     *          -1 si hubo un error de conexión
     */
    public static int guardarIdGcmServidor(Context context, String regId) {
        // Overwritten on every try, so only the last try's outcome is returned: 1 after any
        // success, -1 if the last try got no reply, 0 if the last reply reported failure or could
        // not be read.
        int resultado = 0;
        HTTPConnectionGSON conG = new HTTPConnectionGSON();
        ContentValues params;
        String url = context.getString(R.string.RUTA_SERVIDOR) +
                context.getString(R.string.RUTA_SERVER_ACCIONES_GCMID);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        JsonObject objJSON;

        // Counts finished tries; it is checked before sleeping so that the first request is sent
        // without delay.
        int contIntentos = 0;


        // Builds the parameters...
        params = new ContentValues();
        params.put("accion", context.getString(R.string.ACCION_GCMID_GUARDAR));
        // Unset options are sent as empty strings rather than left out.
        params.put("cod_empresa", prefs.getString(context.getString(R.string.OPCION_COD_EMPRESA), ""));
        params.put("cod_programa", context.getString(R.string.CODIGO_PROGRAMA));
        params.put("cod_usuario", prefs.getString(context.getString(R.string.OPCION_COD_USUARIO), ""));
        params.put("clave_usuario", prefs.getString(context.getString(R.string.OPCION_CLAVE_USUARIO), ""));
        params.put("gcm_id", regId);

        // do-while guarantees at least one request even if MAXINTENTOS were set below 1.
        do {

            if (contIntentos > 0) {
                esperarSegundos();
            }

            // GSON
            objJSON = conG.makeHttpRequest(url, "POST",
                    params, 10000, "123", "123");

            // A null reply is taken as a connection failure and gives -1 for this try.
            if (objJSON != null) {
                try {
                    // success
                    int success = objJSON.get("success").getAsInt();

                    // Mensaje del servidor
                    String message = objJSON.get("message").getAsString();

                    // Only success 1 ends the loop; every other code gives 0 and a retry, but only
                    // codes 10 and 0 are logged with the server message.
                    if (success == 1) {
                        resultado = 1;
                    } else {
                        resultado = 0;
                        if (success == 10 || success == 0) {
                            // Error de conexion o de base de datos
                            Log.d(TAG, "Error al intentar guardar el ID GCM en el servidor: " + message);
                        }
                    }
                } catch (Exception ex) {
                    // A missing or non-numeric "success" or "message" field ends up here and
                    // counts as 0, so it is retried like a refusal.
                    resultado = 0;
                    ex.printStackTrace();
                    Log.d(TAG, "Error al intentar guardar el ID GCM en el servidor");
                }
            } else {
                // Error de conexion
                resultado = -1;
            }

            // Incremented after the reply is judged; the loop stops on 1 or once three tries are
            // done.
            contIntentos++;

        } while (resultado != 1 && contIntentos < MAXINTENTOS);

        return resultado;
    }


    /**
     * Metodo que envia Confirmaci&oacute;n al otro usuario
     *
     * @param context    Contexto donde se ejecuta la tarea
     * @param idMensaje  id del mensaje
     * @param idOrigen   El ID del usuario que envia el mensaje.
     * @param idDestino  El id del usuario que recibe el mens.
     * @param estado     Estado del mensaje
     * @return -1 si hubo error
     */
    public static int enviarConfirmacion(Context context, int idMensaje, int idOrigen, int idDestino, int estado) {
        // Stays 0 when the request gets no reply, so the caller sees 0 for no reply, 1 for
        // confirmed and -1 for any other server answer.
        int resultado = 0;

        String url = context.getString(R.string.RUTA_SERVIDOR) +
                context.getString(R.string.RUTA_SERVER_ACCIONES_MENSAJE);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        ContentValues params;
        JSONArray arrayDestinos;
        JsonObject json;

        // Pasamos id Usuarios Entradas...
        arrayDestinos = new JSONArray();
        // The single destination goes out as a one-element JSON array, e.g. idDestino 42 becomes
        // "[42]".
        arrayDestinos.put(idDestino);

        // Builds the parameters...
        params = new ContentValues();
        params.put("accion", context.getString(R.string.ACCION_MENSAJE_ACTUALIZAR_ESTADO));
        params.put("cod_empresa", prefs.getString(context.getString(R.string.OPCION_COD_EMPRESA), ""));
        params.put("cod_programa", context.getString(R.string.CODIGO_PROGRAMA));
        params.put("cod_usuario", prefs.getString(context.getString(R.string.OPCION_COD_USUARIO), ""));
        params.put("clave_usuario", prefs.getString(context.getString(R.string.OPCION_CLAVE_USUARIO), ""));
        // Integer values are sent as decimal strings.
        params.put("id_mensaje", Integer.toString(idMensaje));
        params.put("id_usuario_origen", Integer.toString(idOrigen));
        params.put("ids_usuarios_destino", arrayDestinos.toString());
        params.put("estado", Integer.toString(estado));


        // Iniciamos el objeto
        HTTPConnectionGSON conG = new HTTPConnectionGSON();
        // One attempt only; unlike guardarIdGcmServidor there is no retry here.
        json = conG.makeHttpRequest(url, "POST",
                params, 10000, "123", "123");

        if (json != null) {
            // Any success value other than 1 is collapsed to -1 below.
            resultado = json.get("success").getAsInt();

            if (resultado != 1) {
                resultado = -1;
                Log.d(TAG, "ERROR al Enviar Confirmaci\u00f3n");
            }
        }
        return resultado;
    }

    /**
     * Batch form of enviarConfirmacion: one request carries every message in "mensajes", all set
     * to the same estado. It returns 0 when there is no reply, 1 when confirmed and -1 otherwise.
     */
    public static int enviarConfirmacionVarios(Context context, List<MensajeDestino> mensajeDestinoList, int estado) {
        int resultado = 0;

        String url = context.getString(R.string.RUTA_SERVIDOR) +
                context.getString(R.string.RUTA_SERVER_ACCIONES_MENSAJE);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        ContentValues params;
        JsonObject json;

        // Building parameters
        params = new ContentValues();
        params.put("accion", context.getString(R.string.ACCION_MENSAJE_ACTUALIZAR_ESTADO_VARIOS));
        params.put("cod_empresa", prefs.getString(context.getString(R.string.OPCION_COD_EMPRESA), ""));
        params.put("cod_programa", context.getString(R.string.CODIGO_PROGRAMA));
        params.put("cod_usuario", prefs.getString(context.getString(R.string.OPCION_COD_USUARIO), ""));
        params.put("clave_usuario", prefs.getString(context.getString(R.string.OPCION_CLAVE_USUARIO), ""));
        // The single-message fields are sent as fixed 0 and "[0]"; the real ids travel inside
        // "mensajes".
        params.put("id_usuario_origen", 0);
        params.put("ids_usuarios_destino", "[0]");

        JSONArray mensajesDestinoJson = new JSONArray();
        // An empty list still sends a request, with "mensajes" set to "[]".
        for (int i = 0; i < mensajeDestinoList.size(); i++){
            MensajeDestino mensajeDestino = mensajeDestinoList.get(i);
            JSONObject jsonObject = new JSONObject();
            try{
                jsonObject.put("id", mensajeDestino.getId());
                jsonObject.put("origen", mensajeDestino.getOrigen());
                jsonObject.put("destino", mensajeDestino.getDestino());
                jsonObject.put("estado", estado);
                mensajesDestinoJson.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // E.g. two messages and estado 2 give
        // [{"id":..,"origen":..,"destino":..,"estado":2},{...}] as one string.
        params.put("mensajes", mensajesDestinoJson.toString());

        // Sin la clave del usuario
        OtherTools.imprimeLog(TAG, "PARAMS: " + params.getAsString("mensajes"));
        // Iniciamos el objeto
        HTTPConnectionGSON conG = new HTTPConnectionGSON();
        json = conG.makeHttpRequest(url, "POST",
                params, 10000, "123", "123");

        if (json != null) {
            OtherTools.imprimeLog(TAG, "EnviarConfirmacion: " + json.toString());
            // Read the same way as in enviarConfirmacion: 1 stays 1 and anything else becomes -1.
            resultado = json.get("success").getAsInt();

            if (resultado != 1) {
                resultado = -1;
                OtherTools.imprimeLog(TAG, "ERROR al Enviar Confirmaci\u00f3n");
            }
        }
        return resultado;
    }

    /**
     * Same flow and return values as enviarConfirmacion, but with the ACTUALIZAR_DESCARGADO action
     * and a "descargado" field in place of "estado".
     */
    public static int enviarDescargado(Context context, int idMensaje, int idOrigen, int idDestino, int descargado) {
        int resultado = 0;

        String url = context.getString(R.string.RUTA_SERVIDOR) +
                context.getString(R.string.RUTA_SERVER_ACCIONES_MENSAJE);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        ContentValues params;
        JSONArray arrayDestinos;
        JsonObject json;

        // Pasamos id Usuarios Entradas...
        arrayDestinos = new JSONArray();
        arrayDestinos.put(idDestino);

        // Builds the parameters...
        params = new ContentValues();
        params.put("accion", context.getString(R.string.ACCION_MENSAJE_ACTUALIZAR_DESCARGADO));
        params.put("cod_empresa", prefs.getString(context.getString(R.string.OPCION_COD_EMPRESA), ""));
        params.put("cod_programa", context.getString(R.string.CODIGO_PROGRAMA));
        params.put("cod_usuario", prefs.getString(context.getString(R.string.OPCION_COD_USUARIO), ""));
        params.put("clave_usuario", prefs.getString(context.getString(R.string.OPCION_CLAVE_USUARIO), ""));
        params.put("id_mensaje", Integer.toString(idMensaje));
        params.put("id_usuario_origen", Integer.toString(idOrigen));
        params.put("ids_usuarios_destino", arrayDestinos.toString());
        params.put("descargado", Integer.toString(descargado));


        // Iniciamos el objeto
        HTTPConnectionGSON conG = new HTTPConnectionGSON();
        json = conG.makeHttpRequest(url, "POST",
                params, 10000, "123", "123");

        if (json != null) {
            resultado = json.get("success").getAsInt();

            if (resultado != 1) {
                resultado = -1;
                Log.d(TAG, "ERROR al Enviar Descargado");
            }
        }
        return resultado;
    }

    /**
     * Blocks the calling thread for the whole pause and ignores interrupts, so the retry loops
     * must run off the main thread.
     */
    private static void esperarSegundos() {
        SystemClock.sleep(ESPERAR_SEGUNDOS * 1000);
    }


    /**
     * Saves a conversation type and id as one pair under the FLAG_CONVERSACION keys, replacing any
     * pair stored before.
     */
    public static void guardarFlagNotificar (Context context, String tipo, int id) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getString(R.string.FLAG_CONVERSACION_TIPO), tipo);
        editor.putInt(context.getString(R.string.FLAG_CONVERSACION_ID), id);
        editor.apply();
    }


    /**
     * Background task that deletes the GCM token, blanks the stored ID and, if asked, removes the
     * ID on the server. Its user codes and password come from the constructor, not from
     * preferences.
     */
    public static class DesregistrarGCM extends AsyncTask<String, String, String> {
        private final String codUsuario;
        private final String claveUsuario;
        private final String codEmpresa;
        private final String codPrograma;
        private final Context context;
        /**
         * When false, only the local token and the stored ID are removed.
         */
        private boolean borrarDelServer;

        public DesregistrarGCM(String codUsuario, String claveUsuario, String codEmpresa,
                        String codPrograma, Context context, boolean borrarDelServer) {
            this.codUsuario = codUsuario;
            this.claveUsuario = claveUsuario;
            this.codEmpresa = codEmpresa;
            this.codPrograma = codPrograma;
            this.context = context;
            this.borrarDelServer = borrarDelServer;
        }


        @Override
        protected String doInBackground(String... params) {
            try {
                // Getting the instance and deleting the token block on the network, which is why
                // this runs in doInBackground.
                InstanceID instanceID = InstanceID.getInstance(context);
                instanceID.deleteToken(context.getString(R.string.GCM_SENDER_ID),
                        "GCM");

                // Tambien borramos la ID de configurar...
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                // Only the ID is blanked; APP_VERSION is kept, and getRegistrationId returns ""
                // for an empty ID anyway.
                editor.putString(context.getString(R.string.GCM_REGISTRATION_ID), "");
                editor.apply();

                // Borrar del servidor...
                if (borrarDelServer) {
                    // Runs after the local deletion, so the local state is cleared even if every
                    // server try fails.
                    borrarIdGcmServidor(codUsuario, claveUsuario, codEmpresa, codPrograma);
                }
            } catch (IOException e) {
                // An IOException from deleteToken lands here, skipping both the preference change
                // and the server deletion.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Same retry loop and 1/0/-1 result as guardarIdGcmServidor, reusing the outer class's
         * MAXINTENTOS and esperarSegundos.
         */
        private int borrarIdGcmServidor(String codUsuario, String claveUsuario,
                                            String codEmpresa, String codPrograma) {
            int resultado = 0;
            HTTPConnectionGSON conG = new HTTPConnectionGSON();
            ContentValues params;
            String url = context.getString(R.string.RUTA_SERVIDOR) +
                    context.getString(R.string.RUTA_SERVER_ACCIONES_GCMID);

            JsonObject objJSON;

            // Builds the parameters...
            params = new ContentValues();
            // The request carries no gcm_id, only the action and the user codes given to the
            // constructor.
            params.put("accion", context.getString(R.string.ACCION_GCMID_BORRAR));
            params.put("cod_empresa", codEmpresa);
            params.put("cod_programa", codPrograma);
            params.put("cod_usuario", codUsuario);
            params.put("clave_usuario", claveUsuario);

            int contIntentos = 0;

            do {

                if (contIntentos > 0) {
                    esperarSegundos();
                }

                // 1. Borrar el GCM
                objJSON = conG.makeHttpRequest(url, "POST",
                        params, 10000, "123", "123");

                // A null reply counts as a connection failure (-1) and is retried like a refusal.
                if (objJSON != null) {
                    try {
                        // success
                        int success = objJSON.get("success").getAsInt();

                        if (success == 1) {
                            resultado = 1;
                        } else {
                            resultado = 0;
                            // Only codes 10 and 0 are logged; any non-1 code still gives 0 and
                            // another try.
                            if (success == 10 || success == 0) {
                                // Error de conexion o de base de datos
                                Log.d(TAG, "Error al intentar eliminar el ID GCM del servidor");
                            }
                        }
                    } catch (Exception ex) {
                        resultado = 0;
                        ex.printStackTrace();
                        Log.d(TAG, "Error al intentar eliminar el ID GCM del servidor");
                    }
                } else {
                    // Error de conexion
                    resultado = -1;
                }
                // Counted after the reply is judged, so at most three requests are sent.
                contIntentos++;
            } while (resultado != 1 && contIntentos < MAXINTENTOS);

            return  resultado;
        }
    }

}

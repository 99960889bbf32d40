/*
 * Reloads this device's local data from the server in a background task, then opens the
 * conversations screen or closes the session. The task runs four steps in a fixed order: the
 * company's users, the user's groups, the user's received and sent messages, and a last-movement
 * counter. Each step runs only if the one before returned 1, because group members are looked up
 * among the stored users and messages are kept only for groups already stored. Each step makes up
 * to three attempts, waiting three seconds between them, and returns 1, 0 or -1. onPostExecute
 * turns the last result into the FLAG_RESTABLECER_DATOS preference and the next screen.
 */
package es.brasalor.messenger.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import es.brasalor.messenger.R;
import es.brasalor.messenger.clases.MensajeDestino;
import es.brasalor.messenger.clases.Usuario;
import es.brasalor.messenger.database.DatabaseManager;
import es.brasalor.messenger.servicio.gcm.GcmRegIntentService;
import es.brasalor.messenger.tareas.FuncionesSincronizacion;
import es.brasalor.messenger.tareas.HTTPConnectionGSON;
import es.brasalor.messenger.util.OtherTools;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Screen with no user interaction: it only starts AsyncCargarDatos and shows the status text that
 * task reports.
 */
public class ActCargandoDatos extends AppCompatActivity {

    /**
     * Status label, written on the UI thread by onPreExecute and onProgressUpdate.
     */
    private TextView tvCargandoInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before iniciarElementosUI, or findViewById would not find the
        // label.
        setContentView(R.layout.activity_cargando_datos);

        iniciarElementosUI();

        // Started after the label is found, because onPreExecute writes to tvCargandoInfo at once.
        AsyncCargarDatos asyncCargar = new AsyncCargarDatos();
        asyncCargar.execute();
    }

    private void iniciarElementosUI() {
        tvCargandoInfo = (TextView) findViewById(R.id.tvCargandoInfo);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar!= null){
            // getSupportActionBar can return null when the theme has no action bar, hence the
            // check.
            actionBar.hide();
        }
    }

    /**
     * Inner (non-static) class, so it can call the activity's getString, getWindow, getFilesDir,
     * startService and startActivity. Each step returns 1 for success, 0 for an error reply or
     * unreadable data, and -1 when the request gave no JSON.
     */
    class AsyncCargarDatos extends AsyncTask<String, String, String> {

        /**
         * Final result of the step chain, set at the end of doInBackground and read in
         * onPostExecute.
         */
        private int success;
        /**
         * Attempts per step. With three-second waits, a step that keeps failing pauses twice (six
         * seconds) on top of its three requests.
         */
        private final static int MAXINTENTOS = 3;
        private static final int ESPERAR_SEGUNDOS = 3;
        private static final String TAG = "AsyncCargarDatos";

        /**
         * These initializers run when the task is built on the main thread. They read the
         * credentials saved in preferences; a missing value becomes "" or 0.
         */
        private final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        private final HTTPConnectionGSON conG = new HTTPConnectionGSON();

        private final String codEmpresa = prefs.getString(getString(R.string.OPCION_COD_EMPRESA), "");
        private final String codPrograma = getString(R.string.CODIGO_PROGRAMA);
        private final String codUsuario = prefs.getString(getString(R.string.OPCION_COD_USUARIO), "");
        private final String claveUsuario = prefs.getString(getString(R.string.OPCION_CLAVE_USUARIO), "");
        /**
         * Logged-in user's id. Messages use it as the destination of received messages and the
         * origin of sent ones.
         */
        private final int idUsuario = prefs.getInt(getString(R.string.OPCION_ID_USUARIO), 0);

        private final Context context = getApplicationContext();
        /**
         * Singleton shared with the rest of the app; opened and closed around the whole step
         * chain.
         */
        private DatabaseManager db;

        public AsyncCargarDatos(){
            db = DatabaseManager.getInstance();
            if (db == null) {
                // The singleton may not exist yet, so it is created from the application context
                // before it is used.
                DatabaseManager.initializeInstance(context);
                db = DatabaseManager.getInstance();
            }
        }

        /**
         * Before starting background thread
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Mantiene la pantalla encendida
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            tvCargandoInfo.setText(getString(R.string.info_cargando_datos_conectando));
        }

        /**
         * Descarga usuarios, grupos, mensajes y el contador del panel
         * */
        protected String doInBackground(String... args) {

            // Opened once for all four steps; every step writes through db.
            db.openDatabase();

            // Steps are chained. A failing step stops the chain, and its 0 or -1 stays in
            // resultado and is logged by the matching else branch.
            int resultado = restablecerListaUsuariosEmpresa();
            if(resultado == 1){
                resultado = restablecerGruposUsuario();
                if(resultado == 1){
                    resultado = restablecerMensajesUsuario();
                    if(resultado == 1){
                        resultado = restablecerContadorPanel();
                        if(resultado == 1){
                            if(resultado == 1){
                                OtherTools.imprimeLog(TAG, "Se han cargado los datos correctamente");
                            }else {
                                OtherTools.imprimeLog(TAG, "Error al registrar GCM");
                            }
                        }

                    }else if(resultado == 0) {
                        OtherTools.imprimeLog(TAG, "Error al obtener mensajes");
                    }else {
                        OtherTools.imprimeLog(TAG, "TimeOut mensajes");
                    }
                }else if(resultado == 0) {
                    OtherTools.imprimeLog(TAG, "Error al obtener grupos");
                }else {
                    OtherTools.imprimeLog(TAG, "TimeOut grupos");
                }
            }else if(resultado == 0) {
                OtherTools.imprimeLog(TAG, "Error al obtener lista de usuario");
            }else {
                OtherTools.imprimeLog(TAG, "TimeOut Lista Usuarios");
            }

            db.closeDatabase();
            // The result reaches onPostExecute through this field; the returned null is not used.
            success = resultado;

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Every publishProgress call here passes exactly one string, so only index 0 is read.
            String mensaje = values[0];
            tvCargandoInfo.setText(mensaje);
        }

        @Override
        protected void onPostExecute(String result) {
            // Borra la opcion que mantiene la pantalla encendida
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Actualizo la preferencia segun el resultado
            SharedPreferences.Editor editor = prefs.edit();

            // On success the flag is stored true, push registration is started and the
            // conversations screen opens over this one.
            if(success == 1) {
                editor.putBoolean(context.getString(R.string.FLAG_RESTABLECER_DATOS),true);

                //iniciar el servicio
                Intent intentRegGcm = new Intent(ActCargandoDatos.this, GcmRegIntentService.class);
                // Started only after users, groups and messages are stored.
                startService(intentRegGcm);

                // Crea el intent para abrir la nueva actividad
                Intent intent = new Intent(ActCargandoDatos.this, ActConversacionesRec.class);
                startActivity(intent);
                // Must come straight after startActivity to apply the slide animation to that
                // transition.
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

            }else{
                // Any result other than 1 stores the flag as false. Both -1 and 0 then show the
                // same toast and call cerrarSesion with true.
                editor.putBoolean(context.getString(R.string.FLAG_RESTABLECER_DATOS),false);

                if(success == -1) {
                    // Error de conexion
                    Toast.makeText(getApplicationContext(), getString(R.string.info_cargando_datos_error),
                            Toast.LENGTH_SHORT).show();
                    // Cerra sesion
                    FuncionesSincronizacion.cerrarSesion(getApplicationContext(), true);
                }else{
                    // Error al obtener los datos
                    Toast.makeText(getApplicationContext(), getString(R.string.info_cargando_datos_error),
                            Toast.LENGTH_SHORT).show();
                    FuncionesSincronizacion.cerrarSesion(getApplicationContext(), true);
                }
            }
            // apply commits the flag asynchronously; it is the only edit made through this editor.
            editor.apply();
        }

        /**
         * Obtener la lista de Usuarios de la empresa desde el servidor
         *
         * @return Un numero indicando el resultado de la peticion
         * 1          correcto
         * 0          Error en la base de datos
         * -1         Timeout
         */
        private int restablecerListaUsuariosEmpresa(){
            // Every step posts to the same server path. The "accion" parameter picks the data, and
            // the company, program, user code and password identify the caller.
            String url = context.getString(R.string.RUTA_SERVIDOR) +
                    context.getString(R.string.RUTA_SERVER_OBTENER_DATOS);

            ContentValues params = new ContentValues();
            params.put("accion", context.getString(R.string.ACCION_OBTENER_USUARIOS));
            params.put("cod_empresa", codEmpresa);
            params.put("cod_programa", codPrograma);
            params.put("cod_usuario", codUsuario);
            params.put("clave_usuario", claveUsuario);

            // resultado starts at 0, so a reply with an unknown success code on the first attempt
            // counts as 0.
            int resultado = 0, contIntentos = 0;

            // The first attempt runs at once and later attempts wait first. The loop stops on 1 or
            // after three attempts. For example, no reply, no reply, then success gives 1 after
            // two waits; three missing replies give -1.
            do {
                if (contIntentos > 0) {
                    esperarSegundos();
                }

                // A null object means no usable reply and gives -1 below.
                JsonObject objJSON = conG.makeHttpRequest(url, "POST", params,
                        10000, "123", "123");

                if (objJSON != null) {
                    try {
                        // Comprueba el resultado de la operacion
                        int success = objJSON.get("success").getAsInt();

                        // success 1 carries the data. 10 or 0 give 0, and any other code leaves
                        // resultado as it was after the previous attempt.
                        if (success == 1) {
                            JsonArray arrayJSON = objJSON.getAsJsonArray("usuarios_empresa");

                            // Borra los datos antiguos
                            db.eliminarTodosUsuariosEmpresas();

                            for (int i = 0; i < arrayJSON.size(); i++) {
                                JsonObject usuarioJSON = arrayJSON.get(i).getAsJsonObject();

                                // This local idUsuario hides the field of the same name, so inside
                                // the loop it is the listed user's id, not the logged-in user's.
                                int idUsuario = usuarioJSON.get("ID").getAsInt();
                                String codigo = usuarioJSON.get("CODIGO").getAsString();
                                String nombre = usuarioJSON.get("NOMBRE").getAsString();
                                boolean disponible;
                                // Only 1 means available; any other integer is false.
                                if (usuarioJSON.get("DISPONIBLE").getAsInt() == 1) {
                                    disponible = true;
                                } else {
                                    disponible = false;
                                }

                                String foto;
                                // A JSON null photo is stored as null and nothing is downloaded.
                                if (usuarioJSON.get("FOTO").isJsonNull()) {
                                    foto = null;
                                } else {
                                    foto = usuarioJSON.get("FOTO").getAsString();
                                }

                                db.insertarUsuarioEmpresa(idUsuario, codigo,
                                        nombre, disponible, foto);

                                // Obtiene y guarda la foto si dispone
                                if(foto != null){
                                    // The photo URL is the server root plus the relative path from
                                    // the reply. It is saved under the app's files directory in
                                    // the profile folder as prefix + id + ".png", so user 42 gets
                                    // prefix followed by "42.png".
                                    URL urlFoto = new URL(context.getString(R.string.RUTA_SERVIDOR) + foto);
                                    String rutaDestino;
                                    String nombreArchivo;
                                    rutaDestino = getFilesDir().getPath() +
                                            getString(R.string.RUTA_IMG_PERFILES);
                                    nombreArchivo = getString(R.string.RUTA_PREFIJO_IMAGEN_USUARIO) +
                                            idUsuario+ ".png";

                                    FuncionesSincronizacion.descargarFichero(context, urlFoto, rutaDestino, nombreArchivo);
                                }

                                // Percent is taken before i advances, so it never shows 100: four
                                // users give 0, 25, 50 and 75. An empty array sends no progress
                                // and never divides.
                                publishProgress(getString(R.string.info_cargando_datos_usuarios) + " (" +
                                        ((i * 100) / arrayJSON.size()) + "%)...");
                            }
                            // Set only when the whole loop finishes without an exception.
                            resultado = 1;
                        }else {
                            if(success == 10 || success == 0) {
                                resultado = 0;
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception, such as a missing key, a bad URL or a failed download
                        // that throws, counts as 0 and leads to another attempt.
                        resultado = 0;
                        ex.printStackTrace();
                    }
                }
                else {
                    resultado = -1;
                }
                contIntentos++;
            } while (resultado != 1 && contIntentos < MAXINTENTOS);

            return resultado;
        }

        /**
         * Obtener la lista de Grupos de la empresa desde el servidor
         *
         * @return Un numero indicando el resultado de la peticion
         * 1          correcto
         * 0          Error en la base de datos
         * -1         Timeout
         */
        private int restablecerGruposUsuario(){
            // Same request and retry pattern as the user step, with the groups action.
            String url = context.getString(R.string.RUTA_SERVIDOR) +
                    context.getString(R.string.RUTA_SERVER_OBTENER_DATOS);

            ContentValues params = new ContentValues();
            params.put("accion", context.getString(R.string.ACCION_OBTENER_GRUPOS));
            params.put("cod_empresa", codEmpresa);
            params.put("cod_programa", codPrograma);
            params.put("cod_usuario", codUsuario);
            params.put("clave_usuario", claveUsuario);

            int resultado = 0, contIntentos = 0;

            do {
                if (contIntentos > 0) {
                    esperarSegundos();
                }

                JsonObject objJSON = conG.makeHttpRequest(url, "POST", params,
                        10000, "123", "123");

                if (objJSON != null) {
                    try {
                        // Comprueba el resultado de la operacion
                        int success = objJSON.get("success").getAsInt();

                        if (success == 1) {
                            JsonArray arrayJSONGrupos = objJSON.getAsJsonArray("grupos");

                            // Borra los datos antiguos
                            db.eliminarTodosGrupos();

                            for (int i = 0; i < arrayJSONGrupos.size(); i++) {
                                JsonObject grupoJSON = arrayJSONGrupos.get(i).getAsJsonObject();

                                int idGrupo = grupoJSON.get("ID").getAsInt();
                                String nombreGrupo = grupoJSON.get("NOMBRE").getAsString();
                                String rutaImagen;
                                if (grupoJSON.get("IMAGEN").isJsonNull()) {
                                    rutaImagen = null;
                                } else {
                                    rutaImagen = grupoJSON.get("IMAGEN").getAsString();
                                }

                                // Each group carries its member list as objects holding
                                // ID_USUARIO.
                                JsonArray usuariosGrupoJSON = grupoJSON.getAsJsonArray("usuarios_grupo");

                                List<Usuario> listUsuarios = new ArrayList();
                                for (int j = 0; j < usuariosGrupoJSON.size(); j++) {
                                    int idUsuario = usuariosGrupoJSON.get(j).getAsJsonObject()
                                            .get("ID_USUARIO").getAsInt();
                                    // Members are looked up in the users table just filled by
                                    // restablecerListaUsuariosEmpresa, which is why that step must
                                    // succeed first.
                                    Usuario usuario = db.obtenerUsuarioEmpresa(idUsuario);
                                    listUsuarios.add(usuario);
                                }

                                // Obtiene y guarda la imagen del grupo si dispone
                                if (rutaImagen != null) {
                                    // The group image is saved as prefix + group id + ".png" in
                                    // the group image folder, before the group row is inserted.
                                    URL urlFoto = new URL(context.getString(R.string.RUTA_SERVIDOR) + rutaImagen);
                                    String rutaDestino;
                                    String nombreArchivo;
                                    rutaDestino = getFilesDir().getPath() +
                                            getString(R.string.RUTA_IMG_GRUPOS);
                                    nombreArchivo = getString(R.string.RUTA_PREFIJO_IMAGEN_GRUPO) +
                                            idGrupo + ".png";

                                    FuncionesSincronizacion.descargarFichero(context, urlFoto, rutaDestino, nombreArchivo);
                                }

                                // The stored image path is the server-relative path from the
                                // reply, or null.
                                db.insertarGrupo(idGrupo, nombreGrupo, listUsuarios, rutaImagen);

                                // Same percent formula as for users: 0 up to (n-1)*100/n.
                                publishProgress(getString(R.string.info_cargando_datos_grupos) + " (" +
                                        ((i * 100) / arrayJSONGrupos.size()) + "%)...");
                            }
                            resultado = 1;
                        }else {
                            if(success == 10 || success == 0) {
                                resultado = 0;
                            }
                        }
                    } catch (Exception ex) {
                        resultado = 0;
                        ex.printStackTrace();
                    }
                }
                else {
                    resultado = -1;
                }
                contIntentos++;
            } while (resultado != 1 && contIntentos < MAXINTENTOS);

            return resultado;
        }

        /**
         * Obtener la lista de Mensajes del usuario desde el servidor
         *
         * @return Un numero indicando el resultado de la peticion
         * 1          correcto
         * 0          Error en la base de datos
         * -1         Timeout
         */
        private int restablecerMensajesUsuario(){
            String url = context.getString(R.string.RUTA_SERVIDOR) +
                    context.getString(R.string.RUTA_SERVER_OBTENER_DATOS);

            ContentValues params = new ContentValues();
            params.put("accion", context.getString(R.string.ACCION_OBTENER_MENSAJES));
            params.put("cod_empresa", codEmpresa);
            params.put("cod_programa", codPrograma);
            params.put("cod_usuario", codUsuario);
            params.put("clave_usuario", claveUsuario);

            int resultado = 0, contIntentos = 0;

            do {
                if (contIntentos > 0) {
                    if(resultado != 1) {
                        esperarSegundos();
                    }
                }

                JsonObject objJSON = conG.makeHttpRequest(url, "POST", params,
                        10000, "123", "123");

                if (objJSON != null) {

                    try {
                        // Comprueba el resultado de la operacion
                        int success = objJSON.get("success").getAsInt();

                        if (success == 1) {
                            // Both arrays are read before the old messages are deleted.
                            JsonArray arrayJSONMenRec = objJSON.getAsJsonArray("mensajes_recibidos");
                            JsonArray arrayJSONMenEnv = objJSON.getAsJsonArray("mensajes_enviados");

                            // Borra los datos antiguos
                            db.eliminarTodosMensajes();

                            // One denominator for both loops, so received and sent messages share
                            // a single 0 to 100 scale.
                            int totalMensajes = arrayJSONMenEnv.size() + arrayJSONMenRec.size();
                            int progreso = 0;

                            for (int i = 0; i < arrayJSONMenRec.size(); i++) {
                                JsonObject mensajeJSON = arrayJSONMenRec.get(i).getAsJsonObject();

                                int idMensaje = mensajeJSON.get("ID").getAsInt();
                                int idGrupo;
                                // A JSON null group becomes 0, which the filter below treats as a
                                // message not tied to a group.
                                if (mensajeJSON.get("ID_GRUPO").isJsonNull()) {
                                    idGrupo = 0;
                                } else {
                                    idGrupo = mensajeJSON.get("ID_GRUPO").getAsInt();
                                }

                                String fecha = mensajeJSON.get("FECHA").getAsString();
                                int idOrigen = mensajeJSON.get("ID_USUARIO_ORIGEN").getAsInt();

                                String texto = StringEscapeUtils.unescapeJava(mensajeJSON.get("TEXTO").getAsString());
                                String nombreArchivo;
                                // Missing file fields become "" here, unlike the null used for
                                // user photos.
                                if (mensajeJSON.get("NOMBRE_ARCHIVO").isJsonNull()) {
                                    nombreArchivo = "";
                                } else {
                                    nombreArchivo = mensajeJSON.get("NOMBRE_ARCHIVO").getAsString();
                                }
                                String archivo;
                                if (mensajeJSON.get("ARCHIVO").isJsonNull()) {
                                    archivo = "";
                                } else {
                                    archivo = mensajeJSON.get("ARCHIVO").getAsString();
                                }
                                boolean esInfo;
                                if (mensajeJSON.get("ES_INFO").getAsInt() == 1) {
                                    esInfo = true;
                                } else {
                                    esInfo = false;
                                }
                                // State of this message for the logged-in user, its only
                                // destination.
                                int estado = mensajeJSON.get("ESTADO").getAsInt();

                                // Obtenemos los datos de la fecha
                                int anyo = Integer.parseInt(fecha.substring(0, 4));
                                int mes = Integer.parseInt(fecha.substring(4, 6));
                                int dia = Integer.parseInt(fecha.substring(6, 8));
                                int hora = Integer.parseInt(fecha.substring(8, 10));
                                int min = Integer.parseInt(fecha.substring(10, 12));
                                int seg = Integer.parseInt(fecha.substring(12, 14));

                                Calendar fechaCal = Calendar.getInstance();
                                fechaCal.set(Calendar.YEAR, anyo);
                                // Calendar months start at 0, so month 1 is stored as 0.
                                fechaCal.set(Calendar.MONTH, mes - 1);
                                fechaCal.set(Calendar.DAY_OF_MONTH, dia);
                                fechaCal.set(Calendar.HOUR_OF_DAY, hora);
                                fechaCal.set(Calendar.MINUTE, min);
                                fechaCal.set(Calendar.SECOND, seg);
                                // Every field is set explicitly and milliseconds are zeroed, so
                                // the instant depends only on FECHA and the default time zone.
                                fechaCal.set(Calendar.MILLISECOND, 0);

                                // A received message gets a single destination, from its sender
                                // (idOrigen) to the logged-in user.
                                MensajeDestino mensajeDestino = new MensajeDestino(idMensaje,
                                        idOrigen, idUsuario, estado);
                                List<MensajeDestino> destinos = new ArrayList();
                                destinos.add(mensajeDestino);

                                try {
                                    // Ordinary messages are always kept. Info messages are kept
                                    // only if their lowercased text contains "creado por".
                                    if (!esInfo || (esInfo && texto.toLowerCase().contains("creado por"))) {
                                        // Group messages are kept only when the group is stored
                                        // locally, which needs the groups step to have run first.
                                        if (idGrupo == 0 || (idGrupo != 0 && db.existeGrupo(idGrupo))) {

                                            // A failed insert is only logged, so one bad message
                                            // does not fail the step.
                                            try {
                                                db.insertarMensaje(idMensaje, idGrupo, 0, fechaCal,
                                                        texto, idOrigen,
                                                        nombreArchivo, archivo, esInfo, destinos);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Example: 3 received and 2 sent give a total of 5, so the
                                // received loop shows 0, 20 and 40, and progreso ends at 40.
                                progreso = (i * 100) / totalMensajes;
                                publishProgress(getString(R.string.info_cargando_datos_mensajes) +
                                        " (" + progreso + "%)...");
                            }

                            // Sent messages take their origin from the logged-in user and their
                            // destinations from MENSAJES_DESTINO, each with its own state.
                            for (int i = 0; i < arrayJSONMenEnv.size(); i++) {
                                JsonObject mensajeJSON = arrayJSONMenEnv.get(i).getAsJsonObject();

                                int idMensaje = mensajeJSON.get("ID").getAsInt();
                                int idGrupo;
                                if (mensajeJSON.get("ID_GRUPO").isJsonNull()) {
                                    idGrupo = 0;
                                } else {
                                    idGrupo = mensajeJSON.get("ID_GRUPO").getAsInt();
                                }
                                String fecha = mensajeJSON.get("FECHA").getAsString();
                                String texto = StringEscapeUtils.unescapeJava(mensajeJSON.get("TEXTO").getAsString());
                                String nombreArchivo;
                                if (mensajeJSON.get("NOMBRE_ARCHIVO").isJsonNull()) {
                                    nombreArchivo = "";
                                } else {
                                    nombreArchivo = mensajeJSON.get("NOMBRE_ARCHIVO").getAsString();
                                }
                                String archivo;
                                if (mensajeJSON.get("ARCHIVO").isJsonNull()) {
                                    archivo = "";
                                } else {
                                    archivo = mensajeJSON.get("ARCHIVO").getAsString();
                                }
                                boolean esInfo;
                                if (mensajeJSON.get("ES_INFO").getAsInt() == 1) {
                                    esInfo = true;
                                } else {
                                    esInfo = false;
                                }
                                JsonArray mensajesDestinoJSON = mensajeJSON
                                        .get("MENSAJES_DESTINO").getAsJsonArray();

                                // Obtenemos los datos de la fecha
                                int anyo = Integer.parseInt(fecha.substring(0, 4));
                                int mes = Integer.parseInt(fecha.substring(4, 6));
                                int dia = Integer.parseInt(fecha.substring(6, 8));
                                int hora = Integer.parseInt(fecha.substring(8, 10));
                                int min = Integer.parseInt(fecha.substring(10, 12));
                                int seg = Integer.parseInt(fecha.substring(12, 14));

                                Calendar fechaCal = Calendar.getInstance();
                                fechaCal.set(Calendar.YEAR, anyo);
                                fechaCal.set(Calendar.MONTH, mes - 1);
                                fechaCal.set(Calendar.DAY_OF_MONTH, dia);
                                fechaCal.set(Calendar.HOUR_OF_DAY, hora);
                                fechaCal.set(Calendar.MINUTE, min);
                                fechaCal.set(Calendar.SECOND, seg);
                                fechaCal.set(Calendar.MILLISECOND, 0);

                                List<MensajeDestino> destinos = new ArrayList();
                                for (int j = 0; j < mensajesDestinoJSON.size(); j++) {
                                    JsonObject destinoJSON = mensajesDestinoJSON.get(j).getAsJsonObject();

                                    int destino = destinoJSON.get("ID_USUARIO_DESTINO").getAsInt();
                                    int estado = destinoJSON.get("ESTADO").getAsInt();

                                    MensajeDestino men = new MensajeDestino(idMensaje, idUsuario,
                                            destino, estado);
                                    destinos.add(men);

                                }

                                // Same filter as for received messages. Here an exception from
                                // existeGrupo is not caught inside the loop, so it reaches the
                                // outer catch and the step scores 0.
                                if (!esInfo || (esInfo && texto.toLowerCase().contains("creado por"))) {
                                    if (idGrupo == 0 || (idGrupo != 0 && db.existeGrupo(idGrupo))) {

                                        try {
                                            db.insertarMensaje(idMensaje, idGrupo, 0, fechaCal,
                                                    texto, idUsuario,
                                                    nombreArchivo, archivo, esInfo, destinos);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                                // Sent progress is offset by the last received value. Continuing
                                // the example, the sent loop shows 40 and 60. With no received
                                // messages the offset is 0.
                                publishProgress(getString(R.string.info_cargando_datos_mensajes) + " (" +
                                        (((i * 100) / totalMensajes) + progreso) + "%)...");
                            }
                            // Reached only after both loops finish; inserts skipped by the filter
                            // or logged failures still count as success.
                            resultado = 1;
                        }else {
                            if(success == 10 || success == 0) {
                                resultado = 0;
                            }
                        }
                    } catch (Exception ex) {
                        resultado = 0;
                        ex.printStackTrace();
                    }

                }
                else {
                    resultado = -1;
                }
                contIntentos++;
            } while (resultado != 1 && contIntentos < MAXINTENTOS);

            return resultado;
        }

        /**
         * Obtener el ultimo movimiento de la base de datos desde el servidor
         *
         * @return Un numero indicando el resultado de la peticion
         * 1          correcto
         * 0          Error en la base de datos
         * -1         Timeout
         */
        private int restablecerContadorPanel(){
            // This step shows one fixed "finishing" text instead of a percentage.
            publishProgress(getString(R.string.info_cargando_datos_finalizando));

            String url = context.getString(R.string.RUTA_SERVIDOR) +
                    context.getString(R.string.RUTA_SERVER_OBTENER_DATOS);

            // resultado needs no initial value because every path of each attempt assigns it.
            int resultado, contIntentos = 0;

            do {
                if(contIntentos > 0){
                    esperarSegundos();
                }
                // The parameters are rebuilt on each attempt with the same content.
                ContentValues params = new ContentValues();
                params.put("accion", context.getString(R.string.ACCION_OBTENER_ULTIMO_MOVIMIENTO));
                params.put("cod_empresa", codEmpresa);
                params.put("cod_programa", codPrograma);
                params.put("cod_usuario", codUsuario);
                params.put("clave_usuario", claveUsuario);

                JsonObject objJSON = conG.makeHttpRequest(url, "POST", params,
                        10000, "123", "123");

                // No "success" field is checked: any JSON reply whose FECHA and NUMERO can be read
                // counts as success.
                if (objJSON != null) {

                    try {

                        String fecha;
                        int numero;

                        if (objJSON.get("FECHA").isJsonNull()) {
                            // A null date falls back to this 14-digit string, which parses as the
                            // start of 1970.
                            fecha = "19700101000000";
                        } else {
                            fecha = objJSON.get("FECHA").getAsString();
                        }
                        if (objJSON.get("NUMERO").isJsonNull()) {
                            // A null count is stored as 0.
                            numero = 0;
                        } else {
                            numero  = objJSON.get("NUMERO").getAsInt();
                        }

                        // An empty string would make substring throw, so it also falls back to the
                        // default.
                        if(fecha.isEmpty()){
                            fecha = "19700101000000";
                        }

                        // Only year, month and day are used; the time is zeroed, so the stored
                        // counter applies to a whole local day.
                        int anyo = Integer.parseInt(fecha.substring(0, 4));
                        int mes = Integer.parseInt(fecha.substring(4, 6));
                        int dia = Integer.parseInt(fecha.substring(6, 8));

                        Calendar fecha_contador = Calendar.getInstance();
                        fecha_contador.set(Calendar.YEAR, anyo);
                        fecha_contador.set(Calendar.MONTH, mes - 1);
                        fecha_contador.set(Calendar.DAY_OF_MONTH, dia);
                        fecha_contador.set(Calendar.HOUR_OF_DAY, 0);
                        fecha_contador.set(Calendar.MINUTE, 0);
                        fecha_contador.set(Calendar.SECOND, 0);
                        fecha_contador.set(Calendar.MILLISECOND, 0);
                        actualizarContadorUltimoMovimientoPanel(fecha_contador, numero);

                        resultado = 1;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        resultado = 0;
                    }
                } else{
                    resultado = -1;
                }
                contIntentos++;
            }while(resultado != 1 && contIntentos < MAXINTENTOS);

            return resultado;
        }

        /**
         * Saves the day and the count to preferences for later reads.
         */
        private void actualizarContadorUltimoMovimientoPanel(Calendar fecha, int contador){
            if(fecha == null) {
                // A null date is replaced by 1 January 1970. The call in this task never passes
                // null.
                fecha = Calendar.getInstance();
                fecha.set(Calendar.DAY_OF_MONTH, 1);
                fecha.set(Calendar.MONTH, Calendar.JANUARY);
                fecha.set(Calendar.YEAR, 1970);
            }
            // The time is zeroed again, which changes nothing for dates already at midnight.
            fecha.set(Calendar.HOUR_OF_DAY, 0);
            fecha.set(Calendar.MINUTE, 0);
            fecha.set(Calendar.SECOND, 0);
            fecha.set(Calendar.MILLISECOND, 0);

            SharedPreferences.Editor editor = prefs.edit();
            // Stored as milliseconds of local midnight in the device's default time zone.
            editor.putLong(context.getString(R.string.FECHA_MOVIMIENTO_PANEL),
                    fecha.getTimeInMillis());
            editor.putInt(context.getString(R.string.NUMERO_MOVIMIENTO_PANEL), contador);
            editor.apply();
        }

        private void esperarSegundos() {
            // Blocks for ESPERAR_SEGUNDOS * 1000 = 3000 ms. It runs only on the background thread,
            // so the screen keeps responding.
            SystemClock.sleep(ESPERAR_SEGUNDOS * 1000);
        }
    }
}

/*
 * Sends a message to the server in the background, optionally with one attached file, and stores
 * it locally once the server assigns it an id. Login is checked first; then enviarMensaje builds a
 * multipart request from shared-preference credentials and message fields, and its 1, 0 or -1
 * result becomes ENVIAR_MENSAJE_OK, _FAIL or _TIMEOUT in the success field. onPostExecute closes
 * the cancellable progress dialog, shows a toast for failures, and passes success to the Handler
 * as the message code.
 */
package es.brasalor.messenger.tareas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.gson.JsonObject;

import es.brasalor.messenger.R;
import es.brasalor.messenger.clases.Mensaje;
import es.brasalor.messenger.clases.MensajeDestino;
import es.brasalor.messenger.database.DatabaseManager;
import es.brasalor.messenger.util.OtherTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;

/**
 * Clase para enviar un mensaje asíncrono al servidor
 */
public class AsyncEnviarMensaje extends AsyncTask<String, String, String> {

    private static final String TAG = "AsyncEnviarMensaje";
    /**
     * Filled here and again in the constructor, which also initializes the singleton if it is
     * still null.
     */
    private DatabaseManager db = DatabaseManager.getInstance();
    private ProgressDialog pDialog;
    private final Context context;
    private final Handler manejador;
    private final Mensaje mensaje;
    private final List<MensajeDestino> listaDestinos;
    /**
     * First holds comprobarLogin's result, then one of the ENVIAR_MENSAJE codes; a login result
     * other than 1 or -1 is left as is and sent to the Handler unchanged.
     */
    private int success;
    private final File archivo;
    private String error;
    public static final int ENVIAR_MENSAJE_OK = 100;
    private static final int ENVIAR_MENSAJE_FAIL = 200;
    private static final int ENVIAR_MENSAJE_TIMEOUT = 300;
    /**
     * Created in onPreExecute rather than the constructor; the cancel button and enviarMensaje
     * both use this instance.
     */
    private HTTPConnectionGSON conG;

    public AsyncEnviarMensaje(Handler manejador, Context context,
                              Mensaje mensaje, List<MensajeDestino> listaDestinos,
                              File archivo) {
        this.manejador = manejador;
        this.mensaje = mensaje;
        this.context = context;
        this.archivo = archivo;
        this.listaDestinos = listaDestinos;
        db = DatabaseManager.getInstance();

        if (db == null) {
            DatabaseManager.initializeInstance(context);
            db = DatabaseManager.getInstance();
        }
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        conG = new HTTPConnectionGSON();
        pDialog = new ProgressDialog(context);
        pDialog.setTitle(context.getString(R.string.dialog_enviar_mensaje_titulo));
        pDialog.setMessage(context.getString(R.string.dialog_enviar_mensaje_mensaje));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(true);
        pDialog.setCanceledOnTouchOutside(false);
        // Cancelling aborts the HTTP request and the task; after cancel(true) AsyncTask calls
        // onCancelled instead of onPostExecute, so the Handler gets no message.
        pDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                "Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        conG.taskCancel();
                        AsyncEnviarMensaje.this.cancel(true);
                    }
                });
        pDialog.show();
    }


    @Override
    protected String doInBackground(String... parametros) {
        // The login is checked before any upload; a -1 here skips sending and is reported as a
        // timeout.
        success = FuncionesSincronizacion.comprobarLogin(context);
        if (success == 1) {
            int resultado = enviarMensaje(mensaje);
            if (resultado == 1) {
                success = ENVIAR_MENSAJE_OK;
            } else if (resultado == -1) {
                success = ENVIAR_MENSAJE_TIMEOUT;
            } else {
                success = ENVIAR_MENSAJE_FAIL;
            }

        } else if (success == -1) {
            success = ENVIAR_MENSAJE_TIMEOUT;
        }
        return null;
    }


    @Override
    protected void onPostExecute(String file_url) {
        // dismiss the dialog

        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
        if (success == ENVIAR_MENSAJE_TIMEOUT) {
            error = "Conexión cerrada por superar el tiempo de espera";
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();

        } else if (success == ENVIAR_MENSAJE_FAIL) {
            error = "Error al enviar el mensaje";
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
        }
        // The message code is 100, 200, 300 or the unchanged login result, sent after a toast for
        // the failure cases.
        manejador.sendEmptyMessage(success);
    }


    /**
     * Método para enviar el mensaje al servidor y guardarlo en la base de datos local
     */
    private int enviarMensaje(Mensaje mensaje) {

        final String url = context.getString(R.string.RUTA_SERVIDOR)
                + context.getString(R.string.RUTA_SERVER_ACCIONES_MENSAJE);
        String fecha;
        int i;

        // Only the destination ids are sent, as a JSON array string such as [4,9].
        JSONArray arrayDestinos = new JSONArray();
        for (i = 0; i < listaDestinos.size(); i++) {
            MensajeDestino destino = listaDestinos.get(i);
            arrayDestinos.put(destino.getDestino());
        }
        fecha = FuncionesSincronizacion.formatearFecha(mensaje.getFecha(), false);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create(); // FOR FILE UPLOADING

        entityBuilder.addTextBody("accion", context.getString(R.string.ACCION_MENSAJE_ENVIAR));
        entityBuilder.addTextBody("cod_empresa", prefs.getString(context.getString(R.string.OPCION_COD_EMPRESA), ""));
        entityBuilder.addTextBody("cod_programa", context.getString(R.string.CODIGO_PROGRAMA));
        entityBuilder.addTextBody("cod_usuario", prefs.getString(context.getString(R.string.OPCION_COD_USUARIO), ""));
        entityBuilder.addTextBody("clave_usuario", prefs.getString(context.getString(R.string.OPCION_CLAVE_USUARIO), ""));
        entityBuilder.addTextBody("id_usuario_origen", Integer.toString(mensaje.getIdUsuarioOrigen()));

        // A group id of 0 means no group, and the field is left out.
        if (mensaje.getIdGrupo() != 0) {
            entityBuilder.addTextBody("id_grupo", Integer.toString(mensaje.getIdGrupo()));
        }

        entityBuilder.addTextBody("fecha", fecha);
        // escapeJava turns control characters and quotes into escapes, so a newline travels as a
        // backslash followed by n.
        entityBuilder.addTextBody("texto", StringEscapeUtils.escapeJava(mensaje.getTexto()));
        entityBuilder.addTextBody("es_info", mensaje.isEsInfo() ? "1" : "0");
        entityBuilder.addTextBody("ids_usuarios_destino", arrayDestinos.toString());


        // With a file attached, a null or empty message file name is sent as an empty string.
        if (archivo != null) {
            entityBuilder.addTextBody("nombre_archivo",
                    mensaje.getNombreArchivo() != null && !mensaje.getNombreArchivo().equals("")
                            ? mensaje.getNombreArchivo() : "");
            entityBuilder.addBinaryBody("archivo", archivo);
        }

        // Passes a 100000 timeout, against 10000 in AsyncAbandonarGrupo.
        JsonObject json = conG.sendFileHttpRequest(url, entityBuilder, 100000, "AJAX_USER_PLACEHOLDER", "AJAX_PASSWORD_PLACEHOLDER");
        int resultado;
        if (json != null) {

            OtherTools.imprimeLog(TAG, "RESPUESTA: " + json.toString());
            if (json.get("success").getAsInt() == 1) {
                try {
                    // The server's id and date replace the message's own; a missing field throws
                    // and yields resultado 0.
                    int idMensaje = json.get("id_mensaje").getAsInt();
                    String fechaServer = json.get("fecha").getAsString();
                    Calendar fechaCal = FuncionesSincronizacion.cadenaACalendar(fechaServer);
                    mensaje.setFecha(fechaCal);

                    // Establecemos el id al listado de destinos
                    List<MensajeDestino> listaDestinosNew = new ArrayList<>();
                    // The same MensajeDestino objects are given the server id, so the caller's
                    // list sees the change as well.
                    for (i = 0; i < listaDestinos.size(); i++) {
                        MensajeDestino destino = listaDestinos.get(i);
                        destino.setId(idMensaje);
                        listaDestinosNew.add(destino);
                    }

                    db.openDatabase();
                    // The stored file column is the literal "archivo" whenever the message has a
                    // local file path, and null otherwise.
                    db.insertarMensaje(idMensaje, mensaje.getIdGrupo(), mensaje.getIdDifusion(), mensaje.getFecha(), mensaje.getTexto(),
                            mensaje.getIdUsuarioOrigen(), mensaje.getNombreArchivo(), mensaje.getRutaArchivo() != null ? "archivo" : null,
                            mensaje.isEsInfo(), listaDestinosNew);
                    db.closeDatabase();

                    resultado = 1;

                } catch (Exception ex) {
                    ex.printStackTrace();
                    resultado = 0;
                    error = "Error al procesar la respuesta del servidor";
                }

            } else {
                resultado = 0;
                error = "El usuario no está disponible";
            }

        } else {
            // No response maps to -1, which doInBackground reports as ENVIAR_MENSAJE_TIMEOUT.
            resultado = -1;
            error = "El servidor no responde";
        }
        return resultado;
    }
}

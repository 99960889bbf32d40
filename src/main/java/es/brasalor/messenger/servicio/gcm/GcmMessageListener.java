/*
 * Applies each Google Cloud Messaging push to the local database, then updates open screens and
 * the notification tray. onMessageReceived reads the "tipo" extra and hands off to a handler for a
 * new message, a status update, a new group, a group rename or image change, new members, a member
 * leaving, or a user profile change. Each handler opens the shared DatabaseManager, writes, closes
 * it, and sends a local broadcast whose "accion" extra names the change. Group events are stored
 * as info messages through guardarMensaje, which also raises the notification through
 * sendNotification. After every push a sound flag in the default SharedPreferences is cleared and
 * a Timer sets it back after a configured delay, so pushes that arrive close together ring only
 * once.
 */
package es.brasalor.messenger.servicio.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.JsonObject;

import es.brasalor.messenger.R;
import es.brasalor.messenger.activities.ActConversacionRec;
import es.brasalor.messenger.activities.ActConversacionesRec;
import es.brasalor.messenger.clases.Grupo;
import es.brasalor.messenger.clases.Mensaje;
import es.brasalor.messenger.clases.MensajeDestino;
import es.brasalor.messenger.clases.Movimiento;
import es.brasalor.messenger.clases.Usuario;
import es.brasalor.messenger.database.DatabaseManager;
import es.brasalor.messenger.tareas.FuncionesGCM;
import es.brasalor.messenger.tareas.FuncionesSincronizacion;
import es.brasalor.messenger.tareas.HTTPConnectionGSON;
import es.brasalor.messenger.util.OtherTools;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class GcmMessageListener extends GcmListenerService {

    private static final String TAG = "GCMIntentService";

    /**
     * Every notification is posted under this single id, so each post replaces the previous one;
     * sendNotification therefore puts all unread messages into the text every time.
     */
    private static final int NOTIFICATION_ID = 2500;

    /**
     * Shared database singleton. Every use is wrapped in openDatabase/closeDatabase, and these
     * calls nest: actualizarGrupo and eliminarUsuarioGrupo keep it open while guardarMensaje opens
     * and closes it again, and sendNotification does the same inside guardarMensaje and
     * crearGrupo. Every open therefore needs its matching close.
     */
    private DatabaseManager db;
    /**
     * Assigned only in onMessageReceived, so every handler and the UpdateNotificationSound task
     * rely on a push having been received before they run.
     */
    private SharedPreferences prefs;

    /**
     * Binds the database singleton to this service as its context. The second initialisation runs
     * only if the first getInstance call returned null.
     */
    public GcmMessageListener() {
        DatabaseManager.initializeInstance(this);
        db = DatabaseManager.getInstance();

        if (db == null) {
            DatabaseManager.initializeInstance(this);
            db = DatabaseManager.getInstance();
        }
    }

    @Override
    public void onMessageReceived(String from, Bundle extras) {
        // Read again on each push, so changes to the preferences made by the activities are picked
        // up.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        /*
            TIPOS DE ACCIONES Y MENSAJES RECIBIDOS
         */
        String tipo = extras.getString("tipo", getString(R.string.ACTION_MENSAJE_NUEVO));

        // A push with no "tipo" extra is treated as a new message. A type that matches no branch
        // changes nothing, but the sound flag below is still reset.
        if (tipo.equals(getString(R.string.ACTION_MENSAJE_NUEVO))) {
            String texto = StringEscapeUtils.unescapeJava(extras.getString("texto", ""));
            String fecha = extras.getString("fecha", "19700101000000");
            Calendar fechaCal = FuncionesSincronizacion.cadenaACalendar(fecha);
            String nombreArchivo = extras.getString("nombre_archivo", ""); // AQUI VIENE EL NOMBRE ORIGINAL DEL ARCHIVO
            String archivo = extras.getString("archivo", ""); // AQUI VIENE LA RUTA DEL ARCHIVO


            // Numeric extras arrive as strings. A non-numeric value makes Integer.parseInt throw
            // NumberFormatException, which nothing in this method catches.
            int idOrigen = Integer.parseInt(extras.getString("id_usuario_origen", "0"));
            String codOrigen = extras.getString("cod_usuario_origen", "Desconocido");
            String nombreOrigen = extras.getString("nombre_usuario_origen", "Desconocido");
            int idMensaje = Integer.parseInt(extras.getString("id_mensaje", "0"));
            int idGrupo = Integer.parseInt(extras.getString("id_grupo", "0"));
            // Only the value 1 marks an info (system) message; any other number reads as a normal
            // message.
            boolean esInfo = Integer.parseInt(extras.getString("es_info", "0")) == 1;

            // Current user's id from preferences, or 0 if it has never been stored.
            int miId = prefs.getInt(getString(R.string.OPCION_ID_USUARIO), 0);
            // For a message sent by someone else, the recipient is the current user.
            int idDestino = miId;

            // A direct message (no group) whose origin is the current user: the recipient becomes
            // the first id in ids_usuarios_destino that is not the current user's. For example,
            // with miId 7 and [7, 12] the result is 12. If the array holds only 7, or the JSON
            // fails to parse, idDestino stays 7.
            if (idGrupo == 0 && idOrigen == miId) {
                try {
                    JSONArray arrayUsuariosJSON = new JSONArray(extras.getString("ids_usuarios_destino"));
                    for (int i = 0; i < arrayUsuariosJSON.length(); i++) {
                        if (arrayUsuariosJSON.getInt(i) != miId) {
                            idDestino = arrayUsuariosJSON.getInt(i);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            db.openDatabase();
            // Stores the message if it is info, comes from someone else, or is the user's own
            // message not yet present. This check looks up the message with miId as origin.
            // guardarMensaje then decides between insert and update on its own.
            if (esInfo || idOrigen != miId || !db.existeMensaje(idMensaje, miId, idGrupo)) {
                guardarMensaje(miId, idMensaje, idGrupo, fechaCal, texto, idOrigen, codOrigen, nombreOrigen, nombreArchivo, archivo, esInfo, idDestino);
            }
            db.closeDatabase();
        } else if (tipo.equals(getString(R.string.ACTION_MENSAJE_ACTUALIZAR))) {
            // Delivery/read state change for one recipient of one message. It is written to the
            // database and broadcast to the screens.
            int idMensaje = Integer.parseInt(extras.getString("id_mensaje", "0"));
            int origen = Integer.parseInt(extras.getString("id_usuario_origen", "0"));
            int destino = Integer.parseInt(extras.getString("id_usuario_destino", "0"));
            int estado = Integer.parseInt(extras.getString("estado", "0"));

            actualizarEstadoMensaje(idMensaje, origen, destino, estado);
        } else if (tipo.equals(getString(R.string.ACTION_GRUPO_NUEVO))) {
            // No default is given, so a missing title reaches crearGrupo as null.
            String nombreGrupo = extras.getString("titulo");
            int idGrupo = Integer.parseInt(extras.getString("id_grupo", "0"));
            int idMensaje = Integer.parseInt(extras.getString("id_mensaje", "0"));
            int origen = Integer.parseInt(extras.getString("id_usuario_origen", "0"));
            String rutaImagen = extras.getString("imagen");

            try {
                // "usuarios" holds the member ids. A parse error skips the whole creation before
                // the database is opened.
                JSONArray arrayUsuariosJSON = new JSONArray(extras.getString("usuarios"));

                db.openDatabase();

                // Verificar si el grupo ya ha sido creado
                if (db.obtenerGrupo(idGrupo) == null) {
                    // Only a group that is not yet stored is created, so a repeated push changes
                    // nothing.
                    crearGrupo(idGrupo, idMensaje, nombreGrupo, origen, arrayUsuariosJSON, rutaImagen);
                }

                db.closeDatabase();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (tipo.equals(getString(R.string.ACTION_GRUPO_ACTUALIZAR))) {
            // A non-null "imagen" makes actualizarGrupo treat the push as an image change. Without
            // it, the push is a rename using "titulo".
            String nombreGrupo = extras.getString("titulo");
            int idMensaje = Integer.parseInt(extras.getString("id_mensaje", "0"));
            int idGrupo = Integer.parseInt(extras.getString("id_grupo", "0"));
            int idUsuario = Integer.parseInt(extras.getString("id_usuario", "0"));
            String imagen = extras.getString("imagen");

            actualizarGrupo(idGrupo, idUsuario, idMensaje, nombreGrupo, imagen);
        } else if (tipo.equals(getString(R.string.ACTION_GRUPO_NUEVOS_USUARIOS))) {
            // Members joining an existing group. No info message or notification is produced for
            // this type.
            int idGrupo = Integer.parseInt(extras.getString("id_grupo", "0"));
            int origen = Integer.parseInt(extras.getString("id_usuario_origen", "0"));

            try {
                // Ids with no local user row are skipped inside insertarUsuariosGrupo, so only
                // already-known users join the group.
                JSONArray arrayUsuariosJSON = new JSONArray(extras.getString("usuarios_nuevos"));
                insertarUsuariosGrupo(idGrupo, origen, arrayUsuariosJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (tipo.equals(getString(R.string.ACTION_GRUPO_ABANDONO))) {
            // A member leaving. The membership is removed and an info message naming that user is
            // stored.
            int idMensaje = Integer.parseInt(extras.getString("id_mensaje", "0"));
            int idGrupo = Integer.parseInt(extras.getString("id_grupo", "0"));
            int idUsuario = Integer.parseInt(extras.getString("id_usuario", "0"));

            eliminarUsuarioGrupo(idGrupo, idUsuario, idMensaje);
        } else if (tipo.equals(getString(R.string.ACTION_USUARIO_MODIFICAR))) {
            // Profile change for one user. The local row is overwritten first, then the photo is
            // downloaded under the prefix-plus-id ".png" name that sendNotification later looks
            // for as the large icon.
            int idUsuario = Integer.parseInt(extras.getString("id_usuario", "0"));
            String codigo = extras.getString("cod_usuario");
            String nombre = extras.getString("nombre_usuario");
            boolean disponible = Integer.parseInt(extras.getString("disponible", "0")) == 1;
            String foto = extras.getString("foto");

            db.openDatabase();
            db.modificarUsuarioEmpresa(idUsuario, codigo, nombre, disponible, foto);
            db.closeDatabase();

            // Descargar foto del usuario
            try {
                // The download URL is the server root followed by the path from the push. A
                // MalformedURLException is only logged, so the broadcast below is still sent.
                URL url = new URL(getString(R.string.RUTA_SERVIDOR) + foto);
                String rutaDestino = getFilesDir().getPath() + getString(R.string.RUTA_IMG_PERFILES);
                String nombreArchivo = getString(R.string.RUTA_PREFIJO_IMAGEN_USUARIO) + idUsuario + ".png";

                FuncionesSincronizacion.descargarFichero(getApplicationContext(), url, rutaDestino, nombreArchivo);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // Lanzar broadcast para actualizar la pantalla
            Intent intentB = new Intent();
            intentB.setAction(getString(R.string.INTENT_GCM_MENSAJE));
            intentB.putExtra("accion", getString(R.string.ACTION_USUARIO_MODIFICAR));
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentB);
        }

        // Flag que indica que no hay que notificar el sonido para evitar que notifique la campanita si se ha recibido otra justo antes
        SharedPreferences.Editor editor = prefs.edit();
        // Runs after the handler, so the notification raised by this push already used the old
        // flag value. Notifications raised within the interval that follows are silent, because
        // sendNotification reads this flag with a default of true.
        editor.putBoolean(getString(R.string.FLAG_NOTIFICACION_SONIDO), false);
        editor.apply();
        // Each push starts its own Timer and task. With a 5 s interval and pushes at 0 s and 3 s,
        // the first task re-enables sound at 5 s, even though the second push's window would last
        // until 8 s.
        TimerTask updateNotificationSound = new UpdateNotificationSound();
        Timer timer = new Timer();
        // The resource string holds whole seconds; "5", for example, becomes 5000 ms for
        // Timer.schedule.
        int interval = Integer.parseInt(getString(R.string.INTERVALO_NO_NOTIFICAR_CONSECUTIVO_SEG)) * 1000;
        timer.schedule(updateNotificationSound, interval);
    }

    /**
     * Stores one message with a single destination row (idOrigen to idDestino) and reports it. An
     * existing message, looked up with idOrigen as origin, is modified in place. A new one is
     * inserted only when it comes from someone else. When that sender has no local row, it is
     * first fetched through sincronizarUsuarioEmpresa. A failed fetch is only logged and the
     * insert still goes ahead.
     */
    private void guardarMensaje(int miId, int idMensaje, int idGrupo, Calendar fecha, String texto, int idOrigen, String codOrigen, String nombreOrigen, String nombreArchivo, String archivo, boolean esInfo, int idDestino) {
        // The destination row starts in state 1, the same state later sent back by
        // enviarConfirmacion.
        MensajeDestino destino = new MensajeDestino(idMensaje, idOrigen, idDestino, 1);
        List<MensajeDestino> destinos = new ArrayList<MensajeDestino>();
        destinos.add(destino);

        db.openDatabase();

        // Si el mensaje ya existe en la BD, se modifica
        if (db.existeMensaje(idMensaje, idOrigen, idGrupo)) {
            db.modificarMensaje(idMensaje, idGrupo, fecha, texto, idOrigen, nombreArchivo, archivo, esInfo, destinos);
        } else {
            // The user's own message that is not yet stored is neither inserted nor notified. Only
            // a log line is written, and the screens are still refreshed by the broadcast at the
            // end.
            if (idOrigen == miId) {
                OtherTools.imprimeLog(TAG, "PERO SI SOY YO!!");
            } else {
                // Si se recibe el mensaje de un usuario que aun no existe en la BD, obtener de la BD remoto
                if (!db.existeUsuarioEmpresa(idOrigen)) {
                    FuncionesSincronizacion funcionesSincronizacion = new FuncionesSincronizacion(getApplicationContext());
                    // Sync request that names the table and the sender id, so
                    // sincronizarUsuarioEmpresa can import that one user. A result of 1 is
                    // success.
                    Movimiento movimiento = new Movimiento(null, 0, "USUARIOS_APP", null, Integer.toString(idOrigen), null, null, 'G');
                    int resultado = funcionesSincronizacion.sincronizarUsuarioEmpresa(movimiento);
                    if (resultado != 1) {
                        Log.d(TAG, "Error al importar nuevo usuario");
                    }
                }

                try {
                    db.insertarMensaje(idMensaje, idGrupo, 0, fecha, texto, idOrigen, nombreArchivo, archivo, esInfo, destinos);
                } catch (Exception e) {
                    // Not stored: neither notified nor confirmed.
                    e.printStackTrace();
                    // The database is closed before the early return so the open/close pair stays
                    // balanced.
                    db.closeDatabase();
                    return;
                }
            }
        }

        db.closeDatabase();

        // Rebuilt with the same fields that were stored, because sendNotification only needs the
        // sender and group ids to decide whether to notify and where a tap should lead.
        Mensaje mensaje = new Mensaje(idMensaje, idGrupo, 0, fecha, texto, idOrigen, nombreArchivo, archivo, esInfo, destinos);

        // Only messages from other users raise a notification and send a state-1 confirmation to
        // the server. Echoes of the user's own messages only refresh the screens.
        if (idOrigen != miId) {
            sendNotification(mensaje);

            FuncionesGCM.enviarConfirmacion(getApplicationContext(), idMensaje, idOrigen, miId, 1);
        }

        // Lanzar broadcast para actualizar la pantalla de conversaciones
        Intent intentB = new Intent();
        intentB.setAction(getString(R.string.INTENT_GCM_MENSAJE));
        intentB.putExtra("accion", getString(R.string.ACTION_MENSAJE_NUEVO));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentB);
    }

    /**
     * Writes the new state for the (message, origin, recipient) triple, then tells any open
     * conversation screen to reload.
     */
    private void actualizarEstadoMensaje(int idMensaje, int origen, int destino, int estado) {
        db.openDatabase();
        db.actualizarEstadoMensajeDestino(idMensaje, origen, destino, estado);
        db.closeDatabase();

        // Lanzar broadcast para actualizar la pantalla de conversaciones si esta abierta
        Intent intentB = new Intent();
        intentB.setAction(getString(R.string.INTENT_GCM_MENSAJE));
        intentB.putExtra("accion", getString(R.string.ACTION_MENSAJE_ACTUALIZAR));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentB);
    }

    /**
     * Builds the local group from the pushed member ids. If the creator has no local row, the
     * method does nothing at all: no group, no message, no broadcast. The member list gets every
     * id except the current user's, plus the creator. Each of those ids also gets a destination
     * row in state 0 for the "created this group" info message, which is stored and then notified.
     */
    private void crearGrupo(int idGrupo, int idMensaje, String nombreGrupo, int idOrigen, JSONArray usuariosJSON, String rutaImagen) {
        db.openDatabase();
        Usuario userOrigen = db.obtenerUsuarioEmpresa(idOrigen);
        List<MensajeDestino> listDestinos = new ArrayList<MensajeDestino>();
        List<Usuario> listUsuarios = new ArrayList<Usuario>();

        if (userOrigen != null) {
            for (int i = 0; i < usuariosJSON.length(); i++) {
                try {
                    int idUsuario = usuariosJSON.getInt(i);
                    if (idUsuario != prefs.getInt(getString(R.string.OPCION_ID_USUARIO), 0)) {
                        listUsuarios.add(db.obtenerUsuarioEmpresa(idUsuario));
                        listDestinos.add(new MensajeDestino(idMensaje, idOrigen, idUsuario, 0));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The creator is added after the loop, so creators are in the group even when the
            // pushed array lists only the other members.
            listUsuarios.add(userOrigen);

            // Descargar imagen del grupo
            if (rutaImagen != null) {
                try {
                    Log.d(TAG, "RUTA: " + rutaImagen);
                    // The group image is saved under the prefix plus group id ".png" name that
                    // sendNotification reads. The database keeps the server-relative path from the
                    // push.
                    URL url = new URL(getString(R.string.RUTA_SERVIDOR) + rutaImagen);
                    String rutaDestino = getFilesDir().getPath() + getString(R.string.RUTA_IMG_GRUPOS);
                    String nombreArchivo = getString(R.string.RUTA_PREFIJO_IMAGEN_GRUPO) + idGrupo + ".png";

                    FuncionesSincronizacion.descargarFichero(getApplicationContext(), url, rutaDestino, nombreArchivo);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            // The info message below uses the local time of receipt and the creator's name, and
            // sendNotification opens and closes the database nested inside this method's open
            // window.
            db.insertarGrupo(idGrupo, nombreGrupo, listUsuarios, rutaImagen);

            // Insertar mensaje del sistema para indicar que se ha creado el grupo
            db.insertarMensaje(idMensaje, idGrupo, 0, Calendar.getInstance(), userOrigen.getNombre() + " ha creado este grupo", idOrigen, "", "", true, listDestinos);

            // Enviar notificacion
            sendNotification(new Mensaje(idMensaje, idGrupo, 0, Calendar.getInstance(), userOrigen.getNombre() + " ha creado este grupo", idOrigen, "", "", true, listDestinos));

            // Lanzar broadcast para actualizar la pantalla de conversaciones si esta abierta
            Intent intentB = new Intent();
            // The group id travels with the broadcast so an open screen can tell which group
            // appeared.
            intentB.setAction(getString(R.string.INTENT_GCM_MENSAJE));
            intentB.putExtra("accion", getString(R.string.ACTION_GRUPO_NUEVO));
            intentB.putExtra("id_grupo", idGrupo);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentB);
        }

        db.closeDatabase();
    }

    /**
     * Adds each pushed id that already has a local user row. A malformed array entry is logged and
     * skipped on its own, without stopping the rest of the loop.
     */
    private void insertarUsuariosGrupo(int idGrupo, int idOrigen, JSONArray usuariosJSON) {
        db.openDatabase();
        for (int i = 0; i < usuariosJSON.length(); i++) {
            try {
                int idUsuario = usuariosJSON.getInt(i);
                if (db.existeUsuarioEmpresa(idUsuario)) {
                    db.insertarUsuarioGrupo(idGrupo, idUsuario);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        db.closeDatabase();

        // Lanzar broadcast para actualizar la pantalla de conversaciones si esta abierta
        Intent intentB = new Intent();
        intentB.setAction(getString(R.string.INTENT_GCM_MENSAJE));
        intentB.putExtra("accion", getString(R.string.ACTION_GRUPO_ACTUALIZAR));
        intentB.putExtra("id_grupo", idGrupo);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentB);
    }

    /**
     * A non-null image path means an image change: the file is downloaded and the path stored.
     * Otherwise the group is renamed. Either way an info message is saved through guardarMensaje
     * with the changer as origin and the current user as recipient. When the changer is the
     * current user and the message id is new, guardarMensaje stores nothing and only logs. The
     * second-person text is then used only if that message already exists and is modified.
     */
    private void actualizarGrupo(int idGrupo, int idUsuario, int idMensaje, String nombreGrupo, String rutaImagen) {
        db.openDatabase();

        int miId = prefs.getInt(getString(R.string.OPCION_ID_USUARIO), 0);
        Usuario userActualiza = db.obtenerUsuarioEmpresa(idUsuario);
        // A user not stored here has no name yet.
        String nombre = userActualiza != null ? userActualiza.getNombre() : "Desconocido";
        String texto;

        if (rutaImagen != null) {
            // Descargar imagen del grupo
            try {
                Log.d(TAG, "RUTA: " + rutaImagen);
                URL url = new URL(getString(R.string.RUTA_SERVIDOR) + rutaImagen);
                String rutaDestino = getFilesDir().getPath() + getString(R.string.RUTA_IMG_GRUPOS);
                String nombreArchivo = getString(R.string.RUTA_PREFIJO_IMAGEN_GRUPO) + idGrupo + ".png";

                FuncionesSincronizacion.descargarFichero(getApplicationContext(), url, rutaDestino, nombreArchivo);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            db.actualizarImagenGrupo(idGrupo, rutaImagen);
            if (idUsuario == miId) {
                texto = "Has cambiado la imagen del grupo";
            } else {
                texto = nombre + " ha cambiado la imagen del grupo";
            }
        } else {
            db.modificarNombreGrupo(idGrupo, nombreGrupo);

            if (idUsuario == miId) {
                texto = "Has cambiado el nombre del grupo";
            } else {
                texto = nombre + " ha cambiado el nombre del grupo";
            }
        }

        // The info message gets the device's time at receipt, not a time from the push.
        Calendar fechaCal = Calendar.getInstance();
        guardarMensaje(miId, idMensaje, idGrupo, fechaCal, texto, idUsuario, "", "", "", "", true, miId);
        db.closeDatabase();

        // Lanzar broadcast para actualizar la pantalla de conversaciones si esta abierta
        Intent intentB = new Intent();
        intentB.setAction(getString(R.string.INTENT_GCM_MENSAJE));
        intentB.putExtra("accion", getString(R.string.ACTION_GRUPO_ACTUALIZAR));
        intentB.putExtra("id_grupo", idGrupo);
        intentB.putExtra("id_usuario", idUsuario);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentB);
    }

    /**
     * Removes the membership before building the text. The name comes from the user row, or
     * "Desconocido" if there is none. As in actualizarGrupo, a leave by the current user that
     * carries a new message id stores no message in guardarMensaje.
     */
    private void eliminarUsuarioGrupo(int idGrupo, int idUsuario, int idMensaje) {
        db.openDatabase();
        db.eliminarUsuarioGrupo(idGrupo, idUsuario);

        int miId = prefs.getInt(getString(R.string.OPCION_ID_USUARIO), 0);
        Usuario userAbandona = db.obtenerUsuarioEmpresa(idUsuario);
        String texto = (userAbandona != null ? userAbandona.getNombre() : "Desconocido") + " ha abandonado";

        Calendar fechaCal = Calendar.getInstance();
        guardarMensaje(miId, idMensaje, idGrupo, fechaCal, texto, idUsuario, "", "", "", "", true, miId);

        db.closeDatabase();

        // Lanzar broadcast para actualizar la pantalla de conversaciones si esta abierta
        Intent intentB = new Intent();
        intentB.setAction(getString(R.string.INTENT_GCM_MENSAJE));
        intentB.putExtra("accion", getString(R.string.ACTION_GRUPO_ABANDONO));
        intentB.putExtra("id_grupo", idGrupo);
        intentB.putExtra("id_usuario", idUsuario);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentB);
    }

    /**
     * Posts one summary notification of all unread messages, unless the conversation currently
     * open matches this message. An open "individual" conversation with the same sender, or an
     * open "grupo" with the same group id, suppresses it. For example, with group 4 open, a
     * message in group 4 is not notified, but one in group 5 is. A sender or group id of 0 never
     * suppresses.
     */
    private void sendNotification(Mensaje mensaje) {
        // Si ya tengo en pantalla la conversacion como la que llega ahora, no notifico esa conversacion en cuestion
        String tipoConversacionAbierta = prefs.getString(getString(R.string.FLAG_CONVERSACION_TIPO),"");
        int idDestinoConversacionAbierta = prefs.getInt(getString(R.string.FLAG_CONVERSACION_ID), 0);
        if ((!tipoConversacionAbierta.equals("individual") || mensaje.getIdUsuarioOrigen() == 0 || idDestinoConversacionAbierta != mensaje.getIdUsuarioOrigen()) &&
                (!tipoConversacionAbierta.equals("grupo") || mensaje.getIdGrupo() == 0 || idDestinoConversacionAbierta != mensaje.getIdGrupo())) {

            int i;
            String textoNotificacion = "";
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent resultIntent;
            TaskStackBuilder stackBuilder;
            PendingIntent resultPendingIntent;

            db.openDatabase();
            int miId = prefs.getInt(getString(R.string.OPCION_ID_USUARIO), 0);
            // When there are no unread messages nothing is posted, and the database is still
            // closed at the end.
            List<Mensaje> mensajesSinLeer = db.obtenerMensajesNoLeidos(miId);

            boolean variosUsuarios = false;
            boolean apareceGrupo = false;

            if (mensajesSinLeer.size() > 0) {
                // One pass over the unread list. variosUsuarios becomes true if any sender differs
                // from the first. apareceGrupo becomes true if any message belongs to a group.
                // idGrupo stays non-zero only if every message is in the first one's group. Groups
                // [3,3,3] keep idGrupo 3; [3,0] gives idGrupo 0 with apareceGrupo true; senders 5
                // and 6 with no groups set variosUsuarios.
                int idUserOrigen = mensajesSinLeer.get(0).getIdUsuarioOrigen();
                int idGrupo = mensajesSinLeer.get(0).getIdGrupo();
                if (idGrupo != 0) {
                    apareceGrupo = true;
                }

                for (i = 1; i < mensajesSinLeer.size(); i++) {
                    if (idUserOrigen != mensajesSinLeer.get(i).getIdUsuarioOrigen()) {
                        variosUsuarios = true;
                    }
                    if (!apareceGrupo && mensajesSinLeer.get(i).getIdGrupo() != 0) {
                        apareceGrupo = true;
                    }
                    if (idGrupo != 0 && idGrupo != mensajesSinLeer.get(i).getIdGrupo()) {
                        idGrupo = 0;
                    }
                }

                // setDefaults(0) turns off the system's default sound, vibration and light; those
                // are added only under the condition further down.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                        .setDefaults(0)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setSmallIcon(R.drawable.ic_notificacion)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis());

                // All unread messages in one group: the group name becomes the title, each line
                // reads "sender: text", and a tap opens that conversation. If getGrupo returns
                // null, the notification is posted with no title, no tap target and empty text.
                if (idGrupo != 0) {
                    Grupo grupo = mensajesSinLeer.get(0).getGrupo(db);
                    if (grupo != null) {
                        mBuilder.setContentTitle(grupo.getNombre());

                        // The list is walked from the last index to the first, so lines appear in
                        // reverse of the order obtenerMensajesNoLeidos returns. No newline follows
                        // the index-0 line.
                        for (i = mensajesSinLeer.size() - 1; i >= 0; i--) {
                            Mensaje mensajeAux = mensajesSinLeer.get(i);
                            textoNotificacion += mensajeAux.getOrigen(db).getNombre() + ": " + mensajeAux.getTexto();
                            if (i > 0) {
                                textoNotificacion += "\n";
                            }
                        }

                        resultIntent = new Intent(this, ActConversacionRec.class);
                        resultIntent.putExtra("id_usuario", mensaje.getIdUsuarioOrigen());
                        resultIntent.putExtra("id_grupo", mensaje.getIdGrupo());

                        stackBuilder = TaskStackBuilder.create(this);
                        stackBuilder.addParentStack(ActConversacionRec.class);
                        stackBuilder.addNextIntent(resultIntent);
                        resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

                        mBuilder.setContentIntent(resultPendingIntent);

                        // Poner foto del grupo en la notificacion
                        String rutaFoto = getFilesDir().getPath() + getString(R.string.RUTA_IMG_GRUPOS) + getString(R.string.RUTA_PREFIJO_IMAGEN_GRUPO) + grupo.getId() + ".png";
                        File ficheroImagen = new File(rutaFoto);
                        if (ficheroImagen.exists()) {
                            mBuilder.setLargeIcon(getLargeBipmapNotification(rutaFoto));
                        }
                    }
                } else {
                    // Several senders, or direct and group messages mixed: a generic title,
                    // sender-prefixed lines, and a tap that opens the conversation list rather
                    // than one chat.
                    if (variosUsuarios || apareceGrupo) {
                        mBuilder.setContentTitle("Query Messenger");
                        for (i = mensajesSinLeer.size() - 1; i >= 0; i--) {
                            Mensaje mensajeAux = mensajesSinLeer.get(i);
                            textoNotificacion += mensajeAux.getOrigen(db).getNombre() + ": " + mensajeAux.getTexto();
                            if (i > 0) {
                                textoNotificacion += "\n";
                            }
                        }

                        resultIntent = new Intent(this, ActConversacionesRec.class);

                        stackBuilder = TaskStackBuilder.create(this);
                        stackBuilder.addParentStack(ActConversacionesRec.class);
                        stackBuilder.addNextIntent(resultIntent);
                        resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

                        mBuilder.setContentIntent(resultPendingIntent);
                    } else {
                        // One sender and no group: the sender's name is the title and lines carry
                        // only the texts.
                        mBuilder.setContentTitle(mensaje.getOrigen(db).getNombre());
                        for (i = mensajesSinLeer.size() - 1; i >= 0; i--) {
                            Mensaje mensajeAux = mensajesSinLeer.get(i);
                            textoNotificacion += mensajeAux.getTexto();
                            if (i > 0) {
                                textoNotificacion += "\n";
                            }
                        }

                        resultIntent = new Intent(this, ActConversacionRec.class);
                        resultIntent.putExtra("id_usuario", mensaje.getIdUsuarioOrigen());
                        resultIntent.putExtra("id_grupo", mensaje.getIdGrupo());

                        stackBuilder = TaskStackBuilder.create(this);
                        stackBuilder.addParentStack(ActConversacionRec.class);
                        stackBuilder.addNextIntent(resultIntent);
                        resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

                        mBuilder.setContentIntent(resultPendingIntent);

                        // Poner foto del usuario en la notificacion
                        String rutaFoto = getFilesDir().getPath() + getString(R.string.RUTA_IMG_PERFILES) + getString(R.string.RUTA_PREFIJO_IMAGEN_USUARIO) + mensaje.getOrigen(db).getId() + ".png";
                        File ficheroImagen = new File(rutaFoto);
                        if (ficheroImagen.exists()) {
                            mBuilder.setLargeIcon(getLargeBipmapNotification(rutaFoto));
                        }
                    }
                }

                mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(textoNotificacion))
                        .setContentText(textoNotificacion);

                // Sound, light and vibration are added only when the open-screen flag is not "app"
                // and the sound flag is true; the flag is true by default if it was never set. An
                // empty sound preference selects the system's default notification sound; any
                // other value is parsed as a URI. The light blinks blue 1000 ms on and 3000 ms
                // off.
                if ((tipoConversacionAbierta.isEmpty() || !tipoConversacionAbierta.equals("app")) && prefs.getBoolean(getString(R.string.FLAG_NOTIFICACION_SONIDO), true)) {
                    String uri = prefs.getString(getString(R.string.PREF_SONIDO_NOTIFICACION), "");
                    mBuilder.setSound(uri != null && uri.equals("") ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(uri));
                    mBuilder.setLights(Color.BLUE, 1000, 3000);
                    mBuilder.setVibrate(new long[]{200, 200, 200, 200});
                }

                // Poner en los flags quien me envia mensaje
                SharedPreferences.Editor editor = prefs.edit();
                // Records which conversation this notification points at: the group id for a group
                // message, otherwise the sender's user id.
                editor.putString(getString(R.string.FLAG_NOTIFICACION_TIPO), (mensaje.getIdGrupo() == 0 ? "individual" : "grupo"));
                editor.putInt(getString(R.string.FLAG_NOTIFICACION_ID), (mensaje.getIdGrupo() == 0 ? mensaje.getIdUsuarioOrigen() : mensaje.getIdGrupo()));
                editor.apply();

                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }

            db.closeDatabase();
        }
    }

    /**
     * Decodes in two passes: first only the bounds to read the photo size, then the image with
     * inSampleSize set to the smaller whole-number ratio of photo to target. A 512x384 photo with
     * a 64x64 target gives min(8, 6) = 6. A photo smaller than the target gives 0, which
     * BitmapFactory treats as 1.
     */
    private Bitmap getLargeBipmapNotification(String ruta) {
        // Icon size in pixels from the system resources; the cast drops any fraction.
        int targetW = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
        int targetH = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(ruta, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        return BitmapFactory.decodeFile(ruta, bmOptions);
    }

    /**
     * Asks the server for one user and stores the user locally, trying up to three POST requests
     * until the result is 1. success 1 parses the fields and inserts the user only when ACTIVO is
     * non-zero. success 2 counts as done without inserting. Any other value, or a parse exception,
     * gives 0. A null response (no connection) gives -1. After three failures the last code is
     * returned. The method opens no database itself.
     */
    private int obtenerUsuarioEmpresa(int id) {
        final int MAXINTENTOS = 3;

        int resultado, success, activo;
        String url;
        ContentValues params;
        JsonObject objJson, usuarioJSON;
        HTTPConnectionGSON conG = new HTTPConnectionGSON();
        int contIntentos = 0;

        url = getString(R.string.RUTA_SERVIDOR) + getString(R.string.RUTA_SERVER_OBTENER_USUARIO_EMPRESA);

        // Parametros para enviar al servidor
        params = new ContentValues();
        // Company code and user credentials come from preferences, each sent as an empty string
        // when unset.
        params.put("cod_empresa", prefs.getString(getString(R.string.OPCION_COD_EMPRESA), ""));
        params.put("cod_programa", getString(R.string.CODIGO_PROGRAMA));
        params.put("cod_usuario", prefs.getString("opc_codigo_usuario", ""));
        params.put("clave_usuario", prefs.getString("opc_clave_usuario", ""));
        params.put("id_usuario_requested", Integer.toString(id));

        do {
            objJson = conG.makeHttpRequest(url, "POST", params, 10000, "123", "123");
            contIntentos++;

            if (objJson != null) {
                try {
                    success = objJson.get("success").getAsInt();

                    if (success == 1) {
                        usuarioJSON = objJson.get("usuario").getAsJsonObject();
                        String codigo = usuarioJSON.get("CODIGO").getAsString();
                        String nombre = usuarioJSON.get("NOMBRE").getAsString();
                        activo = usuarioJSON.get("ACTIVO").getAsInt();
                        boolean disponible = usuarioJSON.get("DISPONIBLE").getAsInt() == 1;
                        String foto = usuarioJSON.get("FOTO").getAsString();

                        if (activo != 0) {
                            db.insertarUsuarioEmpresa(id, codigo, nombre, disponible, foto);
                        }
                        resultado = 1;
                    } else if (success == 2) {
                        resultado = 1;
                    } else // Error
                    {
                        resultado = 0;
                    }
                } catch (Exception e) {
                    resultado = 0;
                    e.printStackTrace();
                }
            } else // No hay conexión con el servidor
            {
                resultado = -1;
            }
        } while (resultado != 1 && contIntentos < MAXINTENTOS);

        return resultado;
    }

    /**
     * Runs on the Timer's background thread and turns the notification sound back on through the
     * outer service's preferences, ending the quiet window started in onMessageReceived.
     */
    private class UpdateNotificationSound extends TimerTask {
        @Override
        public void run() {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getString(R.string.FLAG_NOTIFICACION_SONIDO), true);
            editor.apply();
        }
    }
}

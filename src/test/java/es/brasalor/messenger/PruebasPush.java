/*
 * Robolectric tests for the push listener: new and edited messages, delivery states, group events,
 * user changes and the notification sound chosen in the settings. push packs key/value pairs into
 * the intent extras, starts GcmMessageListener and waits until it stops itself. Effects are then
 * read from the local store, the fake server's delivery states and the notification with id 2500.
 * The sound rules depend on whether the app is in front, on the FLAG_NOTIFICACION_SONIDO
 * preference and on the sound preference, so the tests set these in order.
 */
package es.brasalor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;

import es.brasalor.messenger.activities.ActConversacionRec;
import es.brasalor.messenger.activities.ActOpciones;
import es.brasalor.messenger.clases.Usuario;
import es.brasalor.messenger.database.DatabaseManager;
import es.brasalor.messenger.servicio.gcm.GcmMessageListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import servidor.ServidorEmpresa;

/** Push handling and the notification sound chosen in the settings. */
public class PruebasPush extends Entorno {

    /** Hands the push data to the listener service as the push service would, and waits for it. */
    private void push(String... claves) {
        Bundle datos = new Bundle();
        // Arguments must come as key, value pairs; an odd count would index past the end of the
        // array.
        for (int i = 0; i < claves.length; i += 2) datos.putString(claves[i], claves[i + 1]);
        Intent intent = new Intent(app, GcmMessageListener.class).putExtras(datos);
        ServiceController<GcmMessageListener> servicio = Robolectric.buildService(GcmMessageListener.class, intent).create();
        // The service's work counts as finished only once it has called stopSelf, which the wait
        // detects.
        servicio.startCommand(0, 1);
        esperar(() -> shadowOf(servicio.get()).isStoppedBySelf());
    }

    /** A message that Luis sent to Ana through the server, which then pushes it to her. */
    private void mensajeDeLuis(int id, String texto) {
        // The server needs its own copy of the message, with user 1 as its only destination,
        // because the listener reports the delivery state back to it.
        ServidorEmpresa.Mensaje m = new ServidorEmpresa.Mensaje();
        m.id = id;
        m.origen = 2;
        m.fecha = "20261215120000";
        m.texto = texto;
        ServidorEmpresa.Destino d = new ServidorEmpresa.Destino();
        d.usuario = 1;
        m.destinos.add(d);
        servidor.mensajes.add(m);
        push("tipo", "mensaje_nuevo", "id_mensaje", "" + id, "id_usuario_origen", "2", "texto", texto,
                "fecha", m.fecha, "ids_usuarios_destino", "[1]");
    }

    private Notification notificacion() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(2500);
    }

    /**
     * Cancelling every notification lets the next notificacion() see only one raised after this
     * point.
     */
    private void sinNotificacion() {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    @Test
    public void mensajeNuevoSeGuardaNotificaYConfirmaLaEntrega() {
        entrar("ana", "ana123");
        lista.pause().stop();
        // With the chat with Luis open, his message is stored but not notified.
        ActivityController<ActConversacionRec> chat = pantalla(ActConversacionRec.class,
                new Intent(app, ActConversacionRec.class).putExtra("id_usuario", 2)).setup();
        // With the chat with user 2 in front, the message is stored and no notification is raised,
        // yet the server's delivery state still becomes 2.
        mensajeDeLuis(20, "¿Vienes?");
        assertNull(notificacion());
        db.openDatabase();
        assertEquals("¿Vienes?", db.obtenerMensaje(20, 2).getTexto());
        esperar(() -> servidor.mensaje(20).destinos.get(0).estado == 2);
        chat.pause().stop();
        // The quiet interval after that push has passed.
        prefs.edit().putBoolean(app.getString(R.string.FLAG_NOTIFICACION_SONIDO), true).commit();

        // Away from the app: notified with the default sound, delivery confirmed (state 1).
        mensajeDeLuis(21, "Te espero");
        Notification n = notificacion();
        // Ana has unread messages from Marta too, so they are listed with each sender.
        assertTrue(shadowOf(n).getBigText().toString().contains("Luis Pérez: Te espero"));
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
        // Away from the app, the delivery state reported is 1 rather than the 2 seen with the chat
        // open.
        assertEquals(1, servidor.mensaje(21).destinos.get(0).estado);

        // A second push right after the first one is notified without sound.
        sinNotificacion();
        mensajeDeLuis(22, "Llámame");
        // The flag was not set again after the previous push, so this one is notified with no
        // sound but still shows its text.
        assertNull(notificacion().sound);
        assertTrue(shadowOf(notificacion()).getBigText().toString().contains("Llámame"));

        // In the app's own screens the notification is silent too.
        sinNotificacion();
        // The flag is set again, so the silence that follows comes from the list being in front,
        // not from the quiet interval.
        prefs.edit().putBoolean(app.getString(R.string.FLAG_NOTIFICACION_SONIDO), true).commit();
        lista.start().resume();
        mensajeDeLuis(23, "¿Hola?");
        assertNull(notificacion().sound);

        // The same message pushed again, edited, replaces the stored one; Marta's group message
        // with the same id keeps its destination.
        push("tipo", "mensaje_nuevo", "id_mensaje", "4", "id_usuario_origen", "2", "texto", "Voy", "fecha", "20261215130000");
        push("tipo", "mensaje_nuevo", "id_mensaje", "4", "id_usuario_origen", "2", "texto", "Voy ya", "fecha", "20261215130500");
        assertEquals("Voy ya", db.obtenerMensaje(4, 2).getTexto());
        assertEquals(1, db.obtenerMensajeDestinos(4, 3).size());
    }

    @Test
    public void estadoDeUnMensajeEnviado() throws Exception {
        entrar("ana", "ana123");
        lista.pause().stop();
        // A mensaje_actualizar push changes only the destination state of message 3 sent by user 1
        // to user 2.
        push("tipo", "mensaje_actualizar", "id_mensaje", "3", "id_usuario_origen", "1", "id_usuario_destino", "2", "estado", "1");
        db.openDatabase();
        assertEquals(1, db.obtenerMensajeDestinos(3, 1).get(0).getEstado());

        // Ana's own message, pushed back to her when the app's process had ended, is kept once.
        estatico(DatabaseManager.class, "instance", null);
        // The static instance was cleared just before, as when the process has ended. The message,
        // already stored as sent by user 1, must not be added again.
        push("tipo", "mensaje_nuevo", "id_mensaje", "3", "id_usuario_origen", "1", "texto", "Hola Luis", "ids_usuarios_destino", "[2]");
        // The field is taken again from getInstance, since the old object is no longer the static
        // instance.
        db = DatabaseManager.getInstance();
        db.openDatabase();
        assertEquals(1, db.obtenerMensajes("individual", 1, 2).stream().filter(m -> m.getId() == 3).count());
    }

    private static List<String> nombres(List<Usuario> usuarios) {
        List<String> nombres = new ArrayList<>();
        for (Usuario u : usuarios) nombres.add(u.getNombre());
        return nombres;
    }

    @Test
    public void gruposNuevoActualizadoMiembrosYAbandono() {
        entrar("ana", "ana123");
        lista.pause().stop();
        // Group 7 is created by user 3 with members 1 and 2. Its name, members and creation text
        // are stored, its image is saved under the files directory as grupos/grupo_7.png, and a
        // notification is raised.
        push("tipo", "grupo_nuevo", "titulo", "Ventas", "id_grupo", "7", "id_mensaje", "30", "id_usuario_origen", "3",
                "usuarios", "[1, 2]", "imagen", "fotos/oficina.png");
        db.openDatabase();
        assertEquals("Ventas", db.obtenerGrupo(7).getNombre());
        assertTrue(nombres(db.obtenerUsuariosGrupo(7)).containsAll(java.util.Arrays.asList("Luis Pérez", "Marta Ruiz")));
        assertEquals("Marta Ruiz ha creado este grupo", db.obtenerMensaje(30, 3).getTexto());
        assertTrue(new File(app.getFilesDir(), "grupos/grupo_7.png").exists());
        assertNotNull(notificacion());

        push("tipo", "grupo_actualizar", "titulo", "Ventas Sur", "id_grupo", "7", "id_mensaje", "31", "id_usuario", "3");
        assertEquals("Ventas Sur", db.obtenerGrupo(7).getNombre());
        assertEquals("Marta Ruiz ha cambiado el nombre del grupo", db.obtenerMensaje(31, 3).getTexto());

        // Group 1 gains user 2, going from two members to three; the abandono push then takes user
        // 3 out again.
        push("tipo", "grupo_nuevos_usuarios", "id_grupo", "1", "id_usuario_origen", "3", "usuarios_nuevos", "[2]");
        assertEquals(3, db.obtenerUsuariosGrupo(1).size());

        push("tipo", "grupo_abandono", "id_grupo", "1", "id_usuario", "3", "id_mensaje", "32");
        assertEquals(2, db.obtenerUsuariosGrupo(1).size());
        assertEquals("Marta Ruiz ha abandonado", db.obtenerMensaje(32, 3).getTexto());

        // Changes by a user who is not stored here are handled to the end too.
        push("tipo", "grupo_actualizar", "titulo", "Ventas Norte", "id_grupo", "7", "id_mensaje", "33", "id_usuario", "9");
        // User 9 is not stored here, yet the rename is still applied, and the abandono by that
        // user leaves group 1's two members as they were.
        assertEquals("Ventas Norte", db.obtenerGrupo(7).getNombre());
        push("tipo", "grupo_abandono", "id_grupo", "1", "id_usuario", "9", "id_mensaje", "34");
        assertEquals(2, db.obtenerUsuariosGrupo(1).size());
    }

    @Test
    public void usuarioModificado() {
        entrar("ana", "ana123");
        lista.pause().stop();
        push("tipo", "usuario_modificar", "id_usuario", "2", "cod_usuario", "luis", "nombre_usuario", "Luis P. Gil",
                "disponible", "0", "foto", "fotos/marta.png");
        // The usuario_modificar push replaces the name, turns disponible "0" into not available
        // and saves the photo as perfiles/usuario_2.png.
        db.openDatabase();
        Usuario luis = db.obtenerUsuarioEmpresa(2);
        assertEquals("Luis P. Gil", luis.getNombre());
        assertTrue(!luis.isDisponible());
        assertTrue(new File(app.getFilesDir(), "perfiles/usuario_2.png").exists());
    }

    @Test
    public void sonidoElegidoEnOpciones() {
        shadowOf(entrar("ana", "ana123")).clickMenuItem(R.id.action_opciones);
        ActOpciones opciones = abrir(ActOpciones.class, siguiente(ActOpciones.class));
        PreferenceFragment fragmento = (PreferenceFragment) opciones.getFragmentManager().findFragmentById(R.id.contenedorOpciones);
        RingtonePreference sonido = (RingtonePreference) fragmento.findPreference(app.getString(R.string.PREF_SONIDO_NOTIFICACION));
        // Clicking the preference starts the ringtone picker; its result is delivered by hand with
        // a chosen URI, which must be stored as the preference's string value.
        sonido.performClick(fragmento.getPreferenceScreen());
        Intent selector = shadowOf(app).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, selector.getAction());
        Uri elegido = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(opciones).receiveResult(selector, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, elegido));
        assertEquals(elegido.toString(), prefs.getString(app.getString(R.string.PREF_SONIDO_NOTIFICACION), ""));

        // Home finishes the settings screen, and pausing the list puts the app in the background,
        // so the next push is notified with the chosen sound instead of the default.
        shadowOf(opciones).clickMenuItem(android.R.id.home);
        assertTrue(opciones.isFinishing());
        lista.pause().stop();
        mensajeDeLuis(40, "Suena");
        assertEquals(elegido, notificacion().sound);
    }
}

/*
 * Robolectric tests for the conversation list screen: row order and the unread look, reloads after
 * a push, the long-press options dialog, the empty notice and starting a new conversation. Each
 * test logs in with entrar and reads rows through filas. It uses esperar to poll until a loader,
 * dialog or toast has caught up. Data is written straight to the local store between openDatabase
 * and closeDatabase, and the screen is then made to reload. Tests that reach the server also check
 * the fake server's state (servidor), so both sides are seen to agree.
 */
package es.brasalor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import es.brasalor.messenger.activities.ActConversacionRec;
import es.brasalor.messenger.activities.ActConversacionesRec;
import es.brasalor.messenger.adaptadores.AdaptadorConversacion;
import es.brasalor.messenger.adaptadores.AdaptadorConversacionRec;
import es.brasalor.messenger.clases.Conversacion;
import es.brasalor.messenger.clases.MensajeDestino;
import es.brasalor.messenger.clases.Usuario;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Conversation list, conversation options, new conversation. */
public class PruebasConversaciones extends Entorno {

    /**
     * Checks that rows run newest first and that an unread last message is highlighted. It also
     * checks that a reused row drops the highlight, that leaving a read conversation clears it,
     * and that a push broadcast reloads the list, including broadcast lists.
     */
    @Test
    public void listaConUltimoMensajeNoLeidoYRecargaConUnPush() {
        ActConversacionesRec actividad = entrar("ana", "ana123");
        RecyclerView lista = actividad.findViewById(R.id.lstConversaciones);
        List<View> filas = filas(lista, 2);
        AdaptadorConversacionRec adaptador = (AdaptadorConversacionRec) lista.getAdapter();
        // Newest first: the group's unread message from Marta, then Ana's own message to Luis.
        assertEquals("Oficina", texto(filas.get(0), R.id.tvConversacionUsuario));
        assertEquals("» Reunión a las 10", texto(filas.get(0), R.id.tvConversacionMensaje));
        assertTrue(resaltada(filas.get(0)));
        assertEquals("Luis Pérez", texto(filas.get(1), R.id.tvConversacionUsuario));
        assertEquals("« Hola Luis, ¿qué tal?", texto(filas.get(1), R.id.tvConversacionMensaje));
        assertFalse(resaltada(filas.get(1)));
        assertEquals(View.INVISIBLE, actividad.findViewById(R.id.tvSinConversaciones).getVisibility());
        // The ListView twin of the adapter: a row that showed the unread group, reused for Luis.
        db.openDatabase();
        // The true flag and user 1's conversations build the ListView adapter. Position 0 is the
        // unread group, so its row is highlighted; passing that same view back as convertView for
        // position 1 would fail if the adapter left its colour or bold in place.
        AdaptadorConversacion gemelo = new AdaptadorConversacion(actividad, db, db.obtenerConversaciones(1), true);
        View reusada = gemelo.getView(0, null, new ListView(actividad));
        assertTrue(resaltada(reusada));
        assertFalse(resaltada(gemelo.getView(1, reusada, new ListView(actividad))));
        db.closeDatabase();

        // Reading the group and coming back: the rows are reused, and none keeps the unread look.
        filas.get(0).performClick();
        // Pausing and stopping the list before the chat is built mirrors one screen covering
        // another; the chat is then shown and left, so the list's restart reloads it.
        this.lista.pause().stop();
        pantalla(ActConversacionRec.class, siguiente(ActConversacionRec.class)).setup().pause().stop();
        // The item object in slot 0 is kept only to detect a reload: once a different Conversacion
        // sits there, the loader has delivered fresh data and the rows can be checked again.
        Conversacion antes = adaptador.getItem(0);
        this.lista.restart().resume();
        esperar(() -> adaptador.getItem(0) != antes);
        for (View fila : filas(lista, 2)) assertFalse(resaltada(fila));

        // A push stored a message from Marta and told the list; a broadcast list without messages
        // goes last, and one with messages goes by its latest.
        db.openDatabase();
        // These become broadcast lists 1 and 2, as the ids asserted at the end show; list 1 never
        // gets a message and list 2 gets two.
        db.insertarDifusion("Equipo", Collections.singletonList(db.obtenerUsuarioEmpresa(2)));
        db.insertarDifusion("Turno", Collections.singletonList(db.obtenerUsuarioEmpresa(3)));
        Calendar anteayer = Calendar.getInstance();
        // The earlier day keeps the current clock time and the later one is set to noon, so
        // message 61 is the newer of the two at whatever hour the test runs; the text shown for
        // list 2 must therefore be message 61's.
        anteayer.set(2026, Calendar.DECEMBER, 13);
        Calendar ayer = (Calendar) anteayer.clone();
        ayer.set(2026, Calendar.DECEMBER, 14, 12, 0);
        db.insertarMensaje(61, 0, 2, ayer, "Turno de mañana", 1, "", "", false,
                Collections.singletonList(new MensajeDestino(61, 1, 3, 1)));
        db.insertarMensaje(60, 0, 2, anteayer, "Turno de noche", 1, "", "", false,
                Collections.singletonList(new MensajeDestino(60, 1, 3, 1)));
        db.insertarMensaje(50, 0, 0, Calendar.getInstance(), "¿Comemos?", 3, "", "", false,
                Collections.singletonList(new MensajeDestino(50, 3, 1, 1)));
        db.closeDatabase();
        // This local broadcast uses the action the list listens for, which stands in for what the
        // push service does; without it the rows would not change.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(app.getString(R.string.INTENT_GCM_MENSAJE)));
        filas = filas(lista, 5);
        assertEquals("Marta Ruiz", texto(filas.get(0), R.id.tvConversacionUsuario));
        assertEquals("» ¿Comemos?", texto(filas.get(0), R.id.tvConversacionMensaje));
        assertTrue(resaltada(filas.get(0)));
        assertEquals("« Turno de mañana", texto(filas.get(1), R.id.tvConversacionMensaje));
        // Expected order: user 3's new message (now), list 2 (its newest message), group 1, the
        // conversation with user 2, and list 1 last because it has no message.
        assertEquals(Arrays.asList(3, 2, 1, 2, 1), Arrays.asList(adaptador.getItem(0).getIdUsuario(),
                adaptador.getItem(1).getIdDifusion(), adaptador.getItem(2).getIdGrupo(),
                adaptador.getItem(3).getIdUsuario(), adaptador.getItem(4).getIdDifusion()));
    }

    /** The unread look: light-blue row and bold last message. */
    private boolean resaltada(View fila) {
        // A background that is not a ColorDrawable counts as not highlighted. The assertEquals
        // then fails if only one of the two cues is present, for example a reused row whose colour
        // was reset but which stayed bold.
        boolean azul = fila.getBackground() instanceof ColorDrawable && ((ColorDrawable) fila.getBackground()).getColor()
                == ContextCompat.getColor(app, R.color.extra_light_blue);
        boolean negrita = ((TextView) fila.findViewById(R.id.tvConversacionMensaje)).getTypeface().getStyle() == Typeface.BOLD;
        assertEquals(azul, negrita);
        return azul;
    }

    /**
     * The user pedro has no conversations, so the list must have zero rows and the notice that is
     * hidden in the other tests must be visible.
     */
    @Test
    public void sinConversacionesMuestraElAviso() {
        ActConversacionesRec actividad = entrar("pedro", "pedro123");
        filas(actividad.findViewById(R.id.lstConversaciones), 0);
        assertEquals(View.VISIBLE, actividad.findViewById(R.id.tvSinConversaciones).getVisibility());
    }

    /**
     * Long press on a row, pick an option of its dialog and answer yes to the question; then wait
     * for the list to reload without that row.
     */
    private void opcion(ActConversacionesRec actividad, int n, int fila, int opcion) {
        RecyclerView lista = actividad.findViewById(R.id.lstConversaciones);
        // The dialog open before the long press is kept so that esperar can tell when a new one
        // has appeared; otherwise a stale dialog from an earlier call would be used.
        AlertDialog anterior = ShadowAlertDialog.getLatestAlertDialog();
        filas(lista, n).get(fila).performLongClick();
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != anterior);
        AlertDialog opciones = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(opciones).clickOnItem(opcion);
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != opciones);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // n is the row count before the action, so the wait only ends once exactly one row has
        // gone.
        esperar(() -> lista.getAdapter().getItemCount() == n - 1);
    }

    /**
     * Option 1 on the group row leaves the group. It must succeed on the server (user 1 is no
     * longer a member) before the local group is removed and the success toast shows.
     */
    @Test
    public void abandonarGrupoEnElServidorYLuegoAqui() {
        opcion(entrar("ana", "ana123"), 2, 0, 1);
        assertEquals(app.getString(R.string.toast_abandonar_grupo_ok), ShadowToast.getTextOfLatestToast());
        assertFalse(servidor.grupo(1).miembros.contains(1));
        db.openDatabase();
        assertNull(db.obtenerGrupo(1));
    }

    @Test
    public void eliminarDifusionYConversacion() {
        // The controller is built before logging in but set up only after the inserts, so the
        // first load already sees the new broadcast list and message.
        ActivityController<ActConversacionesRec> antes = pantalla(ActConversacionesRec.class, null);
        entrar("ana", "ana123");
        db.openDatabase();
        db.insertarDifusion("Equipo", Arrays.asList(db.obtenerUsuarioEmpresa(2), db.obtenerUsuarioEmpresa(3)));
        // Marta's group message that shares its id with Luis's message to Ana.
        db.insertarMensaje(2, 1, 0, Calendar.getInstance(), "Hola a todos", 3, "", "", false,
                Collections.singletonList(new MensajeDestino(2, 3, 1, 2)));
        ActConversacionesRec actividad = antes.setup().get();

        // With three rows, the broadcast list has no message and sorts last, at row 2; option 1
        // deletes it.
        opcion(actividad, 3, 2, 1);
        assertNull(db.obtenerDifusion(1));
        // Two rows are left, and row 1 is the conversation with user 2; option 0 deletes it.
        opcion(actividad, 2, 1, 0);
        assertTrue(db.obtenerMensajes("individual", 1, 2).isEmpty());
        // Message 2 from user 3 must survive, which shows that deleting the conversation removed
        // messages by id together with their sender, not by id alone.
        assertEquals("Hola a todos", db.obtenerMensaje(2, 3).getTexto());
    }

    @Test
    public void nuevaConversacionListaLosDemasYAbreElChat() {
        // The new-conversation list offers the three other users, and the first is user 2.
        // Clicking it must start the chat with id_usuario 2.
        ListView usuarios = nuevaConversacion(entrar("ana", "ana123"), 3);
        Usuario luis = (Usuario) usuarios.getAdapter().getItem(0);
        assertEquals("Luis Pérez", luis.getNombre());
        usuarios.performItemClick(usuarios.getAdapter().getView(0, null, usuarios), 0, 0);
        assertEquals(2, siguiente(ActConversacionRec.class).getIntExtra("id_usuario", 0));
    }
}

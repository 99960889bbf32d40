/*
 * Robolectric tests for the user selection screen in its three uses: creating a group, creating a
 * broadcast list, and changing the members of an existing one from its info screen. A menu item or
 * button starts the selection screen; seleccion builds it from that started intent and waits for
 * its users, and crear fills in the name dialog. Groups must reach the fake server (servidor) and
 * come back with its ids and info message. Broadcast lists stay in the local store only. The info
 * screen is reached by a long press on a conversation and learns of member changes through an
 * activity result.
 */
package es.brasalor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import es.brasalor.messenger.activities.ActConversacionesRec;
import es.brasalor.messenger.activities.ActInfoGrupo;
import es.brasalor.messenger.activities.ActSeleccionarUsuarios;
import es.brasalor.messenger.clases.Mensaje;
import es.brasalor.messenger.clases.Usuario;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import servidor.ServidorEmpresa;

/** Create a group or a broadcast list, add group members, edit a broadcast list, their info screen. */
public class PruebasGrupos extends Entorno {

    /** The selection screen as the list's menu or the info screen opened it, its users loaded. */
    private ActSeleccionarUsuarios seleccion(int usuarios) {
        // The screen is built from the intent that siguiente returns, so it runs with the extras
        // the caller chose. The wait covers the users loading after creation, and the usuarios
        // count is the number the caller expects to be offered.
        ActSeleccionarUsuarios actividad = abrir(ActSeleccionarUsuarios.class, siguiente(ActSeleccionarUsuarios.class));
        ListView lista = actividad.findViewById(R.id.lstUsuarios);
        esperar(() -> lista.getAdapter().getCount() == usuarios);
        return actividad;
    }

    private static List<String> nombres(List<Usuario> usuarios) {
        List<String> nombres = new ArrayList<>();
        for (Usuario u : usuarios) nombres.add(u.getNombre());
        return nombres;
    }

    /** Taps "create" and, when the name dialog opens, names the group or list. */
    private void crear(ActSeleccionarUsuarios actividad, String nombre) {
        // The dialog open beforehand is kept so the wait ends only when the name dialog is new.
        AlertDialog anterior = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(actividad).clickMenuItem(R.id.action_crear_grupo_usuarios);
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != anterior);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialogo).getView()).setText(nombre);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void crearGrupoEnElServidorYAqui() {
        ActConversacionesRec lista = entrar("ana", "ana123");
        shadowOf(lista).clickMenuItem(R.id.action_grupo);
        ActSeleccionarUsuarios actividad = seleccion(3);
        ListView usuarios = actividad.findViewById(R.id.lstUsuarios);
        // A row that showed Pedro, who is not available, reused for Luis looks like a new one.
        View nueva = usuarios.getAdapter().getView(0, null, usuarios);
        // A row first built for position 2 is passed as convertView for position 0. It must hide
        // the status label (GONE) and return the name colour to that of a freshly built row, or
        // the stale look would show.
        View fila = usuarios.getAdapter().getView(0, usuarios.getAdapter().getView(2, null, usuarios), usuarios);
        assertEquals(View.GONE, fila.findViewById(R.id.tvUsuarioSeleccionEstado).getVisibility());
        assertEquals(((TextView) nueva.findViewById(R.id.tvUsuarioSeleccionNombre)).getCurrentTextColor(),
                ((TextView) fila.findViewById(R.id.tvUsuarioSeleccionNombre)).getCurrentTextColor());

        // Nothing is checked yet, so "create" only shows the warning toast and the screen stays
        // open.
        shadowOf(actividad).clickMenuItem(R.id.action_crear_grupo_usuarios);
        assertEquals(app.getString(R.string.toast_aviso_seleccionar_contactos), ShadowToast.getTextOfLatestToast());

        // Positions 0 and 1 are the first two users offered; with the creator they make the three
        // members checked on the server.
        usuarios.setItemChecked(0, true);
        usuarios.setItemChecked(1, true);
        crear(actividad, "Proyecto");
        esperar(actividad::isFinishing);
        assertEquals(app.getString(R.string.info_grupo_creado_ok), ShadowToast.getTextOfLatestToast());

        // Group 2, because group 1 already exists. Its members list the creator first and then the
        // checked users in order.
        ServidorEmpresa.Grupo grupo = servidor.grupo(2);
        assertEquals("Proyecto", grupo.nombre);
        assertEquals(Arrays.asList(1, 2, 3), grupo.miembros);
        // The newest server message must be the info notice naming the creator. Its id is compared
        // below with the local "you created this group" message, so the local copy keeps the
        // server's id.
        ServidorEmpresa.Mensaje aviso = servidor.mensajes.get(servidor.mensajes.size() - 1);
        assertTrue(aviso.esInfo && aviso.texto.contains("creado por Ana"));

        db.openDatabase();
        assertEquals(Arrays.asList("Luis Pérez", "Marta Ruiz"), nombres(db.obtenerUsuariosGrupo(2)));
        List<Mensaje> mensajes = db.obtenerMensajes("grupo", 1, 2);
        assertEquals("Has creado este grupo", mensajes.get(0).getTexto());
        assertEquals(aviso.id, mensajes.get(0).getId());
    }

    @Test
    public void crearDifusionSoloAqui() {
        ActConversacionesRec lista = entrar("ana", "ana123");
        shadowOf(lista).clickMenuItem(R.id.action_difusion);
        ActSeleccionarUsuarios actividad = seleccion(3);
        ListView usuarios = actividad.findViewById(R.id.lstUsuarios);
        // Only position 1 is checked, so the list has a single member.
        usuarios.setItemChecked(1, true);
        crear(actividad, "Equipo");
        esperar(actividad::isFinishing);

        db.openDatabase();
        assertEquals("Equipo", db.obtenerDifusion(1).getNombre());
        assertEquals(Arrays.asList("Marta Ruiz"), nombres(db.obtenerUsuariosDifusion(1)));
        // The server still has only its one existing group, which shows the broadcast list was
        // stored locally and never sent.
        assertEquals(1, servidor.grupos.size());
    }

    /** Long press on a conversation and "information", which opens the info screen. */
    private ActInfoGrupo informacion(ActConversacionesRec lista, int n, int fila) {
        // The wait accepts any non-null dialog, so this helper assumes no dialog was shown earlier
        // in the test. Item 0 of the options is "information".
        filas(lista.findViewById(R.id.lstConversaciones), n).get(fila).performLongClick();
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return abrir(ActInfoGrupo.class, siguiente(ActInfoGrupo.class));
    }

    private static List<String> miembros(ActInfoGrupo info) {
        ListView lista = info.findViewById(R.id.lstMiembros);
        List<String> nombres = new ArrayList<>();
        // Names are read in adapter order, so the assertions also fix the order in which the info
        // screen lists members.
        for (int i = 0; i < lista.getAdapter().getCount(); i++) nombres.add(((Usuario) lista.getAdapter().getItem(i)).getNombre());
        return nombres;
    }

    @Test
    public void infoDeGrupoAnadirMiembro() {
        ActInfoGrupo info = informacion(entrar("ana", "ana123"), 2, 0);
        assertEquals("Oficina", ((TextView) info.findViewById(R.id.tvInfoNombre)).getText().toString());
        assertEquals(Arrays.asList("Ana García", "Marta Ruiz"), miembros(info));

        // Add Luis: only users not yet in the group are offered; the server takes him.
        info.findViewById(R.id.btnInfoMiembros).performClick();
        // peekNextStartedActivity leaves the intent queued, so seleccion can still take it after
        // its tipo_accion extra has been checked.
        Intent peticion = shadowOf(app).peekNextStartedActivity();
        assertEquals("grupo_insertar_usuario", peticion.getStringExtra("tipo_accion"));
        // Two users are offered, not three, because the other member is left out.
        ActSeleccionarUsuarios actividad = seleccion(2);
        ListView usuarios = actividad.findViewById(R.id.lstUsuarios);
        assertEquals("Luis Pérez", ((Usuario) usuarios.getAdapter().getItem(0)).getNombre());
        usuarios.setItemChecked(0, true);
        shadowOf(actividad).clickMenuItem(R.id.action_crear_grupo_usuarios);
        esperar(actividad::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(actividad).getResultCode());
        // The new member is appended after the existing ones on the server, giving 3, 1, 2.
        assertEquals(Arrays.asList(3, 1, 2), servidor.grupo(1).miembros);
    }

    @Test
    public void infoDeDifusionCambiarMiembros() {
        ActConversacionesRec lista = entrar("ana", "ana123");
        db.openDatabase();
        db.insertarDifusion("Equipo", Arrays.asList(db.obtenerUsuarioEmpresa(2), db.obtenerUsuarioEmpresa(3)));
        // The insert bypasses the screen, so loader 0 is told its content changed and reloads with
        // three rows, the broadcast list being row 2.
        lista.getSupportLoaderManager().getLoader(0).onContentChanged();
        ActInfoGrupo info = informacion(lista, 3, 2);
        assertEquals(Arrays.asList("Luis Pérez", "Marta Ruiz"), miembros(info));

        info.findViewById(R.id.btnInfoMiembros).performClick();
        Intent peticion = shadowOf(app).peekNextStartedActivity();
        ActSeleccionarUsuarios actividad = seleccion(3);
        ListView usuarios = actividad.findViewById(R.id.lstUsuarios);
        // The current members come checked.
        assertTrue(usuarios.isItemChecked(0) && usuarios.isItemChecked(1) && !usuarios.isItemChecked(2));
        // This swaps members: the first checked user is removed and the unchecked third one is
        // added, which makes the result the two names asserted below.
        usuarios.setItemChecked(0, false);
        usuarios.setItemChecked(2, true);
        shadowOf(actividad).clickMenuItem(R.id.action_crear_grupo_usuarios);
        assertEquals(Activity.RESULT_OK, shadowOf(actividad).getResultCode());

        // The selection screen's result is handed to the info screen by hand; the info screen then
        // reloads its member list from it.
        shadowOf(info).receiveResult(peticion, Activity.RESULT_OK, new Intent());
        assertEquals(Arrays.asList("Marta Ruiz", "Pedro Sanz"), miembros(info));
    }
}

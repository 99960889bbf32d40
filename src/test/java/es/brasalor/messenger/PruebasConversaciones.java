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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import es.brasalor.messenger.activities.ActConversacionRec;
import es.brasalor.messenger.activities.ActConversacionesRec;
import es.brasalor.messenger.activities.ActNuevaConversacion;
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

/** J4 conversation list, J5 conversation options, J6 new conversation. */
public class PruebasConversaciones extends Entorno {

    @Test
    public void listaConUltimoMensajeNoLeidoYRecargaConUnPush() {
        ActConversacionesRec actividad = entrar("ana", "ana123");
        RecyclerView lista = actividad.findViewById(R.id.lstConversaciones);
        List<View> filas = filas(lista, 2);
        // Newest first: the group's unread message from Marta, then Ana's own message to Luis.
        assertEquals("Oficina", texto(filas.get(0), R.id.tvConversacionUsuario));
        assertEquals("» Reunión a las 10", texto(filas.get(0), R.id.tvConversacionMensaje));
        assertEquals(Typeface.BOLD, ((android.widget.TextView) filas.get(0).findViewById(R.id.tvConversacionMensaje)).getTypeface().getStyle());
        assertEquals("Luis Pérez", texto(filas.get(1), R.id.tvConversacionUsuario));
        assertEquals("« Hola Luis, ¿qué tal?", texto(filas.get(1), R.id.tvConversacionMensaje));
        assertEquals(View.INVISIBLE, actividad.findViewById(R.id.tvSinConversaciones).getVisibility());

        // A push stored a message from Marta and told the list.
        db.openDatabase();
        db.insertarMensaje(50, 0, 0, Calendar.getInstance(), "¿Comemos?", 3, "", "", false,
                Collections.singletonList(new MensajeDestino(50, 3, 1, 1)));
        db.closeDatabase();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(app.getString(R.string.INTENT_GCM_MENSAJE)));
        filas = filas(lista, 3);
        assertEquals("Marta Ruiz", texto(filas.get(0), R.id.tvConversacionUsuario));
        assertEquals("» ¿Comemos?", texto(filas.get(0), R.id.tvConversacionMensaje));
    }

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
        AlertDialog anterior = ShadowAlertDialog.getLatestAlertDialog();
        filas(lista, n).get(fila).performLongClick();
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != anterior);
        AlertDialog opciones = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(opciones).clickOnItem(opcion);
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != opciones);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(() -> lista.getAdapter().getItemCount() == n - 1);
    }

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
        ActivityController<ActConversacionesRec> antes = pantalla(ActConversacionesRec.class, null);
        entrar("ana", "ana123");
        db.openDatabase();
        db.insertarDifusion("Equipo", Arrays.asList(db.obtenerUsuarioEmpresa(2), db.obtenerUsuarioEmpresa(3)));
        ActConversacionesRec actividad = antes.setup().get();

        opcion(actividad, 3, 2, 1);
        assertNull(db.obtenerDifusion(1));
        opcion(actividad, 2, 1, 0);
        assertTrue(db.obtenerMensajes("individual", 1, 2).isEmpty());
    }

    @Test
    public void nuevaConversacionListaLosDemasYAbreElChat() {
        ActConversacionesRec actividad = entrar("ana", "ana123");
        shadowOf(actividad).clickMenuItem(R.id.action_nuevo_mensaje);
        ActNuevaConversacion nueva = abrir(ActNuevaConversacion.class, siguiente(ActNuevaConversacion.class));
        ListView usuarios = nueva.findViewById(R.id.lstUsuarios);
        esperar(() -> usuarios.getAdapter().getCount() == 3);
        Usuario luis = (Usuario) usuarios.getAdapter().getItem(0);
        assertEquals("Luis Pérez", luis.getNombre());
        usuarios.performItemClick(usuarios.getAdapter().getView(0, null, usuarios), 0, 0);
        assertEquals(2, siguiente(ActConversacionRec.class).getIntExtra("id_usuario", 0));
    }
}

/*
 * Drives the chat screens after a login. The tests cover sending text and a file and having the
 * recipient read and download them, a send rejected for an unavailable destination, one cancelled
 * midway, sends to a group and to a broadcast list, and chats opened from another app's share
 * intent. Each test reaches a chat the way a user would, by tapping a row, and checks the result
 * both on screen and in servidor.mensajes, which holds what the server received. One test logs in
 * a second user on the same device after clearing the preferences.
 */
package es.brasalor.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import es.brasalor.messenger.activities.ActConversacionRec;
import es.brasalor.messenger.activities.ActConversacionesRec;
import es.brasalor.messenger.activities.ActNuevaConversacion;
import es.brasalor.messenger.activities.ActSeleccionarDestinoRec;
import es.brasalor.messenger.util.CalendarTools;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import servidor.ServidorEmpresa;

/** Chat and share into the app. */
public class PruebasChat extends Entorno {

    /** Taps a row of the conversation list and opens the chat it starts. */
    private ActConversacionRec chat(ActConversacionesRec lista, int n, int fila) {
        // n is the number of rows the list must show before row fila is tapped. The tap starts the
        // chat activity, which abrir then builds.
        filas(lista.findViewById(R.id.lstConversaciones), n).get(fila).performClick();
        return abrir(ActConversacionRec.class, siguiente(ActConversacionRec.class));
    }

    private static RecyclerView mensajes(ActConversacionRec chat) {
        return chat.findViewById(R.id.lstMensajes);
    }

    private static void escribirYEnviar(ActConversacionRec chat, String texto) {
        ((EditText) chat.findViewById(R.id.etMensaje)).setText(texto);
        chat.findViewById(R.id.btnEnviar).performClick();
    }

    private ServidorEmpresa.Mensaje ultimo() {
        // Throws IndexOutOfBoundsException when the server has received no messages.
        return servidor.mensajes.get(servidor.mensajes.size() - 1);
    }

    private File archivo(String nombre, String contenido) throws Exception {
        // The file goes in the cache directory so that a file Uri to it can be read back through
        // the content resolver.
        File f = new File(app.getCacheDir(), nombre);
        Files.write(f.toPath(), contenido.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void textoYArchivoDeAnaLleganALuisQueLosLee() throws Exception {
        ActConversacionRec chat = chat(entrar("ana", "ana123"), 2, 1);
        // Luis's unread message is read here and on the server.
        filas(mensajes(chat), 2);
        // Opening the chat must lead the server to store state 2 for the first destination of
        // message 2.
        esperar(() -> servidor.mensaje(2).destinos.get(0).estado == 2);

        escribirYEnviar(chat, "¿Comemos?");
        // Today's message comes after a day header.
        List<View> filas = filas(mensajes(chat), 4);
        // Four rows: the two earlier messages, a header with today's date (week day and year, no
        // time), and the new message.
        assertEquals(CalendarTools.calendarFechaACadena(Calendar.getInstance(), false, true, true),
                texto(filas.get(2), R.id.tvMensajeTexto));
        assertEquals("¿Comemos?", texto(filas.get(3), R.id.tvMensajeTexto));
        // The input box is emptied once the message is sent.
        assertEquals("", ((EditText) chat.findViewById(R.id.etMensaje)).getText().toString());
        // The server keeps the text Java-escaped; unescapeJava turns it back into the typed text.
        assertEquals("¿Comemos?", StringEscapeUtils.unescapeJava(ultimo().texto));
        assertEquals(2, ultimo().destinos.get(0).usuario);

        // An empty box sends nothing.
        int enviados = servidor.mensajes.size();
        chat.findViewById(R.id.btnEnviar).performClick();
        // One looper pass gives any send the chance to start before the server's count is
        // compared.
        esperar(() -> true);
        assertEquals(enviados, servidor.mensajes.size());

        // Attach a file: it is copied, then sent with its name.
        chat.findViewById(R.id.btnAdjuntar).performClick();
        // Attaching starts a picker for a result. The test answers as the picker would, with
        // RESULT_OK and a file Uri.
        Intent selector = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, selector.getAction());
        File informe = archivo("nómina-diciembre.txt", "cifras del mes");
        shadowOf(chat).receiveResult(selector, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(informe)));
        // The file becomes a fifth row, showing its name in the file field.
        filas = filas(mensajes(chat), 5);
        assertEquals("nómina-diciembre.txt", texto(filas.get(4), R.id.tvMensajeArchivo));
        ServidorEmpresa.Mensaje conArchivo = ultimo();
        assertEquals("nómina-diciembre.txt", conArchivo.nombreArchivo);

        // Luis's device: he logs in, his chat with Ana shows both as received and reads them.
        prefs.edit().clear().commit();
        // The second user's list has a single conversation, at row 0, and its chat holds the same
        // five rows.
        ActConversacionRec chatLuis = chat(entrar("luis", "luis123"), 1, 0);
        filas = filas(mensajes(chatLuis), 5);
        assertEquals(View.VISIBLE, filas.get(4).findViewById(R.id.tvMensajeArchivo).getVisibility());
        // conArchivo.id - 1 is the text message sent just before the file, so this assumes
        // consecutive ids. Both destinations must reach state 2 once the recipient opens the chat.
        esperar(() -> conArchivo.destinos.get(0).estado == 2 && servidor.mensaje(conArchivo.id - 1).destinos.get(0).estado == 2);

        // A tap on the file downloads it, tells the server and opens it.
        filas.get(4).performClick();
        // The file tap must end in an ACTION_VIEW activity and mark the destination as downloaded
        // on the server.
        Intent ver = siguienteAccion(Intent.ACTION_VIEW);
        assertTrue(conArchivo.destinos.get(0).descargado);
        assertEquals("text/plain", ver.getType());
        // The Uri in the view intent is read through the content resolver; its bytes must equal
        // the original file's.
        byte[] bajado = app.getContentResolver().openInputStream(ver.getData()).readAllBytes();
        assertArrayEquals(Files.readAllBytes(informe.toPath()), bajado);
    }

    /**
     * Like siguiente, but it checks the intent's action instead of its component.
     */
    private Intent siguienteAccion(String accion) {
        esperar(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(accion, intent.getAction());
        return intent;
    }

    @Test
    public void unDestinoNoDisponibleRechazaElMensaje() {
        ListView usuarios = nuevaConversacion(entrar("ana", "ana123"), 3);
        // Taps the third user. getView builds a row view, because performItemClick needs one.
        usuarios.performItemClick(usuarios.getAdapter().getView(2, null, usuarios), 2, 2);
        ActConversacionRec chat = abrir(ActConversacionRec.class, siguiente(ActConversacionRec.class));

        int enviados = servidor.mensajes.size();
        escribirYEnviar(chat, "¿Estás?");
        // The rejection shows up as this toast, while the text stays in the box and the server's
        // count does not grow.
        esperar(() -> "Error al enviar el mensaje".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("¿Estás?", ((EditText) chat.findViewById(R.id.etMensaje)).getText().toString());
        assertEquals(enviados, servidor.mensajes.size());
        // The chat shows no rows, because the rejected message was not kept.
        filas(mensajes(chat), 0);

        // Cancel in the sending dialog, pressed while the login check waits on a slow server (held
        // here), ends the send quietly.
        int avisos = ShadowToast.shownToastCount();
        // The click, the cancel and the wait for the dialog to close all happen inside this block,
        // so the cancel is pressed before the server can answer.
        synchronized (servidor) {
            chat.findViewById(R.id.btnEnviar).performClick();
            // The latest dialog is the progress dialog that the send opened.
            ProgressDialog envio = (ProgressDialog) ShadowDialog.getLatestDialog();
            envio.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            esperar(() -> !envio.isShowing());
        }
        // Waits for the cancelled task to end before the toasts are counted, so a late toast would
        // still be caught.
        tareasTerminadas();
        assertEquals(avisos, ShadowToast.shownToastCount());
        assertEquals("¿Estás?", ((EditText) chat.findViewById(R.id.etMensaje)).getText().toString());
    }

    @Test
    public void enGrupoYEnDifusion() {
        ActConversacionesRec lista = entrar("ana", "ana123");
        ActConversacionRec grupo = chat(lista, 2, 0);
        escribirYEnviar(grupo, "Hola a todos");
        filas(mensajes(grupo), 5);
        // The message is stored against group 1, with a single destination, user 3, the other
        // member.
        assertEquals(Integer.valueOf(1), ultimo().grupo);
        assertEquals(1, ultimo().destinos.size());
        assertEquals(3, ultimo().destinos.get(0).usuario);

        db.openDatabase();
        // A broadcast list with users 2 and 3 is inserted straight into the database.
        // onContentChanged on loader 0 makes the list reload, so it shows a third row.
        db.insertarDifusion("Equipo", Arrays.asList(db.obtenerUsuarioEmpresa(2), db.obtenerUsuarioEmpresa(3)));
        lista.getSupportLoaderManager().getLoader(0).onContentChanged();
        ActConversacionRec difusion = chat(lista, 3, 2);
        escribirYEnviar(difusion, "Aviso");
        // The broadcast chat holds exactly one row, the sent text.
        assertEquals("Aviso", texto(filas(mensajes(difusion), 1).get(0), R.id.tvMensajeTexto));
        assertEquals(null, ultimo().grupo);
        // A broadcast has no group and gets one destination per member, two here.
        assertEquals(2, ultimo().destinos.size());
    }

    /** What another app's share sheet starts, then a tap on the first destination, Luis. */
    private ActConversacionRec compartir(Intent envio) {
        entrar("ana", "ana123");
        // The picker is built from the share intent itself, as if another app had started it.
        ActSeleccionarDestinoRec destinos = pantalla(ActSeleccionarDestinoRec.class, envio).setup().get();
        List<View> filas = filas(destinos.findViewById(R.id.lstConversaciones), 3);
        assertEquals("Luis Pérez", texto(filas.get(0), R.id.tvConversacionUsuario));
        filas.get(0).performClick();
        ActConversacionRec chat = abrir(ActConversacionRec.class, siguiente(ActConversacionRec.class));
        // The extra id_usuario 2 identifies the chosen user to the chat.
        assertEquals(2, chat.getIntent().getIntExtra("id_usuario", 0));
        return chat;
    }

    @Test
    public void compartirTexto() {
        Intent envio = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Mira esto");
        ActConversacionRec chat = compartir(envio);
        // The shared text is put in the input box, not sent.
        assertEquals("Mira esto", ((EditText) chat.findViewById(R.id.etMensaje)).getText().toString());

        // The new-conversation list, started with the same share, hands the text on too.
        ActNuevaConversacion nueva = abrir(ActNuevaConversacion.class, new Intent(envio).setClass(app, ActNuevaConversacion.class));
        // The same share intent is redirected to ActNuevaConversacion with setClass; tapping the
        // first user must carry the text into the chat too.
        ListView usuarios = nueva.findViewById(R.id.lstUsuarios);
        esperar(() -> usuarios.getAdapter().getCount() == 3);
        usuarios.performItemClick(usuarios.getAdapter().getView(0, null, usuarios), 0, 0);
        chat = abrir(ActConversacionRec.class, siguiente(ActConversacionRec.class));
        assertEquals("Mira esto", ((EditText) chat.findViewById(R.id.etMensaje)).getText().toString());
    }

    @Test
    public void compartirArchivo() throws Exception {
        // A picture wider than 1080 px, which is scaled down before it is sent.
        File foto = new File(app.getCacheDir(), "plano.png");
        // A plain 1200 x 100 image, wide enough to be scaled down.
        ImageIO.write(new BufferedImage(1200, 100, BufferedImage.TYPE_INT_RGB), "png", foto);
        Intent envio = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(foto));
        ActConversacionRec chat = compartir(envio);
        // The file's name shows as the input box's hint.
        assertEquals("plano.png", ((EditText) chat.findViewById(R.id.etMensaje)).getHint().toString());

        // Where the sent-files folder can't be made, the scaled copy can't be written: nothing is sent.
        File carpeta = new File(Environment.getExternalStorageDirectory(), "BrasalorMessenger");
        // A plain file takes the folder's path, so the folder cannot be created. The assertion
        // checks that nothing was there before.
        assertTrue(carpeta.createNewFile());
        int enviados = servidor.mensajes.size();
        chat.findViewById(R.id.btnEnviar).performClick();
        esperar(() -> app.getString(R.string.toast_archivo_error).equals(ShadowToast.getTextOfLatestToast()));
        // Waits for the failed task to end before checking that the server's count is unchanged.
        tareasTerminadas();
        assertEquals(enviados, servidor.mensajes.size());

        // Once the plain file is gone the folder can be made, and the next send reaches user 2
        // with the file's name.
        assertTrue(carpeta.delete());
        chat.findViewById(R.id.btnEnviar).performClick();
        esperar(() -> "plano.png".equals(ultimo().nombreArchivo));
        assertEquals(2, ultimo().destinos.get(0).usuario);
    }
}

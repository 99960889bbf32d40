/*
 * Runs one conversation screen. In onCreate it reads the target (group, broadcast list or user)
 * from the launching intent, and each onResume reloads the stored messages, marks received ones as
 * read and sets the notification flag for this chat until onPause. Sending takes one of two paths.
 * A pending file is first copied by AsyncCargarFichero, whose result reaches ManejadorArchivo and
 * then enviarMensaje. Plain text goes straight to enviarMensaje. AsyncEnviarMensaje reports back
 * to handleMessage, which clears the input and reloads. Tapping a received file downloads it once
 * to external storage and opens it with an ACTION_VIEW intent, and local push broadcasts trigger a
 * reload while the screen is visible.
 */
package es.brasalor.messenger.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Toast;

import es.brasalor.messenger.R;
import es.brasalor.messenger.adaptadores.AdaptadorMensajeRec;
import es.brasalor.messenger.clases.Mensaje;
import es.brasalor.messenger.clases.MensajeDestino;
import es.brasalor.messenger.clases.Usuario;
import es.brasalor.messenger.database.DatabaseManager;
import es.brasalor.messenger.tareas.AsyncCargarFichero;
import es.brasalor.messenger.tareas.AsyncEnviarMensaje;
import es.brasalor.messenger.tareas.FuncionesGCM;
import es.brasalor.messenger.tareas.FuncionesSincronizacion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Conversación con un usuario, un grupo o una lista de difusión (extras id_usuario, id_grupo e
 * id_difusion; 0 es ninguno, y el grupo prevalece sobre la difusión y esta sobre el usuario). Muestra
 * los mensajes, envía textos y archivos y marca como leídos los recibidos.
 */
public class ActConversacionRec extends AppCompatActivity implements Handler.Callback,
        AdaptadorMensajeRec.OnItemClickListener {
    /**
     * Request code for the system file picker; onActivityResult acts only on results carrying this
     * code.
     */
    private static final int SELECCIONAR_ARCHIVO = 1;

    /**
     * Shared database singleton: opened in onCreate and again in onResume, closed in onPause, so
     * every query here runs between those calls.
     */
    private DatabaseManager db;
    private SharedPreferences prefs;
    /**
     * Receives the send result from AsyncEnviarMensaje on the UI thread and dispatches it to this
     * activity's handleMessage.
     */
    private Handler manejador;
    private Handler manejadorArchivo;
    private BroadcastReceiverCustom broadcastReceiver;
    private RecyclerView lstMensajes;
    private AdaptadorMensajeRec adaptadorMensajes;
    private EditText etMensaje;
    /**
     * Current user's id from the default preferences, or 0 if none is stored; it separates sent
     * from received messages and is left out of group recipient lists.
     */
    private int miIdUsuario;
    private int idUsuario;
    private int idGrupo;
    private int idDifusion;
    // Archivo pendiente de enviar (adjuntado o compartido)
    private Uri uriArchivo;
    /**
     * Display name of the pending file. It also names the cache copy and becomes the message text
     * when the input box is empty.
     */
    private String nombreArchivo;
    /**
     * Kept as a field so ManejadorArchivo can fetch the copied file with getArchivo() once the
     * task reports success.
     */
    private AsyncCargarFichero cargarFichero;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversacion);

        db = DatabaseManager.getInstance();
        // getInstance returns null until initializeInstance has run, so the singleton is created
        // here on demand before being opened.
        if (db == null) {
            DatabaseManager.initializeInstance(this);
            db = DatabaseManager.getInstance();
        }
        db.openDatabase();

        // El Handler de la actividad recibe el resultado del envío; el del archivo, el de la copia
        manejador = new Handler(this);
        manejadorArchivo = new Handler(new ManejadorArchivo());
        broadcastReceiver = new BroadcastReceiverCustom();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        miIdUsuario = prefs.getInt(getString(R.string.OPCION_ID_USUARIO), 0);

        Intent intent = getIntent();
        idUsuario = intent.getIntExtra("id_usuario", 0);
        idGrupo = intent.getIntExtra("id_grupo", 0);
        idDifusion = intent.getIntExtra("id_difusion", 0);

        // Must run after the extras are read, because the toolbar title depends on idGrupo,
        // idDifusion and idUsuario, and before the share handling, which writes into etMensaje.
        iniciarElementosUI();

        // Datos compartidos desde otra aplicación: el texto va a la caja y el archivo queda listo
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            String texto = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (texto != null) {
                etMensaje.setText(texto);
            }
            // A shared stream is only prepared, not sent: its name becomes the input hint and the
            // user still has to press send.
            Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                prepararArchivo(uri);
            }
        }
    }

    private void iniciarElementosUI() {
        etMensaje = (EditText) findViewById(R.id.etMensaje);
        findViewById(R.id.btnEnviar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviar();
            }
        });
        findViewById(R.id.btnAdjuntar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, SELECCIONAR_ARCHIVO);
            }
        });

        lstMensajes = (RecyclerView) findViewById(R.id.lstMensajes);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Stacking from the end anchors short lists to the bottom, so the newest message, which is
        // last in the list, sits next to the input box.
        linearLayoutManager.setStackFromEnd(true);
        lstMensajes.setLayoutManager(linearLayoutManager);
        // Starts with an empty list; the real messages arrive from cargarMensajes in onResume.
        adaptadorMensajes = new AdaptadorMensajeRec(this, db, new ArrayList<Mensaje>(), miIdUsuario);
        adaptadorMensajes.SetOnItemClickListener(this);
        lstMensajes.setAdapter(adaptadorMensajes);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            // Same precedence as cargarMensajes: group first, then broadcast list, then single
            // user.
            if (idGrupo != 0) {
                actionbar.setTitle(db.obtenerGrupo(idGrupo).getNombre());
            } else if (idDifusion != 0) {
                actionbar.setTitle(db.obtenerDifusion(idDifusion).getNombre());
            } else {
                actionbar.setTitle(db.obtenerUsuarioEmpresa(idUsuario).getNombre());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        db.openDatabase();

        IntentFilter intentFilterMensajes = new IntentFilter(getString(R.string.INTENT_GCM_MENSAJE));
        intentFilterMensajes.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered here and unregistered in onPause, so push-driven reloads only happen while
        // the screen is visible and the database is open.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilterMensajes);

        // GcmMessageListener no notifica los mensajes de la conversación abierta
        if (idGrupo != 0) {
            FuncionesGCM.guardarFlagNotificar(getApplicationContext(), "grupo", idGrupo);
        } else {
            FuncionesGCM.guardarFlagNotificar(getApplicationContext(), "individual", idUsuario);
        }

        cargarMensajes();
    }

    @Override
    public void onPause() {
        super.onPause();
        db.closeDatabase();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // Resets the flag set in onResume so it does not outlive this screen.
        FuncionesGCM.guardarFlagNotificar(getApplicationContext(), "", 0);
    }

    private void cargarMensajes() {
        String tipo;
        int id;
        // For example, an intent with id_grupo 5 and id_difusion 3 loads type "grupo" with id 5.
        if (idGrupo != 0) {
            tipo = "grupo";
            id = idGrupo;
        } else if (idDifusion != 0) {
            tipo = "difusion";
            id = idDifusion;
        } else {
            tipo = "individual";
            id = idUsuario;
        }
        List<Mensaje> mensajes = db.obtenerMensajes(tipo, miIdUsuario, id);
        adaptadorMensajes.updateData(mensajes);
        // Guards the scroll so an empty list never asks for position -1.
        if (mensajes.size() > 0) {
            lstMensajes.scrollToPosition(mensajes.size() - 1);
        }
        // Runs on every reload, broadcast-triggered ones included, so a message that arrives while
        // the chat is open is marked read at once.
        marcarLeidos(mensajes);
    }

    /**
     * Los mensajes recibidos que no estaban en estado 2 (leído) pasan a 2 aquí y en el servidor.
     */
    private void marcarLeidos(List<Mensaje> mensajes) {
        // Final because the Runnable below reads it after this method returns.
        final List<MensajeDestino> leidos = new ArrayList<>();
        for (Mensaje mensaje : mensajes) {
            // Messages sent by the current user have no destination row for the current user, so
            // they are skipped.
            if (mensaje.getIdUsuarioOrigen() == miIdUsuario) {
                continue;
            }
            for (MensajeDestino destino : mensaje.getListaDestinos(db)) {
                // Only the current user's own destination row is touched, and only while not yet
                // at 2, so repeated reloads do not confirm the same message twice.
                if (destino.getDestino() == miIdUsuario && destino.getEstado() != 2) {
                    db.actualizarEstadoMensajeDestino(destino.getId(), destino.getOrigen(), miIdUsuario, 2);
                    leidos.add(destino);
                }
            }
        }
        // All new reads go to the server as one batch, on a separate thread so the network call
        // stays off the UI thread; nothing is sent when the list is empty.
        if (!leidos.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FuncionesGCM.enviarConfirmacionVarios(getApplicationContext(), leidos, 2);
                }
            }).start();
        }
    }

    /**
     * Envía el archivo pendiente, si lo hay, o el texto de la caja; una caja vacía no envía nada.
     */
    private void enviar() {
        if (uriArchivo != null) {
            // rutaLocal may copy the whole file on the UI thread before the task starts; any
            // failure in the copy or the task setup only shows a toast.
            try {
                cargarFichero = new AsyncCargarFichero(manejadorArchivo, this, rutaLocal(uriArchivo));
                cargarFichero.execute();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getString(R.string.toast_archivo_error), Toast.LENGTH_SHORT).show();
            }
            // Returns even after a failure, so the typed text is not sent on its own; uriArchivo
            // stays set and the next press retries the file.
            return;
        }
        String texto = etMensaje.getText().toString().trim();
        // Trimming means whitespace-only input sends nothing.
        if (!texto.isEmpty()) {
            enviarMensaje(texto, "", null);
        }
    }

    private void enviarMensaje(String texto, String nombreArchivo, File archivo) {
        // Group: every member except the current user. Broadcast list: every member as listed.
        // Otherwise: the single idUsuario. For example, a group of users 4, 7 and 9 with
        // miIdUsuario 7 yields recipients 4 and 9.
        List<Integer> destinatarios = new ArrayList<>();
        if (idGrupo != 0) {
            for (Usuario usuario : db.obtenerGrupo(idGrupo).getArrayUsuarios(db)) {
                if (usuario.getId() != miIdUsuario) {
                    destinatarios.add(usuario.getId());
                }
            }
        } else if (idDifusion != 0) {
            for (Usuario usuario : db.obtenerDifusion(idDifusion).getArrayUsuarios(db)) {
                destinatarios.add(usuario.getId());
            }
        } else {
            destinatarios.add(idUsuario);
        }
        List<MensajeDestino> destinos = new ArrayList<>();
        for (int destino : destinatarios) {
            // One destination row per recipient with id 0, origin the current user and state 0.
            destinos.add(new MensajeDestino(0, miIdUsuario, destino, 0));
        }
        Mensaje mensaje = new Mensaje(0, idGrupo, idDifusion, Calendar.getInstance(), texto, miIdUsuario,
                nombreArchivo, archivo != null ? archivo.getPath() : null, false, null);
        // The result reaches handleMessage through manejador.
        new AsyncEnviarMensaje(manejador, this, mensaje, destinos, archivo).execute();
    }

    /**
     * Resultado de AsyncEnviarMensaje: con ENVIAR_MENSAJE_OK se vacía la caja y se recarga la lista;
     * con cualquier otro código el texto se queda para reintentar.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == AsyncEnviarMensaje.ENVIAR_MENSAJE_OK) {
            // Clearing uriArchivo keeps the next send from repeating the file, and restoring the
            // hint replaces the file name shown by prepararArchivo.
            etMensaje.setText("");
            uriArchivo = null;
            etMensaje.setHint(R.string.hint_mensaje);
            cargarMensajes();
        }
        // Returning true marks every message as handled, failures included.
        return true;
    }

    /**
     * Resultado de AsyncCargarFichero: CARGAR_ARCHIVO_OK copia lista para enviar, CARGAR_ARCHIVO_LIMITE
     * archivo demasiado grande, cualquier otro error.
     */
    private class ManejadorArchivo implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == AsyncCargarFichero.CARGAR_ARCHIVO_OK) {
                String texto = etMensaje.getText().toString().trim();
                // An empty box sends the file name as the text. For example, attaching "acta.pdf"
                // with nothing typed sends "acta.pdf" as both the text and the file name.
                enviarMensaje(texto.isEmpty() ? nombreArchivo : texto, nombreArchivo, cargarFichero.getArchivo());
            } else {
                Toast.makeText(getApplicationContext(), getString(msg.what == AsyncCargarFichero.CARGAR_ARCHIVO_LIMITE
                        ? R.string.toast_archivo_limite : R.string.toast_archivo_error), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    }

    private void prepararArchivo(Uri uri) {
        uriArchivo = uri;
        // Falls back to the last path segment. For content URIs the provider's DISPLAY_NAME
        // replaces it when the query returns a non-null value.
        nombreArchivo = uri.getLastPathSegment();
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    nombreArchivo = cursor.getString(0);
                }
                cursor.close();
            }
        }
        // The hint is the only visible cue that a file is waiting to be sent.
        etMensaje.setHint(nombreArchivo);
    }

    /**
     * Ruta de un archivo local para el Uri; un contenido de otra aplicación se copia antes a la caché.
     */
    private String rutaLocal(Uri uri) throws Exception {
        // file URIs are already local paths and are used without copying.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The copy is named after nombreArchivo in the cache directory, so a later file with the
        // same name overwrites it.
        File copia = new File(getCacheDir(), nombreArchivo);
        InputStream in = getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(copia);
        byte[] buf = new byte[4096];
        int len;
        // read returns -1 at end of stream, which ends the loop.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
        return copia.getPath();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picker results need RESULT_OK and a data URI; cancelling leaves any previous pending
        // file untouched.
        if (requestCode == SELECCIONAR_ARCHIVO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            prepararArchivo(data.getData());
            // Unlike a shared file, a picked file is sent at once, with any typed text as its
            // caption.
            enviar();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Un archivo recibido se descarga (una vez) y se abre
        Mensaje mensaje = adaptadorMensajes.getItem(position);
        // Only received, non-informative messages with a non-empty file name start a download;
        // taps on anything else do nothing.
        if (mensaje.getIdUsuarioOrigen() != miIdUsuario && !mensaje.isEsInfo() &&
                mensaje.getNombreArchivo() != null && !mensaje.getNombreArchivo().isEmpty()) {
            new AsyncDescargarArchivo(mensaje).execute();
        }
    }

    /**
     * Takes no parameters (it is executed without arguments). It returns the local file, or null
     * on failure, for onPostExecute to open.
     */
    private class AsyncDescargarArchivo extends AsyncTask<String, String, File> {
        private final Mensaje mensaje;

        AsyncDescargarArchivo(Mensaje mensaje) {
            this.mensaje = mensaje;
        }

        @Override
        protected File doInBackground(String... args) {
            Context context = getApplicationContext();
            // Destination folder is the external storage root plus a configured relative path; the
            // file keeps the message's file name.
            String rutaDestino = Environment.getExternalStorageDirectory().getPath() + getString(R.string.RUTA_ARCHIVOS_RECIBIDOS);
            File archivo = new File(rutaDestino, mensaje.getNombreArchivo());
            // An existing file skips both the download and the server notice, so each file is
            // fetched and reported once.
            if (!archivo.exists()) {
                try {
                    URL url = new URL(getString(R.string.RUTA_SERVIDOR) + mensaje.getRutaArchivo());
                    // Anything other than 1 from descargarFichero counts as a failed download.
                    if (FuncionesSincronizacion.descargarFichero(context, url, rutaDestino, mensaje.getNombreArchivo()) != 1) {
                        return null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                // The download notice goes only after a fresh download succeeds.
                FuncionesGCM.enviarDescargado(context, mensaje.getId(), mensaje.getIdUsuarioOrigen(), miIdUsuario, 1);
            }
            return archivo;
        }

        @Override
        protected void onPostExecute(File archivo) {
            if (archivo == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.toast_descarga_error), Toast.LENGTH_SHORT).show();
                return;
            }
            // Served through the app's FileProvider authority, so the viewer app gets read access
            // from the grant flag below rather than a raw path.
            Uri uri = FileProvider.getUriForFile(ActConversacionRec.this, "es.brasalor.messenger.archivos", archivo);
            // The extension is read from the name itself: getFileExtensionFromUrl gives none for
            // accented names.
            String nombre = archivo.getName();
            String tipo = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    nombre.substring(nombre.lastIndexOf('.') + 1).toLowerCase());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, tipo != null ? tipo : "*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.toast_sin_aplicacion), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up and back both finish with the slide-right animation.
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                // Consuming BACK here replaces the default back transition with the custom
                // animation.
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only registered between onResume and onPause, so each reload here runs with the database
     * open.
     */
    private class BroadcastReceiverCustom extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Un push ha cambiado los mensajes
            cargarMensajes();
        }
    }
}

/*
 * Shows the user's conversation list, loaded off the main thread by a caching AsyncTaskLoader from
 * the shared DatabaseManager, sorted newest first and reloaded whenever onContentChanged is called
 * on loader 0. onCreate prepares the database and preferences, then either opens ActCargandoDatos
 * or starts synchronization. onResume checks Play Services, may relaunch GCM registration and
 * registers a local receiver whose broadcasts trigger reloads; onPause saves the scroll position,
 * closes the database and unregisters. Long clicks open a dialog whose confirmations return
 * through the DialogFragmentPregunta callbacks, and leaving a group reports back through the
 * Handler.
 */
package es.brasalor.messenger.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import es.brasalor.messenger.R;
import es.brasalor.messenger.adaptadores.AdaptadorConversacion;
import es.brasalor.messenger.clases.Conversacion;
import es.brasalor.messenger.database.DatabaseManager;
import es.brasalor.messenger.dialogs.DialogFragmentPregunta;
import es.brasalor.messenger.servicio.ManejadorSincronizacion;
import es.brasalor.messenger.servicio.SincIntentService;
import es.brasalor.messenger.servicio.gcm.GcmRegIntentService;
import es.brasalor.messenger.tareas.AsyncAbandonarGrupo;
import es.brasalor.messenger.tareas.FuncionesGCM;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ActConversaciones extends AppCompatActivity implements Handler.Callback,
        LoaderManager.LoaderCallbacks<List<Conversacion>>,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        DialogFragmentPregunta.DialogFragmentPreguntaInterface {

    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = "ActConversaciones";

    /**
     * Static so the static nested ConversacionesLoader and DialogoSeleccion can reach it without
     * an activity instance; it is set in onCreate before either of them is created.
     */
    private static DatabaseManager db;
    private static SharedPreferences prefs;
    private BroadcastReceiverCustom broadcastReceiver;

    // ListView conversaciones
    private ListView lstConversaciones;
    private TextView tvSinConversaciones;
    private AdaptadorConversacion adaptadorConversaciones;

    private ProgressBar progressBar;
    /**
     * Static so the loader's background query can read it; holds 0 when no user id is stored in
     * preferences.
     */
    private static int miIdUsuario;
    /**
     * Built with this activity as its callback and handed to AsyncAbandonarGrupo, so the task's
     * result codes arrive in handleMessage on the main thread.
     */
    private Handler manejador;

    /**
     * Scroll position saved in onPause and reapplied in onLoadFinished; both stay 0 until the
     * first pause, so the first load shows the top of the list.
     */
    private int scrollIndex;
    private int scrollTop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversaciones);

        // Base de datos
        db = DatabaseManager.getInstance();
        // When no shared instance exists yet, one is created with this activity as context and
        // fetched again; db must be set before iniciarElementosUI, which hands it to the adapter.
        if(db == null) {
            DatabaseManager.initializeInstance(this);
            db = DatabaseManager.getInstance();
        }
        // Opened before the UI is built because the adapter and the loader use db; onResume opens
        // it again and onPause closes it.
        db.openDatabase();

        manejador = new Handler(this);

        // Preferencias
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // BroadcastReceiver
        broadcastReceiver = new BroadcastReceiverCustom();

        // Elementos de la UI
        iniciarElementosUI();

        // Set after initLoader has run; this works because the loader reads miIdUsuario only
        // inside loadInBackground, which runs once the loader is started.
        miIdUsuario = prefs.getInt(getString(R.string.OPCION_ID_USUARIO), 0);

        // Chequeamos si ya se han restablecido los datos
        boolean datosCargados = prefs.getBoolean(getString(R.string.FLAG_RESTABLECER_DATOS), false);
        // Until the restore flag is true the loading screen is opened on top and synchronization
        // is not started from here; a later onCreate with the flag set starts it.
        if(!datosCargados) {
            // Iniciamos la actividad para cargar los datos pendientes
            Intent intent = new Intent(this, ActCargandoDatos.class);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else {
            // Iniciamos el servicio de sincronizacion de datos
            iniciarServicioSincronizacion();
        }

        // Comprobacion de la actualizacion de la app en el GCM
        final int registeredVersion = prefs.getInt(getString(R.string.APP_VERSION), Integer.MIN_VALUE);
        // Compared with the stored value only; neither branch here writes APP_VERSION back.
        final int currentVersion = FuncionesGCM.getAppVersion(getApplicationContext());

        // Si la app ha sido actualizada se reinicia el flag de sincronizacion
        if (registeredVersion != currentVersion) {

            // Poner flag para empezar el proceso de registro cuanto antes
            // cuando el servicio de sincronizacion se ejecute
            SharedPreferences.Editor editor = prefs.edit();
            // Only the synchronizing flag is reset; setFinSincronizacion clears the same flag when
            // a sync finishes.
            editor.putBoolean(getString(R.string.PREF_SINCRONIZANDO), false);
            editor.apply();
        }

        // Si el dispositivo tiene soft keys por hardware se ignoran
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection on ViewConfiguration's private sHasPermanentMenuKey: setting it false on
            // the shared configuration makes the framework report no hardware menu key, so the
            // toolbar shows its overflow button. If the field does not exist, getDeclaredField
            // throws and the empty catch leaves everything as it was.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex) {}

        // The toolbar becomes the action bar, so the items from onCreateOptionsMenu appear in it.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Binds the views and starts loader 0. progressBar must be found before initLoader, because
     * initLoader calls onCreateLoader, which makes it visible. The adapter starts with an empty
     * list and is replaced in onLoadFinished.
     */
    private void iniciarElementosUI() {

        // Etiqueta mensaje cuando no hay conversaciones
        tvSinConversaciones = findViewById(R.id.tvSinConversaciones);

        // Lista de conversaciones
        lstConversaciones = findViewById(R.id.lstConversaciones);
        adaptadorConversaciones = new AdaptadorConversacion(this, db, new ArrayList<Conversacion>(), true);
        lstConversaciones.setAdapter(adaptadorConversaciones);
        lstConversaciones.setOnItemClickListener(this);
        lstConversaciones.setOnItemLongClickListener(this);

        // ProgressBar
        progressBar = findViewById(R.id.progressBar);

        // Id 0 is the only loader; every reload elsewhere goes through
        // getLoader(0).onContentChanged(). On recreation initLoader reuses the existing loader and
        // its cached list instead of calling onCreateLoader.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * En onResume se inicia y registra el BroadcastReceiver además de quitar la notificacion
     */
    @Override
    public void onResume() {
        super.onResume();

        // Balanced by closeDatabase in onPause; the loader also opens it before each query.
        db.openDatabase();

        // Chequear Google Play Services apk
        if (checkPlayServices()) {

            // Comprobamos si el registro de GCM termino correctamente
            // y en caso contrario se vuelve a lanzar.
            String regid = FuncionesGCM.getRegistrationId(getApplicationContext());
            boolean datosCargados = prefs.getBoolean(getString(R.string.FLAG_RESTABLECER_DATOS), false);
            // Registration is retried only when no registration id is stored and the initial data
            // restore has already finished.
            if (regid.isEmpty() && datosCargados) {
                Intent intentRegGcm = new Intent(this, GcmRegIntentService.class);
                startService(intentRegGcm);
            }
        } else {
            // Without usable Play Services the activity closes; for a recoverable error
            // checkPlayServices has already shown its dialog.
            finish();
        }

        // The action strings come from resources and are compared again by action in
        // BroadcastReceiverCustom.
        IntentFilter intentFilterSinc = new IntentFilter(getString(R.string.INTENT_SINCRONIZACION));
        IntentFilter intentFilterMensajes = new IntentFilter(getString(R.string.INTENT_GCM_MENSAJE));
        IntentFilter intentFilterGcmId = new IntentFilter(getString(R.string.INTENT_GCM_REGID));
        intentFilterSinc.addCategory(Intent.CATEGORY_DEFAULT);
        intentFilterMensajes.addCategory(Intent.CATEGORY_DEFAULT);
        intentFilterGcmId.addCategory(Intent.CATEGORY_DEFAULT);

        // All three filters go to the same receiver, which tells them apart by action; the single
        // unregisterReceiver in onPause removes all three registrations. Broadcasts sent while
        // paused are missed, so onResume also reloads the list.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                intentFilterSinc);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                intentFilterMensajes);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                intentFilterGcmId);
        
        // Recargamos las conversaciones
        getSupportLoaderManager().getLoader(0).onContentChanged();
        
        // Ponemos el flag notificar = true
        FuncionesGCM.guardarFlagNotificar(getApplicationContext(), "app", 0);
    }

    /**
     * Desregistramos el BroadcastReceiver al pausar la aplicación
     */
    @Override
    public void onPause() {
        super.onPause();

        // Saves the first visible row and its pixel offset from the padded top. Example: row 5
        // drawn at top -30 with padding 8 gives scrollTop -38, and setSelectionFromTop(5, -38)
        // puts its top back at -30. An empty list has no child 0, so the offset becomes 0.
        scrollIndex = lstConversaciones.getFirstVisiblePosition();
        View v = lstConversaciones.getChildAt(0);
        scrollTop = (v == null) ? 0 : v.getTop() - lstConversaciones.getPaddingTop();

        // Closed while paused; the loader reopens it if a query runs before onResume.
        db.closeDatabase();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        // Ponemos el flag notificar a false
        FuncionesGCM.guardarFlagNotificar(getApplicationContext(), "", 0);
    }

    /**
     * Para evitar que al salir de esta actividad se cierre la app
     * se llama a moveTaskToBack(true).
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back sends the whole task to the background instead of finishing, so this
                // activity and its loaded list stay alive; returning true consumes the key, while
                // other keys keep default handling.
                moveTaskToBack(true);
                result = true;
                break;

            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * Método para crear el menú de opciones de la ActionBar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_act_lista_conversaciones, menu);
        return true;
    }

    /**
     * Método que se ejecuta cuando se selecciona una opcion del menú de opciones
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case only starts an activity; ActSeleccionarUsuarios is told by the tipo_accion
        // extra whether to create a group or a difusion.
        switch (item.getItemId()) {
            case R.id.action_nuevo_mensaje:
                Intent intent = new Intent(this, ActNuevaConversacion.class);
                startActivity(intent);
                break;
            case R.id.action_grupo:
                Intent intent2 = new Intent(this, ActSeleccionarUsuarios.class);
                intent2.putExtra("tipo_accion", "grupo_crear");
                startActivity(intent2);
                break;
            case R.id.action_difusion:
                Intent intent3 = new Intent(this, ActSeleccionarUsuarios.class);
                intent3.putExtra("tipo_accion", "difusion_crear");
                startActivity(intent3);
                break;
            case R.id.action_opciones:
                Intent intentOpciones = new Intent(this, ActOpciones.class);
                startActivity(intentOpciones);
                break;
        }
        // Applied after any selection, including ids that match no case.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        // The superclass result is returned instead of true.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Método implementado del Handler.Callback de la interfaz,
     * se utiliza para mostrar toasts con mensajes enviados
     * previemente por el Handler desde algún runnable.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // The codes arrive through manejador, which is handed to AsyncAbandonarGrupo.
        // ABANDONAR_GRUPO_OK reports that the group was left and reloads the list.
        // ABANDONAR_GRUPO_FAIL reports a failure and leaves the list unchanged.
        switch (msg.what) {
            case AsyncAbandonarGrupo.ABANDONAR_GRUPO_OK:
                Toast.makeText(getApplicationContext(),
                        getString(R.string.toast_abandonar_grupo_ok), Toast.LENGTH_SHORT).show();
                getSupportLoaderManager().getLoader(0).onContentChanged();
                break;
            case AsyncAbandonarGrupo.ABANDONAR_GRUPO_FAIL:
                Toast.makeText(getApplicationContext(),
                        getString(R.string.toast_abandonar_grupo_error), Toast.LENGTH_SHORT).show();
                break;
        }
        // Returning false lets the Handler run its own handleMessage too, which does nothing for a
        // Handler built only with a callback.
        return false;
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false, and onResume then finishes the activity;
        // only user-recoverable errors get the Play Services dialog, the rest are just logged.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "El dispositivo no es soportado (Play Services)");
            }
            return false;
        }
        return true;
    }

    /**
     * Evento onClick de los mensajes de la lista
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ActConversacionRec.class);
        // Each of the three extras is always put, holding the conversation's id when non-zero and
        // 0 otherwise, so all three keys are present in the intent.
        if (adaptadorConversaciones.getItem(position).getIdUsuario() != 0) {
            intent.putExtra("id_usuario", adaptadorConversaciones.getItem(position).getIdUsuario());
        } else {
            intent.putExtra("id_usuario", 0);
        }
        if (adaptadorConversaciones.getItem(position).getIdGrupo() != 0) {
            intent.putExtra("id_grupo", adaptadorConversaciones.getItem(position).getIdGrupo());
        } else {
            intent.putExtra("id_grupo", 0);
        }
        if (adaptadorConversaciones.getItem(position).getIdDifusion() != 0) {
            intent.putExtra("id_difusion", adaptadorConversaciones.getItem(position).getIdDifusion());
        } else {
            intent.putExtra("id_difusion", 0);
        }

        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Método para iniciar el Servicio de Sincronización,
     * donde se lanzará cada cierto tiempo otro servicio que
     * se encargará de actualizar los datos con el servidor
     */
    private void iniciarServicioSincronizacion() {
        // Started only while SincIntentService.continuar is false; calling this while it is true
        // does nothing.
        if (!SincIntentService.continuar) {
            ManejadorSincronizacion.startServicioSincronizacion(getApplicationContext());
        }
    }

    @Override
    public Loader<List<Conversacion>> onCreateLoader(int id, Bundle args) {
        // Shown here and hidden in onLoadFinished. onCreateLoader runs only when loader 0 is first
        // created, so reloads through onContentChanged do not show it again.
        progressBar.setVisibility(View.VISIBLE);
        return new ConversacionesLoader(this);
    }

    /**
     * Static nested class, so it holds no reference to the activity and reads the static db and
     * miIdUsuario instead. It caches the last delivered list: onStartLoading hands that back at
     * once and queries only when nothing is cached, while onContentChanged forces a fresh query
     * whenever the loader is started.
     */
    static class ConversacionesLoader extends AsyncTaskLoader<List<Conversacion>> {

        private List<Conversacion> conversaciones;

        public ConversacionesLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            // A cached list is delivered without querying the database again.
            if (conversaciones != null) {
                deliverResult(conversaciones);
            } else {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Stopping cancels a running query; its result then goes to onCanceled instead of
            // deliverResult.
            cancelLoad();
        }

        @Override
        public List<Conversacion> loadInBackground() {
            // Runs on a background thread; opens the database itself because onPause may have
            // closed it while a reload was pending.
            db.openDatabase();
            return db.obtenerConversaciones(miIdUsuario);
        }

        @Override
        public void deliverResult(List<Conversacion> data) {
            // Every delivered list is kept so the next onStartLoading can reuse it.
            conversaciones = data;
            super.deliverResult(data);
        }

        @Override
        protected void onReset() {
            super.onReset();

            // Reset cancels any running work and drops the cache, so the next start queries
            // afresh.
            onStopLoading();

            conversaciones = null;
        }

        @Override
        public void onCanceled(List<Conversacion> data) {
            super.onCanceled(data);

            // The load has been canceled, so we need to release the
            // resources associated with 'data'.
            conversaciones = null;
        }

    }

    @Override
    public void onLoadFinished(Loader<List<Conversacion>> loader, List<Conversacion> conversaciones) {
        // A new adapter is built for every load, using the activity's db and the list just
        // delivered.
        adaptadorConversaciones = new AdaptadorConversacion(this, db, conversaciones, true);
        adaptadorConversaciones.sort(new Comparator<Conversacion>() {
            @Override
            public int compare(Conversacion c1, Conversacion c2) {
                // Newest message first: if c1 is dated earlier than c2, c2.compareTo(c1) is
                // positive and c1 goes after c2. When either conversation has no message the pair
                // compares as equal.
                return (c2.getMensaje() != null && c1.getMensaje() != null) ?
                        c2.getMensaje().getFecha().compareTo(c1.getMensaje().getFecha()) : 0;
            }
        });
        // Setting a new adapter resets the list to the top; the setSelectionFromTop call at the
        // end restores the position saved in onPause.
        lstConversaciones.setAdapter(adaptadorConversaciones);
        progressBar.setVisibility(View.INVISIBLE);

        // An empty result shows the placeholder text; the list stays attached with no rows.
        if (conversaciones.size() == 0) {
            tvSinConversaciones.setVisibility(View.VISIBLE);
        } else {
            tvSinConversaciones.setVisibility(View.INVISIBLE);
        }

        // Se guarda y recupera el scroll para dejarlo en el sitio donde estaba en el listview
        lstConversaciones.setSelectionFromTop(scrollIndex, scrollTop);
    }

    @Override
    public void onLoaderReset(Loader<List<Conversacion>> loader) {
        // The loader has dropped its data, so the list stops showing it.
        lstConversaciones.setAdapter(null);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Conversacion conversacion = adaptadorConversaciones.getItem(position);
        // The conversation travels in the fragment's arguments through newInstance rather than a
        // constructor.
        DialogoSeleccion dialog = DialogoSeleccion.newInstance(conversacion);
        dialog.show(getSupportFragmentManager(), "menu_opciones_conversacion_dialog");
        // Returning true consumes the long click, so onItemClick is not fired as well.
        return true;
    }

    /**
     * Menu dialog for one conversation, chosen by which id is non-zero: group first, then
     * difusion, otherwise an individual chat. It is public and static and takes its data only from
     * its arguments, which the fragment manager needs to recreate it after a configuration change.
     * Names are read through the activity's static db. Choices that need confirmation open a
     * DialogFragmentPregunta whose last argument matches a case in
     * dialogPreguntaOnPossitiveButtonClick.
     */
    public static class DialogoSeleccion extends DialogFragment {

        private Conversacion conversacion;

        static DialogoSeleccion newInstance(Conversacion conversacion) {
            DialogoSeleccion f = new DialogoSeleccion();

            // Se pasa la conversacion como argumento
            Bundle args = new Bundle();
            // Conversacion must be Parcelable for putParcelable; the bundle survives fragment
            // recreation, so onCreateDialog reads the conversation back from it.
            args.putParcelable("conversacion", conversacion);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            conversacion = getArguments().getParcelable("conversacion");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The group check comes first, so a non-zero group id wins over a non-zero difusion
            // id.
            if (conversacion.getIdGrupo() != 0) {
                final String[] items = getResources().getStringArray(R.array.array_values_conversacion_grupo);
                builder.setTitle(conversacion.getGrupo(db).getNombre())
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int position) {
                                // The position indexes the items array: 0 opens the group info
                                // screen, 1 asks to leave the group; any other position does
                                // nothing.
                                switch (position) {
                                    case 0:
                                        Intent intent = new Intent(getActivity(), ActInfoGrupo.class);
                                        intent.putExtra("id_grupo", conversacion.getIdGrupo());
                                        startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.push_left_in,
                                                R.anim.push_left_out);
                                        break;
                                    case 1:
                                        // The group id goes as text in the valorAux slot and is
                                        // parsed back with Integer.parseInt on confirmation; the
                                        // last argument selects the matching case there.
                                        DialogFragmentPregunta preguntaSalir = DialogFragmentPregunta.newInstance(
                                                getString(R.string.dialog_abandonar_grupo_title),
                                                getString(R.string.dialog_abandonar_grupo_mensaje),
                                                getString(R.string.boton_si),
                                                getString(R.string.boton_no),
                                                Integer.toString(conversacion.getIdGrupo()),
                                                "dialog_abandonar_grupo");
                                        preguntaSalir.show(getActivity().getSupportFragmentManager(),
                                                "dialog_abandonar_grupo");
                                        break;
                                }
                            }
                        });
            }
            else if (conversacion.getIdDifusion() != 0) {
                final String[] items = getResources().getStringArray(R.array.array_values_conversacion_difusion);
                builder.setTitle(conversacion.getDifusion(db).getNombre())
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int position) {
                                switch (position) {
                                    case 0:
                                        // Difusion info reuses ActInfoGrupo, told apart by the
                                        // id_difusion extra instead of id_grupo.
                                        Intent intent = new Intent(getActivity(), ActInfoGrupo.class);
                                        intent.putExtra("id_difusion", conversacion.getIdDifusion());
                                        startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.push_left_in,
                                                R.anim.push_left_out);
                                        break;
                                    case 1:
                                        DialogFragmentPregunta preguntaEliminar = DialogFragmentPregunta.newInstance(
                                                getString(R.string.dialog_eliminar_difusion_title),
                                                getString(R.string.dialog_eliminar_difusion_mensaje),
                                                getString(R.string.boton_si),
                                                getString(R.string.boton_no),
                                                Integer.toString(conversacion.getIdDifusion()),
                                                "dialog_eliminar_difusion");
                                        preguntaEliminar.show(getActivity().getSupportFragmentManager(),
                                                "dialog_eliminar_difusion");
                                        break;
                                }
                            }
                        });
            } else {
                // Individual chats offer a single action, deletion, at position 0.
                final String[] items = getResources().getStringArray(R.array.array_values_conversacion_individual);
                builder.setTitle(conversacion.getUsuario(db).getNombre())
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int position) {
                                switch (position) {
                                    case 0:
                                        DialogFragmentPregunta preguntaEliminar = DialogFragmentPregunta.newInstance(
                                                getString(R.string.dialog_eliminar_conversacion_titulo),
                                                getString(R.string.dialog_eliminar_conversacion_mensaje),
                                                getString(R.string.boton_si),
                                                getString(R.string.boton_no),
                                                Integer.toString(conversacion.getIdUsuario()),
                                                "dialog_eliminar_conversacion");
                                        preguntaEliminar.show(getActivity().getSupportFragmentManager(),
                                                "dialog_eliminar_conversacion");
                                        break;
                                }
                            }
                        });
            }
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    @Override
    public void dialogPreguntaOnPossitiveButtonClick(String id, String valorAux) {
        // Id is the tag string given to DialogFragmentPregunta.newInstance and valorAux carries
        // the numeric id as text, so a non-numeric value throws NumberFormatException; unknown ids
        // are ignored.
        switch (id) {
            case "dialog_abandonar_grupo":
                // Leaving runs asynchronously; its outcome comes back through manejador to
                // handleMessage, which reloads only on success.
                AsyncAbandonarGrupo abandonarGrupo = new AsyncAbandonarGrupo(this, manejador, Integer.parseInt(valorAux));
                abandonarGrupo.execute();
                break;
            case "dialog_eliminar_conversacion":
                // Deletes synchronously on the main thread, then reloads so the removed row
                // disappears.
                db.eliminarConversacion(miIdUsuario, Integer.parseInt(valorAux));
                getSupportLoaderManager().getLoader(0).onContentChanged();
                break;
            case "dialog_eliminar_difusion":
                // Same pattern as deleting a conversation, but only the difusion id is passed,
                // without the user id.
                db.eliminarDifusion(Integer.parseInt(valorAux));
                getSupportLoaderManager().getLoader(0).onContentChanged();
                break;
        }
    }

    @Override
    public void dialogPreguntaOnNegativeButtonClick(String id) {
        // Nothing to do
    }

    /**
     * Called when the synchronization broadcast arrives; clears both flags so neither stays set
     * after a sync ends.
     */
    private void setFinSincronizacion() {
        // Al acabar con la sincronizacion se pone a false
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getString(R.string.PREF_SINCRONIZANDO), false);
        editor.putBoolean(getString(R.string.PREF_BLOQUEAR_SINCRONIZACION), false);
        editor.apply();
    }

    /**
     * Registered only through LocalBroadcastManager between onResume and onPause, so it receives
     * in-process broadcasts on the main thread and can touch the loader directly.
     */
    private class BroadcastReceiverCustom extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String accion = intent.getAction();
            // A new GCM message only triggers a reload; the end of a sync clears its flags and
            // reloads. A registration-id result is only logged when it is "fail".
            if(accion.equals(getString(R.string.INTENT_GCM_MENSAJE))) {
                // A new message only needs the list reloaded; the loader re-reads every
                // conversation from the database.
                getSupportLoaderManager().getLoader(0).onContentChanged();
            } else if(accion.equals(getString(R.string.INTENT_SINCRONIZACION))) {
                setFinSincronizacion();
                getSupportLoaderManager().getLoader(0).onContentChanged();
            } else if(accion.equals(getString(R.string.INTENT_GCM_REGID))) {
                String result = intent.getStringExtra("result");
                if(result.equals("fail")) {
                    Log.d(TAG, "No se ha podido conseguir el REGID de GCM");
                }
            }
        }
    }
}

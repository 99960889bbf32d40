/*
 * Shows the signed-in user's conversations in a list, read from the local database on a background
 * thread by the loader with id 0, and refreshes that list on each resume, on local broadcasts for
 * sync end or new messages, and after a group leave or a deletion. onCreate opens the database,
 * builds the list and starts the loader, then either opens the data-loading screen or starts the
 * sync service. onResume checks Play Services and registers the broadcast receiver, and onPause
 * undoes this. A long press opens DialogoSeleccion, whose confirmation dialog calls back into
 * dialogPreguntaOnPossitiveButtonClick here. The static fields db and miIdUsuario are shared with
 * the static nested loader and dialog.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import es.brasalor.messenger.R;
import es.brasalor.messenger.adaptadores.AdaptadorConversacionRec;
import es.brasalor.messenger.clases.Conversacion;
import es.brasalor.messenger.database.DatabaseManager;
import es.brasalor.messenger.dialogs.DialogFragmentPregunta;
import es.brasalor.messenger.servicio.ManejadorSincronizacion;
import es.brasalor.messenger.servicio.SincIntentService;
import es.brasalor.messenger.servicio.gcm.GcmRegIntentService;
import es.brasalor.messenger.tareas.AsyncAbandonarGrupo;
import es.brasalor.messenger.tareas.FuncionesGCM;
import es.brasalor.messenger.widget.DividerItemDecoration;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Besides the activity, it serves as the Handler callback for the group-leave task, the loader
 * callbacks, the list's click and long-click listener, and the receiver of confirmation-dialog
 * answers.
 */
public class ActConversacionesRec extends AppCompatActivity implements Handler.Callback, LoaderManager.LoaderCallbacks<List<Conversacion>>, AdaptadorConversacionRec.OnItemClickListener, AdaptadorConversacionRec.OnItemLongClickListener, DialogFragmentPregunta.DialogFragmentPreguntaInterface {
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String TAG = "ActConversaciones";
	/**
	 * Static so it can be reached from anywhere in the class; it is assigned in onCreate before
	 * any other use.
	 */
	private static SharedPreferences prefs;
	private BroadcastReceiverCustom broadcastReceiver;
	/**
	 * Static because the static ConversacionesLoader reads it in loadInBackground; it is 0 when no
	 * user id is stored.
	 */
	private static int miIdUsuario;
	/**
	 * Static because ConversacionesLoader and DialogoSeleccion, both static nested classes, read
	 * it directly.
	 */
	private static DatabaseManager db;
	private RecyclerView lstConversaciones;
	private ProgressBar progressBar;
	private LinearLayoutManager linearLayoutManager;
	private AdaptadorConversacionRec adaptadorConversaciones;
	private Handler manejador;
	private TextView tvSinConversaciones;

	/**
	 * First visible row saved in onPause and scrolled back to in onLoadFinished, so the list keeps
	 * its place across a reload.
	 */
	private int scrollIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversaciones);

		// Abrir la BD
		db = DatabaseManager.getInstance();
		// getInstance gives null until initializeInstance has run once, so the instance is created
		// here and fetched again.
		if (db==null) {
			DatabaseManager.initializeInstance(this);
			db = DatabaseManager.getInstance();
		}
		// Opened here and again in onResume; each onPause closes it.
		db.openDatabase();

		// Handler que recibe los resultados de las tareas (Handler.Callback)
		manejador = new Handler(this);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		broadcastReceiver = new BroadcastReceiverCustom();

		// Inicializar los elementos y obtener los datos
		iniciarElementosUI();

		// Must be read before the loader runs a query, since loadInBackground filters by this id.
		miIdUsuario = prefs.getInt(getString(R.string.OPCION_ID_USUARIO), 0);

		// Decidir si iniciar la carga de datos o saltar a la lista de conversaciones
		boolean datosCargados = prefs.getBoolean(getString(R.string.FLAG_RESTABLECER_DATOS), false);
		// With FLAG_RESTABLECER_DATOS unset (default false) the data-loading screen opens on top
		// of this one, and sync starts only once data has been loaded.
		if (!datosCargados) {
			Intent intent = new Intent(this, ActCargandoDatos.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		else {
			// Iniciar la sincronización (si no se ha iniciado ya)
			iniciarServicioSincronizacion();
		}

		// Si la versión de la App ha cambiado, marcar que no se está sincronizando
		int registeredVersion = prefs.getInt(getString(R.string.APP_VERSION), Integer.MIN_VALUE);

		// APP_VERSION defaults to Integer.MIN_VALUE, so when no version is stored the check always
		// differs and the sync flag is cleared; this method never writes APP_VERSION.
		int currentVersion = FuncionesGCM.getAppVersion(getApplicationContext());
		if (registeredVersion != currentVersion) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(getString(R.string.PREF_SINCRONIZANDO), false);
			editor.apply();
		}

		// Mostrar el botón opciones en dispositivos sin tecla menú
		try {
			// Reflection sets the private sHasPermanentMenuKey to false so the overflow button
			// shows even on devices with a menu key; any failure is swallowed and the default
			// behaviour stays.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignorar
		}

		// The toolbar becomes the action bar, so the menu inflated in onCreateOptionsMenu appears
		// in it.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}


	private void iniciarElementosUI() {
		// Lista de conversaciones
		tvSinConversaciones = (TextView) findViewById(R.id.tvSinConversaciones);
		lstConversaciones = (RecyclerView) findViewById(R.id.lstConversaciones);
		// The adapter starts with an empty list; onLoadFinished fills it through updateData.
		adaptadorConversaciones = new AdaptadorConversacionRec(this, db, new ArrayList<Conversacion>(), true);
		adaptadorConversaciones.SetOnItemClickListener(this);
		adaptadorConversaciones.SetOnItemLongClickListener(this);
		lstConversaciones.setAdapter(adaptadorConversaciones);
		linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		lstConversaciones.setLayoutManager(linearLayoutManager);

		lstConversaciones.addItemDecoration(new DividerItemDecoration(getApplicationContext(), LinearLayoutManager.VERTICAL, R.color.light_blue));

		// Shown by onCreateLoader and hidden by onLoadFinished.
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// Obtener los datos de las conversaciones (en otro thread)
		getSupportLoaderManager().initLoader(0, null, this);
	}


	@Override
	public void onResume() {
		super.onResume();

		// Reopens the database closed in onPause.
		db.openDatabase();

		// Comprobar Google Play Services
		if (checkPlayServices()) {
			// Si el Registration Id de GCM no existe entonces registrarse y obtenerlo
			String regid = FuncionesGCM.getRegistrationId(getApplicationContext());
			// GCM registration starts only when no registration id is stored and initial data has
			// been loaded; otherwise nothing is requested here.
			boolean datosCargados = prefs.getBoolean(getString(R.string.FLAG_RESTABLECER_DATOS), false);
			if (regid.isEmpty() && datosCargados) {
				Intent intent0 = new Intent(this, GcmRegIntentService.class);
				startService(intent0);
			}
		}
		else {
			// Any Play Services result other than SUCCESS closes the activity, after the
			// recoverable-error dialog when there is one.
			finish();
		}

		// One receiver handles all three actions; it is registered locally here and unregistered
		// in onPause, so updates reach the list only while it is in the foreground.
		IntentFilter intentFilterSinc = new IntentFilter(getString(R.string.INTENT_SINCRONIZACION));
		IntentFilter intentFilterMensajes = new IntentFilter(getString(R.string.INTENT_GCM_MENSAJE));
		IntentFilter intentFilterGcmId = new IntentFilter(getString(R.string.INTENT_GCM_REGID));
		intentFilterSinc.addCategory(Intent.CATEGORY_DEFAULT);
		intentFilterMensajes.addCategory(Intent.CATEGORY_DEFAULT);
		intentFilterGcmId.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilterSinc);
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilterMensajes);
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilterGcmId);

		// onContentChanged on the started loader makes it load again, so the list is re-read on
		// every resume; loader 0 exists because onCreate created it.
		getSupportLoaderManager().getLoader(0).onContentChanged();

		// Guardar el flag de notificación con el valor "app"
		FuncionesGCM.guardarFlagNotificar(getApplicationContext(), "app", 0);
	}


	@Override
	public void onPause() {
		super.onPause();
		// Saved before pausing so onLoadFinished can scroll back to the same row.
		scrollIndex = linearLayoutManager.findFirstVisibleItemPosition();

		// Balances the openDatabase in onResume.
		db.closeDatabase();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

		// Restablecer el flag de notificación
		FuncionesGCM.guardarFlagNotificar(getApplicationContext(), "", 0);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
				// Back sends the whole task to the background instead of finishing the activity;
				// true marks the key as consumed, while other keys go to the default handling.
				moveTaskToBack(true);
				break;
            default:
				return super.onKeyDown(keyCode, event);
        }
		return true;
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_act_lista_conversaciones, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_nuevo_mensaje:
				Intent intent = new Intent(this, ActNuevaConversacion.class);
				startActivity(intent);
				break;

			case R.id.action_grupo:
				Intent intent1 = new Intent(this, ActSeleccionarUsuarios.class);
				intent1.putExtra("tipo_accion", "grupo_crear");
				startActivity(intent1);
				break;

			case R.id.action_difusion:
				Intent intent2 = new Intent(this, ActSeleccionarUsuarios.class);
				intent2.putExtra("tipo_accion", "difusion_crear");
				startActivity(intent2);
				break;

			case R.id.action_opciones:
				Intent settingsIntent = new Intent(this, ActOpciones.class);
				startActivity(settingsIntent);
				break;

			default:
				break;
		}

		// The slide animation runs after any menu item, including items not matched above.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		return super.onOptionsItemSelected(item);
	}


	@Override
	public boolean handleMessage(Message msg) {
		// Handles messages sent to manejador, which is passed to AsyncAbandonarGrupo. Only
		// ABANDONAR_GRUPO_OK reloads the list; ABANDONAR_GRUPO_FAIL only shows a toast.
		switch (msg.what) {
			// Grupo abandonado correctamente
			case AsyncAbandonarGrupo.ABANDONAR_GRUPO_OK:
				// The group has been left, so the list is reloaded to drop or update that
				// conversation.
				Toast.makeText(getApplicationContext(), getString(R.string.toast_abandonar_grupo_ok), Toast.LENGTH_SHORT).show();
				getSupportLoaderManager().getLoader(0).onContentChanged();
				break;

			// Error al abandonar el grupo
			case AsyncAbandonarGrupo.ABANDONAR_GRUPO_FAIL:
				Toast.makeText(getApplicationContext(), getString(R.string.toast_abandonar_grupo_error), Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
		}
		// False is returned for every message, handled or not.
		return false;
	}



	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display the error dialog when the error is recoverable.
	 */
	private boolean checkPlayServices() {
    	// Any result other than SUCCESS returns false; a recoverable error also shows a dialog
    	// tagged with request code 9000.
    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    	if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        		GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
        	}
			else {
				Log.i(TAG, "El dispositivo no es soportado (Play Services)");
        	}
    		return false;
    	}
		return true;
	}


	@Override
	public void onItemClick(View view, int position) {
		// Abrir la actividad para visualizar y escribir los mensajes individuales
		Intent intent = new Intent(this, ActConversacionRec.class);
		// Each branch puts the value the getter returns, so the three extras are the
		// conversation's user, group and broadcast ids, with 0 meaning none.
		if (adaptadorConversaciones.getItem(position).getIdUsuario() != 0) {
			intent.putExtra("id_usuario", adaptadorConversaciones.getItem(position).getIdUsuario());
		}
		else {
			intent.putExtra("id_usuario", 0);
		}

		if (adaptadorConversaciones.getItem(position).getIdGrupo() != 0)
			intent.putExtra("id_grupo", adaptadorConversaciones.getItem(position).getIdGrupo());
		else
			intent.putExtra("id_grupo", 0);

		if (adaptadorConversaciones.getItem(position).getIdDifusion() != 0)
			intent.putExtra("id_difusion", adaptadorConversaciones. getItem(position).getIdDifusion());
		else
			intent.putExtra("id_difusion", 0);

		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}


	@Override
	public boolean onItemLongClick(View view, int position, long id) {
		// Mostrar las distintas opciones disponibles de la conversación
		Conversacion conversacion = adaptadorConversaciones.getItem(position);
		// The conversation goes into the dialog's arguments, so the dialog can rebuild its menu if
		// it is recreated.
		DialogoSeleccion dialog = DialogoSeleccion.newInstance(conversacion);
		dialog.show(getSupportFragmentManager(), "menu_opciones_conversacion_dialog");
		return true;
	}


	/**
	 * SincIntentService.continuar is read as the service's running flag; when it is false the sync
	 * is started through ManejadorSincronizacion.
	 */
	private void iniciarServicioSincronizacion() {
		// Si el servicio de sincronización no está arrancado, lo iniciamos
		if (!SincIntentService.continuar)
			ManejadorSincronizacion.startServicioSincronizacion(getApplicationContext());
	}


	private class BroadcastReceiverCustom extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Actions are compared with string resources, matching the filters registered in
			// onResume.
			String accion = intent.getAction();

			if (accion.equals(getString(R.string.INTENT_GCM_MENSAJE))) {
				// Actualizar la vista de las conversaciones
				getSupportLoaderManager().getLoader(0).onContentChanged();
			}

			else if (accion.equals(getString(R.string.INTENT_SINCRONIZACION))) {
				// The end of a sync clears the sync and lock flags before the list is reloaded.
				setFinSincronizacion();
				getSupportLoaderManager().getLoader(0).onContentChanged();
			}

			else if (accion.equals(getString(R.string.INTENT_GCM_REGID))) {
				// Only the result "fail" is logged; any other result is ignored.
				if (intent.getStringExtra("result").equals("fail")) {
					Log.d(TAG, "No se ha podido conseguir el REGID de GCM");
				}
			}

		}
	}


	@Override
	public void dialogPreguntaOnPossitiveButtonClick(String id, String valorAux) {
		switch (id) {
			case "dialog_abandonar_grupo":
				// valorAux is the group id as a decimal string set by DialogoSeleccion; the leave
				// runs as an AsyncTask and reports back to handleMessage through manejador.
				AsyncAbandonarGrupo abandonarGrupo = new AsyncAbandonarGrupo(this, manejador, Integer.parseInt(valorAux));
				abandonarGrupo.execute();
				break;

			case "dialog_eliminar_difusion":
				// The broadcast is deleted from the local database on this thread, then the list
				// is reloaded.
				db.eliminarDifusion(Integer.parseInt(valorAux));
				getSupportLoaderManager().getLoader(0).onContentChanged();
				break;

			case "dialog_eliminar_conversacion":
				// Deletes the conversation between the signed-in user and the user whose id
				// DialogoSeleccion passed in valorAux.
				db.eliminarConversacion(miIdUsuario, Integer.parseInt(valorAux));
				getSupportLoaderManager().getLoader(0).onContentChanged();
				break;

			default:
				break;
		}

	}


	/**
	 * Declining any confirmation does nothing.
	 */
	@Override
	public void dialogPreguntaOnNegativeButtonClick(String id) {

	}


	/**
	 * Clears both the running and the lock sync flags with one apply.
	 */
	private void setFinSincronizacion() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getString(R.string.PREF_SINCRONIZANDO), false);
		editor.putBoolean(getString(R.string.PREF_BLOQUEAR_SINCRONIZACION), false);
		editor.apply();
	}


	// Diálogo para mostrar las opciones que se tienen sobre una conversación
	public static class DialogoSeleccion extends DialogFragment {
		/**
		 * Filled from the arguments in onCreateDialog and used by the item click listeners.
		 */
		private Conversacion conversacion;

		/**
		 * Passing the conversation in the arguments Bundle lets the framework restore it when the
		 * fragment is recreated.
		 */
		static DialogoSeleccion newInstance(Conversacion conversacion) {
			DialogoSeleccion f = new DialogoSeleccion();

			// Pasar la conversación como argumento
			Bundle args = new Bundle();

			args.putParcelable("conversacion", conversacion);

			f.setArguments(args);

			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Read again from the arguments each time the dialog is built, so a recreated dialog
			// keeps its conversation.
			conversacion = getArguments().getParcelable("conversacion");

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// Group takes priority, then broadcast, then individual; for example idGrupo 0 and
			// idDifusion 5 gives the broadcast menu titled with that broadcast's name.
			if (conversacion.getIdGrupo() != 0) {
				final String[] array_value_conversacion = getResources().getStringArray(R.array.array_values_conversacion_grupo);
				builder.setTitle(conversacion.getGrupo(db).getNombre())
						.setItems(array_value_conversacion, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int position) {
								switch (position) {
									// Información del grupo
									case 0:
										// Case numbers are indexes into the string array shown, so
										// reordering the array changes which action each row runs.
										Intent intent1 = new Intent(getActivity(), ActInfoGrupo.class);
										intent1.putExtra("id_grupo", conversacion.getIdGrupo());
										startActivity(intent1);
										getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
										break;

									// Abandonar el grupo
									case 1:
										// The tag "dialog_abandonar_grupo" is the id that
										// dialogPreguntaOnPossitiveButtonClick switches on, and
										// the group id goes as valorAux.
										DialogFragmentPregunta preguntaSalir = DialogFragmentPregunta.newInstance(getString(R.string.dialog_abandonar_grupo_title), getString(R.string.dialog_abandonar_grupo_mensaje), getString(R.string.boton_si), getString(R.string.boton_no), Integer.toString(conversacion.getIdGrupo()), "dialog_abandonar_grupo");
										preguntaSalir.show(getActivity().getSupportFragmentManager(), "dialog_abandonar_grupo");
										break;

									default:
										break;
								}
							}
						});

			}
			else if (conversacion.getIdDifusion() != 0) {
				final String[] array_value_conversacion = getResources().getStringArray(R.array.array_values_conversacion_difusion);
				builder.setTitle(conversacion.getDifusion(db).getNombre())
						.setItems(array_value_conversacion, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int position) {
								switch (position) {
									// Información de la difusión
									case 0:
										// Broadcast info uses the same screen as group info, told
										// apart by the id_difusion extra.
										Intent intent1 = new Intent(getActivity(), ActInfoGrupo.class);
										intent1.putExtra("id_difusion", conversacion.getIdDifusion());
										startActivity(intent1);
										getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
										break;

									// Eliminar la difusión
									case 1:
										DialogFragmentPregunta preguntaEliminar = DialogFragmentPregunta.newInstance(getString(R.string.dialog_eliminar_difusion_title), getString(R.string.dialog_eliminar_difusion_mensaje), getString(R.string.boton_si), getString(R.string.boton_no), Integer.toString(conversacion.getIdDifusion()), "dialog_eliminar_difusion");
										preguntaEliminar.show(getActivity().getSupportFragmentManager(), "dialog_eliminar_difusion");
										break;

									default:
										break;
								}
							}
						});

			}
			else {
				final String[] array_value_conversacion = getResources().getStringArray(R.array.array_values_conversacion_individual);
				builder.setTitle(conversacion.getUsuario(db).getNombre())
						.setItems(array_value_conversacion, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int position) {
								switch (position) {
									// Eliminar la conversación
									case 0:
										// The other user's id is sent as valorAux, and the dialog
										// tag picks the delete-conversation branch of the
										// callback.
										DialogFragmentPregunta preguntaEliminar = DialogFragmentPregunta.newInstance(getString(R.string.dialog_eliminar_conversacion_titulo), getString(R.string.dialog_eliminar_conversacion_mensaje), getString(R.string.boton_si), getString(R.string.boton_no), Integer.toString(conversacion.getIdUsuario()), "dialog_eliminar_conversacion");
										preguntaEliminar.show(getActivity().getSupportFragmentManager(), "dialog_eliminar_conversacion");
										break;

									default:
										break;
								}
							}
						});

			}
			return builder.create();
		}
	}



	/**
	 * Static, so it holds no reference to the activity; it reaches the database and user id
	 * through the outer class's static fields.
	 */
	static class ConversacionesLoader extends AsyncTaskLoader<List<Conversacion>> {
		/**
		 * Last delivered result, kept so a restart can hand it back without querying again.
		 */
		private List<Conversacion> conversaciones;


		public ConversacionesLoader(Context context) {
			super(context);
		}

		@Override
		protected void onStartLoading() {
			// A cached list is delivered at once; with no cache a load starts. A later
			// onContentChanged on a started loader forces a fresh load.
			if (conversaciones != null) {
				deliverResult(conversaciones);
			}
			else {
				forceLoad();
			}

		}

		/**
		 * Stops any load in progress when the loader is stopped.
		 */
		@Override
		protected void onStopLoading() {
			// Cancel the task
			cancelLoad();
		}

		@Override
		public List<Conversacion> loadInBackground() {
			// Obtener las conversaciones de la BD
			db.openDatabase();
			// Runs on a background thread; the result goes to deliverResult and then to
			// onLoadFinished.
			return db.obtenerConversaciones(miIdUsuario);
		}

		@Override
		public void deliverResult(List<Conversacion> data) {
			// Caching before delivery lets onStartLoading reuse this list.
			conversaciones = data;
			super.deliverResult(data);
		}

		@Override
		protected void onReset() {
			// Stops loading and drops the cache, so the next start queries the database again.
			super.onReset();

			// Ensure the loader is stopped
			onStopLoading();

			conversaciones = null;
		}


		@Override
		public void onCanceled(List<Conversacion> data) {
			// A canceled result is not kept, so the next start loads afresh.
			super.onCanceled(data);
			conversaciones = null;
		}
	}


	@Override
	public Loader<List<Conversacion>> onCreateLoader(int id, Bundle args) {
		// Created only once, so the progress bar shows for the first load; later reloads through
		// onContentChanged do not show it again.
		progressBar.setVisibility(View.VISIBLE);
		return new ConversacionesLoader(this);
	}


	@Override
	public void onLoadFinished(Loader<List<Conversacion>> loader, List<Conversacion> conversaciones) {
		// The adapter is built in iniciarElementosUI before the loader starts, so normally the
		// data goes through updateData; the first branch covers a missing adapter.
		if (adaptadorConversaciones == null) {
			adaptadorConversaciones = new AdaptadorConversacionRec(this, db, conversaciones, true);
			lstConversaciones.setAdapter(adaptadorConversaciones);
		}
		else {
			adaptadorConversaciones.updateData(conversaciones);
		}

		progressBar.setVisibility(View.INVISIBLE);
		// An empty result shows the "no conversations" text, and any rows hide it.
		if (conversaciones.size() == 0)
			tvSinConversaciones.setVisibility(View.VISIBLE);
		else
			tvSinConversaciones.setVisibility(View.INVISIBLE);

		// Returns to the row saved in onPause, or 0 before the first pause.
		lstConversaciones.scrollToPosition(scrollIndex);
	}


	@Override
	public void onLoaderReset(Loader<List<Conversacion>> loader) {
		// Detaches the adapter so the list stops showing data from a reset loader.
		lstConversaciones.setAdapter(null);
	}
}

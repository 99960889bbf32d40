package es.brasalor.messenger.activities;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import es.brasalor.messenger.R;
import es.brasalor.messenger.adaptadores.AdaptadorElegirUsuario;
import es.brasalor.messenger.clases.Difusion;
import es.brasalor.messenger.clases.Grupo;
import es.brasalor.messenger.clases.MensajeDestino;
import es.brasalor.messenger.clases.Usuario;
import es.brasalor.messenger.database.DatabaseManager;
import es.brasalor.messenger.dialogs.DialogIntroducirTitulo;
import es.brasalor.messenger.tareas.FuncionesGCM;
import es.brasalor.messenger.tareas.HTTPConnectionGSON;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

/**
 * Lets the user pick company users for one of four actions chosen by the "tipo_accion" extra:
 * create a group, add members to a group, create a broadcast list, or edit a broadcast list's
 * members.
 */
public class ActSeleccionarUsuarios
	extends AppCompatActivity
	implements
		LoaderManager.LoaderCallbacks<List<Usuario>>,
		ListView.OnItemClickListener,
		DialogIntroducirTitulo.DialogIntroducirTituloInterface,
		Handler.Callback{
	
	private final static String TAG = "SeleccionUsuarios";
	
	private SharedPreferences prefs;
	
	// Manejador asociado a la actividad, para enviar mensajes desde otros Threads
	private Handler manejador;
	
	private ListView lstUsuarios;
	private TextView tvSinUsuarios;
	private AdaptadorElegirUsuario adaptadorUsuario;
	private List<Usuario> usuariosGrupo = null;
	/**
	 * These fields are static so the static UsuariosLoader can read them. It relies on the loader
	 * not loading until onCreate has returned, because tipoAccion and miUsuario are assigned after
	 * initLoader is called.
	 */
	private static Usuario miUsuario;
	
	private static DatabaseManager db;
	private static String tipoAccion;
	private static int idGrupo;
	private static int idDifusion;
	
	// --------------------------------------------------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usuarios);
		
		db = DatabaseManager.getInstance();
		if (db == null) {
			DatabaseManager.initializeInstance(this);
			db = DatabaseManager.getInstance();
		}
		lstUsuarios = (ListView) findViewById(R.id.lstUsuarios);
		
		// Iniciamos los elementos de la UI
		iniciarElementosUI();
	
		// Inicializamos el manejador
		manejador = new Handler(this);
		
		// The async tasks read the company code and user credentials from these preferences.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// ID del usuario de la empresa
		int idUsuario = prefs.getInt(getString(R.string.OPCION_ID_USUARIO), 0);
		
		db.openDatabase();
		// Usuario actual
		miUsuario = db.obtenerUsuarioEmpresa(idUsuario);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
			
			// Tipo de acción solicitada
			tipoAccion = getIntent().getStringExtra("tipo_accion");
			// The caller must pass "tipo_accion", because a switch on a null String throws
			// NullPointerException. Any other value leaves the title unchanged and makes the
			// create button do nothing.
			switch (tipoAccion) {
				case "grupo_crear":
					actionbar.setTitle(getString(R.string.title_grupo_crear));
					break;
				case "grupo_insertar_usuario":
					// ID del grupo a ampliar
					idGrupo = getIntent().getIntExtra("id_grupo", 0);
					actionbar.setTitle(getString(R.string.title_grupo_insertar_usuario));
					break;
				case "difusion_crear":
					actionbar.setTitle(getString(R.string.title_difusion_crear));
					break;
				case "difusion_gestionar":
					idDifusion = getIntent().getIntExtra("id_difusion", 0);
					actionbar.setTitle(getString(R.string.title_difusion_gestionar));
				default:
					break;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		db.openDatabase();
		// Sets this flag while the activity is in the foreground. onPause clears it, so the two
		// calls must stay paired.
		FuncionesGCM.guardarFlagNotificar(getApplicationContext(), "app", 0);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Pairs with openDatabase in onResume.
		db.closeDatabase();
		FuncionesGCM.guardarFlagNotificar(getApplicationContext(), "", 0);
	}
	
	/**
	 * Función para inicializar los elementos de la interfaz de usuario.
	 */
	private void iniciarElementosUI() {
		
		tvSinUsuarios = (TextView) findViewById(R.id.tvSinUsuarios);
		
		adaptadorUsuario = new AdaptadorElegirUsuario(this, new ArrayList<Usuario>());
		lstUsuarios.setAdapter(adaptadorUsuario);
		lstUsuarios.setItemsCanFocus(false);
		// Multiple choice mode is what makes getCheckedItemPositions and setItemChecked meaningful
		// for this list.
		lstUsuarios.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_act_seleccion_usuarios, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch (id){
			case android.R.id.home :
				finish();
				// The animation override must come right after finish to replace the default exit
				// transition.
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case R.id.action_crear_grupo_usuarios :
				if(lstUsuarios.getCheckedItemCount() > 0){
					Usuario usuarioGrupo;
					// The array can hold positions that were checked and then unchecked (value
					// false), so the value has to be tested, not just the key.
					SparseBooleanArray checkedItems = lstUsuarios.getCheckedItemPositions();
					final int checkedItemsCount = checkedItems.size();
					int pos;
					boolean valor;
					usuariosGrupo = new ArrayList<>();
					for(int indice = 0 ; indice < checkedItemsCount ; indice++){
						pos = checkedItems.keyAt(indice);
						valor = checkedItems.valueAt(indice);
						if(valor == true){
							usuarioGrupo = adaptadorUsuario.getItem(pos);
							usuariosGrupo.add(usuarioGrupo);
						}
					}
					// usuariosGrupo is rebuilt on every tap, and the dialog callbacks and tasks
					// below read it, so it reflects the selection at the moment of the tap.
					switch (tipoAccion) {
						case "grupo_crear":
							crearGrupo();
							break;
						case "grupo_insertar_usuario":
							insertarUsuariosGrupo();
							break;
						case "difusion_crear":
							crearDifusion();
							break;
						case "difusion_gestionar":
							modificarUsuariosDifusion();
							break;
					}
				}
				else{
					Toast.makeText(getApplicationContext() , getString(R.string.toast_aviso_seleccionar_contactos) , Toast.LENGTH_SHORT).show();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public Loader<List<Usuario>> onCreateLoader(int id, Bundle args) {
		return new UsuariosLoader(this);
	}
	
	@Override
	public void onLoadFinished(Loader<List<Usuario>> loader, List<Usuario> usuarios) {
		// The new adapter must be set before the items are pre-checked below, so the checks apply
		// to the list that was just loaded.
		adaptadorUsuario = new AdaptadorElegirUsuario(this, usuarios);
		lstUsuarios.setAdapter(adaptadorUsuario);
		if(usuarios.size() == 0){
			if(tipoAccion.equals("grupo_insertar_usuario")){
				tvSinUsuarios.setText(getString(R.string.info_todos_usuarios_insertados));
			}
			else{
				tvSinUsuarios.setText(getString(R.string.info_solo_usuario));
			}
			tvSinUsuarios.setVisibility(View.VISIBLE);
		}
		else{
			// Se oculta el TextView
			tvSinUsuarios.setVisibility(View.INVISIBLE);
			
			// Pre-checks users who already belong to the broadcast list. For example, if the
			// loaded users are ids [3, 5, 8] and the members are [5, 8], positions 1 and 2 are
			// checked.
			if(tipoAccion.equals("difusion_gestionar")){
				Difusion difusion = db.obtenerDifusion(idDifusion);
				List<Usuario> usuariosDifusion = difusion.getArrayUsuarios(db);
				for(int i = 0 ; i < usuarios.size() ; i++){
					Usuario usuario = usuarios.get(i);
					for(int j = 0 ; j < usuariosDifusion.size() ; j++){
						if(usuario.getId() == usuariosDifusion.get(j).getId()){
							lstUsuarios.setItemChecked(i , true);
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onLoaderReset(Loader<List<Usuario>> loader) {
		lstUsuarios.setAdapter(null);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Toast.makeText(getApplicationContext(), "isChecked: " + lstUsuarios.isItemChecked(position), Toast.LENGTH_SHORT).show();
		lstUsuarios.setItemChecked(position, !lstUsuarios.isItemChecked(position));
		adaptadorUsuario.getItem(position);
	}
	
	/**
	 * Método para crear un nuevo grupo con los usuarios seleccionados.
	 * <p>
	 * Muestra un dialog para solicitar el nombre del grupo; los usuarios seleccionados se añaden una vez
	 * introducido dicho nombre.
	 */
	private void crearGrupo() {
		DialogIntroducirTitulo introducirTitulo = new DialogIntroducirTitulo().newInstance(getString(R.string.dialog_crear_grupo_titulo),
				getString(R.string.dialog_crear_grupo_mensaje), getString(R.string.boton_ok), "dialog_grupo");
		introducirTitulo.show(getSupportFragmentManager(), "dialog_introducir_titulo_grupo");
	}
	
	/**
	 * Este método crea una nueva difusión con los usuarios seleccionados en este Activity.
	 */
	private void crearDifusion(){
		DialogIntroducirTitulo introducirTitulo = new DialogIntroducirTitulo().newInstance(getString(R.string.dialog_crear_difusion_titulo),
				getString(R.string.dialog_crear_difusion_mensaje), getString(R.string.boton_ok), "dialog_difusion");
		introducirTitulo.show(getSupportFragmentManager(), "dialog_introducir_titulo_difusion");
	}
	
	/**
	 * Método para insertar los usuarios seleccionados en este Activity en el grupo actual.
	 */
	private void insertarUsuariosGrupo() {
		AsyncActualizarGrupo actualizarGrupo = new AsyncActualizarGrupo(idGrupo, usuariosGrupo);
		actualizarGrupo.execute();
	}
	
	/**
	 * Keeps the current name and replaces the members with the current selection. The change is
	 * local only.
	 */
	private void modificarUsuariosDifusion(){
		Difusion difusion = db.obtenerDifusion(idDifusion);
		db.modificarDifusion(idDifusion, difusion.getNombre(), usuariosGrupo);
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	@Override
	public void dialogPreguntaOnOkButtonClick(String textoIntroducido, String idDialog) {
		// These ids must match the last argument passed to newInstance in crearGrupo and
		// crearDifusion, or the OK button does nothing.
		if(idDialog.equals("dialog_grupo")){
			AsyncCrearGrupo asyncCrearGrupo = new AsyncCrearGrupo(textoIntroducido, miUsuario.getId(), usuariosGrupo);
			asyncCrearGrupo.execute();
		}
		else if(idDialog.equals("dialog_difusion")){
			// Broadcast lists are stored only in the local database, and no server request is
			// made.
			db.insertarDifusion(textoIntroducido, usuariosGrupo);
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}
	
	@Override
	public void dialogPreguntaOnCancelButtonClick() {
	}
	
	/**
	 * AsyncTask para crear un nuevo grupo en la base de datos local y remota, y añadir los usuarios seleccionados
	 * como miembros de dicho grupo.
	 * <p>Carga en segundo plano</p>
	 */
	private class AsyncCrearGrupo extends AsyncTask<String, String, String>{
		
		private final ProgressDialog progressDialog;
		private final String nombreGrupo;
		private final int idUsuarioOrigen;
		private final List<Usuario> arrayUsuarios;
		private int resultado;
		private int idGrupo;
		
		public AsyncCrearGrupo(String nombreGrupo, int idUsuarioOrigen, List<Usuario> arrayUsuarios) {
			this.nombreGrupo = nombreGrupo;
			this.idUsuarioOrigen = idUsuarioOrigen;
			this.arrayUsuarios = arrayUsuarios;
			progressDialog = new ProgressDialog(ActSeleccionarUsuarios.this);
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			
			progressDialog.setTitle(getString(R.string.dialog_creando_grupo_titulo));
			progressDialog.setMessage(getString(R.string.dialog_creando_grupo_mensaje));
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
		
		@Override
		protected String doInBackground(String... args){
			
			// URL del servidor
			String url = getString(R.string.RUTA_SERVIDOR) + (getString(R.string.RUTA_SERVER_ACCIONES_GRUPO));
			
			// Llenamos el array JSON con los ID's de los usuarios del grupo
			JSONArray arrayIDs = new JSONArray();
			for(int i = 0 ; i < arrayUsuarios.size() ; i++){
				arrayIDs.put(arrayUsuarios.get(i).getId());
			}
			
			// Parámetros
			ContentValues params = new ContentValues();
			params.put("accion", getString(R.string.ACCION_GRUPO_NUEVO));
			params.put("cod_empresa", prefs.getString(getString(R.string.OPCION_COD_EMPRESA), ""));
			params.put("cod_programa", getString(R.string.CODIGO_PROGRAMA));
			params.put("cod_usuario", prefs.getString("opc_codigo_usuario", ""));
			params.put("clave_usuario", prefs.getString("opc_clave_usuario", ""));
			params.put("nombre_grupo", nombreGrupo);
			params.put("usuario_origen", Integer.toString(idUsuarioOrigen));
			params.put("usuarios_grupo", arrayIDs.toString());
			
			HTTPConnectionGSON conG = new HTTPConnectionGSON();
			JsonObject json = conG.makeHttpRequest(url, "POST", params, 10000, "123", "123");
			
			// When there is no response, resultado keeps its default of 0, so the task reports an
			// error.
			if(json != null){
				Log.d(TAG, "Respuesta JSON: " + json.toString());
				
				try {
					// Only "success" == 1 counts as success. A missing key makes get return null
					// and the call throws, which is caught below and turns into 0.
					resultado = json.get("success").getAsInt();
					if(resultado == 1){
						// Obtenemos el ID del nuevo grupo generado
						idGrupo = json.get("id_grupo").getAsInt();
						int idMensaje = json.get("id_mensaje").getAsInt();
						try{
							db.insertarGrupo(idGrupo, nombreGrupo, arrayUsuarios, null);
							
							List<MensajeDestino> listDestinos = new ArrayList<>();
							for(int i = 0 ; i < arrayUsuarios.size() ; i++){
								// Adds one destination per selected member, with the current user
								// as sender. The current user is never in this list, because the
								// loader excluded them.
								listDestinos.add(new MensajeDestino(idMensaje, miUsuario.getId(), arrayUsuarios.get(i).getId(), 0));
							}
							db.insertarMensaje(idMensaje, idGrupo, 0, Calendar.getInstance(), "Has creado este grupo", miUsuario.getId(), "", "", true, listDestinos);
							
						}catch (SQLiteException ex){
							ex.printStackTrace();
							// A local failure also reports 0, even though the server has already
							// answered success.
							resultado = 0;
						}
					}
				}catch (Exception ex){
					ex.printStackTrace();
					resultado = 0;
				}
			}
			return null;
		}
		
		/**
		 * Una vez el grupo ha sido creado o ha ocurrido un fallo, se muestra su correspondiente mensaje en un toast
		 * y se envía el resultado al manejador, que cierra este Activity si el grupo se creó correctamente.
		 *
		 * @param texto No se utiliza
		 */
		@Override
		protected void onPostExecute(String texto){
			progressDialog.dismiss();
			
			// Si el grupo fué creado correctamente...
			if(resultado == 1){
				Toast.makeText(getApplicationContext(), getString(R.string.info_grupo_creado_ok), Toast.LENGTH_SHORT).show();
			}
			// Si ocurrió un error...
			else{
				Toast.makeText(getApplicationContext(), getString(R.string.info_grupo_creado_error), Toast.LENGTH_SHORT).show();
			}
			// resultado is sent as msg.what, and handleMessage closes the activity only for 1. On
			// error the screen stays open so the user can retry.
			manejador.sendEmptyMessage(resultado);
		}
	}
	
	/**
	 * AsyncTask para insertar varios usuarios en un grupo ya existente en el servidor.
	 * <p>Carga en segundo plano</p>
	 */
	private class AsyncActualizarGrupo extends AsyncTask<String, String, String> {
		
		private final ProgressDialog progressDialog;
		/**
		 * This field shadows the outer static idGrupo, so the task keeps the value it was built
		 * with.
		 */
		private  final int idGrupo;
		private final List<Usuario> arrayNuevosUsuarios;
		private int resultado;
		
		public AsyncActualizarGrupo(int idGrupo, List<Usuario> arrayUsuarios) {
			this.idGrupo = idGrupo;
			this.arrayNuevosUsuarios = arrayUsuarios;
			progressDialog = new ProgressDialog(ActSeleccionarUsuarios.this);
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			
			progressDialog.setTitle(getString(R.string.dialog_actualizar_grupo_titulo));
			progressDialog.setMessage(getString(R.string.dialog_actualizar_grupo_mensaje));
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
		
		@Override
		protected String doInBackground(String... args){
			
			// URL del servidor
			String url = getString(R.string.RUTA_SERVIDOR) + (getString(R.string.RUTA_SERVER_ACCIONES_GRUPO));
			Log.d(TAG, url);
			
			// Llenamos el array JSON con los ID's de los usuarios que se añaden al grupo
			JSONArray arrayIDs = new JSONArray();
			for(int i = 0 ; i < arrayNuevosUsuarios.size() ; i++){
				arrayIDs.put(arrayNuevosUsuarios.get(i).getId());
			}
			
			// Parámetros
			ContentValues params = new ContentValues();
			params.put("accion", getString(R.string.ACCION_GRUPO_INSERTAR_USUARIOS));
			params.put("cod_empresa", prefs.getString(getString(R.string.OPCION_COD_EMPRESA), ""));
			params.put("cod_programa", getString(R.string.CODIGO_PROGRAMA));
			params.put("cod_usuario", prefs.getString(getString(R.string.OPCION_COD_USUARIO), ""));
			params.put("clave_usuario", prefs.getString(getString(R.string.OPCION_CLAVE_USUARIO), ""));
			params.put("id_grupo", Integer.toString(idGrupo));
			params.put("nuevos_usuarios_grupo", arrayIDs.toString());
			
			HTTPConnectionGSON conG = new HTTPConnectionGSON();
			JsonObject json = conG.makeHttpRequest(url, "POST", params, 10000, "123", "123");
			
			// When there is no response, resultado stays 0 and the error toast is shown.
			if(json != null){
				try {
					resultado = json.get("success").getAsInt();
				}catch (Exception ex){
					ex.printStackTrace();
					resultado = 0;
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String texto){
			progressDialog.dismiss();
			// Si se han modificado los miembros del grupo con éxito...
			if(resultado == 1){
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
			// En caso de error...
			else {
				Toast.makeText(getApplicationContext(), getString(R.string.info_insertar_usuarios_error), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * The class is static so the loader holds no reference to the activity. It reads the
	 * activity's static fields instead.
	 */
	static class UsuariosLoader extends AsyncTaskLoader<List<Usuario>>{
		
		private List<Usuario> usuarios;
		
		public UsuariosLoader(Context context){
			super(context);
		}
		
		/**
		 * Delivers the cached list when there is one, which avoids hitting the database again when
		 * the activity restarts. Otherwise it forces a background load.
		 */
		@Override protected void onStartLoading(){
			if(usuarios != null){
				deliverResult(usuarios);
			}
			else{
				forceLoad();
			}
		}
		
		@Override protected void onStopLoading(){
			// Tell the Loader to stop the current work that it is currently doing.
			cancelLoad();
		}
		
		@Override public List<Usuario> loadInBackground(){
			// En este método se obtienen los datos necesarios para rellenar el ListView
			List<Usuario> usuarios;
			
			// Si el grupo ya existe se excluyen sus miembros de la lista de usuarios
			if(tipoAccion.equals("grupo_insertar_usuario")){
				// Builds the exclusion list from the group's current members plus the current
				// user. For example, members [4, 7] and current user 2 give [4, 7, 2], so only
				// users who can still be added are shown.
				Grupo grupo = db.obtenerGrupo(idGrupo);
				List<Integer> idsUsuarios = new ArrayList<>();
				List<Usuario> lstUsuarios = grupo.getArrayUsuarios(db);
				for(int i = 0 ; i < lstUsuarios.size() ; i++){
					idsUsuarios.add(lstUsuarios.get(i).getId());
				}
				// Añadimos al usuario actual
				idsUsuarios.add(miUsuario.getId());
				
				// Obtenemos los usuarios excepto los usuarios obtenidos anteriormente
				usuarios = db.obtenerUsuariosEmpresaExceptoIds(idsUsuarios);
			}
			// De otro modo obtenemos todos y le quitamos nuestro usuario
			else{
				// Every other case lists all company users except the current user.
				usuarios = db.obtenerUsuariosEmpresaExceptoId(miUsuario.getId());
			}
			return usuarios;
		}
		
		/**
		 * Called when there is new data to deliver to the client.  The
		 * super class will take care of delivering it; the implementation
		 * here just adds a little more logic.
		 */
		@Override
		public void deliverResult(List<Usuario> data) {
			// Caches the result so onStartLoading can deliver it again without reloading.
			this.usuarios = data;
			super.deliverResult(data);
		}
		
		/**
		 * Handles a request to completely reset the Loader.
		 */
		@Override
		protected void onReset() {
			super.onReset();
			
			// Ensure the loader is stopped
			onStopLoading();
			
			// Drops the cache so the next start reloads from the database.
			if (usuarios != null) {
				usuarios = null;
			}
		}
		
		/**
		 * Called when a previously created loader has been canceled.
		 */
		@Override
		public void onCanceled(List<Usuario> data) {
			super.onCanceled(data);
			// The load has been canceled, so we should free the resources
			// associated with 'data'.
			usuarios = null;
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what){
			case 1 :
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			default :
				break;
		}
		// Returning false reports the message as unhandled even after finish.
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean procesado;
		switch (keyCode){
			// The back key closes the screen with the same slide animation as the up button.
			case KeyEvent.KEYCODE_BACK:
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				procesado = true;
				break;
			default:
				procesado = super.onKeyDown(keyCode, event);
			break;
		}
		return procesado;
	}
}

/*
 * Lists every user of the company except the signed-in one, loaded off the UI thread by an
 * AsyncTaskLoader that queries DatabaseManager, and opens ActConversacionRec for the tapped user.
 * The current user is looked up from the id saved at login into the static miUsuario, which the
 * static loader reads when it runs. When started with ACTION_SEND and a type, the tap forwards the
 * original action, type and extras, so the shared content reaches the chosen conversation. The
 * database opens in onResume and closes in onPause, and a notification flag is set to app while
 * the screen is visible.
 */
package es.brasalor.messenger.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import es.brasalor.messenger.R;
import es.brasalor.messenger.adaptadores.AdaptadorUsuario;
import es.brasalor.messenger.clases.Usuario;
import es.brasalor.messenger.database.DatabaseManager;
import es.brasalor.messenger.tareas.FuncionesGCM;

import java.util.ArrayList;
import java.util.List;

public class ActNuevaConversacion extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<List<Usuario>>,
        AdapterView.OnItemClickListener {
    private AdaptadorUsuario adaptadorUsuario;
    private TextView tvSinUsuarios;
    private ListView lstUsuarios;
    /**
     * Static so the static UsuariosLoader, which keeps no reference to the activity, can query
     * through it.
     */
    private static DatabaseManager db;
    /**
     * Filled in onCreate; the loader reads its id to leave the signed-in user out of the list.
     */
    private static Usuario miUsuario;
    private boolean share = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usuarios);
        // Reuses the singleton when another activity already created it; otherwise it is set up
        // here.
        db = DatabaseManager.getInstance();
        if (db == null) {
            DatabaseManager.initializeInstance(this);
            db = DatabaseManager.getInstance();
        }

        lstUsuarios = (ListView) findViewById(R.id.lstUsuarios);
        iniciarElementosUI();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // 0 when no login has stored an id.
        int idUsuario = prefs.getInt(getString(R.string.OPCION_ID_USUARIO), 0);
        // Opened before the lookup on the next line.
        db.openDatabase();
        miUsuario = db.obtenerUsuarioEmpresa(idUsuario);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            share = true;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        db.openDatabase();
        // Flag set to app with 0 while this screen is in the foreground, and reset to an empty
        // value with 0 in onPause.
        FuncionesGCM.guardarFlagNotificar(getApplicationContext(), "app", 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        db.closeDatabase();
        FuncionesGCM.guardarFlagNotificar(getApplicationContext(), "", 0);
    }

    private void iniciarElementosUI() {
        tvSinUsuarios = (TextView) findViewById(R.id.tvSinUsuarios);

        adaptadorUsuario = new AdaptadorUsuario(this,
                new ArrayList<Usuario>());

        lstUsuarios.setAdapter(adaptadorUsuario);
        lstUsuarios.setOnItemClickListener(this);
        // Loader id 0 with results delivered to this activity; loading begins once the activity
        // starts, after onCreate has set miUsuario.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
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
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Loader<List<Usuario>> onCreateLoader(int id, Bundle args) {
        return new UsuariosLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<Usuario>> loader, List<Usuario> usuarios) {
        // A new adapter is built for each result, so the click handler reads from the current
        // list.
        adaptadorUsuario = new AdaptadorUsuario(this, usuarios);
        lstUsuarios.setAdapter(adaptadorUsuario);
        // An empty list shows the no-users text in place of rows.
        if (usuarios.size() == 0) {
            tvSinUsuarios.setVisibility(View.VISIBLE);
        } else {
            tvSinUsuarios.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Usuario>> loader) {
        lstUsuarios.setAdapter(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Usuario usuario = adaptadorUsuario.getItem(position);

        Intent intentOpen = new Intent(this, ActConversacionRec.class);
        if (share) {
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            intentOpen.setAction(action);
            intentOpen.setType(type);
            // Copies the shared content extras; id_usuario is added after them.
            intentOpen.putExtras(intent);
            intentOpen.putExtra("id_usuario", usuario.getId());
        } else {
            intentOpen.putExtra("id_usuario", usuario.getId());
        }
        startActivity(intentOpen);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    static class UsuariosLoader extends AsyncTaskLoader<List<Usuario>> {
        private List<Usuario> usuarios;

        public UsuariosLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            // A cached result is delivered again without a new query, for example when the
            // activity returns to the foreground.
            if (usuarios != null) {
                deliverResult(usuarios);
            } else {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        public List<Usuario> loadInBackground() {
            // Runs on a background thread and needs miUsuario to be set.
            return db.obtenerUsuariosEmpresaExceptoId(miUsuario.getId());
        }

        @Override
        public void deliverResult(List<Usuario> data) {
            usuarios = data;
            super.deliverResult(data);
        }

        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
            // Dropping the cache makes the next start query the database again.
            usuarios = null;
        }

        @Override
        public void onCanceled(List<Usuario> data) {
            super.onCanceled(data);
            // A canceled load also clears the cache, so the next start reloads.
            usuarios = null;
        }
    }
}

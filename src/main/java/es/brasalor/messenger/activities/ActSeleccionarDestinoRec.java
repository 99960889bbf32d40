/*
 * Lets the user choose a user, group or broadcast list from a RecyclerView, then opens
 * ActConversacionRec with that entry's ids. An AsyncTaskLoader fetches the entries from the local
 * database on a background thread and delivers them to onLoadFinished. There, the adapter created
 * in iniciarElementosUI is refreshed through updateData and keeps the order the database returned.
 * The static db and miIdUsuario fields are shared with the static DestinosLoader. If an
 * ACTION_SEND share started the screen, a tap also passes on the shared text or stream.
 */
package es.brasalor.messenger.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import es.brasalor.messenger.R;
import es.brasalor.messenger.adaptadores.AdaptadorConversacionRec;
import es.brasalor.messenger.clases.Conversacion;
import es.brasalor.messenger.database.DatabaseManager;
import es.brasalor.messenger.tareas.FuncionesGCM;
import es.brasalor.messenger.widget.DividerItemDecoration;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ActSeleccionarDestinoRec extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<List<Conversacion>>,
        AdaptadorConversacionRec.OnItemClickListener {
    private static final String TAG = "ActConversaciones";
    private AdaptadorConversacionRec adaptadorDestinos;
    private RecyclerView lstDestinos;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Static so the static DestinosLoader can use the same DatabaseManager; it is set in onCreate
     * before initLoader runs.
     */
    private static DatabaseManager db;
    /**
     * Static so the loader can read it; loaded from preferences in onCreate with 0 as the default.
     */
    private static int miIdUsuario;
    private TextView tvSinDestinos;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversaciones);
        Log.d(TAG, "onCreate");

        db = DatabaseManager.getInstance();

        // The shared DatabaseManager is created with this activity as context only when
        // getInstance returned null.
        if (db == null) {
            DatabaseManager.initializeInstance(this);
            db = DatabaseManager.getInstance();
        }
        // Opened here and in onResume, closed in onPause; the loader opens it again before its
        // query.
        db.openDatabase();

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Called after db is set, since the initial adapter takes db as an argument.
        iniciarElementosUI();

        // obtenemos las preferencias
        miIdUsuario = prefs.getInt(getString(R.string.OPCION_ID_USUARIO), 0);

        Intent intent = getIntent();

        // On a missing intent it toasts and finishes with the slide-right transition, and onCreate
        // continues to its end.
        if (intent == null) {
            Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.toast_error_sin_datos_recibidos),
                    Toast.LENGTH_SHORT)
                    .show();
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }

        //
        // para forzar el overflow menu
        //
        try {
            // Forces an overflow button in the toolbar by setting the private sHasPermanentMenuKey
            // flag to false through reflection; any exception, for example a missing field, is
            // swallowed and the default stays.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // presumably, not relevant
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setTitle("Elegir contacto");
        }
    }

    /**
     * Builds the RecyclerView with an empty adapter, this activity as click listener, a vertical
     * LinearLayoutManager and a light-blue divider; without a layout manager the RecyclerView
     * would show no items.
     */
    private void iniciarElementosUI() {
        tvSinDestinos = (TextView) findViewById(R.id.tvSinConversaciones);

        lstDestinos = (RecyclerView) findViewById(R.id.lstConversaciones);
        adaptadorDestinos = new AdaptadorConversacionRec(
                this,
                db,
                new ArrayList<Conversacion>(),
                false);

        // The listener is set before the adapter is attached, so clicks reach onItemClick from the
        // first bind.
        adaptadorDestinos.SetOnItemClickListener(this);
        lstDestinos.setAdapter(adaptadorDestinos);

        linearLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        lstDestinos.setLayoutManager(linearLayoutManager);

        lstDestinos.addItemDecoration(
                new DividerItemDecoration(getApplicationContext(), LinearLayoutManager.VERTICAL, R.color.light_blue));

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Registers loader 0; an existing one keeps its cached list across a rotation.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        db.openDatabase();
        // onContentChanged makes the started loader fetch again so changes made while paused
        // appear; loader 0 exists because onCreate called initLoader.
        getSupportLoaderManager().getLoader(0).onContentChanged();

        // FuncionesGCM stores "app" while this screen is shown; onPause stores an empty string.
        FuncionesGCM.guardarFlagNotificar(getApplicationContext(), "app", 0);
    }

    @Override
    public void onPause() {
        super.onPause();

        db.closeDatabase();

        FuncionesGCM.guardarFlagNotificar(getApplicationContext(), "", 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resultado;
        switch (item.getItemId()) {
            // The up arrow finishes with the slide-right animation; both branches return the
            // superclass result.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                resultado = super.onOptionsItemSelected(item);
                break;
            default:
                resultado = super.onOptionsItemSelected(item);
                break;
        }

        return resultado;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean resultado;
        switch (keyCode) {
            // Returning true consumes back so the default handling is skipped; the finish uses the
            // slide-right animation.
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                resultado = true;
                break;
            default:
                resultado = super.onKeyDown(keyCode, event);
                break;
        }

        return resultado;
    }

    @Override
    public void onItemClick(View view, int position) {
        Intent intentRecibido = getIntent();
        String action = intentRecibido.getAction();
        String type = intentRecibido.getType();
        String sharedText = null;
        Uri sharedUri = null;

        // text/plain shares give EXTRA_TEXT, other non-null types give the EXTRA_STREAM Uri;
        // without ACTION_SEND both stay null.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                sharedText = intentRecibido.getStringExtra(Intent.EXTRA_TEXT);
            } else {
                sharedUri = (Uri) intentRecibido.getParcelableExtra(
                        Intent.EXTRA_STREAM);
            }
        }

        Intent intent = new Intent(ActSeleccionarDestinoRec.this, ActConversacionRec.class);
        // Each id goes into its extra unchanged, with 0 when the entry has none. E.g. a broadcast
        // entry with broadcast id 3 yields id_usuario 0, id_grupo 0, id_difusion 3.
        if (adaptadorDestinos.getItem(position).getIdUsuario() != 0) {
            intent.putExtra("id_usuario",
                    adaptadorDestinos.getItem(position).getIdUsuario());
        } else {
            intent.putExtra("id_usuario", 0);
        }

        if (adaptadorDestinos.getItem(position).getIdGrupo() != 0) {
            intent.putExtra("id_grupo",
                    adaptadorDestinos.getItem(position).getIdGrupo());
        } else {
            intent.putExtra("id_grupo", 0);
        }

        if (adaptadorDestinos.getItem(position).getIdDifusion() != 0) {
            intent.putExtra("id_difusion",
                    adaptadorDestinos.getItem(position).getIdDifusion());
        } else {
            intent.putExtra("id_difusion", 0);
        }

        // The share action and type are forwarded only when text or a Uri was found.
        if (sharedUri != null || sharedText != null) {
            if (sharedUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, sharedUri);
            }

            if (sharedText != null) {
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
            }

            intent.setAction(action);
            intent.setType(type);
        }

        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public Loader<List<Conversacion>> onCreateLoader(int i, Bundle bundle) {
        // Shown when a loader is created and hidden in onLoadFinished.
        progressBar.setVisibility(View.VISIBLE);
        return new DestinosLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<Conversacion>> loader,
                               List<Conversacion> conversaciones) {
        // The adapter from iniciarElementosUI normally exists, so updateData refreshes it in
        // place; a new adapter is built only when the field is null.
        if (adaptadorDestinos == null) {
            adaptadorDestinos = new AdaptadorConversacionRec(this,
                    db,
                    conversaciones,
                    false);
            lstDestinos.setAdapter(adaptadorDestinos);
        } else {
            adaptadorDestinos.updateData(conversaciones);
        }

        progressBar.setVisibility(View.INVISIBLE);

        // An empty list shows tvSinDestinos.
        if (conversaciones.size() == 0) {
            tvSinDestinos.setVisibility(View.VISIBLE);
        } else {
            tvSinDestinos.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Conversacion>> loader) {
        // Detaches the adapter from the RecyclerView while the loader releases its data; the field
        // keeps its adapter.
        lstDestinos.setAdapter(null);
    }

    /**
     * Keeps the last delivered list so a restart hands it back without another query.
     */
    static class DestinosLoader extends AsyncTaskLoader<List<Conversacion>> {
        private List<Conversacion> destinos;

        DestinosLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            // With a cached list the result is delivered at once; otherwise forceLoad queries in
            // the background.
            if (destinos != null) {
                deliverResult(destinos);
            } else {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        public List<Conversacion> loadInBackground() {
            // Runs on a worker thread and reopens the database, which onPause may have closed.
            db.openDatabase();

            return db.obtenerUsuariosGruposDifusiones(miIdUsuario, true);
        }

        @Override
        public void deliverResult(List<Conversacion> data) {
            // Caching in deliverResult is what onStartLoading relies on to redeliver.
            destinos = data;
            super.deliverResult(data);
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Ensure the loader is stopped
            onStopLoading();
            // The cache is cleared after stopping, so the next start forces a fresh query.
            destinos = null;
        }

        @Override
        public void onCanceled(List<Conversacion> data) {
            super.onCanceled(data);
            // A cancelled load discards its list and the cache, so the next start queries again.
            destinos = null;
        }
    }
}

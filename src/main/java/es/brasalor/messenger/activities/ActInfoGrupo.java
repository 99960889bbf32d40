/*
 * Shows the name and members of a group or broadcast list from the local database, and opens
 * ActSeleccionarUsuarios to change them. The list is reloaded only when that screen returns
 * RESULT_OK. A non-zero id_grupo selects group mode; otherwise id_difusion is used throughout.
 * While the screen is visible the notification flag is set to "app".
 */
package es.brasalor.messenger.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import es.brasalor.messenger.R;
import es.brasalor.messenger.adaptadores.AdaptadorUsuario;
import es.brasalor.messenger.clases.Difusion;
import es.brasalor.messenger.clases.Grupo;
import es.brasalor.messenger.database.DatabaseManager;
import es.brasalor.messenger.tareas.FuncionesGCM;

/**
 * Nombre y miembros de un grupo (extra id_grupo) o de una lista de difusión (extra id_difusion).
 * Un grupo permite añadir miembros; una difusión, cambiar sus miembros.
 */
public class ActInfoGrupo extends AppCompatActivity {
    /**
     * Request code checked in onActivityResult to tell the member-selection result apart.
     */
    private static final int GESTIONAR_MIEMBROS = 1;

    private DatabaseManager db;
    private TextView tvNombre;
    private ListView lstMiembros;
    private int idGrupo;
    private int idDifusion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_grupo);

        db = DatabaseManager.getInstance();
        if (db == null) {
            DatabaseManager.initializeInstance(this);
            db = DatabaseManager.getInstance();
        }
        db.openDatabase();

        // When both extras are set the group wins; when neither is, the broadcast-list branch runs
        // with id 0.
        idGrupo = getIntent().getIntExtra("id_grupo", 0);
        idDifusion = getIntent().getIntExtra("id_difusion", 0);

        tvNombre = (TextView) findViewById(R.id.tvInfoNombre);
        lstMiembros = (ListView) findViewById(R.id.lstMiembros);
        Button btnMiembros = (Button) findViewById(R.id.btnInfoMiembros);

        // The same group-or-list choice sets the button label here and the action sent in the
        // click handler.
        btnMiembros.setText(idGrupo != 0 ? R.string.boton_anadir_miembros : R.string.boton_editar_miembros);
        btnMiembros.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActInfoGrupo.this, ActSeleccionarUsuarios.class);
                // tipo_accion tells the selector what to do, and the matching id extra travels
                // with it: groups only insert members, broadcast lists are managed as a whole.
                if (idGrupo != 0) {
                    intent.putExtra("tipo_accion", "grupo_insertar_usuario");
                    intent.putExtra("id_grupo", idGrupo);
                } else {
                    intent.putExtra("tipo_accion", "difusion_gestionar");
                    intent.putExtra("id_difusion", idDifusion);
                }
                startActivityForResult(intent, GESTIONAR_MIEMBROS);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        // Loaded once here, right after the database is opened, and afterwards only after a
        // successful member change.
        cargarMiembros();
    }

    @Override
    public void onResume() {
        super.onResume();
        db.openDatabase();
        // The "app" flag with id 0 is set while this screen is on top and cleared in onPause.
        FuncionesGCM.guardarFlagNotificar(getApplicationContext(), "app", 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        db.closeDatabase();
        FuncionesGCM.guardarFlagNotificar(getApplicationContext(), "", 0);
    }

    private void cargarMiembros() {
        if (idGrupo != 0) {
            Grupo grupo = db.obtenerGrupo(idGrupo);
            tvNombre.setText(grupo.getNombre());
            lstMiembros.setAdapter(new AdaptadorUsuario(this, grupo.getArrayUsuarios(db)));
        } else {
            Difusion difusion = db.obtenerDifusion(idDifusion);
            tvNombre.setText(difusion.getNombre());
            lstMiembros.setAdapter(new AdaptadorUsuario(this, difusion.getArrayUsuarios(db)));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled selection or any other result leaves the list as it is.
        if (requestCode == GESTIONAR_MIEMBROS && resultCode == RESULT_OK) {
            cargarMiembros();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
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
                // Consuming BACK lets the screen close with the slide-right animation instead of
                // the default one.
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

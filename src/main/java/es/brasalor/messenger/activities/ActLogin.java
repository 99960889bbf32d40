/*
 * Runs the sign-in screen. onCreate goes straight on through autoLogin when a non-zero
 * installation number and a saved user code are both present. Otherwise the button handler checks
 * the three fields and, if no installation number is stored yet, first runs
 * AsyncObtenerNumInstalacion, which saves the number and chains into iniciarLogin. iniciarLogin
 * starts AsyncLoginUsuario, which posts the credentials with the saved installation number, then
 * on success stores them in the default SharedPreferences and opens ActConversacionesRec. A server
 * result of 30 shows a dialog whose Yes answer fetches a new installation number and repeats the
 * login.
 */
package es.brasalor.messenger.activities;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.JsonObject;

import es.brasalor.messenger.R;
import es.brasalor.messenger.database.DatabaseManager;
import es.brasalor.messenger.dialogs.DialogFragmentPregunta;
import es.brasalor.messenger.tareas.HTTPConnectionGSON;
import es.brasalor.messenger.util.OtherTools;

public class ActLogin extends AppCompatActivity implements View.OnClickListener,
        DialogFragmentPregunta.DialogFragmentPreguntaInterface {
    private static final String TAG = "ActivityLogin";
    /**
     * Request code tagging both requestPermissions calls for write access to external storage.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 9001;

    /**
     * One connection object shared by both background tasks.
     */
    private HTTPConnectionGSON conG;
    private EditText etUsuario;
    private EditText etPassword;
    private EditText etCodigoEmpresa;
    private Button btnLogin;
    private ProgressBar pbEespere;
    /**
     * Default preferences holding the installation number, the saved credentials and the user id
     * written after a successful login.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        iniciarElementosUI();
        conG = new HTTPConnectionGSON();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        DatabaseManager.initializeInstance(this);
        // 0 means no installation number has been stored, so the form must be used; non-zero only
        // lets autoLogin try, and autoLogin still needs a saved user code.
        int numInstalacion = prefs.getInt(getString(R.string.PREF_NUM_INSTALACION), 0);
        if (numInstalacion != 0) {
            autoLogin();
        }
    }

    private void iniciarElementosUI() {
        etUsuario = (EditText) findViewById(R.id.etCodUsuario);
        etPassword = (EditText) findViewById(R.id.etPassUsuario);
        etCodigoEmpresa = (EditText) findViewById(R.id.etCodEmpresa);
        btnLogin = (Button) findViewById(R.id.btnIniciarSesion);
        btnLogin.setOnClickListener(this);
        pbEespere = (ProgressBar) findViewById(R.id.pbEspere);

        // Clearing the transformation method stops the button from showing its label in all caps.
        btnLogin.setTransformationMethod(null);

        // Ocultamos la barra de acción.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Comprobamos el permiso de escritura, si es false se solicita permiso.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Asked again on every creation while the permission is still not granted.
            solicitarPermisoEscrituraAlmacenamiento();
        }

    }

    /**
     * When the system reports that a rationale should be shown, the dialog explains the need
     * first, and its answer arrives in the dialog callbacks below, where both buttons lead to the
     * system request; otherwise the system prompt appears at once.
     */
    private void solicitarPermisoEscrituraAlmacenamiento() {
        // Comprobamos si el usuario deniega o concede el permiso.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // Mostramos un Dialog explicando para que se necesita el permiso.
            DialogFragmentPregunta mensajePermiso = DialogFragmentPregunta.newInstance(
                    getString(R.string.dialog_permiso_escritura_titulo),
                    getString(R.string.dialog_permiso_escritura_mensaje),
                    getString(R.string.boton_si),
                    getString(R.string.boton_no),
                    "",
                    "dialog_permiso_escritura");
            // The last newInstance argument is the id the dialog callbacks compare against, so it
            // must match the string checked there.
            mensajePermiso.show(getSupportFragmentManager(), "dialog_permiso_escritura");
        } else {
            // Solicitamos el permiso.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnIniciarSesion:
                String usuario = etUsuario.getText().toString();
                String passwd = etPassword.getText().toString();
                String empresa = etCodigoEmpresa.getText().toString();
                // All three fields are required here, while iniciarLogin rechecks only user and
                // password.
                if (!usuario.equals("") && !passwd.equals("") && !empresa.equals("")) {
                    int numInstalacion = prefs.getInt(
                            getString(R.string.PREF_NUM_INSTALACION), 0);
                    // No installation number yet: the fetch task calls iniciarLogin itself once
                    // the number is saved, so login follows the fetch without another tap.
                    if (numInstalacion == 0) {
                        if (OtherTools.isConectadoInternet(getApplicationContext())) {
                            ActLogin.AsyncObtenerNumInstalacion obtenerNumInstalacion =
                                    new ActLogin.AsyncObtenerNumInstalacion(false);
                            obtenerNumInstalacion.execute();
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.login_sin_conexion_internet),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // A number is already stored, so the login request can be sent directly.
                        iniciarLogin();
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.login_campos_no_rellenados),
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Reads the fields at call time because it is also reached from AsyncObtenerNumInstalacion
     * after the number arrives; an empty company code passes its check.
     */
    private void iniciarLogin() {
        String usuario = etUsuario.getText().toString();
        String passwd = etPassword.getText().toString();
        String empresa = etCodigoEmpresa.getText().toString();
        if (!usuario.equals("") && !passwd.equals("")) {
            // Esperar a la respuesta asincrona para arrancar la siguiente actividad.
            if (OtherTools.isConectadoInternet(getApplicationContext())) {
                AsyncLoginUsuario loginUser = new AsyncLoginUsuario(usuario, passwd, empresa);
                loginUser.execute();
            } else {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.login_sin_conexion_internet),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.login_campos_no_rellenados),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Navigates only when a previous successful login left a user code; the activity is not
     * finished, so going back returns to this form.
     */
    private void autoLogin() {
        String user = prefs.getString(getString(R.string.OPCION_COD_USUARIO), "");
        if (!user.equals("")) {
            Intent intent = new Intent(this, ActConversacionesRec.class);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    @Override
    public void dialogPreguntaOnPossitiveButtonClick(String id, String valorAux) {
        // The account-conflict dialog from a result of 30: Yes requests a fresh installation
        // number, and on success the login is sent again with it.
        if(id.equals("dialog_conflicto_cuenta")){
            if (OtherTools.isConectadoInternet(getApplicationContext())) {
                ActLogin.AsyncObtenerNumInstalacion obtenerNumInstalacion =
                        new ActLogin.AsyncObtenerNumInstalacion(true);
                obtenerNumInstalacion.execute();
            } else {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.login_sin_conexion_internet),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (id.equals("dialog_permiso_escritura")) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void dialogPreguntaOnNegativeButtonClick(String id) {
        // For the permission dialog, No still leads to the system prompt, the same as Yes.
        if (id.equals("dialog_permiso_escritura")) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Fetches an installation number for this program code, retrying up to three times. The
     * outcome reaches onPostExecute through success: 1 means the number arrived, 0 a refusal, and
     * -1 no response.
     */
    private class AsyncObtenerNumInstalacion extends AsyncTask<String, String, String> {
        private static final String TAG = "ObtenerNumInstalacion";
        private static final String TAG_SUCCESS = "success";
        private static final String TAG_MESSAGE = "message";
        private static final String TAG_NUMINSTALACION = "num_instalacion";
        /**
         * Literal key, the same string AsyncLoginUsuario reads when it builds its request.
         */
        private static final String PREF_NUM_INSTALACION = "conf_num_instalacion";

        private final String codPrograma;
        private int success;
        private String message;
        private int numInstalacion;
        private String url;
        private final boolean autoiniciar;

        public AsyncObtenerNumInstalacion(boolean autoiniciar) {
            // Read when the task is built on the UI thread; the literal is used when the
            // preference is missing.
            codPrograma = prefs.getString(getString(R.string.CODIGO_PROGRAMA), "QMR");
            this.autoiniciar = autoiniciar;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            etUsuario.setEnabled(false);
            etUsuario.setTextColor(Color.GRAY);
            etPassword.setEnabled(false);
            etPassword.setTextColor(Color.GRAY);
            etCodigoEmpresa.setEnabled(false);
            etCodigoEmpresa.setTextColor(Color.GRAY);
            btnLogin.setEnabled(false);
            pbEespere.setVisibility(View.VISIBLE);
            // Built before the background step runs, because doInBackground reads url.
            url = getString(R.string.RUTA_SERVIDOR) +
                    getString(R.string.RUTA_SERVER_OBTENER_NUMINSTALACION);
        }

        @Override
        protected String doInBackground(String... args) {
            // The loop stops on the first success or after three calls; for example, two timeouts
            // and then a success end after the third call, while three refusals end with success
            // still 0.
            final int MAXINTENTOS = 3;
            int contIntentos = 0;
            ContentValues params = new ContentValues();
            params.put("cod_programa", codPrograma);
            do {
                JsonObject json = conG.makeHttpRequest(url, "POST", params,
                        10000, "", "");
                if (json != null) {
                    OtherTools.imprimeLog(TAG, "Respuesta JSON: " + json.toString());
                    // A missing or mistyped field is swallowed here, leaving success at its
                    // previous value, which is 0 on the first attempt.
                    try {
                        success = json.get(TAG_SUCCESS).getAsInt();
                        message = json.get(TAG_MESSAGE).getAsString();
                        if (success == 1) {
                            numInstalacion = json.get(TAG_NUMINSTALACION).getAsInt();
                            Log.d(TAG, "Número de instalación: " + numInstalacion);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    OtherTools.imprimeLog(TAG, "Conexión cerrada por superar el tiempo de espera");
                    // -1 marks a missing response, so onPostExecute shows the connection error
                    // instead of the login error.
                    success = -1;
                }
                contIntentos++;
            } while (success != 1 && contIntentos < MAXINTENTOS);
            // The result travels through fields, so the return value is unused.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The form is restored before the outcome is handled, so iniciarLogin can read the
            // fields again.
            etUsuario.setEnabled(true);
            etUsuario.setTextColor(Color.WHITE);
            etPassword.setEnabled(true);
            etPassword.setTextColor(Color.WHITE);
            etCodigoEmpresa.setEnabled(true);
            etCodigoEmpresa.setTextColor(Color.WHITE);
            btnLogin.setEnabled(true);
            pbEespere.setVisibility(View.INVISIBLE);
            if (success == 1) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(PREF_NUM_INSTALACION, numInstalacion);
                // apply updates the in-memory preferences at once, so the login task started next
                // already reads the new number.
                editor.apply();
                iniciarLogin();
            } else if (success == 0) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.login_error),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.login_error_conexion),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Tarea asincrona para el login de Usuario
     */
    private class AsyncLoginUsuario extends AsyncTask<String, String, String> {
        private final String usuario;
        private final String password;
        private final String empresa;
        /**
         * 1 success, -1 no response, 30 account in use on another installation; any other value,
         * including 0 left by a parse failure, is treated as wrong data.
         */
        private int resultado;
        /**
         * Set only when the result is 1.
         */
        private int idUsuario;

        public AsyncLoginUsuario(String usuario, String password, String empresa) {
            this.usuario = usuario;
            this.password = password;
            this.empresa = empresa;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            etUsuario.setEnabled(false);
            etUsuario.setTextColor(Color.GRAY);
            etPassword.setEnabled(false);
            etPassword.setTextColor(Color.GRAY);
            etCodigoEmpresa.setEnabled(false);
            etCodigoEmpresa.setTextColor(Color.GRAY);
            btnLogin.setEnabled(false);
            pbEespere.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            // Single attempt with no retry, unlike the installation-number task.
            ContentValues params = new ContentValues();
            params.put("cod_empresa", empresa);
            params.put("cod_programa", getString(R.string.CODIGO_PROGRAMA));
            params.put("cod_usuario", usuario);
            params.put("clave_usuario", password);
            params.put("num_instalacion",
                    Integer.toString(prefs.getInt("conf_num_instalacion", 0)));
            String url = getString(R.string.RUTA_SERVIDOR) +
                    getString(R.string.RUTA_SERVER_LOGIN);

            JsonObject json = conG.makeHttpRequest(url, "POST", params,
                    10000, "123", "123");
            if (json != null) {
                // A missing or mistyped field leaves resultado at 0, which ends in the wrong-data
                // message.
                try {
                    resultado = json.get("success").getAsInt();
                    if (resultado == 1) { // Login correcto
                        idUsuario = json.get("ID_USUARIO").getAsInt();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                resultado = -1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            etUsuario.setEnabled(true);
            etUsuario.setTextColor(Color.WHITE);
            etPassword.setEnabled(true);
            etPassword.setTextColor(Color.WHITE);
            etCodigoEmpresa.setEnabled(true);
            etCodigoEmpresa.setTextColor(Color.WHITE);
            btnLogin.setEnabled(true);
            pbEespere.setVisibility(View.INVISIBLE);
            if (resultado == 1) {
                // Crear una instacia de SharedPreferences y guardar las credeciales
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getString(R.string.OPCION_COD_USUARIO), usuario);
                editor.putString(getString(R.string.OPCION_CLAVE_USUARIO), password);
                editor.putString(getString(R.string.OPCION_COD_EMPRESA), empresa);
                editor.putInt(getString(R.string.OPCION_ID_USUARIO), idUsuario);
                editor.apply();
                Intent intent = new Intent(ActLogin.this, ActConversacionesRec.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            } else if (resultado == -1) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.login_error_conexion), Toast.LENGTH_SHORT).show();
            } else if (resultado == 30) {
                // Dialog de confirmacion para crear instancia en otro dispositivo
                DialogFragmentPregunta dialogPregunta = DialogFragmentPregunta.newInstance(
                        getString(R.string.dialog_conflicto_cuenta_titulo),
                        getString(R.string.dialog_conflicto_cuenta_mensaje),
                        getString(R.string.boton_si),
                        getString(R.string.boton_no),
                        "",
                        "dialog_conflicto_cuenta");
                dialogPregunta.show(getSupportFragmentManager(), "dialog_conflicto_cuenta");
            } else {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.login_datos_incorrectos),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}

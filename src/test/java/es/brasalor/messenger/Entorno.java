package es.brasalor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;

import es.brasalor.messenger.activities.ActCargandoDatos;
import es.brasalor.messenger.activities.ActConversacionesRec;
import es.brasalor.messenger.activities.ActLogin;
import es.brasalor.messenger.database.DatabaseManager;
import es.brasalor.messenger.servicio.ManejadorSincronizacion;
import es.brasalor.messenger.servicio.SincIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import servidor.ServidorEmpresa;

/**
 * Harness: the server stand-in, seeded anew for every test, and Robolectric's device with the app's
 * static state reset (Robolectric keeps static fields between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Entorno {
    protected ServidorEmpresa servidor;
    protected Application app;
    protected SharedPreferences prefs;
    protected DatabaseManager db;

    @Before
    public void preparar() throws Exception {
        estatico(DatabaseManager.class, "instance", null);
        estatico(DatabaseManager.class, "mDatabaseHelper", null);
        estatico(ManejadorSincronizacion.class, "alarmManager", null);
        estatico(ManejadorSincronizacion.class, "pm", null);
        SincIntentService.continuar = false;
        SombraPlayServices.disponibilidad = ConnectionResult.SUCCESS;
        servidor = ServidorEmpresa.iniciar("stubs/servidor/datos.json");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void parar() {
        servidor.detener();
    }

    protected static void estatico(Class<?> clase, String campo, Object valor) throws Exception {
        Field f = clase.getDeclaredField(campo);
        f.setAccessible(true);
        f.set(null, valor);
    }

    /** Runs the main looper until the condition holds, while the app's worker threads go on. */
    protected static void esperar(Callable<Boolean> condicion) {
        long fin = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condicion.call()) return;
                if (System.currentTimeMillis() > fin) fail("timeout");
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity that the app started, which must be of this class. */
    protected Intent siguiente(Class<? extends Activity> clase) {
        esperar(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    /** Types the credentials into the launcher activity and taps the button. */
    protected ActLogin teclear(String usuario, String clave, String empresa) {
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.etCodUsuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.etPassUsuario)).setText(clave);
        ((EditText) login.findViewById(R.id.etCodEmpresa)).setText(empresa);
        login.findViewById(R.id.btnIniciarSesion).performClick();
        return login;
    }

    /** From the app's start: log in, run the first data load and land on the conversation list. */
    protected ActConversacionesRec entrar(String usuario, String clave) {
        teclear(usuario, clave, "BRA");
        abrir(ActConversacionesRec.class, siguiente(ActConversacionesRec.class));
        abrir(ActCargandoDatos.class, siguiente(ActCargandoDatos.class));
        ActConversacionesRec lista = abrir(ActConversacionesRec.class, siguiente(ActConversacionesRec.class));
        db = DatabaseManager.getInstance();
        return lista;
    }
}

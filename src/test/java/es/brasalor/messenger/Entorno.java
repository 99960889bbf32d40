/*
 * Base class for the Robolectric tests. Before each test it clears static singletons through
 * reflection, resets static flags, starts ServidorEmpresa from a seed file and grants storage
 * permissions; after each test it closes every screen built through pantalla and stops the server.
 * The helpers drive the app along its own paths. teclear fills the login form, siguiente takes the
 * next started activity, and entrar follows the login through the first load to the conversation
 * list. filas and esperar poll the main looper until the UI reaches an expected state. Activities
 * must be built through pantalla, or parar will not close them.
 */
package es.brasalor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;

import es.brasalor.messenger.activities.ActCargandoDatos;
import es.brasalor.messenger.activities.ActConversacionesRec;
import es.brasalor.messenger.activities.ActLogin;
import es.brasalor.messenger.activities.ActNuevaConversacion;
import es.brasalor.messenger.database.DatabaseManager;
import es.brasalor.messenger.servicio.ManejadorSincronizacion;
import es.brasalor.messenger.servicio.SincIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import servidor.ServidorEmpresa;

/**
 * Harness: the server stand-in, seeded anew for every test, and Robolectric's device with the app's
 * static state reset (Robolectric keeps static fields between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Entorno {
    /**
     * Started in preparar and stopped in parar; tests read servidor.mensajes to check what reached
     * it.
     */
    protected ServidorEmpresa servidor;
    protected Application app;
    protected SharedPreferences prefs;
    /**
     * Set only by entrar, so it is null in tests that never log in.
     */
    protected DatabaseManager db;
    /** The conversation list that entrar left on the screen. */
    protected ActivityController<ActConversacionesRec> lista;

    @Before
    public void preparar() throws Exception {
        // Runs before anything else, so no screen in this test reaches the database objects left
        // by an earlier test.
        estatico(DatabaseManager.class, "instance", null);
        estatico(DatabaseManager.class, "mDatabaseHelper", null);
        estatico(ManejadorSincronizacion.class, "alarmManager", null);
        estatico(ManejadorSincronizacion.class, "pm", null);
        // Reset every time, because a static field keeps the value an earlier test gave it.
        SincIntentService.continuar = false;
        // Every test starts with Play Services reported as available, whatever an earlier test
        // set.
        SombraPlayServices.disponibilidad = ConnectionResult.SUCCESS;
        // The seed file is read again for every test, so each one starts from the same users,
        // groups and messages.
        servidor = ServidorEmpresa.iniciar("stubs/servidor/datos.json");
        app = RuntimeEnvironment.getApplication();
        // compartirArchivo writes to and reads from external storage, which fails without these
        // grants.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Filled by pantalla in the order screens are built; parar walks it in that order.
     */
    private final List<ActivityController<?>> pantallas = new ArrayList<>();

    /** Every screen a test builds goes through here, so that it is closed when the test ends. */
    protected <T extends Activity> ActivityController<T> pantalla(Class<T> clase, Intent intent) {
        ActivityController<T> controlador = Robolectric.buildActivity(clase, intent);
        pantallas.add(controlador);
        return controlador;
    }

    @After
    public void parar() {
        // Robolectric keeps windows between tests; an open one would go on drawing this test's lists.
        for (ActivityController<?> controlador : pantallas) {
            try {
                // A lifecycle step throws if the activity is already past it. The catch lets the
                // remaining screens close and servidor.detener still run.
                controlador.pause().stop().destroy();
            } catch (RuntimeException yaCerrada) {
                // already paused, stopped or destroyed by the app
            }
        }
        servidor.detener();
    }

    protected static void estatico(Class<?> clase, String campo, Object valor) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones.
        // Passing null to set works only because these fields are static.
        Field f = clase.getDeclaredField(campo);
        f.setAccessible(true);
        f.set(null, valor);
    }

    /** Runs the main looper, frames included, until the condition holds, while worker threads go on. */
    protected static void esperar(Callable<Boolean> condicion) {
        // Wall-clock limit of 20 seconds from the first call.
        long fin = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                // Advances the paused main looper by 20 ms and runs what falls due, frame
                // callbacks included. The real sleep below gives background threads time to work.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (condicion.call()) return;
                if (System.currentTimeMillis() > fin) fail("timeout");
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // fail throws AssertionError, which is not an Exception, so a timeout passes through
            // unchanged. Only exceptions from the condition or the sleep are wrapped here.
            throw new AssertionError(e);
        }
    }

    /** Waits until the AsyncTasks started so far, which run one after another, have ended. */
    protected static void tareasTerminadas() {
        AtomicBoolean hecho = new AtomicBoolean();
        // SERIAL_EXECUTOR runs its tasks one at a time, in order, so this marker runs only after
        // every task queued before it has finished. Tasks queued later, or on another executor,
        // are not waited for.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> hecho.set(true));
        esperar(hecho::get);
    }

    /** The next activity that the app started, which must be of this class. */
    protected Intent siguiente(Class<? extends Activity> clase) {
        // peek leaves the intent in the shadow's queue; getNextStartedActivity then removes it, so
        // each started screen is consumed once.
        esperar(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The rows once the list shows n items, by position (null for a row off the screen). */
    protected static List<View> filas(RecyclerView lista, int n) {
        // Waits for the item count, a finished layout and, for a non-empty list, at least one
        // attached child, so that the view holders below are bound. Example: n 5 with three rows
        // on screen gives five entries, the last two null.
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == n
                && !lista.isLayoutRequested() && (n == 0 || lista.getChildCount() > 0));
        List<View> filas = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            RecyclerView.ViewHolder fila = lista.findViewHolderForAdapterPosition(i);
            filas.add(fila == null ? null : fila.itemView);
        }
        return filas;
    }

    protected static String texto(View fila, int id) {
        // The view with that id must be a TextView, or the cast throws.
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    protected <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        // setup takes the activity through create, start, postCreate, resume and visible.
        return pantalla(clase, intent).setup().get();
    }

    /** Types the credentials into the launcher activity and taps the button. */
    protected ActivityController<ActLogin> teclear(String usuario, String clave, String empresa) {
        // The login screen is brought fully up before the fields are filled.
        ActivityController<ActLogin> controlador = pantalla(ActLogin.class, null).setup();
        ActLogin login = controlador.get();
        ((EditText) login.findViewById(R.id.etCodUsuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.etPassUsuario)).setText(clave);
        ((EditText) login.findViewById(R.id.etCodEmpresa)).setText(empresa);
        // The click only starts the login; its outcome shows up later as started activities, which
        // siguiente reads.
        login.findViewById(R.id.btnIniciarSesion).performClick();
        return controlador;
    }

    /** The list's "new message" menu opens ActNuevaConversacion; its user list once loaded with n. */
    protected ListView nuevaConversacion(ActConversacionesRec lista, int n) {
        // The menu item starts ActNuevaConversacion. abrir builds it from that intent, and the
        // wait lasts until the user list holds n entries.
        shadowOf(lista).clickMenuItem(R.id.action_nuevo_mensaje);
        ActNuevaConversacion nueva = abrir(ActNuevaConversacion.class, siguiente(ActNuevaConversacion.class));
        ListView usuarios = nueva.findViewById(R.id.lstUsuarios);
        esperar(() -> usuarios.getAdapter().getCount() == n);
        return usuarios;
    }

    /** From the app's start: log in, run the first data load and land on the conversation list. */
    protected ActConversacionesRec entrar(String usuario, String clave) {
        // Drains the activities started by earlier steps, so the siguiente calls below see only
        // those started by this login. The loop body is empty because each call already removes
        // one.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens that an earlier step started are left aside
        }
        // The started screens are expected in this order: a conversation list, the loading screen,
        // then a second list. Each is built as soon as it appears.
        ActivityController<ActLogin> login = teclear(usuario, clave, "BRA");
        ActivityController<ActConversacionesRec> primera =
                pantalla(ActConversacionesRec.class, siguiente(ActConversacionesRec.class)).setup();
        ActivityController<ActCargandoDatos> carga =
                pantalla(ActCargandoDatos.class, siguiente(ActCargandoDatos.class)).setup();
        // Left behind in the back stack, as the system stops them.
        login.pause().stop();
        primera.pause().stop();
        lista = pantalla(ActConversacionesRec.class, siguiente(ActConversacionesRec.class)).setup();
        carga.pause().stop();
        // Taken after the load, so it is the instance created during this test.
        db = DatabaseManager.getInstance();
        // The second list is the one kept in the lista field and returned.
        return lista.get();
    }
}

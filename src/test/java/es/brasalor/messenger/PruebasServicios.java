/*
 * Robolectric tests of the app's background services, checked against the company server object
 * and the device state. Each test logs in through entrar, then runs services by hand. ejecutar
 * takes the next started service and runs it as an IntentService. alarma fires the scheduled
 * alarm's PendingIntent, searches the started services for the sync service and runs it. Results
 * are read back from the server's public fields, the shared preferences, the local database and
 * the shadows of system services. Registration outcomes arrive as local broadcasts, so
 * resultadosRegistro must be registered before the service runs.
 */
package es.brasalor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;

import es.brasalor.messenger.activities.ActConversacionesRec;
import es.brasalor.messenger.activities.ActLogin;
import es.brasalor.messenger.servicio.SincIntentService;
import es.brasalor.messenger.servicio.SincOnbootReceiver;
import es.brasalor.messenger.servicio.gcm.GcmIdListenerService;
import es.brasalor.messenger.servicio.gcm.GcmRegIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import servidor.ServidorEmpresa;

/** Push registration, background sync, close session. */
public class PruebasServicios extends Entorno {

    /** Runs the next service that the app started, which must be of this class. */
    private void ejecutar(Class<? extends android.app.IntentService> clase) {
        // getNextStartedService removes the intent from the shadow's queue, so each call uses up
        // one started service; if nothing was started it returns null and getComponent throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        // The service is built with the very intent the app sent, so its extras reach the handler;
        // destroy ends the lifecycle as the system would after one intent.
        Robolectric.buildIntentService(clase, intent).create().handleIntent().destroy();
    }

    private List<String> resultadosRegistro() {
        List<String> resultados = new ArrayList<>();
        // Each broadcast on the registration action adds its "result" extra to the list, so the
        // tests read the outcome from the list and not from the service.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                resultados.add(intent.getStringExtra("result"));
            }
        }, new IntentFilter(app.getString(R.string.INTENT_GCM_REGID)));
        return resultados;
    }

    private String idGcm() {
        // Gives null only when the key is absent; the failure test expects "", so null and "" are
        // different outcomes here.
        return prefs.getString(app.getString(R.string.GCM_REGISTRATION_ID), null);
    }

    @Test
    public void registroDelTokenEnElServidorYAqui() {
        entrar("ana", "ana123");
        List<String> resultados = resultadosRegistro();
        ejecutar(GcmRegIntentService.class);
        esperar(() -> !resultados.isEmpty());
        assertEquals("ok", resultados.get(0));
        assertNotNull(servidor.usuario(1).gcmId);
        assertEquals(servidor.usuario(1).gcmId, idGcm());

        // A refreshed token is registered again.
        Robolectric.buildService(GcmIdListenerService.class, new Intent()).create().startCommand(0, 1);
        assertEquals(GcmRegIntentService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void sinRedElRegistroFallaYBorraElId() {
        entrar("ana", "ana123");
        // A stale id is stored first, so the final assertion proves that the failure overwrote it
        // with "".
        prefs.edit().putString(app.getString(R.string.GCM_REGISTRATION_ID), "viejo").commit();
        List<String> resultados = resultadosRegistro();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ejecutar(GcmRegIntentService.class);
        esperar(() -> !resultados.isEmpty());
        assertEquals("fail", resultados.get(0));
        assertEquals("", idGcm());
    }

    @Test
    public void sinPlayServicesLaListaSeCierraSinRegistrarse() {
        ActConversacionesRec actividad = entrar("ana", "ana123");
        // Emptying the queue means the final assertNull sees only services started after the
        // restart.
        while (shadowOf(app).getNextStartedService() != null) {
            // the registration that the first load started is left aside
        }
        // This is a static field of the shadow, so the error result stays set after this test
        // unless something resets it.
        SombraPlayServices.disponibilidad = ConnectionResult.INTERNAL_ERROR;
        // Takes the activity back through its lifecycle to resume, where the unavailable Play
        // services are expected to close it.
        lista.pause().stop().restart().resume();
        assertTrue(actividad.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The alarm that the conversation list scheduled goes off and its chain runs the sync service. */
    private void alarma() {
        AlarmManager alarmas = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // getNextScheduledAlarm only returns the pending alarm without firing it; sending its
        // operation is what fires it.
        ShadowAlarmManager.ScheduledAlarm alarma = shadowOf(alarmas).getNextScheduledAlarm();
        assertNotNull(alarma);
        try {
            alarma.operation.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent means the app cancelled its own alarm, so it is reported
            // as a test failure.
            throw new AssertionError(e);
        }
        // A one-slot array because the lambda can only hand a result out through a holder.
        Intent[] sinc = new Intent[1];
        esperar(() -> {
            // The receiver starts the sync service; the registration services that entrar left are passed over.
            for (Intent i; sinc[0] == null && (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (SincIntentService.class.getName().equals(i.getComponent().getClassName())) sinc[0] = i;
            }
            return sinc[0] != null;
        });
        // Runs the sync on the test thread, so its effects can be checked as soon as this returns.
        Robolectric.buildIntentService(SincIntentService.class, sinc[0]).create().handleIntent().destroy();
    }

    private ServidorEmpresa.Usuario usuarioNuevo(int id, String codigo, String nombre) {
        ServidorEmpresa.Usuario u = new ServidorEmpresa.Usuario();
        u.id = id;
        u.codigo = codigo;
        u.nombre = nombre;
        // The password equals the code, so the new user could log in as "eva"/"eva".
        u.clave = codigo;
        // The user exists only on the server; the app can learn of it only through a movement.
        servidor.usuarios.add(u);
        return u;
    }

    @Test
    public void sincronizaLosMovimientosDelPanel() {
        entrar("ana", "ana123");
        usuarioNuevo(5, "eva", "Eva Gil");
        servidor.registrarMovimiento("USUARIOS_APP", "5", null, "N");
        servidor.registrarMovimiento("USUARIOS_APP", "4", null, "B");
        // An inactive user is left out of obtener_usuarios, which the assertion on user 3 relies
        // on.
        servidor.usuario(3).activo = false;
        servidor.registrarMovimiento("PROGRAMAS_USUARIOS", null, "3", "G");
        // Luis was given a new id on the server: his messages follow him.
        servidor.usuario(2).id = 6;
        servidor.registrarMovimiento("USUARIOS_APP", "6", null, "G");

        alarma();
        db.openDatabase();
        assertEquals("Eva Gil", db.obtenerUsuarioEmpresa(5).getNombre());
        assertFalse(db.obtenerUsuarioEmpresa(4).isDisponible());
        assertNull(db.obtenerUsuarioEmpresa(3));
        assertNull(db.obtenerUsuarioEmpresa(2));
        assertEquals("Luis Pérez", db.obtenerUsuarioEmpresa(6).getNombre());
        assertEquals("Hola Ana", db.obtenerMensaje(-2, 6).getTexto());
        // registrarMovimiento numbers each movement last+1, so four movements ending at 11 means
        // the seeded list ends at 7; the app stores the last number it applied.
        assertEquals(11, prefs.getInt(app.getString(R.string.NUMERO_MOVIMIENTO_PANEL), 0));
        // The service schedules its next run, also in a new process, where continuar starts false.
        AlarmManager alarmas = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancelling the pending alarm means the next assertion can pass only if the rerun
        // scheduled a new alarm.
        alarmas.cancel(shadowOf(alarmas).getNextScheduledAlarm().operation);
        SincIntentService.continuar = false;
        Robolectric.buildIntentService(SincIntentService.class, new Intent(app, SincIntentService.class)).create().handleIntent().destroy();
        assertNotNull(shadowOf(alarmas).getNextScheduledAlarm());
    }

    /** The sync closed the session: credentials, data, alarm and notifications gone, the login screen opened. */
    private void sesionCerrada() {
        // The default "x" tells a missing key apart from a code that was cleared to "".
        assertEquals("", prefs.getString("opc_codigo_usuario", "x"));
        // The default is true, so this passes only if the flag was written as false.
        assertFalse(prefs.getBoolean(app.getString(R.string.FLAG_RESTABLECER_DATOS), true));
        assertFalse(SincIntentService.continuar);
        db.openDatabase();
        assertTrue(db.obtenerUsuariosEmpresaExceptoId(0).isEmpty());
        assertTrue(db.obtenerConversaciones(1).isEmpty());
        db.closeDatabase();
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        Intent login = siguiente(ActLogin.class);
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Waited for with esperar, not read once, so the id may be cleared after the login screen
        // starts.
        esperar(() -> "".equals(idGcm()));
    }

    @Test
    public void claveCambiadaCierraLaSesion() {
        entrar("ana", "ana123");
        prefs.edit().putString(app.getString(R.string.GCM_REGISTRATION_ID), "token").commit();
        // With the changed password autenticar fails, so every data request returns success 0 with
        // "Acceso denegado", the text the toast must start with.
        servidor.usuario(1).clave = "nueva";
        alarma();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Acceso denegado"));
        sesionCerrada();
    }

    @Test
    public void usuarioInhabilitadoBorraLosDatosYLoComunica() {
        entrar("ana", "ana123");
        // An inactive user is also refused by responder; the app then calls comunicar_borrado,
        // which the server records as company code "/" user code.
        servidor.usuario(1).activo = false;
        alarma();
        assertEquals(1, servidor.borrados.size());
        assertEquals("BRA/ana", servidor.borrados.get(0));
        sesionCerrada();
    }

    @Test
    public void sesionTomadaPorOtraInstalacionDesregistraSoloAqui() {
        entrar("ana", "ana123");
        servidor.usuario(1).gcmId = "token";
        prefs.edit().putString(app.getString(R.string.GCM_REGISTRATION_ID), "token").commit();
        // The session now belongs to installation 999, so login answers 30 for this installation
        // unless its number is still a new one.
        servidor.sesiones.put(1, 999);
        alarma();
        assertEquals("Se ha iniciado sesión en otro dispositivo", ShadowToast.getTextOfLatestToast());
        sesionCerrada();
        // The deregistration task is the app's last step.
        tareasTerminadas();
        // The server's id is untouched, so the deregistration removed only this device's token and
        // never called gcmid_borrar.
        assertEquals("token", servidor.usuario(1).gcmId);
    }

    @Test
    public void alArrancarElDispositivoVuelveLaSincronizacion() {
        // The flag is set before the boot broadcast; the assertions expect the receiver to
        // schedule the alarm again and set continuar.
        prefs.edit().putBoolean(app.getString(R.string.FLAG_RESTABLECER_DATOS), true).commit();
        new SincOnbootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertTrue(SincIntentService.continuar);
    }
}

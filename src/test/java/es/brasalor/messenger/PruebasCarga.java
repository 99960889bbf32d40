/*
 * Checks the first data load after login against the seed data, the return to login when the
 * server is gone during that load, and the upgrade of a version 1 database. The first test reads
 * the stored users, group, messages, images and preferences. The second stops the server between
 * the list screen and the loading screen. The third writes a version 1 file by hand and then opens
 * it through DatabaseManager.
 */
package es.brasalor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.brasalor.messenger.activities.ActCargandoDatos;
import es.brasalor.messenger.activities.ActConversacionesRec;
import es.brasalor.messenger.activities.ActLogin;
import es.brasalor.messenger.clases.Mensaje;
import es.brasalor.messenger.database.DatabaseManager;
import es.brasalor.messenger.servicio.gcm.GcmRegIntentService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** First data load and database upgrade. */
public class PruebasCarga extends Entorno {

    @Test
    public void primeraCargaGuardaUsuariosGruposMensajesYContador() {
        entrar("ana", "ana123");
        // The database is opened around the reads and closed after them.
        db.openDatabase();
        // Three company users besides the logged-in user, whose id is 1.
        assertEquals(3, db.obtenerUsuariosEmpresaExceptoId(1).size());
        assertEquals("Oficina", db.obtenerGrupo(1).getNombre());
        assertEquals(2, db.obtenerUsuariosGrupo(1).size());
        List<String> textos = new ArrayList<>();
        // The messages of group 1, as seen by user 1.
        for (Mensaje m : db.obtenerMensajes("grupo", 1, 1)) textos.add(m.getTexto());
        // The creation notice stays; an info message without "creado por" does not.
        assertTrue(textos.contains("Grupo creado por Marta Ruiz"));
        assertTrue(textos.contains("Reunión a las 10"));
        // The load drops an informational message that lacks "creado por".
        assertFalse(textos.contains("Marta ha cambiado el nombre del grupo"));
        List<Mensaje> conLuis = db.obtenerMensajes("individual", 1, 2);
        // The individual conversation with user 2, oldest first: the received message, then the
        // sent one.
        assertEquals("Hola Ana", conLuis.get(0).getTexto());
        assertEquals("Hola Luis, ¿qué tal?", conLuis.get(1).getTexto());
        // After the load, the sent message's only destination must be in state 2.
        assertEquals(2, conLuis.get(1).getListaDestinos(db).get(0).getEstado());
        db.closeDatabase();

        // The load must have written the profile image and the group image under the app's files
        // directory.
        assertTrue(new File(app.getFilesDir(), "perfiles/usuario_1.png").exists());
        assertTrue(new File(app.getFilesDir(), "grupos/grupo_1.png").exists());
        // The default of 0 makes a counter the load never stored fail the check.
        assertEquals(7, prefs.getInt(app.getString(R.string.NUMERO_MOVIMIENTO_PANEL), 0));
        assertTrue(prefs.getBoolean(app.getString(R.string.FLAG_RESTABLECER_DATOS), false));
        // The first service the app recorded starting must be the registration service.
        Intent servicio = shadowOf(app).getNextStartedService();
        assertEquals(GcmRegIntentService.class.getName(), servicio.getComponent().getClassName());
    }

    @Test
    public void sinServidorCierraLaSesion() {
        teclear("ana", "ana123", "BRA");
        abrir(ActConversacionesRec.class, siguiente(ActConversacionesRec.class));
        Intent carga = siguiente(ActCargandoDatos.class);
        // The server stops after the loading screen was requested but before it is built, so the
        // load itself is the part that fails.
        servidor.detener();
        abrir(ActCargandoDatos.class, carga);
        Intent login = siguiente(ActLogin.class);
        // The return to login carries FLAG_ACTIVITY_CLEAR_TOP, so the screens above login are
        // removed.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(app.getString(R.string.info_cargando_datos_error), ShadowToast.getTextOfLatestToast());
        // The defaults, true here and "x" below, are the opposite of the expected values, so both
        // checks pass only if the values were stored explicitly.
        assertFalse(prefs.getBoolean(app.getString(R.string.FLAG_RESTABLECER_DATOS), true));
        assertEquals("", prefs.getString("opc_codigo_usuario", "x"));
    }

    @Test
    public void actualizaLaBaseDeDatosDeLaVersion1() {
        // The app's database file, created here before DatabaseManager ever opens it.
        File ruta = app.getDatabasePath("QMESSENGERBD");
        ruta.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(ruta, null);
        // The version 1 table has no IMAGEN column.
        v1.execSQL("CREATE TABLE GRUPOS (ID INTEGER NOT NULL, NOMBRE VARCHAR(100) NOT NULL, PRIMARY KEY (ID))");
        v1.execSQL("INSERT INTO GRUPOS VALUES (9, 'Antiguo')");
        // setVersion writes the file's user_version. Opening it through DatabaseManager must bring
        // it to version 2, as asserted below.
        v1.setVersion(1);
        v1.close();

        DatabaseManager.initializeInstance(app);
        SQLiteDatabase bd = DatabaseManager.getInstance().openDatabase();
        assertEquals(2, bd.getVersion());
        ContentValues imagen = new ContentValues();
        imagen.put("IMAGEN", "fotos/antiguo.png");
        // This update throws SQLiteException if the upgrade did not add IMAGEN. The next query
        // also checks that row 9 kept its name.
        bd.update("GRUPOS", imagen, "ID=9", null);
        Cursor c = bd.rawQuery("SELECT NOMBRE, IMAGEN FROM GRUPOS", null);
        c.moveToFirst();
        assertEquals("Antiguo", c.getString(0));
        assertEquals("fotos/antiguo.png", c.getString(1));
        c.close();
        DatabaseManager.getInstance().closeDatabase();
    }
}

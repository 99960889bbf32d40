/*
 * Robolectric tests for the login screen. teclear types the user code, password and a third field
 * and submits. A good login must store the credentials, user id and a non-zero installation
 * number, register that number as the user's session on the fake server, and open the conversation
 * list. Empty fields and a wrong password only give toasts. A session held by another installation
 * needs confirmation before it is taken over, and stored credentials log in with no typing.
 */
package es.brasalor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import es.brasalor.messenger.activities.ActConversacionesRec;
import es.brasalor.messenger.activities.ActLogin;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in and auto-login, from ActLogin. */
public class PruebasLogin extends Entorno {

    @Test
    public void loginGuardaCredencialesYAbreLaLista() {
        teclear("ana", "ana123", "BRA");
        siguiente(ActConversacionesRec.class);
        // The stored values are checked only after siguiente has seen the list started, so the
        // login has already finished.
        assertEquals("ana", prefs.getString("opc_codigo_usuario", ""));
        assertEquals("ana123", prefs.getString("opc_clave_usuario", ""));
        assertEquals(1, prefs.getInt(app.getString(R.string.OPCION_ID_USUARIO), 0));
        // The installation number is generated on login, never 0, and must match the session the
        // server keeps for user 1.
        int numero = prefs.getInt("conf_num_instalacion", 0);
        assertNotEquals(0, numero);
        assertEquals(Integer.valueOf(numero), servidor.sesiones.get(1));
    }

    @Test
    public void camposVaciosYClaveIncorrectaDanAviso() {
        // The empty-field toast is checked with no wait, so it appears before any request is made;
        // the wrong password is answered by the server, hence the wait.
        teclear("ana", "", "BRA");
        assertEquals(app.getString(R.string.login_campos_no_rellenados), ShadowToast.getTextOfLatestToast());

        teclear("ana", "mala", "BRA");
        esperar(() -> app.getString(R.string.login_datos_incorrectos).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", prefs.getString("opc_codigo_usuario", ""));
    }

    @Test
    public void cuentaEnUsoPideConfirmacionYTomaLaSesion() {
        // This device used number 77 before; another installation holds Ana's session.
        prefs.edit().putInt("conf_num_instalacion", 77).commit();
        // The server's session 5 differs from this device's number 77, which makes the login
        // conflict and show the confirmation dialog.
        servidor.sesiones.put(1, 5);
        teclear("ana", "ana123", "BRA");
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_conflicto_cuenta_mensaje), shadowOf(dialogo).getMessage().toString());

        // Accepting takes the session over: a new installation number replaces 77, and the server
        // now holds that new number for user 1.
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        siguiente(ActConversacionesRec.class);
        int nuevo = prefs.getInt("conf_num_instalacion", 0);
        assertNotEquals(77, nuevo);
        assertEquals(Integer.valueOf(nuevo), servidor.sesiones.get(1));
    }

    @Test
    public void autoLoginConSesionGuardada() {
        // An installation number and a user code in the preferences are enough for ActLogin to go
        // straight to the conversation list when it is set up.
        prefs.edit().putInt("conf_num_instalacion", 3).putString("opc_codigo_usuario", "ana").commit();
        pantalla(ActLogin.class, null).setup();
        assertNotNull(siguiente(ActConversacionesRec.class));
    }
}

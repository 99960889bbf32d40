/*
 * Opens the login screen, then logs in through Entorno.entrar to reach the conversation list, and
 * saves a drawing of each window as a PNG file. GraphicsMode NATIVE makes Robolectric render real
 * pixels, which the bitmap capture depends on.
 */
package es.brasalor.messenger;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import es.brasalor.messenger.activities.ActLogin;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start, run by name from the README (the normal test run leaves it out): ActLogin under
 * Robolectric against the server stand-in, then Ana's login and her conversation list, each screen
 * written as a PNG under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque extends Entorno {

    @Test
    public void arrancar() throws Exception {
        // setup brings the login screen to the resumed, visible state before it is drawn.
        captura(pantalla(ActLogin.class, null).setup().get(), "target/pantalla-login.png");
        captura(entrar("ana", "ana123"), "target/pantalla-conversaciones.png");
    }

    private static void captura(Activity actividad, String ruta) throws Exception {
        // Runs one short pass of the main looper, sleeps half a second of real time so worker
        // threads can post their results, then runs the looper again. This lets the captured
        // screen show loaded data.
        esperar(() -> true);
        Thread.sleep(500);
        esperar(() -> true);
        View vista = actividad.getWindow().getDecorView();
        // The decor view must already have a size from layout; a zero width or height makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(vista.getWidth(), vista.getHeight(), Bitmap.Config.ARGB_8888);
        vista.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(ruta)) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Pantalla: " + ruta);
    }
}

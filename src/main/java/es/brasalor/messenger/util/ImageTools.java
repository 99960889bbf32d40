/*
 * Decodes an image from a file path or a drawable resource and hands it to miniatura. miniatura
 * scales it to a size given in dp and can pass it through a JPEG round trip to lower its quality.
 * Both entry points return null when decoding yields no bitmap.
 */
package es.brasalor.messenger.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Thumbnails for the lists, from an image file or from a drawable resource.
 */
public class ImageTools {

    public static Bitmap getMiniaturaImagen(String ruta, int ancho, int alto, int calidad, Context context) {
        return miniatura(BitmapFactory.decodeFile(ruta), ancho, alto, calidad, context);
    }

    public static Bitmap getMiniaturaImagen(int idDrawable, int ancho, int alto, int calidad, Context context) {
        return miniatura(BitmapFactory.decodeResource(context.getResources(), idDrawable), ancho, alto, calidad, context);
    }

    /**
     * Scales the image to ancho x alto dp and, below 100, recompresses it as JPEG at that quality.
     */
    private static Bitmap miniatura(Bitmap imagen, int ancho, int alto, int calidad, Context context) {
        if (imagen == null) {
            return null;
        }
        float densidad = context.getResources().getDisplayMetrics().density;
        // Example: 48 x 48 dp at density 2.0 gives 96 x 96 px; the int cast drops any fraction.
        // The true argument turns on filtering, for a smoother result.
        Bitmap escalada = Bitmap.createScaledBitmap(imagen, (int) (ancho * densidad), (int) (alto * densidad), true);
        // Quality 100 or more skips the JPEG step and returns the scaled bitmap unchanged.
        if (calidad >= 100) {
            return escalada;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Encoding and decoding again gives a bitmap that carries the JPEG loss. Any transparency
        // is lost, since JPEG has no alpha channel.
        escalada.compress(Bitmap.CompressFormat.JPEG, calidad, bos);
        byte[] datos = bos.toByteArray();
        return BitmapFactory.decodeByteArray(datos, 0, datos.length);
    }
}

/*
 * Turns a list of Usuario objects into list rows, each showing the user's name and a thumbnail
 * picture. getView inflates a new row only when the list offers no recycled view, and keeps the
 * row's two child views in a ViewHolder stored as the row's tag. It then sets the name directly
 * and starts a background task for the picture. That task decodes a 65x65 thumbnail off the UI
 * thread and sets it on the row's ImageView in onPostExecute.
 */
package es.brasalor.messenger.adaptadores;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.brasalor.messenger.R;
import es.brasalor.messenger.clases.Usuario;
import es.brasalor.messenger.util.ImageTools;

import java.io.File;
import java.util.List;

public class AdaptadorUsuario extends ArrayAdapter<Usuario> {
    private static String TAG = "AdaptadorUsuario";

    private final Context context;
    private final List<Usuario> usuariosArray;

    /**
     * Caches a row's child views so that a recycled row skips the findViewById lookups.
     */
    class ViewHolder {
        ImageView imgUsuario;
        TextView tvNombre;
    }

    public AdaptadorUsuario(Context context, List<Usuario> usuariosArray) {
        // The same list is passed to ArrayAdapter and also kept here, so getView and getItem read
        // the same items the superclass counts.
        super(context, R.layout.item_usuario, usuariosArray);
        this.context = context;
        this.usuariosArray = usuariosArray;
    }

    // Crear una vista Ítem por cada Usuario de la lista
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;

        // Reutilizar vistas
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.item_usuario, parent, false);

            // Configurar vista hólder
            viewHolder = new ViewHolder();
            viewHolder.imgUsuario = rowView.findViewById(R.id.imgUsuarioImagen);
            viewHolder.tvNombre = rowView.findViewById(R.id.tvUsuarioNombre);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // Cargar imagen en segundo plano
        String rutaFoto = context.getFilesDir().getPath() + context.getString(R.string.RUTA_IMG_PERFILES) + context.getString(R.string.RUTA_PREFIJO_IMAGEN_USUARIO) + usuariosArray.get(position).getId() + ".png";
        // When the user has no saved picture, the bundled ic_usuario drawable is shown instead.
        if (new File(rutaFoto).exists()) {
            new ImageLoader(viewHolder.imgUsuario).execute(rutaFoto);
        } else {
            new DrawableLoader(viewHolder.imgUsuario).execute(R.drawable.ic_usuario);
        }

        // Datos del usuario
        viewHolder.tvNombre.setText(usuariosArray.get(position).getNombre());

        return rowView;
    }

    @Override
    public Usuario getItem(int position) {
        return usuariosArray.get(position);
    }

    /**
     * Decodes the drawable resource id passed to execute into a 65x65 thumbnail, passing 100 as
     * the fourth argument to ImageTools.
     */
    class DrawableLoader extends AsyncTask<Integer, Void, Bitmap> {
        private ImageView imageView;

        DrawableLoader(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Integer... drawable) {
            return ImageTools.getMiniaturaImagen(drawable[0], 65, 65, 100, context);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            imageView.setImageBitmap(result);
        }
    }

    /**
     * Decodes the image file whose path is passed to execute into a 65x65 thumbnail, passing 50 as
     * the fourth argument instead of the drawable loader's 100.
     */
    class ImageLoader extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;

        ImageLoader(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... ruta) {
            return ImageTools.getMiniaturaImagen(ruta[0], 65, 65, 50, context);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            imageView.setImageBitmap(result);
        }
    }
}

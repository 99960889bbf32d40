package es.brasalor.messenger.adaptadores;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import es.brasalor.messenger.R;
import es.brasalor.messenger.clases.Usuario;
import es.brasalor.messenger.util.ImageTools;
import es.brasalor.messenger.widget.CheckableRelativeLayout;

import java.io.File;
import java.util.List;

/**
 * Adaptador para elegir usuarios en listview
 */
public class AdaptadorElegirUsuario extends ArrayAdapter<Usuario> 
{
    private static String TAG = "AdaptadorUsuario";
	// Variables miembro
	private final Context context;
	/**
	 * This is the same list passed to the parent ArrayAdapter.
	 */
	private final List<Usuario> usuariosArray;

    /**
     * ViewHolder interno
     */
    class ViewHolder
    {
        TextView        tvNombre;
        TextView        tvEstado;
        ImageView       imgUsuario;
        CheckBox        cbElegido;
        CheckableRelativeLayout layout;
    }

    /**
     * Constructor
     * @param context Contexto de la aplicación
     * @param usuariosArray Lista que contiene los usuarios a mostrar
     */
	public AdaptadorElegirUsuario(Context context, List<Usuario> usuariosArray)
	{
		//Llamada al constructor padre
		super(context, R.layout.item_seleccion_usuario, usuariosArray);
		// Inicializar variables miembro
		this.context         = context;
		this.usuariosArray   = usuariosArray;
    }

    /**
     * Método llamado para generar la vista (para Override); Ofrecido automáticamente al crear el
     * ArrayAdapter
     * @param position Posición de la vista en la lista
     * @param convertView Vista insuflada desde el XML del adapator
     * @param parent Vista padre en la que se insufla la casilla
     * @return Vista completa a mostrar en la lista, con los datos introducidos
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        ViewHolder holder;
        View item = convertView;
        // Si no existe la casilla, se insufla
        if (item == null)
        {
            // attachToRoot is false because the ListView adds the row itself.
            item = LayoutInflater.from(context).inflate(R.layout.item_seleccion_usuario, parent, false);

            holder = new ViewHolder();

            // Obtener referencias a las diferentes vistas de la casilla
            holder.imgUsuario  = (ImageView)                item.findViewById(R.id.imgUsuarioSeleccionImagen);
            holder.tvNombre    = (TextView)                 item.findViewById(R.id.tvUsuarioSeleccionNombre);
            holder.tvEstado    = (TextView)                 item.findViewById(R.id.tvUsuarioSeleccionEstado);
            holder.layout      = (CheckableRelativeLayout)  item.findViewById(R.id.lytItemUsuarioCheckable);
            holder.cbElegido   = (CheckBox)                 item.findViewById(R.id.cbUsuarioSeleccionado);

            item.setTag(holder);
        }
        else holder = (ViewHolder) item.getTag();

        holder.tvNombre.setText(usuariosArray.get(position).getNombre());

        // The path is the files dir, the profile images dir, the prefix, the user id and ".png";
        // if no such file exists, the default icon is loaded.
        String rutaFoto = context.getFilesDir().getPath() + context.getString(R.string.RUTA_IMG_PERFILES) + context.getString(R.string.RUTA_PREFIJO_IMAGEN_USUARIO) + usuariosArray.get(position).getId() + ".png";

        if (new File(rutaFoto).exists())
            new ImageLoader(holder.imgUsuario).execute(rutaFoto);
        else
            new DrawableLoader(holder.imgUsuario).execute(R.drawable.ic_usuario);     // Imagen por defecto

        holder.tvNombre.setText(usuariosArray.get(position).getNombre());
        // The status text follows isDisponible().
        holder.tvEstado.setText(usuariosArray.get(position).isDisponible() ? "Disponible" : "No disponible");

        if (!usuariosArray.get(position).isDisponible())
        {
            // Unavailable users are shown in light grey, with their status made visible.
            holder.tvNombre.setTextColor(Color.LTGRAY);
            holder.tvEstado.setVisibility(View.VISIBLE);
            holder.tvEstado.setTextColor(Color.LTGRAY);
        }
        else
        {
            // A reused row may have shown an unavailable user.
            holder.tvNombre.setTextColor(Color.BLACK);
            holder.tvEstado.setVisibility(View.GONE);
        }

        return item;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Rows of unavailable users report as disabled, so the ListView does not let them be
        // clicked or selected.
        return usuariosArray.get(position).isDisponible();
    }

    @Override
    public Usuario getItem(int position)
    {
        return usuariosArray.get(position);
    }

    class ImageLoader extends AsyncTask<String, Void, Bitmap>
    {
        private ImageView imageView;

        ImageLoader(ImageView imageView)
        {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... ruta)
        {
            // This is the same 65x65 thumbnail request as the other adapters, with 50 as the last
            // argument.
            return ImageTools.getMiniaturaImagen(ruta[0], 65, 65, 50, context);
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            imageView.setImageBitmap(result);
        }
    }

    class DrawableLoader extends AsyncTask<Integer, Void, Bitmap>
    {
        private ImageView imageView;

        DrawableLoader(ImageView imageView)
        {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Integer... drawable)
        {
            // Resource icons use 100 as the last argument, where files use 50.
            return ImageTools.getMiniaturaImagen(drawable[0], 65, 65, 100, context);
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            imageView.setImageBitmap(result);
        }
    }
}

package es.brasalor.messenger.adaptadores;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconTextView;

import es.brasalor.messenger.R;
import es.brasalor.messenger.clases.Conversacion;
import es.brasalor.messenger.clases.Mensaje;
import es.brasalor.messenger.database.DatabaseManager;
import es.brasalor.messenger.util.ImageTools;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 * Adaptador para utilizar conversaciones en listview
 */
public class AdaptadorConversacion extends ArrayAdapter<Conversacion>
{
    /**
     * The tag is a fixed label and is not used by any of the code here.
     */
    private static String TAG = "AdaptadorConversacion";
    // Variables miembro
    private final Context context;
    /**
     * This is the same list given to the parent ArrayAdapter, so getItem() and getView() read the
     * entries the parent holds.
     */
    private final List<Conversacion> conversacionItemsArray;
    private final DatabaseManager db;
    private final SharedPreferences prefs;
    /**
     * When this is false, each row shows only the name, centred, with the date hidden and the
     * message text empty.
     */
    private final boolean mostrarUltimoMensaje;

    /**
     * Constructor
     * @param context Contexto de la aplicación
     * @param db Manejador de accesso de la base de datos
     * @param conversaciones Lista que contiene las conversaciones que se van a mostrar
     * @param mostrarUltimoMensaje Si se muestran la fecha y el último mensaje de cada conversación
     */
    public AdaptadorConversacion(Context context, DatabaseManager db, List<Conversacion> conversaciones, boolean mostrarUltimoMensaje) {
        //Llamada al constructor padre
        super(context, R.layout.item_conversacion, conversaciones);
        // Inicializar variables miembro
        this.context             = context;
        this.db                  = db;
        this.conversacionItemsArray    = conversaciones;
        // The default preferences hold the user's own id, which is compared with each message's
        // sender to tell sent from received.
        this.prefs               = PreferenceManager.getDefaultSharedPreferences(context);
        this.mostrarUltimoMensaje = mostrarUltimoMensaje;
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
        // A non-null convertView is a recycled row that already carries a ViewHolder in its tag.
        View item = convertView;

        // Si no existe la casilla, se insufla
        if (item == null)
        {
            // Obtener inflater
            LayoutInflater inflater = LayoutInflater.from(context);
            // With attachToRoot false, the row gets layout params from the parent, but the
            // ListView adds the row itself.
            item          = inflater.inflate(R.layout.item_conversacion, parent, false);

            holder = new ViewHolder();
            // Obtener referencias a las diferentes vistas de la casilla
            holder.imgUsuario  = (ImageView)        item.findViewById(R.id.imgConversacionImagen);
            holder.tvUsuario   = (TextView)         item.findViewById(R.id.tvConversacionUsuario);
            holder.tvMensaje   = (EmojiconTextView) item.findViewById(R.id.tvConversacionMensaje);
            holder.tvFecha     = (TextView)         item.findViewById(R.id.tvFechaMensaje);

            // The holder is stored on the row so that recycled rows skip the findViewById lookups.
            item.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) item.getTag();
        }

        // Si el mensaje es de grupo
        if (conversacionItemsArray.get(position).getIdGrupo() != 0)
        {
            // The group id is tested before the broadcast and user ids, so the first non-zero id
            // decides how the row is drawn.
            holder.tvUsuario.setText(conversacionItemsArray.get(position).getGrupo(db).getNombre());
            // The path is the files dir, then the group images dir, then the prefix, then the id
            // and ".png". For example, group 7 ends in "<prefix>7.png".
            String rutaFoto = context.getFilesDir().getPath() + context.getString(R.string.RUTA_IMG_GRUPOS) + context.getString(R.string.RUTA_PREFIJO_IMAGEN_GRUPO) + conversacionItemsArray.get(position).getIdGrupo() + ".png";

            // Without a saved picture, the default group icon is loaded instead. Both loads run
            // off the UI thread, and the ImageView is filled when the task finishes.
            if (new File(rutaFoto).exists())
                new ImageLoader(holder.imgUsuario).execute(rutaFoto);
            else
                new DrawableLoader(holder.imgUsuario).execute(R.drawable.ic_grupo);    // Imagen por defecto
        }
        // Si el mensaje es de lista de difusión
        else if (conversacionItemsArray.get(position).getIdDifusion() != 0)
        {
            // Broadcast lists always use the bundled icon; no file is looked up.
            new DrawableLoader(holder.imgUsuario).execute(R.drawable.ic_difusion);    // Imagen por defecto
            holder.tvUsuario.setText(conversacionItemsArray.get(position).getDifusion(db).getNombre());
        }
        // Si el mensaje es de un usuario
        else if (conversacionItemsArray.get(position).getIdUsuario() != 0)
        {
            // Cargar imagen
            String rutaFoto = context.getFilesDir().getPath() + context.getString(R.string.RUTA_IMG_PERFILES) + context.getString(R.string.RUTA_PREFIJO_IMAGEN_USUARIO) + conversacionItemsArray.get(position).getUsuario(db).getId() + ".png";

            // This path uses the id of the user loaded from the database, not getIdUsuario().
            if (new File(rutaFoto).exists())
                new ImageLoader(holder.imgUsuario).execute(rutaFoto);
            else
                new DrawableLoader(holder.imgUsuario).execute(R.drawable.ic_usuario);     // Imagen por defecto

            holder.tvUsuario.setText(conversacionItemsArray.get(position).getUsuario(db).getNombre());
        }
        else
        {
            // When no id is set, the placeholder image is applied and the name cleared.
            new DrawableLoader(holder.imgUsuario).execute(R.drawable.no_user);
            holder.tvUsuario.setText("");
        }

        // Mostrar la fecha y el último mensaje de la conversación

        if (mostrarUltimoMensaje)
        {

            // A null message means the conversation has no messages yet; see the else branch
            // below.
            Mensaje mensaje = conversacionItemsArray.get(position).getMensaje();
            // A recycled row may still have the unread look; it is set again below only if unread.
            item.setBackgroundColor(Color.TRANSPARENT);
            holder.tvMensaje.setTypeface(Typeface.DEFAULT);

            if (mensaje != null)
            {
                String textoMensaje;
                // Mensaje enviado
                if (mensaje.getIdUsuarioOrigen() == prefs.getInt(context.getString(R.string.OPCION_ID_USUARIO), 0))
                {
                    textoMensaje = "\u00AB ";
                }
                // Mensaje recibido
                else
                {
                    // Only the first destination's state is checked. An empty destination list
                    // never highlights the row.
                    textoMensaje = "\u00BB ";

                    // Resaltar si el mensaje recibido no está en estado 2
                    if (mensaje.getListaDestinos(db).size() > 0 &&
                            mensaje.getListaDestinos(db).get(0).getEstado() != 2)
                    {
                        // A highlighted row gets a light blue background and a bold message text.
                        item.setBackgroundColor(ContextCompat.getColor(context, R.color.extra_light_blue));
                        holder.tvMensaje.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                }
                holder.tvMensaje.setText(textoMensaje + mensaje.getTexto());

                // Fecha
                // Mostrar fecha y hora ej: "12:32"
                Calendar fecha = conversacionItemsArray.get(position).getMensaje().getFecha();
                int hora        = fecha.get(Calendar.HOUR_OF_DAY);
                int minutos     = fecha.get(Calendar.MINUTE);
                int dia         = fecha.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH is zero-based, so January reads 0 and is shifted to 1 here.
                int mes         = fecha.get(Calendar.MONTH) + 1;
                int anyo        = fecha.get(Calendar.YEAR);

                // Only the minutes are padded. Hour 9 and minute 5 give "9:05", and 14:30 gives
                // "14:30".
                String horastr = hora + ":" + (minutos < 10 ? "0" + minutos : minutos);
                // The date has no padding: the 3rd of April 2012 gives "3/4/2012".
                String diastr = dia + "/" + mes + "/" + anyo;
                Calendar ayer = Calendar.getInstance();
                ayer.add(Calendar.DAY_OF_MONTH, -1);

                // Mostrar la hora si es de hoy
                if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == dia && Calendar.getInstance().get(Calendar.MONTH) + 1 == mes && Calendar.getInstance().get(Calendar.YEAR) == anyo)
                {
                    // "Today" means the same day of month, month and year as the device clock at
                    // bind time.
                    holder.tvFecha.setText(horastr);
                }
                // Mostrar la palabra ayer
                else if (ayer.get(Calendar.DAY_OF_MONTH) == dia && ayer.get(Calendar.MONTH) + 1 == mes && ayer.get(Calendar.YEAR) == anyo)
                {
                    // "Yesterday" is the day before the device's date, also across a month or
                    // year change.
                    holder.tvFecha.setText("Ayer");
                }
                // Mostrar día, mes y año: ej 12/4/2012
                else
                {
                    holder.tvFecha.setText(diastr);
                }
            }
            // Si no hay mensajes
            else
            {
                holder.tvFecha.setText("");
                holder.tvMensaje.setText("\u00D7 " + "Sin mensajes por ahora");
            }
        }
        // Usuario y difusión en una sola línea
        else
        {
            holder.tvFecha.setVisibility(View.GONE);
            holder.tvMensaje.setText("");
            // This cast requires tvUsuario to sit directly in a RelativeLayout in
            // item_conversacion; otherwise it throws ClassCastException.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.tvUsuario.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            holder.tvUsuario.setLayoutParams(layoutParams);

        }

        return item;
    }

    @Override
    public Conversacion getItem(int position)
    {
        return conversacionItemsArray.get(position);
    }

    /**
     * Caches the four views of one row so a recycled row can be refilled without searching its
     * hierarchy again.
     */
    class ViewHolder
    {
        TextView        tvUsuario;
        ImageView       imgUsuario;
        EmojiconTextView  tvMensaje;
        TextView        tvFecha;
    }

    /**
     * Decodes a thumbnail of a saved picture in the background and sets it on the UI thread in
     * onPostExecute.
     */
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
            // Both loaders ask for 65x65; the last number is 50 here and 100 in DrawableLoader.
            return ImageTools.getMiniaturaImagen(ruta[0], 65, 65, 50, context);
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            imageView.setImageBitmap(result);
        }
    }

    /**
     * Same as ImageLoader, but takes a drawable resource id instead of a file path.
     */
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
            return ImageTools.getMiniaturaImagen(drawable[0], 65, 65, 100, context);
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            imageView.setImageBitmap(result);
        }
    }

}

package es.brasalor.messenger.adaptadores;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Adaptador para utilizar conversaciones en RecyclerView
 */
public class AdaptadorConversacionRec extends RecyclerView.Adapter<AdaptadorConversacionRec.ConversacionViewHolder>
{
    // Variables miembro
    private final Context context;
    private final DatabaseManager db;
    private final SharedPreferences prefs;
    private final boolean mostrarUltimoMensaje;
    /**
     * This is not final because updateData() swaps in a new list.
     */
    private List<Conversacion> conversacionItemsArray;
    /**
     * Both listeners are optional; while one is null, that kind of click is ignored.
     */
    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;

    /**
     * ViewHolder interno
     */
    public class ConversacionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        private TextView tvUsuario;
        private ImageView imgUsuario;
        private EmojiconTextView tvMensaje;
        private TextView tvFecha;

        public ConversacionViewHolder(View item)
        {
            super(item);

            // Obtener referencias a las vistas
            imgUsuario = (ImageView)item.findViewById(R.id.imgConversacionImagen);
            tvUsuario = (TextView)item.findViewById(R.id.tvConversacionUsuario);
            tvMensaje = (EmojiconTextView)item.findViewById(R.id.tvConversacionMensaje);
            tvFecha = (TextView)item.findViewById(R.id.tvFechaMensaje);

            // The holder itself handles taps and long presses on the whole row.
            item.setOnClickListener(this);
            item.setOnLongClickListener(this);
        }

        /**
         * Método llamado al hacer click sobre la vista
         * @param v Vista a la que se hizo click
         */
        @Override
        public void onClick(View v)
        {
            // getPosition() is read when the tap happens, so it reflects the row's position at
            // that moment, not at bind time.
            if (mItemClickListener != null)
                mItemClickListener.onItemClick(v, getPosition());
        }

        /**
         * Método llamado cuando se hace click largo sobre una vista
         * @param v Vista sobre la que se hizo click
         * @return true si hay un listener asignado que ha recibido el evento, false si no
         */
        @Override
        public boolean onLongClick(View v)
        {
            // Returning true consumes the long press, so no normal click follows it. Returning
            // false lets the row handle it as usual.
            if (mItemLongClickListener != null)
            {
                // The listener's boolean result is not used; true is returned whenever a listener
                // is set. The id passed is the one RecyclerView keeps for this holder.
                mItemLongClickListener.onItemLongClick(v, getPosition(), getItemId());
                return true;
            }
            return false;
        }
    }

    /**
     * Constructor
     * @param context Contexto de la aplicación
     * @param db Manejador de la base de datos
     * @param conversaciones Lista de conversaciones que se van a mostrar en la lista
     * @param mostrarUltimoMensaje Si se muestran la fecha y el último mensaje de cada conversación
     */
    public AdaptadorConversacionRec(Context context, DatabaseManager db, List<Conversacion> conversaciones, boolean mostrarUltimoMensaje)
    {
        // Unlike the ListView version, no list is handed to a parent; this class owns the list
        // reference.
        this.context = context;
        this.db = db;
        conversacionItemsArray = conversaciones;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.mostrarUltimoMensaje = mostrarUltimoMensaje;
    }

    /**
     * Método para inflar las vistas en el RecyclerView
     * @param parent RecyclerView que crea las vistas
     * @param viewType Tipo de vistas que se desean mostrar
     * @return ViewHolder para ese item
     */
    @Override
    public ConversacionViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The parent's context is used for inflation. attachToRoot is false because RecyclerView
        // adds the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_conversacion, parent, false);
        // A new holder is created only when RecyclerView has no spare one; onBindViewHolder fills
        // it.
        return new ConversacionViewHolder(itemView);
    }

    /**
     * Método para cargar los datos en las vistas ya inflaas
     * @param holder ViewHolder que almacena las vistas
     * @param position Posición de los datos en la lista
     */
    @Override
    public void onBindViewHolder(ConversacionViewHolder holder, int position)
    {
        // Si el mensaje es de grupo
        if (conversacionItemsArray.get(position).getIdGrupo() != 0)
        {
            // As in the ListView adapter, the group id wins over the broadcast and user ids.
            holder.tvUsuario.setText(conversacionItemsArray.get(position).getGrupo(db).getNombre());
            // Group picture path: files dir, group images dir, prefix, group id and ".png".
            String rutaFoto = context.getFilesDir().getPath() + context.getString(R.string.RUTA_IMG_GRUPOS) + context.getString(R.string.RUTA_PREFIJO_IMAGEN_GRUPO) + conversacionItemsArray.get(position).getIdGrupo() + ".png";

            if (new File(rutaFoto).exists())
                new ImageLoader(holder.imgUsuario).execute(rutaFoto);
            else
                new DrawableLoader(holder.imgUsuario).execute(R.drawable.ic_grupo);    // Imagen por defecto
        }
        // Si el mensaje es de lista de difusión
        else if (conversacionItemsArray.get(position).getIdDifusion() != 0)
        {
            // Broadcast lists always show the bundled icon.
            new DrawableLoader(holder.imgUsuario).execute(R.drawable.ic_difusion);    // Imagen por defecto
            holder.tvUsuario.setText(conversacionItemsArray.get(position).getDifusion(db).getNombre());
        }
        // Si el mensaje es de un usuario
        else if (conversacionItemsArray.get(position).getIdUsuario() != 0)
        {
            // Cargar imagen
            String rutaFoto = context.getFilesDir().getPath() + context.getString(R.string.RUTA_IMG_PERFILES) + context.getString(R.string.RUTA_PREFIJO_IMAGEN_USUARIO) + conversacionItemsArray.get(position).getUsuario(db).getId() + ".png";

            // The user picture path uses the id of the user loaded from the database.
            if (new File(rutaFoto).exists())
                new ImageLoader(holder.imgUsuario).execute(rutaFoto);
            else
                new DrawableLoader(holder.imgUsuario).execute(R.drawable.ic_usuario);     // Imagen por defecto

            holder.tvUsuario.setText(conversacionItemsArray.get(position).getUsuario(db).getNombre());
        }
        else
        {
            new DrawableLoader(holder.imgUsuario).execute(R.drawable.no_user);
            holder.tvUsuario.setText("");
        }

        // Mostrar la fecha y el último mensaje de la conversación

        if (mostrarUltimoMensaje)
        {

            // A null message means the conversation has no messages yet.
            Mensaje mensaje = conversacionItemsArray.get(position).getMensaje();
            // A recycled row may still have the unread look; it is set again below only if unread.
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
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
                    textoMensaje = "\u00BB ";

                    // Resaltar si el mensaje recibido no está en estado 2
                    if (mensaje.getListaDestinos(db).size() > 0 &&
                            mensaje.getListaDestinos(db).get(0).getEstado() != 2)
                    {
                        // itemView is the row root, which is the view the RecyclerView recycles.
                        holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.extra_light_blue));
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
                // Calendar.MONTH starts at 0, hence the +1.
                int mes         = fecha.get(Calendar.MONTH) + 1;
                int anyo        = fecha.get(Calendar.YEAR);

                // Minutes are padded to two digits and hours are not: 9:05 and 14:30.
                String horastr = hora + ":" + (minutos < 10 ? "0" + minutos : minutos);
                String diastr = dia + "/" + mes + "/" + anyo;
                Calendar ayer = Calendar.getInstance();
                ayer.add(Calendar.DAY_OF_MONTH, -1);

                // Mostrar la hora si es de hoy
                if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == dia && Calendar.getInstance().get(Calendar.MONTH) + 1 == mes && Calendar.getInstance().get(Calendar.YEAR) == anyo)
                {
                    // "Today" compares day, month and year with the device clock at bind time.
                    holder.tvFecha.setText(horastr);
                }
                // Mostrar la palabra ayer
                else if (ayer.get(Calendar.DAY_OF_MONTH) == dia && ayer.get(Calendar.MONTH) + 1 == mes && ayer.get(Calendar.YEAR) == anyo)
                {
                    // "Yesterday" is the day before the device's date, also across a month or year.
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
            // The cast needs tvUsuario's direct parent to be a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.tvUsuario.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            holder.tvUsuario.setLayoutParams(layoutParams);

        }
    }

    /**
     * Método que devuelve el número de items que tiene la lista
     * @return El número de items en la lista
     */
    @Override
    public int getItemCount()
    {
        // The count comes from the current list, so it changes once updateData() swaps the list.
        return conversacionItemsArray.size();
    }

    /**
     * Método para asignar OnItemClickListener al adaptador
     * @param mItemClickListener Listener del evento onItemClick
     */
    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener)
    {
        this.mItemClickListener = mItemClickListener;
    }

    /**
     * Método para asignar OnItemLongClickListener al adaptador
     * @param mItemLongClickListener Listener del evento onItemLongClick
     */
    public void SetOnItemLongClickListener(final OnItemLongClickListener mItemLongClickListener)
    {
        this.mItemLongClickListener = mItemLongClickListener;
    }

    /**
     * OnItemClickListener para el recyclerview
     */
    public interface OnItemClickListener
    {
        void onItemClick(View view, int position);
    }

    /**
     * OnItemLongClickListener para el recyclerview
     */
    public interface OnItemLongClickListener
    {
        boolean onItemLongClick(View v, int position, long id);
    }

    /**
     * This is not an override, because RecyclerView.Adapter has no getItem().
     */
    public Conversacion getItem(int position)
    {
        return conversacionItemsArray.get(position);
    }

    public void updateData(List<Conversacion> newListConversaciones)
    {
        // The given list is kept by reference, not copied. Later changes to it appear on the next
        // bind.
        conversacionItemsArray = newListConversaciones;

        // This rebinds all visible rows, since no finer change is reported.
        notifyDataSetChanged();
    }

    /**
     * Loads a saved picture's thumbnail off the UI thread and sets it in onPostExecute.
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
            return ImageTools.getMiniaturaImagen(ruta[0], 65, 65, 50, context);
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            imageView.setImageBitmap(result);
        }
    }

    /**
     * Same as ImageLoader, but for a drawable resource id.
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

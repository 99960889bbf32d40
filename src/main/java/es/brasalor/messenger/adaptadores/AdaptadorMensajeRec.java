/*
 * Binds a list of Mensaje to item_mensaje rows in a RecyclerView. Each bind picks alignment and
 * bubble color from the message kind: informative, sent by miIdUsuario, or received. It then fills
 * sender, text, file name and time. Clicks are relayed through OnItemClickListener with the
 * adapter position, and the owner replaces the whole list through updateData after each reload.
 */
package es.brasalor.messenger.adaptadores;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconTextView;

import es.brasalor.messenger.R;
import es.brasalor.messenger.clases.Mensaje;
import es.brasalor.messenger.clases.Usuario;
import es.brasalor.messenger.database.DatabaseManager;

import java.util.Calendar;
import java.util.List;

/**
 * Adaptador para mostrar los mensajes de una conversación en RecyclerView: los informativos (las
 * cabeceras de día y los avisos de grupo) centrados, los enviados a la derecha y los recibidos a la
 * izquierda, con el nombre del archivo si lo llevan.
 */
public class AdaptadorMensajeRec extends RecyclerView.Adapter<AdaptadorMensajeRec.MensajeViewHolder>
{
    private final Context context;
    private final DatabaseManager db;
    private final int miIdUsuario;
    private List<Mensaje> mensajes;
    /**
     * Null until SetOnItemClickListener is called; clicks before then are ignored.
     */
    private OnItemClickListener mItemClickListener;

    public class MensajeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private LinearLayout lytMensaje;
        private LinearLayout lytBurbuja;
        private TextView tvOrigen;
        private EmojiconTextView tvTexto;
        private TextView tvArchivo;
        private TextView tvHora;

        public MensajeViewHolder(View item)
        {
            super(item);
            lytMensaje = (LinearLayout) item.findViewById(R.id.lytMensaje);
            lytBurbuja = (LinearLayout) item.findViewById(R.id.lytBurbuja);
            tvOrigen = (TextView) item.findViewById(R.id.tvMensajeOrigen);
            tvTexto = (EmojiconTextView) item.findViewById(R.id.tvMensajeTexto);
            tvArchivo = (TextView) item.findViewById(R.id.tvMensajeArchivo);
            tvHora = (TextView) item.findViewById(R.id.tvMensajeHora);
            item.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            if (mItemClickListener != null)
                mItemClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    public AdaptadorMensajeRec(Context context, DatabaseManager db, List<Mensaje> mensajes, int miIdUsuario)
    {
        this.context = context;
        this.db = db;
        this.mensajes = mensajes;
        this.miIdUsuario = miIdUsuario;
    }

    @Override
    public MensajeViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mensaje, parent, false);
        return new MensajeViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MensajeViewHolder holder, int position)
    {
        Mensaje mensaje = mensajes.get(position);
        int gravedad;
        int color;
        // Reset on every bind because holders are recycled; a holder last used for an informative
        // row would otherwise keep its time hidden.
        holder.tvOrigen.setVisibility(View.GONE);
        holder.tvHora.setVisibility(View.VISIBLE);

        if (mensaje.isEsInfo())
        {
            gravedad = Gravity.CENTER_HORIZONTAL;
            color = R.color.mensaje_info;
            holder.tvHora.setVisibility(View.GONE);
        }
        else if (mensaje.getIdUsuarioOrigen() == miIdUsuario)
        {
            gravedad = Gravity.END;
            color = R.color.mensaje_enviado;
        }
        else
        {
            gravedad = Gravity.START;
            color = R.color.mensaje_recibido;
            // En un grupo se indica quién envía el mensaje
            Usuario origen = mensaje.getOrigen(db);
            if (mensaje.getIdGrupo() != 0 && origen != null)
            {
                holder.tvOrigen.setText(origen.getNombre());
                holder.tvOrigen.setVisibility(View.VISIBLE);
            }
        }
        holder.lytMensaje.setGravity(gravedad);
        holder.lytBurbuja.setBackgroundColor(ContextCompat.getColor(context, color));
        holder.tvTexto.setText(mensaje.getTexto());

        // Informative rows never show a file name, even when one is set.
        if (!mensaje.isEsInfo() && mensaje.getNombreArchivo() != null && !mensaje.getNombreArchivo().isEmpty())
        {
            holder.tvArchivo.setText(mensaje.getNombreArchivo());
            holder.tvArchivo.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.tvArchivo.setVisibility(View.GONE);
        }

        int minutos = mensaje.getFecha().get(Calendar.MINUTE);
        // Hour unpadded, minutes padded to two digits: 9:05 shows as "9:05" and 14:30 as "14:30".
        holder.tvHora.setText(mensaje.getFecha().get(Calendar.HOUR_OF_DAY) + ":" + (minutos < 10 ? "0" + minutos : minutos));
    }

    @Override
    public int getItemCount()
    {
        return mensajes.size();
    }

    public Mensaje getItem(int position)
    {
        return mensajes.get(position);
    }

    public void updateData(List<Mensaje> nuevosMensajes)
    {
        // The list is replaced, not copied, and the whole view is refreshed rather than only the
        // changed rows.
        mensajes = nuevosMensajes;
        notifyDataSetChanged();
    }

    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener)
    {
        this.mItemClickListener = mItemClickListener;
    }

    public interface OnItemClickListener
    {
        void onItemClick(View view, int position);
    }
}

/*
 * Represents a chat message: the ids of its group, broadcast and sending user, a timestamp, text,
 * an optional attachment name and path, an info flag and its MensajeDestino records. Related
 * group, broadcast, sender and recipient data are fetched from a DatabaseManager on request. Only
 * id and fecha can change after construction. Writing to and reading from a Parcel follow the same
 * field sequence.
 */
package es.brasalor.messenger.clases;

import android.os.Parcel;
import android.os.Parcelable;

import es.brasalor.messenger.database.DatabaseManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Mensaje implements Parcelable {
    private int id;
    private int idGrupo;
    private int idDifusion;
    private Calendar fecha;
    private String texto;
    private int idUsuarioOrigen;
    private String nombreArchivo;
    private String rutaArchivo;
    private boolean esInfo;
    private List<MensajeDestino> listaDestinos;

    // Constructor

    public Mensaje(int id, int idGrupo, int idDifusion, Calendar fecha, String texto, int idUsuarioOrigen, String nombreArchivo, String rutaArchivo, boolean esInfo, List<MensajeDestino> listaDestinos) {
        this.id = id;
        this.idGrupo = idGrupo;
        this.idDifusion = idDifusion;
        this.fecha = fecha;
        this.texto = texto;
        this.idUsuarioOrigen = idUsuarioOrigen;
        this.nombreArchivo = nombreArchivo;
        this.rutaArchivo = rutaArchivo;
        this.esInfo = esInfo;
        this.listaDestinos = listaDestinos;
    }

    // Getters y Setters

    public int getId() {
        return id;
    }

    public int getIdGrupo() {
        return idGrupo;
    }

    public int getIdDifusion() {
        return idDifusion;
    }

    public int getIdUsuarioOrigen() {
        return idUsuarioOrigen;
    }

    public Grupo getGrupo(DatabaseManager db) {
        return db.obtenerGrupo(idGrupo);
    }

    public Difusion getDifusion(DatabaseManager db) {
        return db.obtenerDifusion(idDifusion);
    }

    public Calendar getFecha() {
        return fecha;
    }

    public String getTexto() {
        return texto;
    }

    public Usuario getOrigen(DatabaseManager db) {
        return db.obtenerUsuarioEmpresa(idUsuarioOrigen);
    }

    public String getNombreArchivo() {
        return nombreArchivo;
    }

    public String getRutaArchivo() {
        return rutaArchivo;
    }

    public boolean isEsInfo() {
        return esInfo;
    }

    /**
     * Returns database rows looked up by message id and sender id, not the listaDestinos field;
     * that field is only carried through parcels.
     */
    public List<MensajeDestino> getListaDestinos(DatabaseManager db) {
        return db.obtenerMensajeDestinos(id, idUsuarioOrigen);
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFecha(Calendar fecha) {
        this.fecha = fecha;
    }

    // Métodos de Parcelable

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(idGrupo);
        out.writeInt(idDifusion);
        // Calendar is Serializable, so it is written with writeSerializable and cast back to
        // Calendar when read.
        out.writeSerializable(fecha);
        out.writeString(texto);
        out.writeInt(idUsuarioOrigen);
        out.writeString(nombreArchivo);
        out.writeString(rutaArchivo);
        // The boolean is written as one byte, 1 for true and 0 for false; reading treats any
        // nonzero byte as true.
        out.writeByte((byte) (esInfo ? 1 : 0));
        out.writeTypedList(listaDestinos);
    }

    public static final Parcelable.Creator<Mensaje> CREATOR
            = new Parcelable.Creator<Mensaje>() {
        public Mensaje createFromParcel(Parcel in) {
            return new Mensaje(in);
        }

        public Mensaje[] newArray(int size) {
            return new Mensaje[size];
        }
    };

    private Mensaje(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The read order (ids, fecha, texto, sender id, attachment name and path, info byte,
     * destination list) must match writeToParcel. Creating the list before reading the byte does
     * not change that order.
     */
    private void readFromParcel(Parcel in) {
        id = in.readInt();
        idGrupo = in.readInt();
        idDifusion = in.readInt();
        fecha = (Calendar) in.readSerializable();
        texto = in.readString();
        idUsuarioOrigen = in.readInt();
        nombreArchivo = in.readString();
        rutaArchivo = in.readString();
        listaDestinos = new ArrayList<>();
        esInfo = in.readByte() != 0;
        in.readTypedList(listaDestinos, MensajeDestino.CREATOR);
    }
}

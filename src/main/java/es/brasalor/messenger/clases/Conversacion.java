/*
 * Holds one conversation: a Mensaje plus the ids of a user, a group and a broadcast (Difusion).
 * Related objects are not stored; each getter that takes a DatabaseManager looks them up by id on
 * every call. The class is Parcelable, and writeToParcel and readFromParcel must keep the same
 * field order, with the nested Mensaje handled by its own Parcelable code.
 */
package es.brasalor.messenger.clases;

import android.os.Parcel;
import android.os.Parcelable;

import es.brasalor.messenger.database.DatabaseManager;

public class Conversacion implements Parcelable {
    private int idUsuario;
    private Mensaje mensaje;
    private int idGrupo;
    private int idDifusion;

    // Constructor

    public Conversacion(int idUsuario, Mensaje mensaje, int idGrupo, int idDifusion) {
        this.idUsuario = idUsuario;
        this.mensaje = mensaje;
        this.idGrupo = idGrupo;
        this.idDifusion = idDifusion;
    }

    // Getters

    public Usuario getUsuario(DatabaseManager db) {
        return db.obtenerUsuarioEmpresa(idUsuario);
    }

    public Mensaje getMensaje() {
        return mensaje;
    }

    public Grupo getGrupo(DatabaseManager db) {
        return db.obtenerGrupo(idGrupo);
    }

    public Difusion getDifusion(DatabaseManager db) {
        return db.obtenerDifusion(idDifusion);
    }

    public int getIdUsuario() {
        return idUsuario;
    }

    public int getIdGrupo() {
        return idGrupo;
    }

    public int getIdDifusion() {
        return idDifusion;
    }

    public String getNombre(DatabaseManager db) {
        String nombre = "";

        // Mostrar como título de la conversación el nombre del usuario, grupo o difusión
        if (idUsuario != 0) {
            nombre = db.obtenerUsuarioEmpresa(idUsuario).getNombre();
        } else if (idGrupo != 0) {
            nombre = db.obtenerGrupo(idGrupo).getNombre();
        } else if (idDifusion != 0) {
            nombre = db.obtenerDifusion(idDifusion).getNombre();
        }

        return nombre;
    }

    // Métodos de Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is int, Mensaje, int, int, and readFromParcel must read in exactly this
        // order.
        out.writeInt(idUsuario);
        out.writeParcelable(mensaje, flags);
        out.writeInt(idGrupo);
        out.writeInt(idDifusion);
    }

    public static final Parcelable.Creator<Conversacion> CREATOR =
            new Parcelable.Creator<Conversacion>() {
                public Conversacion createFromParcel(Parcel in) {
                    return new Conversacion(in);
                }

                public Conversacion[] newArray(int size) {
                    return new Conversacion[size];
                }
            };

    /**
     * This constructor is private, so instances are rebuilt from a Parcel only through CREATOR.
     */
    private Conversacion(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        idUsuario = in.readInt();
        // Mensaje's class loader lets the framework find Mensaje.CREATOR when unparcelling the
        // nested message.
        mensaje = in.readParcelable(Mensaje.class.getClassLoader());
        idGrupo = in.readInt();
        idDifusion = in.readInt();
    }
}

/*
 * User record passed between components as a Parcelable. writeToParcel and the private Parcel
 * constructor must keep the same field order (id, code, name, availability byte, photo path), or
 * unparcelled users get their fields mixed up.
 */
package es.brasalor.messenger.clases;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A company user: id, code, name, availability and the server path of the photo.
 */
public class Usuario implements Parcelable {
    private int id;
    private String codigo;
    private String nombre;
    private boolean disponible;
    private String rutaFoto;

    // Constructor

    public Usuario(int id, String codigo, String nombre, boolean disponible, String rutaFoto) {
        this.id = id;
        this.codigo = codigo;
        this.nombre = nombre;
        this.disponible = disponible;
        this.rutaFoto = rutaFoto;
    }

    // Getters

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public boolean isDisponible() {
        return disponible;
    }

    // Métodos de Parcelable

    public int describeContents() {
        // 0 because no field is a file descriptor or other special object.
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(codigo);
        out.writeString(nombre);
        // The boolean travels as one byte, 1 or 0, and any non-zero byte reads back as true.
        out.writeByte((byte) (disponible ? 1 : 0));
        out.writeString(rutaFoto);
    }

    /**
     * Required by Parcelable to rebuild instances; both single objects and arrays are created
     * here.
     */
    public static final Parcelable.Creator<Usuario> CREATOR
            = new Parcelable.Creator<Usuario>() {
        public Usuario createFromParcel(Parcel in) {
            return new Usuario(in);
        }

        public Usuario[] newArray(int size) {
            return new Usuario[size];
        }
    };

    private Usuario(Parcel in) {
        id = in.readInt();
        codigo = in.readString();
        nombre = in.readString();
        disponible = in.readByte() != 0;
        rutaFoto = in.readString();
    }
}

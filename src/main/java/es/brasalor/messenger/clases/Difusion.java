/*
 * Represents a broadcast list with an id, a name and its member users. It is Parcelable so it can
 * be passed between Android components, and the parcel holds the id, then the name, then the users
 * as a typed list.
 */
package es.brasalor.messenger.clases;

import android.os.Parcel;
import android.os.Parcelable;

import es.brasalor.messenger.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class Difusion implements Parcelable {
    private int id;
    private String nombre;
    private List<Usuario> arrayUsuarios;

    // Constructor

    public Difusion(int id, String nombre, List<Usuario> arrayUsuarios) {
        this.id = id;
        this.nombre = nombre;
        this.arrayUsuarios = arrayUsuarios;
    }

    // Getters

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    /**
     * This getter ignores the arrayUsuarios field and queries the database by id on each call, so
     * the field only matters when the object is parcelled.
     */
    public List<Usuario> getArrayUsuarios(DatabaseManager db) {
        return db.obtenerUsuariosDifusion(id);
    }

    // Métodos de Parcelable

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(nombre);
        // Pairs with readTypedList in readFromParcel, which fills a fresh ArrayList using
        // Usuario.CREATOR.
        out.writeTypedList(arrayUsuarios);
    }

    public static final Parcelable.Creator<Difusion> CREATOR
            = new Parcelable.Creator<Difusion>() {
        public Difusion createFromParcel(Parcel in) {
            return new Difusion(in);
        }

        public Difusion[] newArray(int size) {
            return new Difusion[size];
        }
    };

    public Difusion(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads the id, the name and then the users, the same order that writeToParcel writes them.
     */
    private void readFromParcel(Parcel in) {
        id = in.readInt();
        nombre = in.readString();
        arrayUsuarios = new ArrayList<>();
        in.readTypedList(arrayUsuarios, Usuario.CREATOR);
    }
}

/*
 * Records one delivery of a message: its id, an origin, a destination and a state code, all stored
 * as ints. The record is parcelled as four ints in a fixed order, and only id can change after
 * construction.
 */
package es.brasalor.messenger.clases;

import android.os.Parcel;
import android.os.Parcelable;

public class MensajeDestino implements Parcelable {
    private int id;
    private int origen;
    private int destino;
    private int estado;

    // Constructor

    public MensajeDestino(int id, int origen, int destino, int estado) {
        this.id = id;
        this.origen = origen;
        this.destino = destino;
        this.estado = estado;
    }

    // Getters y Setters

    public int getId() {
        return id;
    }

    public int getOrigen() {
        return origen;
    }

    public int getDestino() {
        return destino;
    }

    public int getEstado() {
        return estado;
    }

    public void setId(int id) {
        this.id = id;
    }

    // Métodos de Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is id, origen, destino, estado, and readFromParcel must read in exactly
        // this order.
        out.writeInt(id);
        out.writeInt(origen);
        out.writeInt(destino);
        out.writeInt(estado);
    }

    public static final Parcelable.Creator<MensajeDestino> CREATOR
            = new Parcelable.Creator<MensajeDestino>() {
        public MensajeDestino createFromParcel(Parcel in) {
            return new MensajeDestino(in);
        }

        public MensajeDestino[] newArray(int size) {
            return new MensajeDestino[size];
        }
    };

    /**
     * This constructor is private, so parcelled instances come only through CREATOR, which Mensaje
     * passes to readTypedList.
     */
    private MensajeDestino(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        id = in.readInt();
        origen = in.readInt();
        destino = in.readInt();
        estado = in.readInt();
    }
}

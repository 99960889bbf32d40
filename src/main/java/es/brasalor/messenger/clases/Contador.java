/*
 * Holds a Calendar date and an int count; both are set once in the constructor and only read back
 * through the getters.
 */
package es.brasalor.messenger.clases;

import java.util.Calendar;

public class Contador {
    private final Calendar fecha;
    private final int cont;

    // Constructor

    public Contador(Calendar fecha, int cont) {
        this.fecha = fecha;
        this.cont = cont;
    }

    // Getters

    public Calendar getFecha() {
        return fecha;
    }

    public int getCont() {
        return cont;
    }
}

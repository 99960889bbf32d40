/*
 * Bundles a list of Movimiento records with an int result code; both are fixed at construction and
 * only read back.
 */
package es.brasalor.messenger.clases;

import java.util.List;

public class MovimientosHelper {
    private final List<Movimiento> arrayMovimientos;
    private final int resultado;

    // Constructores

    public MovimientosHelper() {
        arrayMovimientos = null;
        resultado = 0;
    }

    public MovimientosHelper(List<Movimiento> arrayMovimientos, int resultado) {
        this.arrayMovimientos = arrayMovimientos;
        this.resultado = resultado;
    }

    // Getters

    public List<Movimiento> getArrayMovimientos() {
        return arrayMovimientos;
    }

    public int getResultado() {
        return resultado;
    }
}

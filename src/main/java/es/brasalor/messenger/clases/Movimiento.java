/*
 * An immutable record of one change entry: a date, a number, a table name, a time, three reference
 * strings and a one-character action code. Every field is final and set only in the constructor,
 * with no checks, so null values pass through as given. The date and the time are kept as separate
 * Calendar values.
 */
package es.brasalor.messenger.clases;

import java.util.Calendar;

public class Movimiento {
    private final Calendar fecha;
    private final int numero;
    private final String tabla;
    private final Calendar hora;
    private final String referencia1;
    private final String referencia2;
    private final String referencia3;
    /**
     * The action is kept as the raw char that was passed in; this class gives no meaning to its
     * values.
     */
    private final char accion;

    // Constructor

    public Movimiento(Calendar fecha, int numero, String tabla, Calendar hora, String referencia1, String referencia2, String referencia3, char accion) {
        this.fecha = fecha;
        this.numero = numero;
        this.tabla = tabla;
        this.hora = hora;
        this.referencia1 = referencia1;
        this.referencia2 = referencia2;
        this.referencia3 = referencia3;
        this.accion = accion;
    }

    // Getters

    public Calendar getFecha() {
        return fecha;
    }

    public int getNumero() {
        return numero;
    }

    public String getTabla() {
        return tabla;
    }

    public Calendar getHora() {
        return hora;
    }

    public String getReferencia1() {
        return referencia1;
    }

    public String getReferencia2() {
        return referencia2;
    }

    public String getReferencia3() {
        return referencia3;
    }

    public char getAccion() {
        return accion;
    }
}

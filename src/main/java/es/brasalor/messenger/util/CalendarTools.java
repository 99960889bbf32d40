/*
 * Builds a SimpleDateFormat pattern from three flags and formats a Calendar with it in Spanish
 * month and day names.
 */
package es.brasalor.messenger.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date texts shown to the user.
 */
public class CalendarTools {

    /**
     * The date in Spanish, for example "martes, 15 de diciembre de 2026 10:30": the week day, the
     * year and the time each only when asked for.
     */
    public static String calendarFechaACadena(Calendar fecha, boolean conHora, boolean conDiaSemana, boolean conAnyo) {
        // Quoted 'de' is literal text. With all three flags true the pattern is "EEEE, d 'de' MMMM
        // 'de' yyyy HH:mm"; with all false it is "d 'de' MMMM".
        String patron = (conDiaSemana ? "EEEE, " : "") + "d 'de' MMMM" + (conAnyo ? " 'de' yyyy" : "") + (conHora ? " HH:mm" : "");
        SimpleDateFormat formato = new SimpleDateFormat(patron, new Locale("es", "ES"));
        // Using the calendar's own time zone makes the printed day and hour match fecha's fields,
        // not the device default zone.
        formato.setTimeZone(fecha.getTimeZone());
        return formato.format(fecha.getTime());
    }
}
